/*
 * Reports an exception: the constructor captures its message and the file name and line of the top
 * stack frame. process() returns that prebuilt tracking and every hook is empty, so collect() only
 * sends it to the /a/e path.
 */
package so.qiuqiu.trace.track;

import java.util.concurrent.TimeoutException;

public class ErrorTrack extends Track<Tracking>{
	private static final String URI = URL_BASE + "/a/e";

	public ErrorTrack(Exception e) {
		tracking = new ErrorTracking(e);
		tracking._tid = trackId;
        tracking._ct = clientToken;
        tracking._sid = sessionId;
        tracking._guid = guid;
	}
	
	@Override
	Tracking process() {
		return tracking;
	}

	@Override
	String getReportUri() {
		return URI;
	}

	@Override
	void onOpened() {		
	}

	@Override
	void onComplete() {
	}

	@Override
	void onError(Exception e) {
	}

	@Override
	void onAbort(Exception e) { }

	@Override
	void onTimeout(TimeoutException e) { }

	@Override
	void onStart() {
	}
	
	static class ErrorTracking extends Tracking {
		String msg;
		String fn;
		int ln;
		
		public ErrorTracking(Exception e) {
			msg = e.getMessage();
			StackTraceElement[] stack = e.getStackTrace();
			// An empty stack trace leaves fn null and ln at 0.
			if(stack != null && stack.length > 0) {
				fn = stack[0].getFileName();
				ln = stack[0].getLineNumber();
			}
		}

	}
}
