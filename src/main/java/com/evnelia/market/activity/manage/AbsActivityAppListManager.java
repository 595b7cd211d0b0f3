/*
 * Base activity for the app-management list screens. onCreate inflates a shared list layout and
 * init looks up the list, loading indicator, sort label and update header. Subclasses set
 * mListType, mFromPage and mPushId, then call initView, initEmptyView or setupEmptyView; those
 * methods choose title, hint text and image by list type, and any type not matched falls through
 * to the favorites texts. changeListState toggles between the loading indicator and the list. Back
 * from the update list returns to the main screen through GlobalUtil instead of the default back
 * handling.
 */
package com.evnelia.market.activity.manage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.log.Page;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;

/**
 * @description 声明为可以面向抽象编程的
 */
public abstract class AbsActivityAppListManager extends Activity {
	/**
	 * listview
	 */
	protected ListView mListView;

	/**
	 * Full-screen loading indicator shown while the list is hidden; changeListState checks it for
	 * null.
	 */
	protected View mProgressIndicator;
	/**
	 * Sort direction flags with opposite signs; neither is read in this class.
	 */
	protected static final int ORDER_ASC = 1;
	protected static final int ORDER_DESC = -1;
	protected TextView mSortMethod;
	protected static final int ORDER_TYPE_NAME = 1;
	protected static final int ORDER_TYPE_SIZE = 2;
	protected static final int ORDER_TYPE_UPDATE = 3;
	protected static final int ORDER_TYPE_INSTALL = 4;
	/**
	 * Selects the texts and images: "updateList", "installedList", "downloadingList",
	 * "downloadedList", and anything else is treated as the favorites list.
	 */
	protected String mListType = null;
	/**
	 * Set true by setupEmptyView and reset to false by initView.
	 */
	protected boolean mIsInEmpty;

	protected String mFromPage;
	protected int mPushId;
	protected View mUpdateLayoutView;
	protected ImageButton headerRightHotButton;
	
	protected Page mPage;
	// 定义管理型Activity页面
	protected Page setPage() {
		return new Page("Manage");
	}
	
	public Page getPage() {
		return mPage;
	}
	
	protected Page getPageItem(int index) {
		// Adds the item index to mPage under the key "index" and returns whatever putExtra
		// returns; mPage must already be set.
		return mPage.putExtra("index", index);
	}

	protected abstract void onPopupItemClick(int itemId);

	/**
	 * Requires init to have run, because initNewEmptyView uses mListView and mUpdateLayoutView,
	 * which are found there.
	 */
	protected void setupEmptyView() {
		initNewEmptyView();
		mIsInEmpty = true;
	}

	protected boolean isTopViewShow() {
		return false;
	}

	/**
	 * Hides the list and shows the retry layout. Only the update and downloading lists get their
	 * own hint and image; other types keep the layout's defaults. The update header is hidden for
	 * every type.
	 */
	private void initNewEmptyView() {
		mListView.setVisibility(View.GONE);
		findViewById(R.id.retry_layout).setVisibility(View.VISIBLE);
		TextView emptyHint = (TextView) findViewById(R.id.offline_hint);
		Button emptyLogo = (Button) findViewById(R.id.retry_button);
		if (StringUtil.equals(mListType, "updateList")) {
			emptyHint.setText(R.string.app_no_update);
			emptyLogo.setBackgroundResource(R.drawable.empty_update);
		} else if (StringUtil.equals(mListType, "downloadingList")) {
			emptyHint.setText(R.string.app_no_download);
			emptyLogo.setBackgroundResource(R.drawable.download);
		}
		setupTitleView();
		mUpdateLayoutView.setVisibility(View.GONE);
	}

	/**
	 * The sort label is hidden for every list type here, even where setupTitleView would leave it
	 * visible.
	 */
	protected void initEmptyView() {
		setupTitleView();
		
		//不然update list隐藏排序
		mSortMethod.setVisibility(View.GONE);
		
		TextView emptyHint = (TextView) findViewById(R.id.empty_hint);
		ImageView emptyLogo = (ImageView) findViewById(R.id.id_empty_imgview);

		if (StringUtil.equals(mListType, "updateList")) {
			emptyHint.setText(R.string.app_no_update);
			emptyLogo.setImageResource(R.drawable.empty_update);
		} else if (StringUtil.equals(mListType, "installedList")) {
			emptyHint.setText(R.string.app_no_installed);
		} else if (StringUtil.equals(mListType, "downloadingList")) {
			emptyHint.setText(R.string.app_no_download);
			emptyLogo.setImageResource(R.drawable.download);
		} else if (StringUtil.equals(mListType, "downloadedList")) {
			emptyHint.setText(R.string.app_no_downloaded_package);
		} else {
			// "favoriteList"
			emptyHint.setText(R.string.app_no_favorites);
		}
	}

