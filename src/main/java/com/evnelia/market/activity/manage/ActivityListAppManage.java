/*
 * Shows the list of installed apps that have updates and lets the user update them all. onCreate
 * reads the launching intent, registers broadcast receivers and a content observer on the
 * ignored-packages table, builds the views and calls query. query runs a ManageRunnable on a new
 * thread, which posts MSG_UPDATE back to mHandler with the counts in the message bundle and the
 * asset list in msg.obj; the handler fills UpdatableAdapter and refreshCount redraws the header
 * totals. The update-all button either pauses running update downloads or calls updateAll, which
 * schedules downloads or installs on an AsyncTask. The download observer lives only from onResume
 * to onPause, and the receivers and content observer until onDestroy.
 */
package com.evnelia.market.activity.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownloadHandler;
import com.evnelia.market.iu.util.InstallUtil;
import com.evnelia.market.iu.util.Util;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.service.ClearUpdateTipService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.SQLUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.util.UpdateUtil;
import com.evnelia.market.widget.TimeCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ActivityListAppManage extends AbsActivityAppListManager implements
		ICountInfo {

	private final String TAG = ActivityListAppManage.class.getSimpleName();

	/**
	 * Prefix returned by getActivityType; reset to "" in onCreate, then read from the
	 * "parent_type" extra in handleIntent.
	 */
	private String parentType;

	/**
	 * What code handed to ManageRunnable, which posts its result under this code so mHandler can
	 * match it.
	 */
	public static final int MSG_UPDATE = 170;

	/**
	 * Columns read by getAsset; getAsset finds each by name, so every name it looks up must stay
	 * in this array.
	 */
	private final static String[] UPDATE_PROJECTION = { "_id", "apkid",
			"apkname", "pkgname",
			"pubkey_hash", "size",
			"apk_url", "flg",
			"version_code", "version_name",
			"version_name_new" };

	private UpdatableAdapter mAdapter;
	/**
	 * The three counts are filled from the MSG_UPDATE bundle and zeroed by query before each
	 * reload; refreshCount shows mUpdateCount minus mIgoreCount and formats mMbCount as a size.
	 */
	private int mMbCount = 0;
	private int mUpdateCount = 0;
	private int mIgoreCount = 0;

	private TextView titleCountView;
	private TextView mbSummaryView;

	/**
	 * False until the first onResume, so the resume right after onCreate skips the button refresh
	 * and only later resumes relabel it.
	 */
	private boolean initFlag = false;

	/**
	 * Time of the last accepted update-all click; clicks less than 1000 ms after it only show a
	 * toast.
	 */
	private long mClickTime = 0;

	private TextView updateAllBtv;
	/**
	 * Stays null until registerContentObserver runs, which is why unregisterIntentReceivers checks
	 * it.
	 */
	private ContentObserver observer;

	/**
	 * 处理各种数据
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "handleMessage msg.what=" + msg.what);
			switch (msg.what) {
			case MSG_UPDATE:// 更新
				changeListState(false);
				Log.d("zzw", "handleMessage MSG_UPDATE");
				// getInt returns 0 for a key that is absent, so these keys must match the ones
				// ManageRunnable writes or the list reads as empty.
				Bundle b = msg.getData();
				mUpdateCount = b.getInt("mUpdateCount");
				mMbCount = b.getInt("mMbCount");
				mIgoreCount = b.getInt("mIgoreCount");

				@SuppressWarnings("unchecked")
				ArrayList<Asset> rAssetList = (ArrayList<Asset>) msg.obj;
				// The adapter is built once on the first non-empty result; later results reuse it
				// through getInfo and setData. A zero count shows the empty view and leaves the
				// adapter untouched.
				if (mUpdateCount > 0) {
					if (mAdapter == null) {
						mAdapter = new UpdatableAdapter(ActivityListAppManage.this, rAssetList, mHandler, getActivityType());
						mListView.setAdapter(mAdapter);
					} else {
						UpdatableAdapter.Info info = mAdapter.getInfo(rAssetList);
						mAdapter.setData(rAssetList, info);
					}
					refreshCount();
				} else {
					setupEmptyView();
				}

				break;
			// Progress messages only repaint rows on the update list, then relabel the button
			// without a click so it reads inner_result while any update download runs.
			case 106:
			case NormalDownloadHandler.MESSAGE_ID_PROGRESS_CHANGED:
				if (mListType.equals("updateList") && mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					updateAllView(false);
				}
				break;
			// Callback of log requests; 888 is the request id updateAllApp passes to
			// addDownloadStateLogToTY, so only those results are logged.
			case 1:// 请求log的回调
				HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
				if (qr.requestId == 888) {
					Log.i("zzw", "addDownloadStateLogToTY list" + qr.result);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * External apps becoming available triggers a full reload, media unmount only relabels the
	 * button, and every other action (package status change, media mount) just repaints the
	 * adapter on the update list.
	 */
	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "onReceive action=" + action);
			if (action
					.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {
				try {
					query(mHandler);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
				updateAllView(false);
			} else {
				if (!Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
						&& mListType.equals("updateList")
						&& mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * The same receiver is registered under three filters; one unregisterReceiver call in
	 * unregisterIntentReceivers removes all of them.
	 */
	private void registerIntentReceivers() {
		IntentFilter packageFilter = new IntentFilter("com.evnelia.market.PACKAGE_STATUS_CHANGED");
		registerReceiver(mApplicationsReceiver, packageFilter);

		// 兼容Android2.2以后的外部应用的安装
		if (DeviceUtil.getSDKVersionInt() >= 8) {
			packageFilter = new IntentFilter();
			packageFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
			registerReceiver(mApplicationsReceiver, packageFilter);
		}

		// Register for events related to sdcard installation.
		packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		packageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount and unmount broadcasts carry a file: data URI, and a filter without this
		// scheme would not match them.
		packageFilter.addDataScheme("file");
		registerReceiver(mApplicationsReceiver, packageFilter);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
		if (observer != null)
			getContentResolver().unregisterContentObserver(observer);
	}

	/**
	 * A VIEW intent with host "updatelist" picks the update list and copies from_page and push_id
	 * into mFromPage and mPushId; a VIEW intent without a URI returns false so onCreate finishes.
	 * Any other intent takes the list type from the "list_type" extra.
	 */
	private boolean handleIntent(Intent intent) {
		String queryAction = intent.getAction();
		if (Intent.ACTION_VIEW.equals(queryAction)) {
			Uri queryUri = intent.getData();
			Log.d(TAG, "handleIntent queryUri=" + queryUri);
			if (queryUri == null)
				return false;
			
			if (StringUtil.equals(queryUri.getHost(), "updatelist")) {
				mListType = "updateList";
			} else {
				mListType = "installedList";
			}

			// 参数
			mFromPage = queryUri.getQueryParameter("from_page");
			mPushId = NumberUtil.toInt(queryUri.getQueryParameter("push_id"));
		} else {
			mListType = intent.getStringExtra("list_type");
		}

		try {
			 parentType = intent.getStringExtra("parent_type");
		} catch (Exception e) {
			parentType = "";
			e.printStackTrace();
		}
		// Overrides whatever was picked above, so setPage, getActivityType and the progress checks
		// always see "updateList".
		mListType = "updateList"; // 始终显示更新列表
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalUtil.setStartFromActivity();
		// Receivers are registered before handleIntent, so an early finish still leaves them for
		// onDestroy to remove.
		registerIntentReceivers();
		Log.d(TAG, "onCreate");
		parentType = "";
		if (!handleIntent(getIntent())) {
			finish();
			return;
		}
		registerContentObserver();
		// Must run after handleIntent, because setPage reads mListType.
		mPage = setPage();

		initView();

		// Set to true here and back to false by mHandler when the MSG_UPDATE result arrives.
		changeListState(true);
		query(mHandler);
	}

	private void registerContentObserver() {
		// Callbacks are delivered on mHandler's thread; passing true also reports changes to URIs
		// below CONTENT_URI, and each change starts a fresh query thread.
		observer = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				Log.d(TAG, "监听可更新数据库变化 onChange");
				query(mHandler);
			}
		};
		getContentResolver().registerContentObserver(
				IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, true, observer);
	}

	@Override
	protected void onResume() {
		super.onResume();

		CountUtils.onResume(this);
		MarketApplication.setCurrentContext(this);
		Log.d(TAG, "onResume");
		if (!initFlag) {
			initFlag = true;
		} else {
			updateAllView(false);
		}

		if (mListType == "updateList") {
			Intent intent2 = new Intent(this, ClearUpdateTipService.class);
			startService(intent2);
		}

		// Paired with the unregister in onPause, so download progress reaches mHandler only while
		// the screen is in the foreground.
		NormalDownloadHandler.registerContentDownloadObserver(this, mHandler);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		CountUtils.onPause(this);
		super.onPause();
		NormalDownloadHandler
				.unregisterContentDownloadObserver(this, mHandler);
	}

	@Override
	protected Page setPage() {
		Page result = null;
		if (StringUtil.equals(mListType, "updateList")) {
			result = new Page("AppManage");
		} else {
			result = new Page("InstalledManage");
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterIntentReceivers();
		// The timers are held by the application object and outlive this screen, so each one drops
		// its text view here.
		HashMap<String, TimeCounter> map = ((MarketApplication) this.getApplicationContext()).getIncrementUpdateTimeCounters();
		if (map.size() > 0) {
			Iterator<TimeCounter> iter = map.values().iterator();
			while(iter.hasNext()) {
				TimeCounter tc = iter.next();
				tc.setTextView(null);
			}
		}
		mAdapter = null;
	}

	@Override
	protected void initView() {
		super.initView();
		mListView.setVisibility(View.VISIBLE);
		titleCountView = (TextView) mUpdateLayoutView
				.findViewById(R.id.header_title_tv);
		titleCountView.setText(getString(R.string.app_update) + getString(R.string.app));

		mbSummaryView = (TextView) mUpdateLayoutView
				.findViewById(R.id.header_content_tv);
		
		updateAllBtv = (TextView) findViewById(R.id.id_update_all_btn);
		updateAllBtv.setVisibility(View.VISIBLE);
		updateAllBtv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "id_update_all onClick");
				//防止快速点击
				if(System.currentTimeMillis()-mClickTime<1000){
					GlobalUtil.shortToast(getApplicationContext(), R.string.click_too_much_toast);
				}else{
					mClickTime = System.currentTimeMillis();
					// External storage is checked before the network, so without mounted storage
					// only the storage tip is shown.
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						GlobalUtil.longToast(ActivityListAppManage.this, ActivityListAppManage.this.getString(R.string.u_mode_tip));
						Log.d(TAG, "u mode");
						return;
					}
					if(!NetworkUtil.isNetworkAvailable(ActivityListAppManage.this)){
						GlobalUtil.shortToast(ActivityListAppManage.this, R.string.update_network_error);
					}else{
						updateAllView(true);
					}
				}
			}
		});
	}
	
	/**
	 * Four cases: downloads running and clicked pauses them all and shows update_all; running and
	 * not clicked shows inner_result; none running and clicked starts updateAll and shows
	 * inner_result; none running and not clicked shows update_all. The button thus works as a
	 * start and pause toggle.
	 */
	private void updateAllView(boolean isClick) {
		int count = DownloadManager.getInstance(getApplicationContext()).getUpdateDownloadings();
		Log.d(TAG, "doUpdateAllClick count=" + count);
		if (count > 0) {
			if (isClick) {
				DownloadManager.getInstance(getApplicationContext()).pauseAllUpdateDownloads(true);
				updateAllBtv.setText(R.string.update_all);
			} else {
				updateAllBtv.setText(R.string.inner_result);
			}
		} else {
			if (isClick) {
				updateAll();
				updateAllBtv.setText(R.string.inner_result);
			} else {
				updateAllBtv.setText(R.string.update_all);
			}
		}
	}

	/**
	 * Zeroes the counts at once; the new values arrive later through MSG_UPDATE on the handler
	 * passed in.
	 */
	private void query(final Handler handler) {
		Log.d("zzw", "query Update");
		mUpdateCount = 0;
		mMbCount = 0;
		mIgoreCount = 0;
		ManageRunnable runnable = new ManageRunnable(handler, MSG_UPDATE,
				getApplicationContext());
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Reads only rows whose flg and xpk are both 0. A null cursor does nothing; an empty one is
	 * closed with a toast; otherwise updateAllApp takes the cursor and closes it when its task
	 * ends.
	 */
	private void updateAll() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			GlobalUtil.shortToast(this, R.string.update_network_error);
		} else {
			try {
				UpdateUtil.clear(getContentResolver());
			} catch (Exception e) {
				e.printStackTrace();
			}

			Cursor cursor = getContentResolver()
					.query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
							UPDATE_PROJECTION,
							SQLUtil.getSelectionAnd(new String[] {
									"flg",
									"xpk" }),
							new String[] { "0", "0" },
							"flg ASC");
			if (cursor != null) {
				int updateAvailable = cursor.getCount();
				if (updateAvailable <= 0) {
					cursor.close();
					GlobalUtil.shortToast(this, R.string.no_update_available);
				} else {
					updateAllApp(cursor);
				}
			}
		}
	}

	/**
	 * doInBackground walks the cursor and sorts each package by its state. Downloaded and waiting
	 * installs it; known but neither downloading nor waiting schedules a download. No state and no
	 * apk file on disk publishes it, so onProgressUpdate on the UI thread logs it and adds a
	 * download-and-install request. Packages already downloading or waiting, or with no state but
	 * an existing apk file, are skipped.
	 */
	private void updateAllApp(final Cursor cursor) {
		AsyncTask<Void, Asset, Void> updateAll = new AsyncTask<Void, Asset, Void>() {

			@Override
			protected void onProgressUpdate(Asset... values) {
				if (values != null && values.length > 0) {
					Asset app = values[0];
					// The download page is derived from this screen's page and the cursor's
					// current row position.
					app.downloadPage = Page.getDownloadPage(getPage(),
							cursor.getPosition());
					try {
						Log.d(TAG, "全部更新 " + app.name + " 加入log");
						ClientLogger.addDownloadStateLogToTY(getApplicationContext(),
								app.pkgName,
								String.valueOf(app.versionCode),
								2, 888,
								mHandler, getActivityType(), "");
					} catch (Exception e) {
						e.printStackTrace();
					}
					InstallUtil.addDownloadAndInstallRequest(
							ActivityListAppManage.this, app, false);
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (cursor != null && cursor.moveToFirst()) {
					do {
						Asset app = getAsset(cursor);

						PackageState ps = PackageInfos.getPackageState(
								ActivityListAppManage.this, app.pkgName);
						Log.d(TAG, "name=" + app.name + " packageState=" + ps);
						if (ps != null) {
							if (ps.isDownloadedWaiting()) {
								GlobalUtil.startInstall(
										ActivityListAppManage.this, app.pkgName);
							} else if (!ps.isDownloading() && !ps.isWaiting()) {
								DownloadManager.getInstance(ActivityListAppManage.this)
										.scheduleDownload(app, false);
							}
						} else {
							if (!SQLUtil.apkFileAlreadExist(
									ActivityListAppManage.this,
									null, app)) {
								publishProgress(new Asset[] { app });
							} 

						}
					} while (cursor.moveToNext());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				// refreshCount runs after the loop, on the UI thread, so the header reflects the
				// counts once every row is handled.
				refreshCount();
			}

		};
		updateAll.execute();
	}

	private void refreshCount() {
		Log.d(TAG, "refreshCount mUpdateCount=" + mUpdateCount + " mIgoreCount="
				+ mIgoreCount);
		// The try covers layouts that lack the divider view, whose setVisibility call would
		// otherwise throw.
		try {
			View updateLine = findViewById(R.id.id_divide_view);
			if (mUpdateCount > 0) {
				updateLine.setVisibility(View.VISIBLE);
				mUpdateLayoutView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.VISIBLE);
				findViewById(R.id.retry_layout).setVisibility(View.GONE);
			} else {
				updateLine.setVisibility(View.GONE);
				mUpdateLayoutView.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				findViewById(R.id.retry_layout).setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			Log.d(TAG, "refreshCount e=" + ex.getMessage());
		}

		// Ignored packages are subtracted; for example 5 updates with 2 ignored gives updateCount
		// 3 and the title "(3)".
		int updateCount = mUpdateCount - mIgoreCount;
		if (titleCountView != null)
			titleCountView.setText(getString(R.string.app_update)
					+ getString(R.string.app) + " (" + updateCount + ")");

		if (mbSummaryView != null) {
			String mbSummary = null;
			// A count of zero or less shows ":0" and disables the button, whatever mMbCount holds.
			if (updateCount > 0) {
				mbSummary = getString(R.string.all_need_data_sum) + ":"
						+ Util.formatSize(this, mMbCount);
				updateAllBtv.setEnabled(true);
				updateAllBtv.setVisibility(View.VISIBLE);
			} else {
				mbSummary = getString(R.string.all_need_data_sum) + ":0";
				updateAllBtv.setEnabled(false);
			}
			mbSummaryView.setText(mbSummary);
		}
	}

	@Override
	protected void onPopupItemClick(int pos) {
	}

	/**
	 * Builds the Asset from the UPDATE_PROJECTION columns of the cursor's current row, marking it
	 * as an update with installed set to 2.
	 */
	private Asset getAsset(Cursor cursor) {
		Asset app = new Asset();
		app.pkgName = cursor.getString(cursor
				.getColumnIndex("pkgname"));
		app.id = cursor.getInt(cursor
				.getColumnIndex("apkid"));
		app.pubkeyHash = cursor.getString(cursor
				.getColumnIndex("pubkey_hash"));
		app.name = cursor.getString(cursor
				.getColumnIndex("apkname"));
		app.apkUrl = cursor.getString(cursor
				.getColumnIndex("apk_url"));
		app.isUpdate = true;
		app.size = cursor.getInt(cursor
				.getColumnIndex("size"));
		app.sizeStr = Formatter.formatFileSize(this, app.size);
		app.ignoredFlg = cursor.getString(cursor
				.getColumnIndex("flg"));
		app.isUpdate = true;

		app.isLoaded = true;
		app.installed = 2;

		String versionCodeStr = cursor.getString(cursor
				.getColumnIndex("version_code"));
		// The version code is stored as text; a null or non-numeric value throws
		// NumberFormatException here.
		app.versionCode = Integer.parseInt(versionCodeStr);
		app.version = cursor.getString(cursor
				.getColumnIndex("version_name"));
		app.versionNew = cursor.getString(cursor
				.getColumnIndex("version_name_new"));
		return app;
	}

	@Override
	public String getActivityName() {
		return null;
	}
	
	/**
	 * For the update list "17" is appended to parentType, so an empty parentType yields "17";
	 * other lists return parentType as is.
	 */
	@Override
	public String getActivityType() {
		if (mListType.equals("updateList")) {
			return parentType + "17";
		} else {
			return parentType;
		}
	}

}
