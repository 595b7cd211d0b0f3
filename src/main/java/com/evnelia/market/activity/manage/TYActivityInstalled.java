/*
 * Shows the apps recorded as installed, each with an uninstall action, and keeps the list in step
 * with package removals. onCreate binds the views with a loading indicator showing, then starts a
 * worker thread running ManageRunnable with MSG_INSTALLED. The result arrives on mAppHandler,
 * which swaps in the new list and calls refreshView to show either the list or an empty hint. Row
 * buttons carry "position-package" tags that the shared click listener parses, and uninstall opens
 * the system delete screen. A later package-removed broadcast drops the matching row from the
 * local store and from the list, and the receiver for it lives from onCreate to onDestroy.
 */
package com.evnelia.market.activity.manage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.iu.util.Util;
import com.evnelia.market.model.Asset;
import com.evnelia.market.provider.LocalInstalledAppInfo;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.view.FullScreenLoadingView;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TYActivityInstalled extends Activity implements ICountInfo {
	private final String TAG = TYActivityInstalled.class.getSimpleName();
	private Cursor mCursor;
	/**
	 * Replaced wholesale by each MSG_INSTALLED result. After setItems the adapter holds this same
	 * list object, so removals made here show in the adapter after notifyDataSetChanged.
	 */
	private List<InstalledAppInfo> mItems = new ArrayList<InstalledAppInfo>();
	private InstalledAppAdapter cursorAdapter;
	private ListView mListView;
	private int mMode = 0;
	private View mEmptyView;
	private FullScreenLoadingView mProgressIndicator;
	/**
	 * Read from the "parent_type" extra and used as the prefix in getActivityType.
	 */
	private String parentType;

	/**
	 * Shared with ManageRunnable, which runs the installed-app query for this code and echoes it
	 * back as Message.what.
	 */
	public static final int MSG_INSTALLED = 140;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GlobalUtil.setStartFromActivity();
		// Must be called before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Any exception while reading the extra leaves parentType as an empty string.
		try {
			parentType = getIntent().getStringExtra("parent_type");
		} catch (Exception e) {
			parentType = "";
			e.printStackTrace();
		}
		// Paired with unregisterIntentReceivers in onDestroy.
		registerIntentReceivers();
		setContentView(R.layout.ty_activity_installed_view);
		FullScreenTheme.initBar(this);
		Log.d(TAG, "onCreate");

		// Views must be bound before the query result reaches mAppHandler, because refreshView
		// uses them.
		initView();
		updateData(mAppHandler);
	}

	private void initView() {
		Log.d(TAG, "initView");

		// 隐藏搜索和下载提示按钮
		SearchImageButton sim = (SearchImageButton) findViewById(R.id.banner_start_search);
		sim.setVisibility(View.GONE);
		ManagementImageButton mib = (ManagementImageButton) findViewById(R.id.download_tips);
		mib.setVisibility(View.GONE);

		// 标题
		TextView titleView = (TextView) findViewById(R.id.header_title_tv);
		titleView.setText(R.string.item_uninstall_available);

		// 返回按钮
		RelativeLayout mBackImgBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
		mBackImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 重试提示视图
		mEmptyView = this.findViewById(R.id.retry_layout);
		mEmptyView.setVisibility(View.GONE);

		// 加载进度条
		mProgressIndicator = (FullScreenLoadingView) findViewById(R.id.asset_list_fullscreen_loading_indicator);

		// ListView
		mListView = (ListView) findViewById(android.R.id.list);
		// The list stays hidden and the loading indicator stays visible until the first result
		// arrives; setUpContentView then hides the indicator.
		mListView.setVisibility(View.GONE);

		// set default view is visible
		mProgressIndicator.setVisibility(View.VISIBLE);

		// The adapter starts with its own empty list until setItems hands it the activity's list.
		cursorAdapter = new InstalledAppAdapter(this, mMode);
		mListView.setAdapter(cursorAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CountUtils.onResume(this);
		MarketApplication.setCurrentContext(this);

		Log.d(TAG, "onResume,,,");
	}

	@Override
	protected void onPause() {
		CountUtils.onPause(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterIntentReceivers();
		releaseCursor();

		Log.d(TAG, "onDestroy");
	}

	/**
	 * Errors from close are swallowed so teardown continues, and the field is nulled so a second
	 * call does nothing.
	 */
	private void releaseCursor() {
		try {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reuses the retry layout as the empty-state view by swapping its hint text and its button
	 * background.
	 */
	private void setUpEmptyView() {
		Log.d(TAG, "setUpEmptyView,,,");
		mEmptyView.setVisibility(View.VISIBLE);
		TextView emptyHint = (TextView) this.findViewById(R.id.offline_hint);
		Button emptyLogo = (Button) this.findViewById(R.id.retry_button);

		emptyHint.setText(R.string.app_no_installed);
		emptyLogo.setBackgroundResource(R.drawable.chair);
	}

	/**
	 * Hides the empty view and the indicator. The list is shown only when mItems has entries;
	 * otherwise it stays hidden.
	 */
	private void setUpContentView() {
		Log.d("zzw", "setUpContentView,,,");
		mEmptyView.setVisibility(View.GONE);
		mProgressIndicator.setVisibility(View.GONE);

		if (mItems != null && mItems.size() > 0) {
			cursorAdapter.setItems(mItems);
			cursorAdapter.notifyDataSetChanged();
			mListView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty list shows the empty hint, while a non-empty or null list goes to setUpContentView,
	 * which hides the list for null. Example: 0 items gives the empty hint, and 5 items fill and
	 * show the list.
	 */
	private void refreshView() {
		if (mItems != null && mItems.size() <= 0) {
			setUpEmptyView();
		} else {
			setUpContentView();
		}

		if (cursorAdapter != null) {
			cursorAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each call starts a new thread; the runnable gets the application context and posts its
	 * result to the given handler.
	 */
	private void updateData(final Handler handler) {
		Log.d("zzw", "query Installed");
		Runnable queryManageRunnable = new ManageRunnable(handler, MSG_INSTALLED, this.getApplicationContext());
		Thread thread = new Thread(queryManageRunnable);
		thread.start();
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, so the filter needs this scheme to match
		// them.
		filter.addDataScheme("package");
		registerReceiver(mApplicationsReceiver, filter);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
	}

	/**
	 * ListView Adapter
	 */
	class InstalledAppAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private List<InstalledAppInfo> mItems = new ArrayList<InstalledAppInfo>();
		private Context mContext;

		private ImageDownloader mImageDownloader;

		public InstalledAppAdapter(Context context, int mode) {
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The cast requires the context's application to be MarketApplication; any other type
			// throws ClassCastException.
			MarketApplication application = (MarketApplication) context
					.getApplicationContext();
			mImageDownloader = application.getImageDownloader();

			mContext = context;
		}

		/**
		 * Clears the current list, then adopts the caller's list by reference rather than copying
		 * it.
		 */
		public void setItems(List<InstalledAppInfo> items) {
			mItems.clear();
			mItems = items;
		}

		public int getCount() {
			return mItems != null ? mItems.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		/**
		 * Row ids are just positions.
		 */
		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled, so inflation, view lookups, fixed text and the shared listeners
			// happen once per row view. After that, the ViewHolder kept in the tag is reused.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.asset_list_snippet, parent, false);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView
						.findViewById(R.id.thumbnail);
				holder.thumbnail.setOnClickListener(mClickListener);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.size = (TextView) convertView.findViewById(R.id.size);
				holder.version = (TextView) convertView
						.findViewById(R.id.id_brief);
				holder.version.setVisibility(View.VISIBLE);
				holder.size.setVisibility(View.VISIBLE);

				// 移动文件
				holder.operationMove = (TextView) convertView
						.findViewById(R.id.operation_left);
				holder.operationUninstall = (TextView) convertView
						.findViewById(R.id.operation);
				holder.operationUninstall.setText(R.string.uninstall);
				holder.middleLayout = (RelativeLayout) convertView
						.findViewById(R.id.id_horizontal_middle_layout);

				holder.operationMove.setVisibility(View.VISIBLE);
				holder.operationUninstall.setVisibility(View.VISIBLE);

				holder.operationMove.setOnClickListener(mClickListener);
				holder.operationUninstall.setOnClickListener(mClickListener);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The data below is reset on every call because a recycled row still shows its
			// previous item. An exception, such as a position outside mItems, leaves the row's old
			// data in place.
			try {
				convertView
						.setBackgroundResource(R.drawable.list_selector_white);
				InstalledAppInfo info = mItems.get(pos);
				Log.d("zzw", "app:" + info.name + " /" + info.sizeStr);
				if (info != null) {
					// The tag format is position, dash, package. mClickListener splits it back, so
					// "3-com.example.app" gives position 3 and that package.
					holder.operationMove.setTag(pos + "-" + info.pkgName);
					holder.operationUninstall.setTag(pos + "-" + info.pkgName);

					holder.title.setText(info.name);
					holder.size.setText(info.sizeStr);

					// Example: a version of 1.2 shows as the localized version label followed by "
					// V1.2".
					String version = getString(R.string.version) + " V"
							+ info.version;
					holder.version.setText(version);

					Log.d("zzw", "app:" + info.name + " /" + info.mode);

					// Hidden on every bind, overriding the VISIBLE set at inflation, so rows show
					// only the uninstall action.
					holder.operationMove.setVisibility(View.GONE);

					final String pkgName = info.pkgName;
					// A new listener is set on each bind so that a recycled row opens the package
					// it now shows.
					convertView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Util.openApp(TYActivityInstalled.this, pkgName);
						}
					});

					mImageDownloader.load(info.pkgName, holder.thumbnail);
					// The thumbnail's tag is an Integer position, unlike the String tags on the
					// buttons; mClickListener relies on this difference.
					holder.thumbnail.setTag(Integer.valueOf(pos));
				} else {
					Log.d(TAG, "null info ");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Shared by all rows and dispatched on view id. The thumbnail opens a detail screen, and
		 * any other view is handled through its "position-package" tag.
		 */
		private View.OnClickListener mClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.thumbnail) {
					Log.v(TAG, "detail");
					int position = (Integer) v.getTag();
					InstalledAppInfo appInfo = mItems.get(position);
					if (appInfo != null) {
						// Builds a minimal Asset from the row fields. The detail screen opens only
						// when a network is available; otherwise a short toast appears.
						Asset mAsset = new Asset();
						mAsset.pkgName = appInfo.pkgName;
						mAsset.name = appInfo.name;
						mAsset.sizeStr = appInfo.sizeStr;
						mAsset.version = appInfo.version;
						if (!NetworkUtil.isNetworkAvailable(mContext)) {
							GlobalUtil
									.shortToast(mContext, R.string.retry_failed);
						} else {
							GlobalUtil.startDetailActivity(mContext, mAsset,
									"InstalledManage", getActivityType());
						}
					}
				} else {
					String tagVal = (String) v.getTag();
					Log.v(TAG, "tagVal =" + tagVal);
					// Tags that are empty or lack a dash are ignored.
					if (TextUtils.isEmpty(tagVal) || tagVal.indexOf("-") == -1) {
						return;
					}
					String[] vals = tagVal.split("-");
					int position = NumberUtil.toInt(vals[0]);
					String pkgName = vals[1];

					handleListItemBottomBtnClick(v.getId(), pkgName, position);
				}
			}
		};

		class TitleViewHolder {
			public TextView title;
		}

		/**
		 * Caches a row's child views in its tag so findViewById isn't repeated on reuse.
		 */
		class ViewHolder {
			public ImageView thumbnail;
			public TextView title;
			public TextView size;
			public TextView version;
			public TextView operationMove; // 移动文件按钮
			public TextView operationUninstall; // 卸载按钮
			public RelativeLayout middleLayout; // 中间按钮布局
		}
	}

	public class ModeComparatorAsc implements Comparator<InstalledAppInfo> {
		public int compare(InstalledAppInfo object1, InstalledAppInfo object2) {
			// Higher mode sorts first. For modes 1 and 3, compare(mode-1 item, mode-3 item)
			// returns 2, which places the mode-3 item ahead.
			return object2.mode - object1.mode;
		}
	}

	/**
	 * Removes the package's row from the local installed-app store, and errors are swallowed.
	 */
	private void deleteOneLocalAppByPackageName(String packageName) {
		try {
			LocalInstalledAppInfo.deleteOneLocalAppByPackageName(
					getContentResolver(), packageName);
		} catch (Exception e) {
		}
	}

	/**
	 * Dispatches on the clicked button's id. operation_left needs a mounted SD card before it
	 * opens the app manager screen, and operation opens the system uninstall screen for the
	 * package.
	 */
	private void handleListItemBottomBtnClick(int viewId, String pkgName,
			int position) {
		Log.d(TAG, "handleListItemBottomBtnClick viewId=" + viewId);

		switch (viewId) {
		case R.id.operation_left: {
			if (!FileUtil.isSDCardMounted()) {
				GlobalUtil.shortToast(this, R.string.sd_unmounted);
			} else {
				GlobalUtil.startAppManagerActivity(this, pkgName);
			}
			break;
		}
		case R.id.operation:
			// Builds a package:<name> URI, the form that ACTION_DELETE expects.
			Uri uri = Uri.fromParts("package", pkgName, null);
			Intent it = new Intent(Intent.ACTION_DELETE, uri);
			try {
				// The list isn't changed here; the row goes away only when the package-removed
				// broadcast arrives. A missing uninstall handler is ignored.
				startActivityForResult(it, 0);
			} catch (ActivityNotFoundException e) {
			}
			break;
		default:
			break;
		}
	}

	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive, intent.action: , " + intent.getAction());
			// For a package:com.example.app data URI this yields com.example.app.
			String pkgName = intent.getData().getEncodedSchemeSpecificPart();
			Log.d(TAG, "onReceive, pkgName: " + pkgName);
			// EXTRA_REPLACING is true when the removal is part of an update, so in that case the
			// app stays listed.
			if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				return;
			}
			if (pkgName != null) {
				deleteOneLocalAppByPackageName(pkgName);

				if (mItems != null && mItems.size() > 0) {
					// Removes only the first matching row, and breaking right after the remove
					// keeps the index loop from skipping an element.
					for (int i = 0; i < mItems.size(); i++) {
						String tempPkg = mItems.get(i).pkgName;
						if (tempPkg != null && tempPkg.equals(pkgName)) {
							Log.d(TAG, "onReceive, equals remove: " + pkgName);
							mItems.remove(i);
							break;
						}
					}
				}
				// After a load the adapter shares mItems, so this shows the removal. Before the
				// first load the adapter still holds its own list.
				cursorAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Created on the main thread with the no-argument constructor, so it is bound to the main
	 * looper. The worker's results are therefore handled on the thread where views may be touched.
	 */
	private Handler mAppHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_INSTALLED:
				try {
					Log.i("zzw", "handleMessage MSG_INSTALLED");
					// Clears the previous list, which the adapter also holds after setItems, then
					// takes the worker's list through an unchecked cast.
					mItems.clear();
					mItems = (List<InstalledAppInfo>) msg.obj;
					refreshView();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 106:
				refreshView();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult resultCode=" + resultCode);
	}

	@Override
	public String getActivityName() {
		return null;
	}

	@Override
	public String getActivityType() {
		// Appends "26" to parentType, so "home" gives "home26". If the extra was absent,
		// getStringExtra returns null and string concatenation gives "null26".
		return parentType + "26";
	}

}
