/*
 * Measures a download of the url in param with Apache HttpClient, recording status, selected
 * headers, content type, server host and address, request count and the amount read. The timer
 * array holds one timestamp per phase, indexed by the constants: onStart, onOpened and the
 * response interceptor fill the early slots, process() fills LOADING, and timeline() turns them
 * into gaps. cleanup() aborts the request and shuts the connection manager down; it runs from
 * process() and again from onComplete, onError and onTimeout.
 */
package so.qiuqiu.trace.track;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;

import so.qiuqiu.trace.TraceUtils;
import so.qiuqiu.trace.message.OverflowBytesMessage;
import so.qiuqiu.trace.message.RuntimeMessage;

/**
 * 网速测试/网络诊断的追踪功能
 */
public class NetmeterTrack extends Track<NetmeterTracking> {

	private static final String URI = URL_BASE + "/a/netmeter";
	
	/**
	 * Phase indices into timer, in the order timeline() walks them.
	 */
	private static final int UNSENT = 0;
	private static final int OPEND = 1;
	private static final int HEADERS_RECEIVED = 2;
	private static final int LOADING = 3;
	private static final int DONE = 4;
	private static final int EXCEPTED = 5;
	
	/**
	 * 1 * 1024 * 1024 = 1048576, used when param has no size.
	 */
	private static final int DEF_LIMIT_SIZE = 1 * 1024 * 1024;	//默认加载1M的数据后停止
	
	static final String USER_AGENT = "AndroidDownloadManager";
	
	private long timer[];	//请求时间线
	/**
	 * Header names whose values parseHeader copies into the report; matching is exact and
	 * case-sensitive.
	 */
	private List<String> heads;
	private int limitSize;
	DefaultHttpClient httpClient;
	HttpGet httpGet;

	/**
	 * 构造
	 */
	public NetmeterTrack() {
        timer=new long[6];
        heads=Arrays.asList("X-Cache", "Powered-By-ChinaCache", "X-Server-Id");
		tracking = new NetmeterTracking();
		tracking._tid = trackId;
        tracking._ct = clientToken;
        tracking._sid = sessionId;
        tracking._guid = guid;
        tracking._nt = networkType;
	}

    private void parseParam(){
        // A missing param or url stops the track before any request; Track passes the exception to
        // onError.
        if(param==null||param.optString("url", null)==null){
            throw new RuntimeException("The track param isn't null");
        }
        tracking.url=param.optString("url");
        // The limit is compared with tracking.size, which counts decoded characters, not bytes.
        limitSize=param.optInt("size", DEF_LIMIT_SIZE);
        timeout=param.optInt("timeout",timeout);
        tracking.timeout=timeout;
    }
	@Override
	NetmeterTracking process() throws Exception, RuntimeMessage {
		parseParam();
		if(tracking.url != null && !tracking.url.isEmpty()) {
			try {
				httpClient=new DefaultHttpClient();
				HttpParams httpParams = httpClient.getParams();
				httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
				// This 10-second connect timeout is separate from the overall timeout in seconds
				// that Track waits on the future.
				HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
				httpGet = new HttpGet(tracking.url);
				NetmeterProcessor netmeterProcessor = new NetmeterProcessor();
				// One processor serves both directions: each request bumps redirects, and the
				// response stamps HEADERS_RECEIVED and records the server.
				httpClient.addRequestInterceptor(netmeterProcessor);
				httpClient.addResponseInterceptor(netmeterProcessor);
				HttpResponse resp = httpClient.execute(httpGet);
				timer[LOADING]=System.currentTimeMillis();
				tracking.status = resp.getStatusLine().getStatusCode();
				tracking.head = parseHeader(resp.getAllHeaders());
                HttpEntity entity = resp.getEntity();
				// With no entity nothing is read and size stays 0; the finally block still cleans
				// up and builds the timeline.
				if(entity == null) {
					return tracking;
				}
				Header contentType = entity.getContentType();
				tracking.responsetype = contentType != null ? contentType.getValue() : null;
                InputStream reader = entity.getContent();
                char[] tmp = new char[4096];
				InputStreamReader is = new InputStreamReader(reader);
				int cnt;
				while((cnt = is.read(tmp)) > 0) {
					tracking.size += cnt;
					// With the default limit, the 256th full 4096-char read brings size to 1048576
					// and throws; Track drops that message, and the report still carries the
					// fields filled so far because it reads the tracking field, not the returned
					// value.
					if(tracking.size >= limitSize) {
						throw new OverflowBytesMessage();
					}
				}
	
				return tracking;
			}catch (Exception e){
				throw e;
			}finally {
				// timeline runs here, before onComplete stamps DONE, so the DONE slot always adds
				// a 0 entry.
				cleanup();
				timeline();
			}
		} else {
			return null;
		}
	}

