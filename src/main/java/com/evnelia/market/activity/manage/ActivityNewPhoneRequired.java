/*
 * Shows a list of recommended apps fetched from the server, grouped under category headings, and
 * lets the user tick apps and download, update or install them in one batch. onCreate reads the
 * launching intent, builds the views and asks HttpService for the list; the reply comes back
 * through mHttpHandler to processHttpResponse, which turns it into title rows and app rows for
 * InstallAdapter. Each Asset's isChecked flag is the shared selection state: row checkboxes, the
 * select-all box and the install button all read or write it. A package-status broadcast, a
 * message on mNewPhoneHandler or onResume redraws the list, so each row's status is recomputed
 * from PackageInfos and the package manager.
 */
package com.evnelia.market.activity.manage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.iu.util.InstallUtil;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.NumberUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ActivityNewPhoneRequired extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Boolean intent extra, also read back from the saved-state bundle; when true, back just
	 * finishes this screen instead of returning to the main screen.
	 */
	public static final String EXTRA_LEAD = "lead";

	/**
	 * Request id passed to getAppList and matched in processHttpResponse to recognise the app-list
	 * reply.
	 */
	private final int CACHE_ID_APP_LIST = 200;
	/**
	 * Page size for the single request; the offset is always 0, so at most this many apps are
	 * asked for.
	 */
	private final int COUNT_PER_TIME = 100;

	private ImageDownloader mImageDownloader;

	private Handler mHttpHandler;
	private HttpService mHttpService;
	private ListView mListView;
	private InstallAdapter mAdapter;
	private View mProgressIndicator;
	private View mRetryView;
	private Button mRetryButton;
	/**
	 * Kept by processHttpError so the retry button can resend the same request; while null, retry
	 * starts a fresh load.
	 */
	private HttpManager.QueuedRequest failedHttpRequest = null;

	private Button mInstallButton;
	private CheckBox mSelectAllCheckBox;

	private int mPushId;
	private String mFromPage;
	private View mInfoArea;
	private TextView mTotalRequiredApksTextView;
	private boolean isLead;

	/**
	 * Created on the main thread, so a message sent from the install task's background thread
	 * redraws the adapter on the UI thread; the message code is ignored.
	 */
	private Handler mNewPhoneHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalUtil.setStartFromActivity();

		mHttpService = HttpService.getInstance(this);
		// what 0 means a failed request and 1 a completed one; any other code is ignored.
		mHttpHandler = new Handler() {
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

		// Registered before handleIntent can call finish, so the unregister in onDestroy always
		// has a matching registration.
		registerIntentReceivers();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_phone_required);
		// On recreation the intent is not processed again, so mFromPage and mPushId keep their
		// defaults of null and 0.
		if (savedInstanceState == null) {
			// not recover from exception
			if (!handleIntent(getIntent())) {
				finish();
				return;
			}
		} else {
			isLead = savedInstanceState.getBoolean(EXTRA_LEAD);
		}
		mImageDownloader = ((MarketApplication) getApplication())
				.getImageDownloader();
		setupViews();

		// With no network, no request is made and the retry view is shown; failedHttpRequest is
		// still null, so retry calls setupData.
		if (NetworkUtil.isNetworkAvailable(this)) {
			setupData();
		} else {
			mProgressIndicator.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false only for a VIEW intent with no data URI, which makes onCreate finish. For any
	 * other action, from_page and push_id stay unset and only the lead flag is read.
	 */
	private boolean handleIntent(Intent intent) {
		String queryAction = intent.getAction();
		if (Intent.ACTION_VIEW.equals(queryAction)) {
			Uri queryUri = intent.getData();
			if (queryUri == null) {
				return false;
			}
			mFromPage = queryUri.getQueryParameter("from_page");
			mPushId = NumberUtil.toInt(queryUri.getQueryParameter("push_id"));
		} else {
			isLead = getIntent().getBooleanExtra(EXTRA_LEAD, false);
		}
		// Called on both paths, so a non-VIEW launch records the click with a null page and a push
		// id of 0.
		GlobalUtil.recordPushClick(this, mFromPage, mPushId,
				"pushMessage");
		return true;
	}

	@Override
	protected void onResume() {
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
		CountUtils.onResume(this);
		// Rows are refreshed because package states may have changed while the screen was hidden.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}

	@Override
	public void onBackPressed() {
		((MarketApplication) getApplication()).setUpgradeFinish(true);
		// A lead launch just closes; otherwise the main screen is started before the default back
		// handling finishes this one.
		if (isLead) {
			finish();
		} else {
			GlobalUtil.backToMain(this, mFromPage, mPushId,
					"pushMessage");
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterIntentReceivers();
	}

	/**
	 * Returning false turns off the search key on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	private void registerIntentReceivers() {
		IntentFilter intentFilter = new IntentFilter(
				"com.evnelia.market.PACKAGE_STATUS_CHANGED");
		registerReceiver(mApplicationsReceiver, intentFilter);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
	}

	/**
	 * Any package-status change redraws the list, and each visible row re-reads its state in
	 * getView.
	 */
	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("com.evnelia.market.PACKAGE_STATUS_CHANGED")) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private void setupViews() {
		mListView = (ListView) this.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		mInfoArea = findViewById(R.id.info_area);
		mProgressIndicator = findViewById(R.id.asset_list_fullscreen_loading_indicator);
		mTotalRequiredApksTextView = (TextView) findViewById(R.id.total_required_apks);

		((TextView) this.findViewById(R.id.header_title_tv))
				.setText(R.string.new_phone_required_title);

		// 1. init the install button
		mInstallButton = (Button) this.findViewById(R.id.install_btn);
		// Stays disabled until a row checkbox or the select-all box marks at least one app.
		mInstallButton.setEnabled(false);
		mInstallButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Walks every list row off the UI thread. For each checked app it clears the tick,
				// then installs a finished download, hands an update to InstallUtil, or schedules
				// a new download.
				new AsyncTask<Void, Asset, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						for (int i = 0; i < mListView.getCount(); ++i) {
							ItemData itemData = (ItemData) mListView
									.getItemAtPosition(i);
							if (!itemData.mIsTitle) {
								Asset app = itemData.mAsset;
								if (app.isChecked) {
									// The tick is cleared first, so a second press of the button
									// does not queue the same app again.
									app.isChecked = false;
									if (app != null) {
										PackageState packageState = PackageInfos
												.getPackageState(
														ActivityNewPhoneRequired.this,
														app.pkgName);
										if (packageState == null) {
											packageState = PackageState.INITIAL;
										}

										// A download that is already complete and waiting is
										// installed directly instead of being downloaded again.
										if (packageState.isDownloadedWaiting()) {
											GlobalUtil
													.startInstall(
															ActivityNewPhoneRequired.this,
															app.pkgName);
										} else {
											// installed is set to 2 by getView for rows whose
											// server version is newer than the one on the device;
											// those go through onProgressUpdate.
											if (app.installed == 2) {
												publishProgress(app);
											} else {
												DownloadManager.getInstance(
														ActivityNewPhoneRequired.this)
														.scheduleDownload(app,
																true);
												// Redraws the list so the row switches to its
												// downloading state and its checkbox is hidden.
												mNewPhoneHandler
														.sendEmptyMessage(0);
											}
										}
									}
								}
							}
						}

						return null;
					}

					// Runs on the UI thread, so InstallUtil is called from there for each update
					// that publishProgress passes on.
					protected void onProgressUpdate(Asset... values) {
						if (values != null && values.length > 0) {
							Asset app = values[0];
							InstallUtil.addDownloadAndInstallRequest(
									ActivityNewPhoneRequired.this, app, true);
						}
					}
				}.execute();
			}
		});

		// 2. Init back to main button
		View backBtn = this.findViewById(R.id.header_left_btn);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MarketApplication) getApplication())
						.setUpgradeFinish(true);

				GlobalUtil.backToMain(ActivityNewPhoneRequired.this,
						mFromPage, mPushId, "pushMessage");
				ActivityNewPhoneRequired.this.finish();
			}
		});

		// 3. init select_all check box
		mSelectAllCheckBox = (CheckBox) this.findViewById(R.id.select_all);
		mSelectAllCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						for (int i = 0; i < mListView.getCount(); ++i) {
							ItemData itemData = (ItemData) mListView
									.getItemAtPosition(i);
							if (!itemData.mIsTitle) {
								Asset app = itemData.mAsset;
								// Only rows that show a checkbox get ticked. Unticking the box
								// clears every row, selectable or not.
								app.isChecked = isChecked && isSelectable(app);
							}
						}
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}

						// Select-all sets only rows that show a checkbox, so the button is enabled
						// when the box is checked and at least one row was selected.
						if (isChecked && hasSelected(mListView)) {
							mInstallButton.setEnabled(true);
						} else {
							mInstallButton.setEnabled(false);
						}

					}
				});

		// 4. init the retry view
		mRetryView = findViewById(R.id.retry_layout);
		mRetryButton = (Button) this.findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.retry_button:
					// A stored failed request is resent as is; otherwise, for example after
					// starting offline, the list is requested from scratch.
					if (failedHttpRequest != null) {
						mProgressIndicator.setVisibility(View.VISIBLE);
						mRetryView.setVisibility(View.GONE);
						mHttpService.retryRequest(failedHttpRequest);
					} else { // 无网络，失败
						mRetryView.setVisibility(View.GONE);
						setupData();
					}
					break;
				default:
					break;
				}
			}
		});
	}

	private void setupData() {
		
		changeListState(true);
	
		// The reply is delivered to mHttpHandler with CACHE_ID_APP_LIST as its request id.
		mHttpService.getAppList("app.list.newrecommend", 11, 0, COUNT_PER_TIME, null,
					CACHE_ID_APP_LIST, mHttpHandler, false);

	}

	protected void processHttpResponse(Message msg) {
		HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) msg.obj;

		switch (request.requestId) {
		case CACHE_ID_APP_LIST:
			// Parse the json result to asset list
			ArrayList<Asset> assetlistOri = null;
			// The asset list is taken from index 1 of the parsed result; a null or shorter result
			// is handled as an empty list.
			Object[] objects = JsonUtils.getAssetList(ActivityNewPhoneRequired.this,
					(String) request.result);
			if(objects != null && objects.length >= 2){
			 assetlistOri = (ArrayList<Asset>) objects[1];
			}
			if (assetlistOri != null) {

				// The total counts apps only, not the category heading rows.
				setInfoData(assetlistOri.size());

				// group the assets by category, keeping the server order
				LinkedHashMap<String, ArrayList<Asset>> map = new LinkedHashMap<String, ArrayList<Asset>>();
				for (Asset app : assetlistOri) {
					ArrayList<Asset> tmpList = map.get(app.categoryName);
					if (tmpList == null) {

						tmpList = new ArrayList<Asset>();
						map.put(app.categoryName, tmpList);
					}
					tmpList.add(app);
				}

				ArrayList<ItemData> itemList = new ArrayList<ActivityNewPhoneRequired.ItemData>();

				// Example: assets A(cat X), B(cat Y), C(cat X) give the rows X, A, C, Y, B,
				// because each category keeps the position where it first appeared.
				for (String category : map.keySet()) {

					itemList.add(new ItemData(category));

					ArrayList<Asset> tmpList = map.get(category);
					for (Asset app : tmpList) {
						itemList.add(new ItemData(app));
					}
				}
				// The list is shown only after the adapter has been built; a failed parse shows an
				// empty list with a total of 0.
				changeListState(false);
				mAdapter = new InstallAdapter(this, itemList);
				mListView.setAdapter(mAdapter);
			} else {
				setInfoData(0);
				changeListState(false);
			}
			break;
		}
	}

	protected void processHttpError(Message msg) {
		final HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) msg.obj;
		// Only request type 1 is handled, and only while the loading indicator is still showing.
		switch (request.requestType) {
		case 1:
			if (mProgressIndicator.getVisibility() == View.VISIBLE) {
				failedHttpRequest = (HttpManager.QueuedRequest) msg.obj;
				mProgressIndicator.setVisibility(View.GONE);
				mRetryView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Heading rows have no asset, so taps on them are ignored; app rows open the detail
		// screen.
		ItemData itemData = (ItemData) parent.getItemAtPosition(position);
		if (!itemData.mIsTitle) {
			Asset item = itemData.mAsset;
			if (item != null) {
				GlobalUtil.startDetailActivity(ActivityNewPhoneRequired.this,
						item, "NewPhoneRecommend", "");
			}
		}
	}

	/**
	 * Holds two kinds of row in one list: plain TextView headings and inflated app rows whose
	 * views are kept in a ViewHolder tag.
	 */
	private class InstallAdapter extends ArrayAdapter<ItemData> {

		private LayoutInflater mLayoutInflater;

		public InstallAdapter(Context context, ArrayList<ItemData> items) {
			super(context, 0, items);
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View itemView = null;
			final ItemData item = getItem(position);
			if (item.mIsTitle) {

				// The view-type count is not overridden, so a recycled view may be either kind;
				// the instanceof test decides whether it can be reused as a heading.
				if (convertView == null || !(convertView instanceof TextView)) {
					itemView = mLayoutInflater.inflate(
							R.layout.title_list_item, null);
				} else {
					itemView = convertView;
				}
				((TextView) itemView).setText(item.mTitle);
			} else {
				ViewHolder vHolder;
				// A recycled heading TextView has no ViewHolder tag, so a new app row is inflated
				// instead.
				if (convertView == null || (convertView instanceof TextView)) {
					itemView = mLayoutInflater.inflate(
							R.layout.new_phone_required_list_item, null);

					vHolder = new ViewHolder();
					vHolder.mIconImageView = (ImageView) itemView
							.findViewById(R.id.thumbnail);
					vHolder.mTitleTextView = (TextView) itemView
							.findViewById(R.id.title);
					vHolder.mSizeTextView = (TextView) itemView
							.findViewById(R.id.size);
					vHolder.mVersionTextView = (TextView) itemView
							.findViewById(R.id.version);
					vHolder.mCheckBox = (CheckBox) itemView
							.findViewById(R.id.select_status);
					vHolder.mCheckBox
							.setOnCheckedChangeListener(mOnCheckedChangeListener);
					vHolder.mStatusTextView = (TextView) itemView
							.findViewById(R.id.status_txt);
					itemView.setTag(vHolder);
				} else {
					itemView = convertView;
					vHolder = (ViewHolder) itemView.getTag();
				}
				Asset app = item.mAsset;
				// The position is stored before setChecked below, because setChecked fires
				// mOnCheckedChangeListener, which uses this tag to find the asset to update.
				vHolder.mCheckBox.setTag(position);
				mImageDownloader.download(app.iconUrl, vHolder.mIconImageView,
						ImageDownloader.IMAGE_TYPE_ICON);
				vHolder.mTitleTextView.setText(app.name);
				vHolder.mSizeTextView.setText(ActivityNewPhoneRequired.this
						.getString(R.string.size) + app.sizeStr);
				vHolder.mVersionTextView.setText(ActivityNewPhoneRequired.this
						.getString(R.string.version) + app.version);
				boolean isUpdate = false;
				boolean isInstall = false;
				// A package that is not on the device throws here, which leaves both flags false
				// and shows the row as not installed.
				try {
					PackageInfo packageInfo = getContext()
							.getPackageManager().getPackageInfo(app.pkgName, 0);
					isUpdate = (app.versionCode > packageInfo.versionCode);
					isInstall = packageInfo.versionCode > 0;
				} catch (Exception e) {
				}
				PackageState packageState = PackageInfos.getPackageState(
						getContext(), app.pkgName);
				if (packageState == null) {
					packageState = PackageState.INITIAL;
				}
				if (packageState == PackageState.INSTALL_DOWNLOADING
						|| packageState == PackageState.UPDATE_DOWNLOADING) {// 下载中
					vHolder.mCheckBox.setVisibility(View.GONE);
					vHolder.mStatusTextView
							.setText(R.string.downloading);
					vHolder.mStatusTextView.setVisibility(View.VISIBLE);
				} else if (isUpdate) {// 可升级
					// Example: server versionCode 12 and device versionCode 10 give an update row,
					// and installed is set to 2 so the install task routes the app through
					// InstallUtil.
					if (app.installed != 2) {
						app.installed = 2;
					}
					vHolder.mCheckBox.setVisibility(View.VISIBLE);
					vHolder.mStatusTextView.setVisibility(View.GONE);
					vHolder.mCheckBox.setChecked(app.isChecked);
				} else if (isInstall) {// 已安装
					vHolder.mCheckBox.setVisibility(View.GONE);
					vHolder.mStatusTextView.setText(R.string.installed);
					vHolder.mStatusTextView.setVisibility(View.VISIBLE);
				} else {// 未安装
					vHolder.mCheckBox.setVisibility(View.VISIBLE);
					vHolder.mStatusTextView.setVisibility(View.GONE);
					vHolder.mCheckBox.setChecked(app.isChecked);
				}

			}
			return itemView;
		}

	}

	private static class ViewHolder {
		ImageView mIconImageView;
		TextView mTitleTextView;
		TextView mSizeTextView;
		CheckBox mCheckBox;
		TextView mVersionTextView;
		TextView mStatusTextView;
	}

	/**
	 * A row is either a category heading (mTitle set) or an app (mAsset set); mIsTitle says which,
	 * and must be checked before mAsset is used.
	 */
	private class ItemData {
		String mTitle;
		Asset mAsset;
		boolean mIsTitle;

		public ItemData(String title) {
			mTitle = title;
			mIsTitle = true;
		}

		public ItemData(Asset asset) {
			mAsset = asset;
			mIsTitle = false;
		}
	}

	/**
	 * true shows the loading indicator and hides the list and total; false does the reverse. Views
	 * not yet found are skipped.
	 */
	void changeListState(boolean hideList) {
		if (hideList) {
			if (mProgressIndicator != null) {
				mProgressIndicator.setVisibility(View.VISIBLE);
			}
			if (mListView != null) {
				mListView.setVisibility(View.GONE);
			}
			if (mInfoArea != null) {
				mInfoArea.setVisibility(View.GONE);
			}
		} else {
			if (mProgressIndicator != null) {
				mProgressIndicator.setVisibility(View.GONE);
			}
			if (mListView != null) {
				mListView.setVisibility(View.VISIBLE);
			}
			if (mInfoArea != null) {
				mInfoArea.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Scans every app row and stops at the first ticked asset; heading rows are skipped.
	 */
	boolean hasSelected(ListView lstView) {
		for (int i = 0; i < lstView.getCount(); ++i) {
			ItemData itemData = (ItemData) lstView.getItemAtPosition(i);
			if (!itemData.mIsTitle) {
				Asset app = itemData.mAsset;
				if (app.isChecked) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * change the install button state
	 */
	private void changeInfoButtonState(boolean isChecked) {

		// Example: unticking one app while another is still ticked keeps the button enabled
		// through hasSelected.
		if (isChecked || hasSelected(mListView)) {
			mInstallButton.setEnabled(true);

		} else {
			mInstallButton.setEnabled(false);
		}
	}

	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// The tag is the adapter position set in getView, so the change is written to that
			// row's asset; with no tag, only the button state is updated.
			Integer position = (Integer) buttonView.getTag();
			if (position != null) {
				ItemData itemData = mAdapter.getItem(position);
				itemData.mAsset.isChecked = isChecked;
			}
			changeInfoButtonState(isChecked);
		}
	};

	/**
	 * Matches getView: a row is selectable unless it is downloading or installed without update.
	 */
	private boolean isSelectable(Asset app) {
		PackageState packageState = PackageInfos.getPackageState(this, app.pkgName);
		if (packageState == PackageState.INSTALL_DOWNLOADING
				|| packageState == PackageState.UPDATE_DOWNLOADING) {
			return false;
		}
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(app.pkgName, 0);
			// Example: device versionCode 10 and server 12 is selectable, equal versions are not,
			// and a missing package makes the lookup throw and returns true.
			return app.versionCode > packageInfo.versionCode || packageInfo.versionCode <= 0;
		} catch (Exception e) {
			return true;
		}
	}

	private void setInfoData(int totalApks) {
		// The number is shown followed by a string resource appended to it.
		mTotalRequiredApksTextView.setText(totalApks + getString(R.string.ge));
	}

}