	/**
	 * Depends on mSortMethod from init. The sort label is hidden only for the installed and
	 * downloaded lists, and the search and download buttons are hidden again only for the
	 * downloading list.
	 */
	protected void setupTitleView() {
		View backView = findViewById(R.id.header_left_btn);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The header back button returns to the main screen and finishes for every list
				// type, unlike the system back key, which does so only for the update list.
				GlobalUtil.backToMain(AbsActivityAppListManager.this, mFromPage, mPushId, "updateList");
				finish();
			}
		});
		TextView titleView = (TextView) findViewById(R.id.header_title_tv);
		if (StringUtil.equals(mListType, "updateList")) {
			titleView.setText(R.string.app_manager_update_title);
		} else if (StringUtil.equals(mListType, "installedList")) {
			mSortMethod.setVisibility(View.GONE);
			titleView.setText(R.string.app_manager_installed_title);
		} else if (StringUtil.equals(mListType, "downloadingList")) {
			titleView.setText(R.string.app_manager_downloading_title);
			SearchImageButton sim = (SearchImageButton) findViewById(R.id.banner_start_search);
			sim.setVisibility(View.GONE);
			ManagementImageButton mib = (ManagementImageButton) findViewById(R.id.download_tips);
			mib.setVisibility(View.GONE);
		} else if (StringUtil.equals(mListType, "downloadedList")) {
			mSortMethod.setVisibility(View.GONE);
			titleView.setText(R.string.app_manager_downloaded_title);
		} else {
			// "favoriteList"
			titleView.setText(R.string.app_favorites);
		}
	}

	/**
	 * Must run after setContentView, since every view here is looked up in the inflated layout.
	 */
	private void init() {

		SearchImageButton sim = (SearchImageButton) findViewById(R.id.banner_start_search);
		sim.setVisibility(View.GONE);
		ManagementImageButton mib = (ManagementImageButton) findViewById(R.id.download_tips);
		mib.setVisibility(View.GONE);

		mProgressIndicator = findViewById(R.id.asset_list_fullscreen_loading_indicator);
		mListView = (ListView) findViewById(android.R.id.list);
		mSortMethod = (TextView) findViewById(R.id.header_sort_method);
		mUpdateLayoutView = findViewById(R.id.id_ty_update_header_layout);
	}

	/**
	 * Clears the empty flag and sets the title; it does not hide the empty or retry views.
	 */
	protected void initView() {
		mIsInEmpty = false;
		setupTitleView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager_list);
		FullScreenTheme.initBar(this);
		init();
	}

	@Override
	protected void onResume() {
		// Orientation is applied before super.onResume, so the activity resumes with it already
		// set.
		GlobalUtil.setScreenOrientation(this);
		super.onResume();

		CountUtils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		CountUtils.onPause(this);
	}

	@Override
	@TargetApi(5)
	public void onBackPressed() {
		// Any exception during back handling is printed and dropped, so the back key then does
		// nothing.
		try {
			if (StringUtil.equals(mListType, "updateList")) {
				GlobalUtil.backToMain(AbsActivityAppListManager.this, mFromPage, mPushId, "updateList");
				finish();
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passing true shows the loading indicator and hides the list; false does the reverse. Null
	 * checks let this run before init has found the views.
	 */
	protected void changeListState(boolean hideList) {
		if (hideList) {
			if (this.mProgressIndicator != null) {
				this.mProgressIndicator.setVisibility(View.VISIBLE);
			}
			if (this.mListView != null) {
				this.mListView.setVisibility(View.GONE);
			}
		} else {
			if (this.mProgressIndicator != null) {
				this.mProgressIndicator.setVisibility(View.GONE);
			}
			if (this.mListView != null) {
				this.mListView.setVisibility(View.VISIBLE);
			}
		}
	}
}
