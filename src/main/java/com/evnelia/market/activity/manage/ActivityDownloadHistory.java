/*
 * Screen that lists download and install entries as Asset rows, with an empty-state view when
 * there are none. onCreate registers a broadcast receiver and two content observers, then starts a
 * background ManageRunnable that is handed mHandler and MSG_DOWNLOADING. The resulting asset list
 * comes back through handleMessage, which builds the adapter the first time and feeds it new data
 * afterwards. Broadcasts and provider changes then refresh or requery the adapter until onDestroy
 * unregisters all three listeners.
 */
package com.evnelia.market.activity.manage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.umeng.socialize.utils.Log;
import com.evnelia.downloads.Downloads;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.LogStateBean;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.provider.DownloadedPkgInfo;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;

import java.io.File;
import java.util.ArrayList;

public class ActivityDownloadHistory extends Activity implements ICountInfo {
    private final String TAG = ActivityDownloadHistory.class.getSimpleName();
	
    private ListView mListView;
    private AdapterDownloadHistory mAdapterDownloadHistory;
    private View mProgressIndicator;
    private View mLoadedViewIndicator;
	
	/**
	 * Message codes for mHandler; the public ones are visible to the adapter, which is constructed
	 * with mHandler.
	 */
	private static final int MSG_SCAN_DOWNLOAD = 100;
	private static final int MSG_QUERY_DOWNLOADED = 101;
	public static final int MSG_UPDATE_SCROLL_VIEW = 102;
	public static final int MSG_UPDATE_START_ALL_VIEW = 103;
	public static final int MSG_DOWNLOADING= 104;
	public static final int MSG_UPDATE_EMPTY_VIEW= 105;
    private DownloadingObserver mDownloadingObserver;
	private String parentType;
	/**
	 * Guards MSG_SCAN_DOWNLOAD so that scanApkFiles runs at most once for this activity instance.
	 */
	private boolean hasScanApk = false;
	
	// 正在下载走 MSG_DOWNLOADING

	private Handler mHandler = new Handler(){

		// This Handler is created with the activity on the main thread, so every case here may
		// touch views directly.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "handleMessage msg.what="+msg.what);
			switch(msg.what){
				case MSG_SCAN_DOWNLOAD: {
					if (!hasScanApk) {
						hasScanApk = true;
						scanApkFiles();
					}
					break;
				}

				case MSG_DOWNLOADING: {
					@SuppressWarnings("unchecked")
					ArrayList<Asset> assets = (ArrayList<Asset>) msg.obj;
					setDownloadingView(assets);
					break;
				}

				// Asks the adapter to reload without requerying the list.
				case 106: {
					mAdapterDownloadHistory.refresh();
					break;
				}

				case MSG_UPDATE_EMPTY_VIEW: {
                    setUpEmptyView();
                    break;
                }

				case 1:// http 请求完成的通知
					HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
					switch (qr.requestId) {
						// Only this request id is handled; the result is parsed as a log-state
						// bean, and any parse failure is printed and swallowed.
						case 888:
							try {
								LogStateBean lsb = JsonUtils.getLogState(qr.result
										.toString());
								GlobalUtil.handleLogState(ActivityDownloadHistory.this.getApplicationContext(),lsb);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
					}
					break;
			}
		}
	};

