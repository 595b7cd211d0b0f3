/*
 * Base of all tracks: collect() runs onStart, then a controller thread that submits process() to a
 * single-thread executor and waits up to timeout seconds, then report() sends the tracking fields
 * as a query string by HTTP GET to getReportUri(). The outcome picks the tracking's type through
 * initType, whose first value wins, and calls the matching hook; onComplete runs after every
 * outcome. clientToken, sessionId, guid and networkType are static, so they are shared by all
 * tracks, even when set through an instance setter.
 */
package so.qiuqiu.trace.track;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import so.qiuqiu.trace.TraceUtils;
import so.qiuqiu.trace.message.RuntimeMessage;

/**
 * 追踪功能的处理的基类
 *
 */
public abstract class Track <T extends Tracking>{
	/**
	 * Each Track subclass appends its own path to this base for its report. MonacoTracker sets it
	 * from the HOST_TRACE_URI setting before it makes the first track.
	 */
	public static String URL_BASE = "http://x.tracer.example";
    protected static String clientToken;
    protected static String sessionId;
    protected static String guid;
    protected static String networkType;
	static final String COMPLETE = "complete";
	static final String ERROR = "error";
	static final String TIMEOUT = "timeout";
	static final String ABORT = "abort";
	
    protected String trackId;
	/**
	 * In seconds; subclasses may replace it from param.
	 */
	protected int timeout = 5;
	protected T tracking = null;
    protected JSONObject param;

    /**
     * 构造
     */
	public Track(){}

    /**
     * 构造
     * @param param 包含该请求的参数对象
     */
	public Track(JSONObject param){
		this.param = param;
	}
    /**
     * 设置参数
     */
    public void setParam(JSONObject param) {
        this.param = param;
    }
    /**
     * 设置TrackId
     */
    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }
    /**
     * 设置ClientToken
     */
    public void setClientToken(String clientToken) {
        Track.clientToken = clientToken;
    }
    /**
     * 设置SessionId
     */
    public void setSessionId(String sessionId) {
        Track.sessionId = sessionId;
    }
    /**
     * 收集信息并上报
     */
	public void collect() {
		onStart();
		TrackController tc = new TrackController();
		tc.start();
		try {
			// join makes collect() block until the controller finishes, so the whole track runs
			// synchronously for the caller.
			tc.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			tc.interrupt();
		}
		try {
			// report runs whatever the outcome, with whatever fields process() managed to fill.
			report();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
    /**
     * 上报
     */
	protected void report() throws IllegalArgumentException, IllegalAccessException {
        DefaultHttpClient httpClient=null;
		try {
			httpClient = new DefaultHttpClient();
            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            params.setParameter(CoreProtocolPNames.USER_AGENT, "Trace2 for Android");
	        URIBuilder ub=new URIBuilder(getReportUri());
	        ub.setQuery(TraceUtils.toQueryString(tracking));
            HttpGet get = new HttpGet(ub.build());
            httpClient.execute(get);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
	        e.printStackTrace();
       	} catch (IOException e) {
       		e.printStackTrace();
       	} finally {
           	// The connection manager is shut down whether or not the GET succeeded; report
           	// failures are only printed.
           	if(httpClient != null && httpClient.getConnectionManager() != null){
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
	
	class TrackController extends Thread {

		@Override
		public void run() {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			
			// onOpened runs on the executor thread right before process(). A RuntimeMessage is
			// dropped with no hook; any other exception goes to onError and call() still returns
			// normally, so future.get does not throw for it.
			Future<T> future = executor.submit(new Callable<T>(){
				@Override
				public T call() throws Exception {
					onOpened();
					T t = null;
					try {
						t = process();
					} catch (RuntimeMessage e) {	//暂不处理特殊消息
					} catch (Exception e) {
						onError(e);
					}
					return t;
				}
			});
	        try { 
	            // Example: with timeout 5 and a process() taking 7 seconds, this gives up after 5
	            // seconds and the type becomes TIMEOUT.
	            future.get(timeout, TimeUnit.SECONDS);
	        } catch (InterruptedException e) {
	        	tracking.initType(ABORT);
	        	onAbort(e);
	        	e.printStackTrace();
	        } catch (TimeoutException e) { 
	        	tracking.initType(TIMEOUT);
	        	onTimeout(e);
	        } catch (Exception e) {
	        	tracking.initType(ERROR);
        		onError(e);
	        	e.printStackTrace();
	        } finally { 
	            // cancel(true) interrupts process() if it is still running, as after a timeout.
	            future.cancel(true); 
	        } 
	        // COMPLETE only takes effect when nothing set the type earlier, yet onComplete runs
	        // after every outcome.
	        tracking.initType(COMPLETE);
	        onComplete();
	        executor.shutdown();
			executor.shutdownNow();
		}
	}

	public static String getNetworkType() {
		return networkType;
	}

	public static void setNetworkType(String networkType) {
		Track.networkType = networkType;
	}

	public static String getGuid() {
		return guid;
	}

	public static void setGuid(String guid) {
		Track.guid = guid;
	}
	
	abstract String getReportUri();
	
	abstract T process() throws Exception, RuntimeMessage;	//暂不处理RuntimeMessage的异常
	
	abstract void onStart();
	
	abstract void onOpened();
	
	abstract void onComplete();
	
	abstract void onError(Exception e);
	
	abstract void onAbort(Exception e);
	
	abstract void onTimeout(TimeoutException e);
}
