/*
 * Lists the apps the user has collected, read from the CollectAppInfo content provider, and offers
 * one button that either starts downloads for all of them or pauses all of them. initData fills
 * listData, and the adapter shares that same list, so a reload followed by notifyDataSetChanged
 * refreshes the rows in place. checkButtonState tallies each app's download and install state to
 * hide the button or relabel it. It also sets the static MarketApplication.hasClickCollectAllStart
 * counter, and doclick reads that counter's parity to choose between starting and pausing. A
 * package-added receiver is live only between onResume and onPause and rechecks the button while a
 * batch is running.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.NormalDownloadBtnInfoCache;
import com.evnelia.market.activity.feature.AdapterListCollect;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.CollectAppInfo;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;
import com.evnelia.market.widget.DialogWarning;

import java.util.ArrayList;

public class ActivityCollect extends Activity implements ICountInfo {
	/**
	 * mHandler switches to the empty view when it receives this message code; any other code only
	 * rechecks the button.
	 */
	public static final int TABLEEMPTY = 0;
	public static final int TABLECHANGE = 1;

	private ListView lv;
	private ImageView ivEmpty;
	private TextView tvEmpty, oneKeyInstall;
	private LinearLayout layEmpty, install_layout;
	private AdapterListCollect mAdapter;
	/**
	 * The adapter holds this exact list object, so it must be changed in place with clear and add,
	 * never reassigned, or the adapter would keep drawing the old list.
	 */
	private ArrayList<Asset> listData;
	private ContentResolver contentResolver;
	private Handler mProgressHandler;

	/**
	 * Set when a row opens the detail screen, so that the next onResume reloads the list from the
	 * provider once and then clears the flag.
	 */
	private boolean isStartAppDetail = false;
	private String stateStr, parentType;

	private TextView mBackTV;
	private RelativeLayout mBackIB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_collect);
		FullScreenTheme.initBar(this);

		// parentType becomes the prefix of getActivityType, which is passed as the source type to
		// the detail screen and to download handling.
		try {
			parentType = getIntent().getStringExtra("parent_type");
		} catch (Exception e) {
			parentType = "";
			e.printStackTrace();
		}
		// Given to NormalDownBtnHandler in doclick; every message it receives, whatever its code,
		// just redraws the list so the rows show current download state.
		mProgressHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		};
		// Created before initView because the adapter is built over this list there.
		listData = new ArrayList<Asset>();
		initView();
		initData();
	}

	private void initView() {
		mBackTV = (TextView) findViewById(R.id.header_title_tv);
		mBackIB = (RelativeLayout) findViewById(R.id.header_left_btn);
		mBackIB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mBackTV.setText(R.string.app_collected);

		ivEmpty = (ImageView) findViewById(R.id.iv_empty_imgview);
		tvEmpty = (TextView) findViewById(R.id.tv_empty_hint);
		layEmpty = (LinearLayout) findViewById(R.id.empty_lay);
		SearchImageButton sim = (SearchImageButton) findViewById(R.id.banner_start_search);
		sim.setVisibility(View.GONE);
		ManagementImageButton mib = (ManagementImageButton) findViewById(R.id.download_tips);
		mib.setVisibility(View.GONE);

		oneKeyInstall = (TextView) findViewById(R.id.install_all_btn);
		// A batch download needs mounted external storage; without it the click only shows a toast
		// and nothing is queued.
		oneKeyInstall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					GlobalUtil.longToast(ActivityCollect.this,
							getString(R.string.u_mode_tip));
				} else {
					oneKeyInstall(v);
				}
			}
		});
		install_layout = (LinearLayout) findViewById(R.id.install_layout);

		lv = (ListView) findViewById(R.id.lv);
		// The adapter gets mHandler, so any message it posts there triggers the empty view
		// (TABLEEMPTY) or a button recheck.
		mAdapter = new AdapterListCollect(listData, getApplicationContext(),
				mHandler);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Asset item = (Asset) parent.getItemAtPosition(position);
					if (item != null) {
						startDetailActivity(item);
						isStartAppDetail = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Rebuilds listData from the collect table in _id order, one Asset per row. apkUrl is built
	 * from HOST_DOWN_URI plus package and version query parameters; package "a.b" with version
	 * "1.2" yields HOST_DOWN_URI + "?type=down&package=a.b&version=1.2". With no rows the empty
	 * view is shown; otherwise the adapter is refreshed, or created if it does not exist yet.
	 */
	public void initData() {
		contentResolver = getContentResolver();
		Uri uri = CollectAppInfo.CONTENT_URI;
		listData.clear();
		Cursor cursor = contentResolver.query(uri, null, null, null, "_id");
		while (cursor.moveToNext()) {
			Asset collectTmp = new Asset();
			collectTmp.id = cursor.getInt(cursor.getColumnIndex("app_id"));
			collectTmp.name = cursor.getString(cursor
					.getColumnIndex("app_name"));
			collectTmp.pkgName = cursor.getString(cursor
					.getColumnIndex("package_name"));
			// The size column is read as a float and truncated toward zero, so 3.9 is stored as 3.
			collectTmp.size = (int) cursor.getFloat(cursor.getColumnIndex("size"));
			collectTmp.score = cursor.getInt(cursor.getColumnIndex("score"));
			collectTmp.version = cursor.getString(cursor
					.getColumnIndex("version"));
			collectTmp.iconUrl = cursor.getString(cursor
					.getColumnIndex("icon_url"));
			collectTmp.description = cursor.getString(cursor
					.getColumnIndex("desc_short"));
			collectTmp.apkUrl = getString(R.string.HOST_DOWN_URI) + "?type=down&package="
					+ collectTmp.pkgName + "&version=" + collectTmp.version;
			listData.add(collectTmp);
		}

		if (listData.size() == 0 || listData == null) {
			setUpEmptyView();
		} else {
			if (mAdapter == null) {
				mAdapter = new AdapterListCollect(listData,
						getApplicationContext(), mHandler);
				lv.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}
		// The cursor is closed only after every row has been copied into Asset objects, since the
		// getters need it open.
		cursor.close();
	}

	@Override
	protected void onResume() {
		// The list is reloaded only when returning from a detail screen opened from this list, not
		// on every resume.
		if (isStartAppDetail) {
			listData.clear();
			initData();
			Log.i("dbg", "onResume");
			mAdapter.notifyDataSetChanged();
			isStartAppDetail = false;
		}
		// The button state is recomputed on every resume from the current package and download
		// states.
		CountUtils.onResume(this);
		checkButtonState();
		// Registered here and unregistered in onPause, so the receiver is active only while the
		// activity is in the foreground. The two calls must stay paired, because
		// unregisterReceiver throws for a receiver that is not registered.
		registerIntentReceivers();
		super.onResume();
	}

	@Override
	protected void onPause() {
		CountUtils.onPause(this);
		unregisterIntentReceivers();
		super.onPause();
	}

	/**
	 * The handler passed to the adapter; every message ends in a button recheck, and TABLEEMPTY
	 * also swaps in the empty view.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case TABLEEMPTY:
				setUpEmptyView();
				break;
			}
			checkButtonState();
		};
	};

	/**
	 * Hides both the list and the batch button, and shows the empty image and hint in their place.
	 */
	protected void setUpEmptyView() {
		lv.setVisibility(View.GONE);
		layEmpty.setVisibility(View.VISIBLE);
		ivEmpty.setVisibility(View.VISIBLE);
		tvEmpty.setVisibility(View.VISIBLE);
		oneKeyInstall.setVisibility(View.GONE);
		install_layout.setVisibility(View.GONE);
		tvEmpty.setText(R.string.collect_list_empty);
		ivEmpty.setImageResource(R.drawable.ic_blank_favorite);
	}

	private void startDetailActivity(Asset item) {
		// hasGiftBag is forced true on the item before it is handed to the detail screen, together
		// with this screen's activity type.
		item.hasGiftBag = true;
		GlobalUtil.startDetailActivity(this, item, "", getActivityType());
	}

	@Override
	public String getActivityName() {
		return null;
	}

	@Override
	public String getActivityType() {
		// Appends "08" to the caller's type, so a parentType of "19" yields "1908".
		return parentType + "08";
	}

	/**
	 * Gates doclick on the network. With no network it only shows a toast. On Wi-Fi it proceeds
	 * straight away. On mobile data it shows a warning when checkbox_download_only_wifi is true,
	 * which is also its default; OK turns that preference off and proceeds, and cancel does
	 * nothing. With the preference already false, it proceeds without asking.
	 */
	public void oneKeyInstall(final View v) {
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			if (!NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) {
				boolean isRemindNetwork = PreferenceUtil.getBoolean(
						getApplicationContext(),
						"checkbox_download_only_wifi", true);
				if (isRemindNetwork) {
					// The dialog is built on the application context, not on this activity.
					DialogWarning warningDialog = new DialogWarning(
							getApplicationContext());
					if (warningDialog != null) {
						warningDialog.setTitle(R.string.small_hint);
						warningDialog
								.setMessage(getResources().getString(
										R.string.network_msg));
						warningDialog.setOnOkListener(R.string.ok,
								new DialogWarning.OnOkListener() {
									@Override
									public void onOk(DialogWarning dialog) {
										PreferenceUtil
												.putBoolean(
														ActivityCollect.this
																.getApplicationContext(),
														"checkbox_download_only_wifi",
														false);
										doclick(v);

									}
								});
						warningDialog.setOnCancelListener(R.string.cancel,
								new DialogWarning.OnCancelListener() {
									@Override
									public void onCancel(DialogWarning dialog) {
									}
								});
						warningDialog.show();
					}
				} else {
					doclick(v);
				}
			} else {
				doclick(v);
			}
		} else {
			GlobalUtil.shortToast(getApplicationContext(),
					R.string.download_network_error);
		}

	}

	/**
	 * Alternates between two actions on the parity of MarketApplication.hasClickCollectAllStart.
	 * On an even value it starts the batch: each app still in INITIAL state goes to
	 * handleListItemBtnClick, with "ignore" if already installed and "download" otherwise, and
	 * every other app has its download resumed. On an odd value it pauses the batch, removing each
	 * package's cached button info and calling exitPause. Either branch then sets the button label
	 * and increments the counter.
	 */
	private void doclick(View v) {
		if (MarketApplication.hasClickCollectAllStart % 2 == 0) {
			stateStr = getResources().getString(R.string.inner_result);
			if (listData != null && listData.size() > 0) {
				int appSize = listData.size();
				for (int i = 0; i < appSize; i++) {
					PackageState packageState = PackageInfos.getPackageState(
							this, listData.get(i).pkgName);
					if (packageState == null) {
						packageState = PackageState.INITIAL;
					}
					boolean isInstall = false;
					try {
						PackageInfo packageInfo = getApplicationContext()
								.getPackageManager().getPackageInfo(
										listData.get(i).pkgName, 0);
						// An app counts as installed only when PackageManager returns a positive
						// versionCode; for a missing package getPackageInfo throws, which is
						// caught here, so isInstall stays false.
						if (packageInfo.versionCode > 0)
							isInstall = true;
						else
							isInstall = false;
					} catch (Exception e) {
					}
					Log.i("dbg", "doclick all install " + listData.get(i).name
							+ " " + packageState);
					if (packageState == PackageState.INITIAL) {
						String action;
						if (isInstall)
							action = "ignore";
						else
							action = "download";

						// Uses the parent activity as the context when this screen is embedded in
						// one, and the application context otherwise.
						NormalDownBtnHandler
								.handleListItemBtnClick(
										getParent() == null ? getApplicationContext()
												: getParent(),
										mProgressHandler, listData.get(i),
										action, i, new Page(), getActivityType());
					} else {
						DownloadManager.getInstance(getApplicationContext())
								.restrartAllResumed(listData.get(i).pkgName);
					}
				}
			}
		} else {
			stateStr = getResources().getString(R.string.install_all);
			if (listData != null && listData.size() > 0) {
				int appSize = listData.size();
				for (int i = 0; i < appSize; i++) {
					Log.i("dbg", "doclick all pause " + listData.get(i).name);
					String packageName = listData.get(i).pkgName;
					NormalDownloadBtnInfoCache.getInstance().remove(packageName);
					DownloadManager.getInstance(getApplicationContext())
							.exitPause(packageName, true);
				}
			}
		}
		if (oneKeyInstall != null)
			oneKeyInstall.setText(stateStr);

		// Incrementing flips the parity, so the next click does the opposite action. The counter
		// is static on MarketApplication, and checkButtonState can reset it to 0 or 1.
		MarketApplication.hasClickCollectAllStart++;
	}

	/**
	 * Counts apps that are waiting or downloading (count) and apps that are installing or
	 * installed (installCount). If every app is installed, the button is hidden. If every app is
	 * either busy or installed, the counter is set to 1 so the next click pauses, and the label is
	 * inner_result. Otherwise the counter is set to 0 so the next click starts downloads, and the
	 * label is install_all. For example, three apps with one downloading and two installed give 1
	 * + 2 = 3, which selects the pause state.
	 */
	public void checkButtonState() {
		if (listData != null && listData.size() > 0) {
			int appSize = listData.size();
			int count = 0;
			int installCount = 0;
			for (int i = 0; i < appSize; i++) {
				PackageState packageState = PackageInfos.getPackageState(this,
						listData.get(i).pkgName);
				if (packageState == null) {
					packageState = PackageState.INITIAL;
				}
				Log.i("dbg", "checkButtonState " + listData.get(i).name + " "
						+ packageState);
				if (!packageState.isWaiting() && !packageState.isDownloading()) {
					if (packageState.isInstalling()) {
						installCount++;
					} else {
						boolean isInstall = false;
						try {
							PackageInfo packageInfo = getApplicationContext()
									.getPackageManager().getPackageInfo(
											listData.get(i).pkgName, 0);
							if (packageInfo.versionCode > 0)
								isInstall = true;
							else
								isInstall = false;
						} catch (Exception e) {
						}
						if (isInstall)
							installCount++;
					}
				} else {
					count++;
				}
			}
			Log.i("dbg", "checkButtonState installCount " + installCount
					+ " count " + count);
			if (installCount == appSize) {
				// Only hides the button; the other two branches make it visible again on a later
				// check.
				if (oneKeyInstall != null) {
					oneKeyInstall.setVisibility(View.GONE);
					install_layout.setVisibility(View.GONE);
				}
			} else if ((count + installCount) == appSize) {
				MarketApplication.hasClickCollectAllStart = 1;
				oneKeyInstall.setVisibility(View.VISIBLE);
				install_layout.setVisibility(View.VISIBLE);
				stateStr = getResources().getString(R.string.inner_result);
			} else {
				MarketApplication.hasClickCollectAllStart = 0;
				oneKeyInstall.setVisibility(View.VISIBLE);
				install_layout.setVisibility(View.VISIBLE);
				stateStr = getResources().getString(R.string.install_all);
			}
			if (oneKeyInstall != null)
				oneKeyInstall.setText(stateStr);
		}
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		// Priority 99 only orders this receiver relative to other ordered-broadcast receivers for
		// the same action.
		filter.setPriority(99);
		registerReceiver(mReceiver, filter);

		Log.i("dbg", "registerIntentReceivers ");
	}

	private void unregisterIntentReceivers() {
		Log.i("dbg", "unregisterIntentReceivers ");
		unregisterReceiver(mReceiver);
	}

	/**
	 * Rechecks the button only while the counter is odd, meaning a batch was started, so each
	 * finished install can hide or relabel it.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("dbg", "onReceive " + action + " "
					+ MarketApplication.hasClickCollectAllStart);
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				if (MarketApplication.hasClickCollectAllStart % 2 != 0) {
					checkButtonState();
				}
			}
		}
	};

}
