/*
 * Refreshes the market's local cache files from the server in the background, then shuts itself
 * down. onCreate starts UpdateThread, which checks each file in mCacheFileArray. For every missing
 * or stale file it sends a first-page request tagged with that file's cache id and counts it in
 * mCounter. Replies arrive on mHandler, which writes each non-empty result to the file for its id
 * and decrements the counter. When the counter reaches zero the service stops and, unless started
 * from an activity, kills its process.
 */
package com.evnelia.market.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.evnelia.market.MarketConstants;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cache ids serve both as indices into mCacheFileArray and as the request ids sent with each
 * request, so one number links a request, its reply and its file.
 */
public class SyncCacheService extends Service {
	/*constant cache id*/
	private static final int CACHE_ID_BANNER = 0;
	private static final int CACHE_ID_EDITOR = 1;
	private static final int CACHE_ID_NEWS = 2;
	private static final int CACHE_ID_RECOMMEND_GAME = 3;
	private static final int CACHE_ID_FAST = 4;
	private static final int CACHE_ID_HOT = 5;
	private static final int CACHE_ID_LATEST = 6;
	private static final int CACHE_ID_CAT_APP = 7;
	private static final int CACHE_ID_CAT_SUBJECT = 8;
	private static final int CACHE_ID_SEARCH_TAG = 9;
	
	/**
	 * Page size for most cache requests. The search keyword cache asks for SYNC_COUNT_SEARCH items
	 * instead.
	 */
	public static final int SYNC_COUNT = 10;
	public static final int SYNC_COUNT_SEARCH = 40;
	private String[] mCacheFileArray;
	private UpdateThread mUpdateThread;
	private HttpService mHttpService;
	
	/** number of cache requests still waiting for a response */
	private AtomicInteger mCounter = new AtomicInteger(0);
	
	/**
	 * Created on the main thread as a field, so replies are handled there. Only what 1 is handled:
	 * non-empty results are written to the file at index requestId. Every such message counts as
	 * one response even when empty, so an empty reply still lets the process stop but leaves the
	 * old file in place.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
				String result = (String) qr.result;
				if (!TextUtils.isEmpty(result)) {
					createCacheFile(mCacheFileArray[qr.requestId], result);
				}
				markResponse();
			}
		}
		
	};
	
	/**
	 * The order must match the CACHE_ID constants, since both the update loop and the handler
	 * index this array by cache id.
	 */
	private String[] buildCacheFileArray() {
		String[] array = new String[] {
			MarketConstants.CACHE_FILE_BANNER,
			MarketConstants.CACHE_FILE_EDITOR,
			MarketConstants.CACHE_FILE_NEWS,
			MarketConstants.CACHE_FILE_RECOMMAND_GAME,
			MarketConstants.CACHE_FILE_FAST,
			MarketConstants.CACHE_FILE_HOT,
			MarketConstants.CACHE_FILE_LATEST,
			MarketConstants.CACHE_FILE_CAT_APP,
			MarketConstants.CACHE_FILE_CAT_SUBJECT,
			MarketConstants.CACHE_FILE_SEARCH_TAG
		};
		
		return array;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		Log.v("AppChina", "Sync Service onCreate");
		mCacheFileArray = buildCacheFileArray();
		mHttpService = HttpService.getInstance(this);
        mUpdateThread = new UpdateThread();
        mUpdateThread.start();
	}
	
	/**
	 * stopSelf ends the service. If the service was not started from an activity, the whole
	 * process is killed too.
	 */
	private void stopProcess() {
		stopSelf();
		if (!GlobalUtil.isStartFromActivity()) {
			android.os.Process.killProcess(android.os.Process.myPid());
		} 
	}
	
	private void addRequestCount() {
		mCounter.getAndIncrement();
	}
	
	private void markResponse() {
		mCounter.getAndDecrement();
		/*当计数器归零，才干掉进程*/
		if (mCounter.get() == 0) {
			stopProcess();
		}
	}
	
	private void requestCache(int type) {
		// Each cache is fetched with the first-page request of the screen that reads it; the
		// request id is the cache id, which the handler maps back to the file.
		switch (type) {
		case CACHE_ID_BANNER:
			mHttpService.getTYTopicBanner(mHandler, type, 0, 5);
			break;
		case CACHE_ID_EDITOR:
			mHttpService.getTYRecommendAppShowList("feature", 9201, 1, 0, SYNC_COUNT, type, mHandler, true);
			break;
		case CACHE_ID_NEWS:
			mHttpService.getTYTopicList(type, mHandler);
			break;
		case CACHE_ID_RECOMMEND_GAME:
			mHttpService.getTYGameShowList(0, SYNC_COUNT, type, mHandler);
			break;
		case CACHE_ID_FAST:
			mHttpService.getAppShowList("rank", 11011, 1, 0, SYNC_COUNT, type, mHandler, true);
			break;
		case CACHE_ID_LATEST:
			mHttpService.getAppList("app.list.category", 1, 0, SYNC_COUNT, "time", type, mHandler, true);
			break;
		case CACHE_ID_CAT_APP:
			mHttpService.getCategory("category", type, mHandler, true);
			break;
		case CACHE_ID_SEARCH_TAG:
			mHttpService.getTYTopKeywords(0, SYNC_COUNT_SEARCH, type, mHandler);
			break;
		// CACHE_ID_HOT and CACHE_ID_CAT_SUBJECT land here. The update loop has already counted
		// them, so the counter goes 0 → 1 → 0 for such a file alone.
		default:
			// no request is sent for this cache, so take back its count
			mCounter.getAndDecrement();
			break;
		}
	}
	
	/**
	 * Writes result to fileName only when FileUtil.createFile succeeds, using the platform default
	 * charset. IOExceptions are printed, not thrown, so the caller never learns that a write
	 * failed.
	 */
	public static void createCacheFile(String fileName, String result) {
		File cacheFile = new File(fileName);
		
		try {
			if (FileUtil.createFile(cacheFile)) {
				FileOutputStream ouputStream = null;
				
				try {
					ouputStream = new FileOutputStream(cacheFile);
					ouputStream.write(result.getBytes());
					ouputStream.flush();
				} finally {
					if (ouputStream != null) {
						ouputStream.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Binding always throws; the service runs only through startService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Cannot bind to Market Sync Service");
	}

	/****
	 * the thread to update data from cloud server to local cache
	 *
	 */
	class UpdateThread extends Thread {
		@Override
		public void run() {
			/*run the calling thread at background priority*/
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			
			// The lock and identity check stop a second UpdateThread from running against the same
			// service.
			synchronized (SyncCacheService.this) {
				if (mUpdateThread != this) {
					throw new IllegalStateException(
						"multiple UpdateThreads in SyncService");
				}
			}
			
			boolean expired = false;
			File file;
			for (int i = 0, count = mCacheFileArray.length; i < count; i++) {
				file = new File(mCacheFileArray[i]);
				
				// Despite its name, expired is true for a fresh file: one that exists and was
				// modified within the last 3,000,000 ms (50 minutes). A missing file, or one last
				// written 60 minutes ago, gives false and is requested.
				expired = file.exists() && (file.lastModified() >= (System.currentTimeMillis() - 3000000));
				
				if (!expired) {
					// The count is raised before the request is made, so every decrement in
					// markResponse or the default branch has a matching increment.
					addRequestCount();
					requestCache(i);
				}
			}
			
			mUpdateThread = null;
			
			// When every cache was fresh, nothing was counted and no reply will call markResponse,
			// so the thread stops the service itself.
			if (mCounter.get() == 0) {
				stopProcess();
			}
		}
	}
}