	@Override
	void onStart() {
        timer[UNSENT]=System.currentTimeMillis();
	}

	@Override
	void onOpened() {
        timer[OPEND]=System.currentTimeMillis();
	}

	@Override
	void onComplete() {
        timer[DONE]=System.currentTimeMillis();
		cleanup();
	}

	@Override
	void onError(Exception e) {
        timer[EXCEPTED]=System.currentTimeMillis();
		cleanup();
    }

	@Override
	void onTimeout(TimeoutException e) {
        timer[EXCEPTED]=System.currentTimeMillis();
		cleanup();
	}

	@Override
	void onAbort(Exception e) {
        timer[EXCEPTED]=System.currentTimeMillis();
	}

	@Override
	String getReportUri() {
		return URI;
	}
	
	void cleanup() {
		if(httpGet != null) {
			httpGet.abort();
		}
		
		if(httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * For example, X-Cache: HIT and X-Server-Id: 7 give "HIT,7"; no matching header gives an empty
	 * string.
	 */
	private String parseHeader(Header[] headers) {
		StringBuilder sb = new StringBuilder();
		for(Header header : headers) {
			if(heads.contains(header.getName())) {
				if(sb.length() > 0) sb.append(",");
				sb.append(header.getValue());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Adds one entry per slot after the first set one, each the gap to the last set slot, or 0 for
	 * an unset slot. Example: UNSENT 1000, OPEND 1005, HEADERS_RECEIVED 1200, LOADING 1210 and the
	 * rest unset give 5, 195, 10, 0, 0.
	 */
	private void timeline() {
		long last = 0;
		for(long t : timer) {
			if(last > 0) tracking.addTimeline(t > 0 ? t - last : 0);
			if(t > 0) last = t;
		}
	}
	
	class NetmeterProcessor implements HttpProcessor {

		@Override
		public void process(HttpRequest request, HttpContext context)
				throws HttpException, IOException {
			if (request == null) {
	            throw new IllegalArgumentException("HTTP request may not be null");
	        }
	        if (context == null) {
	            throw new IllegalArgumentException("HTTP context may not be null");
	        }
	        // Runs for every request the client sends, the first included, so a single request
	        // with no redirect or retry gives 1.
	        tracking.redirects++;
		}

		@Override
		public void process(HttpResponse response, HttpContext context)
				throws HttpException, IOException {
            timer[HEADERS_RECEIVED]=System.currentTimeMillis();
			if (context == null) {
                throw new IllegalArgumentException("HTTP context may not be null");
            }
            HttpHost targetHost = (HttpHost)context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
            // The target host name is only a fallback: when the connection exposes its remote
            // address, that address's host name replaces it, which may need a reverse lookup, and
            // serverip is set from its bytes.
            tracking.host = targetHost.getHostName();
	        HttpConnection conn = (HttpConnection)context.getAttribute(ExecutionContext.HTTP_CONNECTION);
	        if ((conn instanceof HttpInetConnection)) {
	            InetAddress remoteAddr = ((HttpInetConnection)conn).getRemoteAddress();
	            tracking.host = remoteAddr.getHostName();
				tracking.serverip = TraceUtils.inet4Addr2Long(remoteAddr.getAddress());
	        }
		}
		
	}

}
