/*
 * Shows the signed-in user's install history as a list. onCreate binds the header and list, then
 * an AsyncTask reads the records from the cloud sync store off the UI thread. When the per-user
 * flag says the list was never initialized, it first asks CloudSyncManager to build it.
 * onPostExecute attaches the adapter and swaps the loading view for the list. Each record becomes
 * a SimpleAsset with name, version, icon URL, a formatted install date and, if the package is on
 * the device, its local icon; the adapter downloads the icon only when no local one exists.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.CloudSyncManager;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.SimpleAsset;
import com.evnelia.market.provider.SyncDataInfo;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.DateUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.view.FullScreenLoadingView;

import java.util.ArrayList;

public class ActivityAccountEverUesdApps extends Activity implements
		AdapterView.OnItemClickListener {

	private Context mContext;
	private TextView title;
	private ImageDownloader mImageDownloader;
	/**
	 * Page named "InstalledHistory", created once in onCreate and returned by getPage.
	 */
	private Page mPage;
	private RelativeLayout backBtn;
	private FullScreenLoadingView mLoadingView;
	private ListView mListView;
	private AdapterAppInstallRecord mAppAdapter;
	private ArrayList<SimpleAsset> mAppList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageDownloader = ((MarketApplication) getApplication())
				.getImageDownloader();
		setContentView(R.layout.activity_account_ever_used_apps);
		mPage = setPage();
		mContext = this;
		initViewAndData();
	}

	@Override
	protected void onResume() {
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
		MarketApplication.setCurrentContext(this);
		CountUtils.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}

	private Page setPage() {
		return new Page("InstalledHistory");
	}

	public Page getPage() {
		return this.mPage;
	}

	private void initViewAndData() {
		title = (TextView) findViewById(R.id.header_title_tv);
		title.setText(R.string.myinstall_list);

		backBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityAccountEverUesdApps.this.finish();
			}
		});

		this.mLoadingView = ((FullScreenLoadingView) findViewById(R.id.asset_info_fullscreen_loading_indicator));
		this.mListView = ((ListView) findViewById(R.id.install_record_list));
		this.mListView.setOnItemClickListener(this);

		// Cursor and PackageManager work runs in doInBackground; views are touched only in
		// onPostExecute on the UI thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// The init flag is read per user id with false as the default, so a user with no
				// stored flag gets initInstallRecordList before the records are read.
				if (!PreferenceUtil.getInstallRecordInitedFlag(mContext,
						((MarketApplication) getApplication()).getUserId_2(),
						false)) {
					CloudSyncManager.getInstance(mContext)
							.initInstallRecordList();
				}

				mAppList = getInstallRecordList();
				if (mAppList.size() == 0) {
					CloudSyncManager.getInstance(mContext)
							.initInstallRecordList();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void params) {
				// The adapter is built only once and wraps the mAppList instance;
				// getInstallRecordList clears and refills that same list rather than replacing it.
				if (mAppAdapter == null) {
					mAppAdapter = new AdapterAppInstallRecord(mContext,
							mAppList);
				}
				mListView.setAdapter(mAppAdapter);

				mLoadingView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}.execute(new Void[0]);
	}

	class AdapterAppInstallRecord extends ArrayAdapter<SimpleAsset> {

		public AdapterAppInstallRecord(Context context,
				ArrayList<SimpleAsset> appList) {
			super(context, 0, appList);
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parentView) {
			// Recycled rows reuse the ViewList holder kept in the view's tag, so findViewById runs
			// only when a row is first inflated.
			ViewList viewList = null;
			SimpleAsset appItem = getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.install_record_list_item, null);
				viewList = new ViewList();
				viewList.itemIcon = ((ImageView) convertView
						.findViewById(R.id.item_icon));
				viewList.itemName = ((TextView) convertView
						.findViewById(R.id.item_name));
				viewList.itemVersion = ((TextView) convertView
						.findViewById(R.id.item_version));
				viewList.itemInstallTime = ((TextView) convertView
						.findViewById(R.id.item_install_time));
				convertView.setTag(viewList);
			} else {
				viewList = (ViewList) convertView.getTag();
			}

			// A local icon from getAppLocalIcon takes priority; otherwise the image is downloaded
			// from iconUrl into the row's view.
			if (appItem.icon != null) {
				viewList.itemIcon.setImageDrawable(appItem.icon);
			} else {
				mImageDownloader.download(appItem.iconUrl, viewList.itemIcon, ImageDownloader.IMAGE_TYPE_ICON);
			}

			viewList.itemName.setText(appItem.appName);
			viewList.itemVersion.setText(mContext.getString(R.string.version)
					+ appItem.versionName);
			viewList.itemInstallTime.setText(mContext
					.getString(R.string.install_time) + appItem.installTimeStr);
			convertView.setBackgroundResource(R.drawable.list_selector_white);
			return convertView;
		}

		class ViewList {
			ImageView itemIcon;
			TextView itemName;
			TextView itemVersion;
			TextView itemInstallTime;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SimpleAsset app = (SimpleAsset) parent
				.getItemAtPosition(position);
		// Shows a failure toast only when the record has no package name; records with a package
		// name do nothing on click.
		if (app!=null&&StringUtil.isEmpty(app.packageName)) {
			GlobalUtil.shortToast(this, R.string.get_app_detail_failed);
		}
	}
	
	
	private ArrayList<SimpleAsset> getInstallRecordList() {

		// Reuses one list instance across calls so the adapter created in onPostExecute keeps
		// pointing at the current data.
		if (mAppList == null) {
			mAppList = new ArrayList<SimpleAsset>();
		} else {
			mAppList.clear();
		}

		SyncDataInfo syncDataInfo = CloudSyncManager.getInstance(this)
				.getSyncDataInfo();
		Cursor cursor = syncDataInfo
				.getAllInstallRecord(((MarketApplication) getApplication())
						.getUserId_2());
		// Columns are read by index 0 to 5 (id, name, package, version, icon URL, install time),
		// so their order must match what getAllInstallRecord selects. A null or empty cursor
		// leaves the list empty.
		if (cursor != null && cursor.moveToFirst()) {
			PackageManager pm = mContext.getPackageManager();
			do {
				SimpleAsset app = new SimpleAsset();
				app.appId = cursor.getInt(0);
				app.appName = cursor.getString(1);
				app.packageName = cursor.getString(2);
				app.versionName = cursor.getString(3);
				app.iconUrl = cursor.getString(4);
				app.installTime = cursor.getLong(5);
				// Only a positive millisecond time is formatted as yyyy-MM-dd; zero or a negative
				// value shows the from_future string instead.
				if (app.installTime > 0) {
					app.installTimeStr = DateUtil.format(app.installTime,
							"yyyy-MM-dd");
				} else {
					app.installTimeStr = mContext.getString(R.string.from_future);
				}

				app.icon = getAppLocalIcon(pm, app.packageName);
				mAppList.add(app);
			} while (cursor.moveToNext());

			cursor.close();
		}

		return mAppList;
	}
	
	
	
	/**
	 * Returns null when the package is not known to the PackageManager or any lookup throws, and
	 * the row then falls back to the downloaded icon.
	 */
	private Drawable getAppLocalIcon(PackageManager pm, String packageName) {
		Drawable icon = null;
		try {
			PackageInfo pInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			icon = pm.getApplicationIcon(pInfo.applicationInfo);

		} catch (Exception e) {
		}
		return icon;
	}

	/**
	 * Starts this screen with no extras; it takes the user id from MarketApplication rather than
	 * from the Intent.
	 */
	public static void launch(Context context) {
		Intent i = new Intent(context, ActivityAccountEverUesdApps.class);
		context.startActivity(i);
	}
}