	/**
	 * Reacts to two actions: the download-button action restarts the download service and
	 * refreshes the adapter, and a package status change starts a full requery.
	 */
	private BroadcastReceiver downloadingReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive action="+action);
			if ("update_all_download_btn".equals(action)) {
				GlobalUtil.startDownloadService(ActivityDownloadHistory.this);
				if (mAdapterDownloadHistory != null) {
					mAdapterDownloadHistory.refresh();
				}
			}else if ("com.evnelia.market.PACKAGE_STATUS_CHANGED".equals(action)) {
					queryDownloading(mHandler);
			}

		}
	};

	/**
	 * Posts onChange through mHandler, so only the existing adapter views are redrawn; no query is
	 * run.
	 */
	private ContentObserver downloadObserver = new ContentObserver(mHandler) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.d(TAG, "downloadObserver onChange");
			if (mAdapterDownloadHistory != null) {
				mAdapterDownloadHistory.notifyDataSetChanged();
			}
		}
	};

    /**
     * Both actions must match the strings checked in onReceive, or broadcasts are ignored.
     */
    private void registerReceiver(){
        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evnelia.market.PACKAGE_STATUS_CHANGED");
        intentFilter.addAction("update_all_download_btn");
		this.registerReceiver(downloadingReceiver, intentFilter);
    }
    
    private void unregisterDownloadingReceiver(){
    	this.unregisterReceiver(downloadingReceiver);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    GlobalUtil.setStartFromActivity();
        registerReceiver();
		// Observers are registered before the views and adapter exist, which is why every callback
		// null-checks mAdapterDownloadHistory.
		getContentResolver().registerContentObserver(DownloadedPkgInfo.CONTENT_URI, true, downloadObserver);
		mDownloadingObserver=	new DownloadingObserver(this);
		getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, mDownloadingObserver);
		setContentView(R.layout.ty_activity_download_history);
		FullScreenTheme.initBar(this);
		try {
			Intent intent = getIntent();
			// If the extra is absent, getStringExtra yields null and parentType stays null rather
			// than empty.
			parentType=intent.getStringExtra("parent_type") ;
		} catch (Exception e) {
			parentType="";
			e.printStackTrace();
		}
		initView();
		queryDownloading(mHandler);

	}


	/**
	 * Shows the loading indicator; setDownloadingView hides it once the first query result
	 * arrives.
	 */
	private void initView() {
		((SearchImageButton) findViewById(R.id.banner_start_search)).setVisibility(View.GONE);
		((ManagementImageButton) findViewById(R.id.download_tips)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.header_title_tv)).setText(R.string.manage_apk_file);
		// 返回键
		RelativeLayout mBackImgBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
		mBackImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mProgressIndicator = findViewById(R.id.asset_list_fullscreen_loading_indicator); // 数据检索中提示
		mProgressIndicator.setVisibility(View.VISIBLE);
		mListView = (ListView)findViewById(R.id.id_downloading_list);
	}
	
	/**
	 * Each call starts a new unpooled thread, so repeated broadcasts can run several queries at
	 * once; each result simply replaces the adapter data.
	 */
	private void queryDownloading(Handler handler) {
		Log.d("zzw", "query Downloading" );
		Runnable runnable = new ManageRunnable(handler, MSG_DOWNLOADING,
				getApplicationContext());
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * Runs on the main thread via MSG_DOWNLOADING; the adapter is created once and later results
	 * go through setData.
	 */
	private void setDownloadingView(ArrayList<Asset> assets) {
		Log.v(TAG, "setDownloadingView --");
		try {
			mProgressIndicator.setVisibility(View.GONE);  
			// A null or empty list both fall through to the empty view.
			if(assets != null && assets.size()>0){ // 正在下载安装数据
				mListView.setVisibility(View.VISIBLE);
				findViewById(R.id.retry_layout).setVisibility(View.GONE);
				Log.v(TAG, "size= " +assets.size());
				if(mAdapterDownloadHistory==null){
					mAdapterDownloadHistory = new AdapterDownloadHistory(ActivityDownloadHistory.this, assets,mHandler,getActivityType());
				    mListView.setAdapter(mAdapterDownloadHistory);
				}else{
					mAdapterDownloadHistory.setData(assets);
				}
			}else{ // 空视图
				setUpEmptyView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
    /**
     * Reuses the retry layout as the empty state, swapping its button background and hint text.
     */
    private void setUpEmptyView(){

        Log.v(TAG, "setUpEmptyView " );
        mListView.setVisibility(View.GONE);
        findViewById(R.id.retry_layout).setVisibility(View.VISIBLE);
        ((Button)findViewById(R.id.retry_button)).setBackgroundResource(R.drawable.download);
        ((TextView)findViewById(R.id.offline_hint)).setText(R.string.app_no_download);
    }

	@Override
	protected void onResume() {
		super.onResume();
		CountUtils.onResume(this);
		MarketApplication.setCurrentContext(this);
		// Redraws rows that may have changed while the screen was paused.
		if(mAdapterDownloadHistory!=null){
			mAdapterDownloadHistory.notifyDataSetChanged();
		}
	}


	@Override
	protected void onPause() {
		CountUtils.onPause(this);
		super.onPause();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// The observer may be null if onCreate stopped before creating it.
		if(mDownloadingObserver!=null){
	        mDownloadingObserver.unregister();
		}
		getContentResolver().unregisterContentObserver(downloadObserver);
        unregisterDownloadingReceiver();
	}

	/**
	 * 扫描下载目录中的安装包并写入数据库
	 */
	private void scanApkFiles() {
		mLoadedViewIndicator.setVisibility(View.VISIBLE); 
		// The delete runs on the main thread in onPreExecute, so the table is already empty before
		// the background scan inserts rows again.
		new AsyncTask<Void, Void, Void>() {
			protected void onPreExecute() {
				Log.d(TAG, "scanApkFiles onPreExecute");
				// 清空数据库记录
				getContentResolver().delete(DownloadedPkgInfo.CONTENT_URI, null, null);
				super.onPreExecute();
			};
			
			@Override
			protected Void doInBackground(Void... params) {
				Log.d(TAG, "scanApkFiles doInBackground after isSDCardMounted"
						+ getFilesDir().getAbsolutePath());
				// With no SD card mounted, nothing is rescanned and the table stays cleared.
				if (FileUtil.isSDCardMounted()) {
					Log.d(TAG, "doInBackground after isSDCardMounted");
					FileUtil.scanAndInsertApkFiles(ActivityDownloadHistory.this,
							new File(MarketConstants.DEFAULT_DIR + "/apk"),true,true);
				}
				return null;
			}
			
			// Back on the main thread, it hides the indicator and posts MSG_QUERY_DOWNLOADED to
			// mHandler.
			protected void onPostExecute(Void result) {
				Log.d(TAG, "scanApkFiles onPostExecute");
				super.onPostExecute(result);
				mLoadedViewIndicator.setVisibility(View.GONE); 
				mHandler.sendEmptyMessage(MSG_QUERY_DOWNLOADED);
			}
			
		}.execute();
	}


	@Override
	public String getActivityName() {
		return null;
	}


	/**
	 * Appends the fixed suffix to the caller's type, so a parent_type of "5" gives "518" and a
	 * missing extra gives "null18".
	 */
	@Override
	public String getActivityType() {
		return parentType+"18";
	}




      /**
       * Watches the Downloads provider URI and its descendants and refreshes the adapter on each
       * change.
       */
      class DownloadingObserver extends ContentObserver {
          private final Context mContext;

          public DownloadingObserver(Context context) {
              // The Handler is created during onCreate on the main thread, so onChange runs there
              // and may touch the adapter.
              super(new Handler());
              mContext = context;
          }

          /**
           * Removes this observer through the context it was given, which is the same resolver
           * owner it was registered with.
           */
          private void unregister() {
              mContext.getContentResolver().unregisterContentObserver(this);
          }

          @Override
          public void onChange(boolean selfChange) {
              Log.d(TAG, "DownloadingObserver onChange");
              if (mAdapterDownloadHistory != null) {
            	  mAdapterDownloadHistory.refresh();
              }
          }
      }
}
