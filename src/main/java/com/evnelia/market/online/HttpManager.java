/*
 * Queues HTTP requests and runs them on six background looper threads, reporting each outcome to
 * the caller's Handler. Each add... method fills a QueuedRequest with a URL and a type, then posts
 * it to the dispatcher thread. The dispatcher picks the lowest-numbered idle worker from a
 * bitmask, marks it busy and forwards the request; when every worker is busy it reposts the
 * request one second later. A worker sends a POST or GET based on the type and reads the response;
 * on failure it requeues the request after one second until the retry count runs out. getInstance
 * must run first, because the constructor reads the host URLs from resources and starts the
 * threads.
 */
package com.evnelia.market.online;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpManager {
	
	/**
	 * 兼容应用汇
	 */
	public static String HOST_API_EVNELIA = "http://mobile.appchina.com/market/api";
	
	/**
	 * Like HOST_API_EVNELIA, this is overwritten with HOST_API_URI when the singleton is built, so
	 * the literal only applies before the first getInstance call.
	 */
	public static String HOST_API_URL_HTTPS = "https://mobile.appchina.com/market/api";

	/**
	 * 添翼的基础HOST地址
	 */
	public static String HOST_API_URI;
	
	/**
	 * 更新接口URL
	 */
	private static String HOST_TY_UPDATE_URI;
	
	
	/**
	 * These three report URLs are rebuilt from HOST_TY_UPDATE_URI in the constructor, replacing
	 * the literals.
	 */
	public static String ICU_REPORT_FAILED_API_URL = "http://www.appchina.com/icu/report/mergefailed.json";
	public static String ICU_API_URL = "http://www.appchina.com/icu/patchfiles.json";
	public static String ICU_MD5_ENTRY_URL = "http://www.appchina.com/icu/record/entrymd5.json";
	
	
	/**
	 * 搜索请求URL
	 */
	private static String HOST_QIHU_URI;
	
	/**
	 * The Context of the first getInstance call; it is used for resources and preferences, and is
	 * passed to each worker's client and to NetworkUtil.
	 */
	private Context mContext;
	
	private static final int BUFSIZE = 1024;

	public static final int MSGCODE_HTTP_ERROR = 0;
	
	public static final int MSGCODE_HTTP_RESPONSE = 1;

	/**
	 * Worker count; it also sizes threadHandlers and the busy bitmask.
	 */
	private static final int numWorkingThreads = 6;
	/**
	 * One bit per worker: with 6 workers this is (1 << 6) - 1 = 63, binary 111111, and it is the
	 * value the mask has when every worker is busy.
	 */
	private static final int allWorkingThreadBits = (1 << numWorkingThreads) - 1;

	/**
	 * Starting retry budget per request, so a request gets at most 6 attempts: the first one plus
	 * 5 retries.
	 */
	private static final int MAX_RETRY_TIMES = 5;
	
	private static HttpManager httpManager;
	
	/**
	 * The dispatcher's handler, assigned in Dispatcher.init; both download overloads post to it.
	 */
	private Handler mHandler;
	
	/**
	 * Busy workers: the dispatcher sets a worker's bit and the worker clears it, each under this
	 * manager's lock.
	 */
	private volatile int availableWorkingThreadBits = 0;
	
	/**
	 * Worker handlers indexed by worker id, each filled in by that worker's init.
	 */
	private Handler[] threadHandlers = new Handler[numWorkingThreads];
	
	
	private static String HOST_ANZHI_URI;
	
	private static String HOST_WELDARIX_URI;

	/**
	 * The constructor reads HOST_ANZHI_URI from resources, so a value set here before the first
	 * getInstance call is replaced.
	 */
	public static void setHostAnZhiUrl(String url){
		HOST_ANZHI_URI = url;
	}

	/**
	 * The class lock makes only one instance get built; the context passed on later calls is
	 * ignored.
	 */
	public static HttpManager getInstance(Context context){
		
		synchronized (HttpManager.class) {
			if (httpManager == null) {
				httpManager = new HttpManager(context);
			}
		}
		return httpManager;
	}

	private HttpManager(Context context){
		mContext = context;
		
		
		// HOST_TY_UPDATE_URI has to be read before the three report URLs below are built from it.
		HOST_TY_UPDATE_URI = mContext.getResources().getString(R.string.HOST_TY_UPDATE_URI);
		HOST_API_URI = mContext.getResources().getString(R.string.HOST_TY_URI);
		HOST_ANZHI_URI = mContext.getResources().getString(R.string.HOST_ANZHI_URI);
		HOST_WELDARIX_URI = mContext.getResources().getString(R.string.HOST_WELDARIX_URI);
		HOST_QIHU_URI = mContext.getResources().getString(R.string.HOST_QIHU_URI);
		HOST_API_EVNELIA = HOST_API_URL_HTTPS = HOST_API_URI;
		ICU_API_URL = HOST_TY_UPDATE_URI + "/icu/patchfiles.json";
		ICU_MD5_ENTRY_URL = HOST_TY_UPDATE_URI + "/icu/record/entrymd5.json";
		ICU_REPORT_FAILED_API_URL = HOST_TY_UPDATE_URI + "/icu/report/mergefailed.json";
		
		// start() must come before init(), because init calls getLooper(), which waits until the
		// thread has prepared its looper. Daemon threads do not keep the process alive.
		for (int i = 0; i < numWorkingThreads; i++) {
			Downloader worker = new Downloader(i);
			worker.setDaemon(true);
			worker.start();
			worker.init();
		}

		// The dispatcher is started after all workers, so threadHandlers is fully filled before it
		// can forward any request.
		Dispatcher managerThread = new Dispatcher();
		managerThread.setDaemon(true);
		managerThread.start();
		managerThread.init();
		
	}
	
	private void download(QueuedRequest qr) {
		Log.v("liushan", "download");
		// The message's what stays 0, and the dispatcher only looks at obj.
		Message msg = Message.obtain();
		msg.obj = qr;
		
		mHandler.sendMessage(msg);
		
	}

	/**
	 * Delayed form of download, used for retries; the request is only re-dispatched after
	 * millisec.
	 */
	private void download(QueuedRequest qr, int millisec) {

		Message msg = Message.obtain();
		msg.obj = qr;
		
		mHandler.sendMessageDelayed(msg, millisec);

	}
	
	public void addApiRequest(List<NameValuePair> nameValuePairs) {

		
		// No handler is set, so the outcome of this request is only logged.
		QueuedRequest qr = new QueuedRequest();
		qr.requestType = QueuedRequest.requestTypeApi;
		qr.url = HOST_API_URI;
		qr.nameValuePairs = nameValuePairs;
		
		download(qr);
	}

	//应用汇的请求
	public void addHttpsApiRequest(List<NameValuePair> nameValuePairs,
			int requestId, Handler handler) {

		
		QueuedRequest qr = new QueuedRequest();
		qr.requestType = QueuedRequest.requestTypeApi;
		qr.requestId = requestId;
		// After construction this equals HOST_API_URI, so this request reaches the same endpoint
		// as addApiRequest.
		qr.url = HOST_API_URL_HTTPS;
		qr.nameValuePairs = nameValuePairs;
		qr.handler = handler;
		
		download(qr);
	}
	
	public void addApiRequest(List<NameValuePair> nameValuePairs,
			int requestId, Handler handler) {

		
		QueuedRequest qr = new QueuedRequest();
		qr.requestType = QueuedRequest.requestTypeApi;
		qr.requestId = requestId;
		qr.url = HOST_API_URI;
		qr.nameValuePairs = nameValuePairs;
		qr.handler = handler;
		
		download(qr);
	}
	
	/**
	 * 
	 * @param nameValuePairs
	 * @param type (0=icu merge file 返回格式,1=icu merge record 返回格式 2=icu merge record 上报结果 )
	 * @param requestId
	 * @param handler
	 */
	public void addIURequest(List<NameValuePair> nameValuePairs,
			int type ,int requestId, Handler handler) {

		
		QueuedRequest qr = new QueuedRequest();
		qr.requestType = QueuedRequest.requestTypeApi;
		qr.requestId = requestId;
		// Any type other than 0, 1 or 2 leaves qr.url null.
		switch(type){
			case 0:
				qr.url = ICU_API_URL;
				break;
			case 1:
				qr.url = ICU_MD5_ENTRY_URL;
				break;
			case 2:
				qr.url = ICU_REPORT_FAILED_API_URL;
				break;
		}
		
		qr.nameValuePairs = nameValuePairs;
		qr.handler = handler;
		
		download(qr);
	}

	public void addApiRequest(List<NameValuePair> nameValuePairs,
			int requestId,int applicationId, Handler handler) {

		
		QueuedRequest qr = new QueuedRequest();
		qr.requestType = QueuedRequest.requestTypeApi;
		qr.requestId = requestId;
		qr.applicationId = applicationId;
		qr.url = HOST_API_URI;
		qr.nameValuePairs = nameValuePairs;
		qr.handler = handler;
		
		download(qr);
	}
	
	/**
	 * 获得应用详细
	 * @param apkid
	 * @param handler
	 * @param requestId
	 */
	public void addTYAppDetails(String apkid,
			Handler handler,int requestId,boolean isUmengClick) {
		Log.i("CDY", "addTYAppDetails");
		QueuedRequest qr = new QueuedRequest();
		// Detail requests are sent as GET with no body, so only the URL built below carries data.
		qr.requestType = QueuedRequest.requestTypeDeatil;
		qr.requestId = requestId;
		// The base URL comes from the HOST_TY_UMENG_URI resource when isUmengClick is set.
		// Otherwise it comes from the "detail_url" preference, or the default resource when that
		// preference is empty.
		if(isUmengClick){
			qr.url = mContext.getResources().getString(R.string.HOST_TY_UMENG_URI);
		}else{
		   String url = PreferenceUtil.getString(mContext, "detail_url", "");
		   Log.i("CDY", "addTYAppDetails url="+url);
		   if(!TextUtils.isEmpty(url)){
			   qr.url = url;
		   }else{
			   qr.url = mContext.getResources().getString(R.string.HOST_DEFAULT_DETAIL_URI);
		   }
		}
		String url = qr.url;
		// apkid is appended raw, with no separator or encoding, so the base must already end with
		// whatever the server expects (for example a base ending "id=" and apkid "42" gives
		// "...id=42").
		qr.url = url+apkid;
		qr.handler = handler;
		
		download(qr);
	}
	
	/**
	 * @param nameValuePairs
	 */
	public void addTYApiReqest(List<NameValuePair> nameValuePairs,Handler handler,int requestId){
		Log.v("liushan", "addTYApiReqest");
		QueuedRequest qr = new QueuedRequest();
		qr.requestType = QueuedRequest.requestTypeApi;
		qr.requestId = requestId;
		qr.url = mContext.getResources().getString(R.string.HOST_TY_URI);
		qr.nameValuePairs = nameValuePairs;
		qr.handler = handler;
		
		download(qr);
	}
	
	/**
	 * 所有账号统一走的接口
	 * 
	 * @param nameValuePairs
	 * @param handler
	 * @param requestId
	 * @param type 1: 登录用户的收藏，订单，应用列表    2：账号相关
	 */
	public void addTYApiReqest(List<NameValuePair> nameValuePairs,Handler handler,int requestId,int type){
		
		QueuedRequest qr = new QueuedRequest();
		qr.requestType = QueuedRequest.requestTypeApi;
		qr.requestId = requestId;
		// A type other than 1 or 2 leaves qr.url null.
		if(1 == type){
			qr.url = mContext.getResources().getString(R.string.HOST_TY_LOG_URI);
		}else if(2 == type){
			qr.url = mContext.getResources().getString(R.string.HOST_TY_ACCOUNT_URI);
		}
		qr.nameValuePairs = nameValuePairs;
		qr.handler = handler;
		
		download(qr);
	}
	
	/**
	 * 蚂蚁搜索
	 * @param nameValuePairs
	 * @param handler
	 * @param requestId
	 */
	public void addAnzhiApiReqest(List<NameValuePair> nameValuePairs,int requestId,Handler handler) {

		
		QueuedRequest qr = new QueuedRequest();
		qr.requestType = QueuedRequest.requestTypeAnZhi;
		qr.requestId = requestId;
		qr.nameValuePairs = nameValuePairs;
		qr.handler = handler;
		// Builds a GET query by appending name=value& for each pair and then removing the trailing
		// &. Pairs (q,abc),(page,2) give HOST_ANZHI_URI + "q=abc&page=2". Values are not
		// URL-encoded, and an empty list leaves just the host.
		StringBuffer sb = new StringBuffer(HOST_ANZHI_URI);
		for (NameValuePair vp : nameValuePairs) {
			sb.append(vp.getName()).append("=").append(vp.getValue()).append("&");
		}
		if (sb.toString().endsWith("&")) {
			sb = sb.deleteCharAt(sb.length()-1);
		}
		qr.url = sb.toString();
		
		download(qr);
	}
	
	public void addWeldarixApiReqest(List<NameValuePair> nameValuePairs,int requestId,Handler handler) {

		QueuedRequest qr = new QueuedRequest();
		// Unlike the method above, the type is API. The built URL is therefore sent as a POST, and
		// the same pairs also go in the form body.
		qr.requestType = QueuedRequest.requestTypeApi;
		qr.requestId = requestId;
		qr.nameValuePairs = nameValuePairs;
		qr.handler = handler;
		StringBuffer sb = new StringBuffer(HOST_WELDARIX_URI);
		for (NameValuePair vp : nameValuePairs) {
			sb.append(vp.getName()).append("=").append(vp.getValue()).append("&");
		}
		if (sb.toString().endsWith("&")) {
			sb = sb.deleteCharAt(sb.length()-1);
		}
		qr.url = sb.toString();
		Log.i("zzw", "search url "+qr.url);
		download(qr);
	}
	
	/**
	 * @param nameValuePairs
	 * @param requestId
	 * @param action
	 * @param handler
	 */
	public void addQihuApiReqest(List<NameValuePair> nameValuePairs,int requestId,String action,Handler handler) {

		Log.v("CDY", "addQihuApiReqest");
		QueuedRequest qr = new QueuedRequest();
		// The worker handles this type exactly as an API request: a form-encoded POST that accepts
		// gzip.
		qr.requestType = QueuedRequest.requestTypeQihu;
		qr.requestId = requestId;
		qr.url = HOST_QIHU_URI+"/search/";
		qr.nameValuePairs = nameValuePairs;
		qr.handler = handler;
		
		download(qr);
	}

	public void addLogRequest(List<NameValuePair> nameValuePairs,
			byte[] logContent,
			String logName, Handler handler) {

		
		QueuedRequest qr = new QueuedRequest();
		// Log requests are sent as a form POST. Their result becomes 1 on HTTP 200 and 0
		// otherwise.
		qr.requestType = QueuedRequest.requestTypeLog;
		qr.url = mContext.getResources().getString(R.string.HOST_TY_URI);
		qr.nameValuePairs = nameValuePairs; 
		qr.logContent = logContent;
		qr.logName = logName;
		qr.handler = handler;
		
		download(qr);
	}
	
	/**
	 * The request is requeued as it stands. Its retry counter is not reset, so one with no retries
	 * left gets a single further attempt before the error is reported.
	 */
	public void retryRequest(QueuedRequest qr){
		
		download(qr);
	}

	public void addEvneLiaApiReqest(List<NameValuePair> nameValuePairs,int requestId,int applicationId,
			Handler handler) {

		QueuedRequest qr = new QueuedRequest();
		qr.requestType = QueuedRequest.requestTypeApi;
		qr.requestId = requestId;
		qr.applicationId = applicationId;
		// HOST_API_EVNELIA equals HOST_API_URI after construction.
		qr.url = HOST_API_EVNELIA;
		qr.nameValuePairs = nameValuePairs;
		qr.handler = handler;
		
		download(qr);
	}

	public void addTYUpdateApiRequest(List<NameValuePair> nameValuePairs,int requestId,Handler handler) {

		QueuedRequest qr = new QueuedRequest();
		qr.requestType = QueuedRequest.requestTypeApi;
		qr.requestId = requestId;
		qr.url = HOST_TY_UPDATE_URI;
		qr.nameValuePairs = nameValuePairs;
		qr.handler = handler;
		
		download(qr);
	}

	/**
	 * Holds both the input and the output of one request. The same object is handed to the
	 * caller's handler as msg.obj, with result and responseHttpCode filled in.
	 */
	public static class QueuedRequest{
		
		public static final int requestTypeApi = 1;
		public static final int requestTypeQihu = 2;
		public static final int requestTypeLog = 3;
		public static final int requestTypeAnZhi = 4;
		public static final int requestTypeDeatil = 5;

		
		public int requestType;
		public String url;
		public int requestId;
		public int applicationId;
		public String packageName;
		public byte[] logContent;
		public List<NameValuePair> nameValuePairs;
		public Handler handler;
		public String logName;
		
		// Result
		public Object result;

		/**
		 * Stays 0 when no status line was received.
		 */
		public int responseHttpCode;

		/**
		 * Decremented on each failed attempt.
		 */
		public int retry = MAX_RETRY_TIMES;

		public boolean checkAvailable = true;
	}

	private class Downloader extends HandlerThread{
		
		private int id;
		
		/**
		 * Created once per worker and reused for all of that worker's requests;
		 * NetworkUtil.resetHttpClientWap is applied to it before each one.
		 */
		HttpClient httpClient;

		public Downloader(int id) {
			super("worker"+id);
			this.id = id;
		}
		
		public void init(){
			
			httpClient = new IWHttpsClient(mContext);

			// Runs on this worker's looper, so each worker handles one request at a time.
			threadHandlers[id] = new Handler(getLooper()) {
				public void handleMessage(Message msg) {
					if(msg == null || msg.obj == null){
						// nothing to download
					}else
					try {
						Log.v("liushan", "QueuedRequest="+((QueuedRequest)msg.obj).toString());
						doDownload((QueuedRequest) msg.obj);
					} catch (Exception e) {
						Log.i("http_result", "Exception! " + e.getMessage());
						e.printStackTrace();
						// An exception that reaches here skips the retry logic in doDownload and
						// is reported as an error at once.
						Handler handler = ((QueuedRequest) msg.obj).handler;
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage(MSGCODE_HTTP_ERROR, msg.obj));
						}
					}
					
					// The busy bit is cleared after every message, including failures. It is
					// cleared under the same lock the dispatcher uses to set it, so the two
					// updates to the shared mask do not overwrite each other.
					synchronized (HttpManager.this) {
						availableWorkingThreadBits &= ~(1 << id);
					}
				}
			};
		}
		
		/**
		 * real download request
		 * @param r
		 */
		private void doDownload(QueuedRequest r){			

			boolean error = false;
			HttpUriRequest request=null;
			
			// Form-encoded UTF-8 POST. Turning off expect-continue sends the body without first
			// waiting for a 100 Continue reply.
			if(r.requestType == QueuedRequest.requestTypeApi ||r.requestType == QueuedRequest.requestTypeQihu ){

				HttpPost postRequest = new HttpPost(r.url);
				postRequest.addHeader("Accept-Encoding", "gzip");
				postRequest.getParams().setBooleanParameter("http.protocol.expect-continue", false);
				try {
					postRequest.setEntity(new UrlEncodedFormEntity(r.nameValuePairs,
							"utf-8"));
				} catch (UnsupportedEncodingException e) {
					error = true;
					Log.e("HttpManager", e.getMessage(), e);
				}
				
				request = postRequest;
				
			}else if(r.requestType == QueuedRequest.requestTypeLog) {

				// Same form POST as above, but without asking for gzip, since only the status code
				// is used.
				HttpPost postRequest = new HttpPost(r.url);
				postRequest.getParams().setBooleanParameter("http.protocol.expect-continue", false);
				try {
					postRequest.setEntity(new UrlEncodedFormEntity(r.nameValuePairs,
							"utf-8"));
				} catch (UnsupportedEncodingException e) {
					error = true;
					Log.e("HttpManager", e.getMessage(), e);
				}

				request = postRequest;
				
				
			}else if (r.requestType == QueuedRequest.requestTypeAnZhi || r.requestType == QueuedRequest.requestTypeDeatil) {
				// The parameters are already in the URL, so no body is attached.
				HttpGet getRequest = new HttpGet(r.url);
				request = getRequest;
			}

			
			Log.v("HttpManager", "r.url=" + r.url+" /"+r.nameValuePairs+" error="+error);	
			NetworkUtil.resetHttpClientWap(mContext, httpClient);
			// These types need the response body read as text. An encoding failure above skips
			// both branches and lands in the final else.
			if(!error && (r.requestType == QueuedRequest.requestTypeApi 
					|| r.requestType == QueuedRequest.requestTypeAnZhi || r.requestType == QueuedRequest.requestTypeQihu 
					|| r.requestType == QueuedRequest.requestTypeDeatil) ){
				
				StringBuffer sb = null;
				
				try {
					sb = new StringBuffer();
					HttpResponse response = httpClient.execute(request);
					Log.v("HttpManager", "request="+request);
					
					StatusLine status = response.getStatusLine();
					if(status!=null){
						r.responseHttpCode = status.getStatusCode();
					}
					
					
					InputStreamReader reader;

					// encode defaults to "" so that a missing Content-Encoding header falls
					// through to the UTF-8 reader.
					String encode = "";
					Header encodeHeader = response.getFirstHeader("Content-Encoding");
					if(encodeHeader != null){
						encode = encodeHeader.getValue();
					}
					
					if (encode.equals("gzip")){
						// This reader has no charset argument, so gzip bodies are decoded with the
						// platform default charset.
						reader = new InputStreamReader(
						new GZIPInputStream(response.getEntity().getContent()));
					}else{
						reader = new InputStreamReader(response.getEntity().getContent(),"utf-8");
					}
					
					char[] buf = new char[BUFSIZE];
					
					int count;
					
					// Reads until end of stream in 1024-char chunks.
					while((count=reader.read(buf, 0, buf.length))!=-1){
						sb.append(buf, 0, count);
					}
					// Any HTTP status counts as success here; callers check responseHttpCode to
					// tell a 200 from an error page.
					r.result = sb.toString();
					reader.close();
					

				} catch (ClientProtocolException e){
					error = true;
					Log.w("HttpManager", e.getMessage(), e);
				} catch (IOException e) {
					error = true;
					Log.w("HttpManager", e.getMessage(), e);
				} catch (Throwable e) {
					error = true;
				}
				
				
			}else if(!error && r.requestType == QueuedRequest.requestTypeLog){
				
				try {
					HttpResponse response = httpClient.execute(request);

					// 0 unless the status is exactly 200. A non-200 reply still counts as success
					// and is not retried.
					r.result = 0;
					if (null != response) {
						StatusLine status = response.getStatusLine();
						if (null != status) {
							int statusCode = status.getStatusCode();
							android.util.Log.e("log", "status is "+status);
							
							if (statusCode == 200) {
								r.result = 1;
							}
							r.responseHttpCode = statusCode;
						}
					}
					
				} catch (ClientProtocolException e) {
					error = true;
					Log.w("HttpManager", e.getMessage(), e);
				} catch (IOException e) {
					error = true;
					Log.w("HttpManager", e.getMessage(), e);
				} catch (Throwable e) {
					error = true;
				}
				
			}else{
				// Also reached when building the form body failed, because both branches above
				// require !error.
				error = true;
				Log.w("HttpManager", "Not defined requestType: " + r.requestType);
			}

			if (!error) {

				if(r.handler == null){
					Log.i("http_result", "Success with no response");
				}else{
					r.handler.sendMessage(r.handler.obtainMessage(
							MSGCODE_HTTP_RESPONSE, r));
					
					Log.i("http_result", "Success with response");
					Log.i("http_result", "result: " + r.result);
				}

			} else {

				// Each failure uses one retry and goes back through the dispatcher after 1000 ms.
				// Six straight failures report MSGCODE_HTTP_ERROR after about five seconds of
				// delays plus the attempts themselves.
				if (r.retry > 0) {
					//retry request
					r.retry--;
					download(r, 1000);
				} else {
					if (r.handler == null) {
						Log.i("http_result", "Failed with no response");
					} else {
						Log.i("http_result", "Failed");
						r.handler.sendMessage(r.handler
								.obtainMessage(MSGCODE_HTTP_ERROR, r));
					}

				}

			}			
			
			
		}

		
	}
	
	/**
	 * Single thread that hands queued requests to idle workers, so all bit setting happens on this
	 * one thread.
	 */
	private class Dispatcher extends HandlerThread{
		
		public Dispatcher(){
			super("dispatcher");
		}
		
		public void init(){
			mHandler = new Handler(getLooper()){
				public void handleMessage(Message msg) {
					
					processMessage(msg);
				}
			};
		}
		
		/**
		 * Picks the lowest clear bit. For example, a mask of 000101 (workers 0 and 2 busy) gives
		 * worker 1 and becomes 000111. Workers can only clear bits meanwhile, so a worker seen as
		 * free stays free until assigned.
		 */
		private void processMessage(Message msg) {

			// check available thread
			if (availableWorkingThreadBits != allWorkingThreadBits) {
				
				// find a thread is available
				int threadid = -1;
				
				for (int i = 0; i < numWorkingThreads; i++) {
					if ((availableWorkingThreadBits & (1 << i)) == 0) {
						threadid = i;
						break;
					}
				}
				
				// assign task to the threadid
				synchronized (HttpManager.this) {
					availableWorkingThreadBits |= (1 << threadid);
				}
				// A fresh Message is needed because the Looper recycles the incoming one once
				// handleMessage returns.
				Message msg2 = Message.obtain();
				msg2.obj = msg.obj;
				threadHandlers[threadid].sendMessage(msg2);

			} else {
				// all working thread are busy, come back after 1 seconds
				Message msg2 = Message.obtain();
				// When every worker is busy, the same request comes back through processMessage
				// after one second, and this repeats until a worker is free.
				msg2.obj = msg.obj;
				mHandler.sendMessageDelayed(msg2, 1000);
			}
			
		}
	}
}
