/*
 * Singleton worker that collects compressed log names and processes them in batches. send appends
 * a name under a lock, and run moves the whole list into a local copy each pass, calls post on
 * each name, then sleeps 20 s when the activity flag is set and 2 s otherwise. The constructor
 * seeds the list with compressed logs already on disk. It also builds a Handler that deletes a
 * compressed log once a type-3 response reports success. An interrupt during the sleep ends the
 * loop.
 */
package com.evnelia.market.log;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 发送Log的线程
 * 
 */
public class SendLogThread extends Thread {

	private boolean run = true;

	private Context mContext;

	private byte[] logContent;

	private ClientLogDAO clientLogDao;

	private Handler mHttpHandler;

	private List<String> mLogList  = new ArrayList<String>();

	private AtomicInteger mCounter = null;

	private HttpService mHttpService;

	private static SendLogThread instance = null;

	private SendLogThread(Context context) {
		super.setName("SendLogThread");
		mContext = context;
		// 创建Http服务实例
		mHttpService = HttpService.getInstance(context);
		clientLogDao = new FileClientLogDAO();
		// Bound to the Looper of the thread that first calls getInstance; messages run there, with
		// what 0 routed as an error and 1 as a response.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					processHttpError(msg);
					break;
				case 1:
					processHttpResponse(msg);
					break;
				}
			}
		};
		synchronized(mLogList){
			mLogList.addAll(clientLogDao.getCompressLogList(context));
		}
	}

	/**
	 * Only the first caller's context is kept; later contexts are ignored.
	 */
	public static SendLogThread getInstance(Context context){
		if(instance == null){
			synchronized (SendLogThread.class) {
				if(instance == null){
					instance = new SendLogThread(context);
				}
			}
		}
		return instance;
	}

	public void send(String logName) {
		synchronized (mLogList) {
			mLogList.add(logName);
		}
	}

	private void post(String logName) {
	}

	private void post(String logName, Handler handler) {
		logContent = clientLogDao.readCompressLog(mContext, logName);
		if(logContent != null){
			Log.e("Service", "post log");
		}
	}

	/**
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		while (run ) {
			// Copying and clearing under the lock lets send keep adding names while the posts run
			// outside it.
			final List<String> staticLogList = new ArrayList<String>();
			synchronized (mLogList) {
				staticLogList.addAll(mLogList);
				mLogList.clear();
			}
			for (String logObj : staticLogList) {
				post(logObj);
			}
			try {
				if(GlobalUtil.isStartFromActivity()){
					sleep(20000);
				}else{
					sleep(2000);
				}
			} catch (InterruptedException e) {
				run = false;
			}
		}
	}

	protected void processHttpResponse(Message msg) {
		Log.e("Service", "Delete compress log");
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		// 3: 发送日志请求, 1: 成功
		if (3 == qr.requestType) {
			int success = (Integer) qr.result;
			if (success == 1) {
				clientLogDao.removeCompressLog(mContext, qr.logName);
			}
		}
		Log.e("Service", "Delete compress log complete");
	}

	protected void processHttpError(Message msg) {
	}
}
