/*
 * Resolves the domain given in param to every address it has and stores each address as a long in
 * a DnslookupTracking. Track calls onOpened just before process() and onComplete after the outcome
 * is known, so the single timeline entry is the elapsed milliseconds of the whole lookup.
 */
package so.qiuqiu.trace.track;

import java.net.InetAddress;
import java.util.concurrent.TimeoutException;

import so.qiuqiu.trace.TraceUtils;

/**
 * DNS解析追踪功能处理类
 */
public class DnslookupTrack extends Track<DnslookupTracking>{
	private static final String URI = URL_BASE + "/a/dns";
	private long start;
	
	@Override
	DnslookupTracking process() throws Exception {
		if(param != null) {
			String domain = param.optString("domain", null);
			if(domain != null) {
				// A missing timeout keeps the inherited value of 5 seconds.
				timeout = param.optInt("timeout", timeout);
				tracking = new DnslookupTracking(domain, timeout);
				tracking._tid = trackId;
				tracking._ct = clientToken;
				tracking._sid = sessionId;
				tracking._guid = guid;
				tracking._nt = networkType;
				InetAddress[] address = InetAddress.getAllByName(domain);
				if(address != null) {
					for(InetAddress addr : address) {
						tracking.addResolved(TraceUtils.inet4Addr2Long(addr.getAddress()));
					}
				}

				return tracking;
			}
		}
		return null;
	}

	@Override
	void onStart() {
		
	}

	@Override
	void onComplete() {
		tracking.addTimeline(System.currentTimeMillis() - start);
	}

	@Override
	void onError(Exception e) {
		// Because initType keeps the first value, the exception message becomes the report's type
		// and the later "complete" is ignored; a null message leaves the type to become
		// "complete".
		tracking.initType(e.getMessage());
	}

	@Override
	void onTimeout(TimeoutException e) {	}

	@Override
	void onAbort(Exception e) { }

	@Override
	void onOpened() {
		start = System.currentTimeMillis();
	}

	@Override
	String getReportUri() {
		return URI;
	}
}
