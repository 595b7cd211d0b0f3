/*
 * Hosts several child activities as pages of a swipeable pager, under a header with an avatar
 * button, a search button and a download indicator, plus a cursor image that slides beneath the
 * tab labels. onCreate sets up a LocalActivityManager and the content view, then the header, tab
 * host and pager handler, and finally setupViews, which calls the subclass hooks
 * initImageCursorView, initViewPager and initTabs in that order. Each lifecycle callback is
 * forwarded to the LocalActivityManager so the embedded activities follow this one. Cursor
 * placement relies on the shared fields mOffset, mCursorWidth and mCurrentTabId.
 */
package com.evnelia.market.activity;

import android.annotation.TargetApi;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.account.TYActivityAccountCenter;
import com.evnelia.market.activity.manage.ActivityManageTools;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountInfo;
import com.evnelia.market.util.DensityUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.view.CustomViewPager;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public abstract class AbsActivityTabs extends TabActivity implements
		TabHost.OnTabChangeListener {
	private static final String TAG = "AbsActivityTabs";
	protected TabHost mTabHost;
	protected LocalActivityManager mActivityManager = null;
	private View mSearchFrame;
	
	protected CustomViewPager mPager;// 页卡内容
	protected  List< View> mListViews;// Tab页面列表
	protected ArrayList<View> mTabViews;
	private ImageView backBtn;
	private View layoutCircle;
	private ImageDownloader mImageDownloader;
	private SearchImageButton mStartSearch;
	private ManagementImageButton mDownloadTip;
	protected ImageView mCursor;// 动画图片

	protected int mCursorWidth;// 动画图片宽度

	protected Handler mPagerHandler;

	protected CustomPagerAdapter pagerAdapter;

	protected int mOffset;// 动画图片偏移量

	protected int mTabCount;// 标签页个数

	protected int mScreenWidth;

	protected int mInitOffset;// 图片初始位置

	protected boolean isInit = true;

	/**
	 * Index of the selected tab; the cursor's x position is this value times mCursorWidth, plus
	 * mOffset.
	 */
	protected int mCurrentTabId = 0;
	
	/**
	 * Registered with the application on every resume, so a configuration change moves the cursor
	 * back under the selected tab.
	 */
	protected MarketApplication.onConfigurationChangeListener mOnChangeListener = new MarketApplication.onConfigurationChangeListener() {

		@Override
		public void onChange() {
			AbsActivityTabs.this.updateCursorOnChange();
		}

	};
	
	protected abstract void initImageCursorView();
	
	protected abstract void initViewPager();
	
	protected abstract void initTabs();
	
	/**
	 * Supplies the intent for the activity that the pager handler starts when page id is first
	 * filled in.
	 */
	protected abstract Intent getCurrentTabIntent(int id);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 用LocalActivityManager把各Tab的Activity嵌入当前页面
		mActivityManager = new LocalActivityManager(this, false);
		try {
			mActivityManager.dispatchCreate(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//记录初次启动的activity
		GlobalUtil.setStartFromActivity();
		// This must come before setViewContent, because a window feature cannot be requested once
		// setContentView has run.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setViewContent();
		FullScreenTheme.initBar(this);
		mImageDownloader = new ImageDownloader(this);

		// initSearchView looks views up in the content layout, so it has to run after
		// setViewContent.
		initSearchView();
		
		// Any exception in these steps is only logged, so the activity can still appear with its
		// setup partly done.
		try {
			initTabHost();
			initPageHandler();
			getIntentExtras(savedInstanceState);
			setupViews();
		} catch (Exception e) {
			Log.d(TAG, "onCreate e=" + e.getMessage());
		}
	}


	/**
	 * Only a _warnType of 1 shows the warning layout; every other value, including 0, hides it.
	 */
	protected void showWarningView(int _warnType) {
		//1 显示警告，其他类型隐藏
		if( _warnType == 1 )
			mSearchFrame.findViewById(R.id.id_warning_layout).setVisibility(View.VISIBLE);
		else
			mSearchFrame.findViewById(R.id.id_warning_layout).setVisibility(View.GONE);
	}

	private void initSearchView() {
		mSearchFrame = findViewById(R.id.banner_header_search);
		mSearchFrame.setVisibility(View.VISIBLE);
		TextView title = (TextView) mSearchFrame
				.findViewById(R.id.appli_title);
		title.setVisibility(View.GONE);

		backBtn = ((ImageView) mSearchFrame.findViewById(R.id.id_thumbnail_icon));
		layoutCircle =  mSearchFrame.findViewById(R.id.layout_photo);
		// API 11以上修改位置
		if (android.os.Build.VERSION.SDK_INT > 11) {
			backBtn.setLeft(28);
		}
		backBtn.setVisibility(View.VISIBLE);
		// The avatar image doubles as a button that opens the account center.
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AbsActivityTabs.this, TYActivityAccountCenter.class);
				// 切换Activity
				startActivity(intent);
			}
		});
		mStartSearch = (SearchImageButton) mSearchFrame
				.findViewById(R.id.banner_start_search);
		mDownloadTip = (ManagementImageButton) mSearchFrame
				.findViewById(R.id.download_tips);
	}

	private void initTabHost() {
		mTabHost = getTabHost();
		//修改下划线
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.ty_header_line);
		setDivider(mTabHost);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setDivider(TabHost tabHost) {
    }
	
	/**
	 * The result is dp times (density + 0.5), cut down to an int; for example, at density 2.0, 1
	 * dp gives (int)(1 × 2.5) = 2 and 10 dp gives 25.
	 */
	private int dip2pix(int _dp){
		final float scale = this.getResources().getDisplayMetrics().density;
        int pxValue = (int) (_dp * (scale + 0.5f));
		return pxValue;
	}

	@Override
	public void onResume() {
		// The screen orientation is set before super.onResume runs.
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
		try {
			Account mAccount = Account.getInstance(this);
			AccountInfo accountInfo = mAccount.getAccountInfo();
			// When logged in, the avatar is downloaded into backBtn and framed by a circle with 1
			// dp of padding; otherwise the default icon is shown and the frame background is
			// cleared.
			if (mAccount.isAccountLogin()) {
				mImageDownloader.download(accountInfo.avatarUrl, backBtn,ImageDownloader.IMAGE_TYPE_PORTRAIT);
				layoutCircle.setBackgroundResource(R.drawable.photo_circle_shape);
				int padding = DensityUtil.dip2px(this.getApplicationContext(), 1.0f);
				layoutCircle.setPadding(padding, padding, padding, padding);
			}else{
				backBtn.setImageResource(R.drawable.ic_photo_small);
				layoutCircle.setBackgroundDrawable(null);
			}
	
			if (mActivityManager != null)
				mActivityManager.dispatchResume();
			// step is static, so whatever was last passed to setStep is updated on each resume of
			// any instance.
			if (step != null)
				step.update();
			this.updateCursorOnChange();
			((MarketApplication) getApplication())
					.setOnChangeListener(mOnChangeListener);
		} catch (Exception e) {
			Log.d(TAG, "onResume e=" + e.getMessage());
		}
		
	}

	@Override
	public void onPause() {
		try{
			super.onPause();
			if (mActivityManager != null)
				mActivityManager.dispatchPause(false);
		}catch (Exception e) {
			Log.d(TAG, "onPause e=" + e.getMessage());
		}
	}

	@Override
	public void onStop() {
		try{
			super.onStop();
			if (mActivityManager != null)
				mActivityManager.dispatchStop();
		}catch (Exception e) {
			Log.d(TAG, "onStop e=" + e.getMessage());
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		try{
			if (android.os.Build.VERSION.SDK_INT <= 11){
				super.onSaveInstanceState(outState);
			}
			mActivityManager.saveInstanceState();
		}catch (Exception e) {
			Log.d(TAG, "onSaveInstanceState e=" + e.getMessage());
		}
    }
	
	@Override
	protected void onDestroy() {
		try{
			super.onDestroy();
			if (mActivityManager != null)
				mActivityManager.dispatchDestroy(false);
		}catch (Exception e) {
			Log.d(TAG, "onDestroy e=" + e.getMessage());
		}
	}


	/**
	 * Does nothing; pages are switched through setCurrentTab instead.
	 */
	@Override
	public void onTabChanged(String tabId) {
	}

	/**
	 * 设置视图内容
	 */
	protected void setViewContent() {
		setContentView(R.layout.activity_tab_layout);
	}

	/**
	 * 获取Intent中的额外信息
	 */
	protected void getIntentExtras(Bundle savedInstanceState) {

	}

	/**
	 * 初始化视图
	 */
	protected void setupViews() {
		// Width example: on a 720 px screen at density 2.0, mCursorWidth = 720 / 4 + dip2pix(1) =
		// 180 + 2 = 182.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;

		mOffset = 0;
		mCursorWidth = mScreenWidth / 4 + dip2pix(1);// 动画图片宽度
		initImageCursorView();
		
		initViewPager();
		
		initTabs();
	}
	
	/**
	 * Only screens 320 px wide or narrower get 17 sp text; on wider screens the size is left
	 * unchanged.
	 */
	protected void setTabTextSize(TextView tab){
		//屏幕小于320做处理
		if(mScreenWidth<=320)
			tab.setTextSize(17);
			
	}
	
	protected void initPageHandler(){
		Log.d(TAG, "initPageHandler");
		// msg.what is the page index. If that page is not yet marked as initialised, its
		// placeholder is destroyed and replaced with the decor view of a newly started activity,
		// then added to the pager through ViewPager's private addNewItem. After that the page is
		// flagged, so later messages for the same index do nothing.
		mPagerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// If the reflection lookup throws, the outer catch skips the whole message and
					// the placeholder stays in place.
					Method addNewItem = ViewPager.class.getDeclaredMethod(
							"addNewItem", int.class, int.class);
					addNewItem.setAccessible(true);
					Log.d(TAG, "handleMessage msg.what=" + msg.what);
					if (!pagerAdapter.getInitedViewFlag(msg.what)) {
						pagerAdapter.destroyItem(mPager,
								msg.what, mListViews.remove(msg.what));
						// The activity is started under the host's current tab tag, not under an
						// id derived from msg.what.
						String s = mTabHost.getCurrentTabTag();
						mListViews.add(msg.what, getView(s, getCurrentTabIntent(msg.what)));
						try {
							addNewItem.invoke(mPager, msg.what,
									msg.what);
						} catch (Exception e) {
							Log.d(TAG, e.toString());
						}
						pagerAdapter.setInitedViewFlag(
								msg.what, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
    }
	
	/**
	 * Must run after setupViews has computed mCursorWidth; the cursor bitmap is scaled to that
	 * width and keeps its original height.
	 */
	protected void initCursorView(int count,  int initWidth){
		mTabCount = count;
		mInitOffset = initWidth ;
		mCursor = (ImageView) findViewById(R.id.tab_cursor);
		Bitmap bmpCursor = BitmapFactory.decodeResource(getResources(),
				R.drawable.tab_cursor2);
		Bitmap bitmap = Bitmap.createScaledBitmap(bmpCursor, mCursorWidth,
				bmpCursor.getHeight(), true);
		// The decoded bitmap is recycled once a separate scaled copy has been made.
		if (bitmap != bmpCursor)
			bmpCursor.recycle();
		mCursor.setImageBitmap(bitmap);// 设置动画初始图片
	}

	/**
	 * Example: with mOffset 0, mCursorWidth 182 and tab 2 selected, the cursor is moved 364 px to
	 * the right.
	 */
	private void updateCursorOnChange(){
		Matrix matrix1 = new Matrix();
		matrix1.postTranslate(mOffset+mCursorWidth*mCurrentTabId, 0);
		mCursor.setImageMatrix(matrix1);
	}

	/**
	 * Dividing the scroll pixels by mTabCount means a full-page swipe moves the cursor one tab
	 * width. For example, on page 1 of 4 tabs on a 720 px screen, scrolled 360 px: 182 + 360 / 4 =
	 * 272. mTabCount must be nonzero here.
	 */
	protected void updateCursorOnPageScrolled(int position,
			int positionOffsetPixels) {
		Matrix matrix = new Matrix();
		int offset = mOffset + mCursorWidth * (position) + positionOffsetPixels
				/ mTabCount;
		matrix.postTranslate(offset, 0);
		mCursor.setImageMatrix(matrix);
	}


	/**
	 * The banner broadcast goes out only when the selection actually moves to tab 0 or tab 2.
	 * Every entry in mTabViews must be a TextView; the selected one gets blue text and the rest
	 * black.
	 */
	protected void setCurrentTab(int i) {
		if((i==0 || i==2) && mCurrentTabId != i){
			Intent freshBanner = new Intent(
					"broadcast_change_banner");
			freshBanner.putExtra("tabID", i);
			sendBroadcast(freshBanner);
		}
		
		mCurrentTabId = i;
		TextView fText = (TextView) mTabViews.get(i);
		fText.setTextColor(this.getResources().getColor(R.color.blue_font_color));
		fText.setBackgroundResource(R.color.white);
		
		ArrayList<View> mUnfocusTabs = new ArrayList<View>(mTabViews);
		mUnfocusTabs.remove(fText);
		for(View view:mUnfocusTabs){
			TextView tText = (TextView) view;
			tText.setTextColor(this.getResources().getColor(R.color.black));
			tText.setBackgroundResource(R.color.white);
		}
		
		mPager.setCurrentItem(i);
	}

	/**
	 * Static, so it is shared by all instances and is only changed through setStep.
	 */
	private static ActivityManageTools.UpdateNumStep step = null;

	/**
	 * Replaces the view at index with a new one and asks the adapter to instantiate that position
	 * again.
	 */
	protected void replacePager(int index, View view) {
		pagerAdapter.destroyItem(mPager, -1, mListViews.remove(index));
		mListViews.add(index, view);
		pagerAdapter.instantiateItem(mPager, index);
	}
	
	/**
	 * Returns the decor view of the activity started under id s, or null if no window comes back
	 * or an exception is thrown; the manager is created here if it is null.
	 */
	protected View getView(String s, Intent intent) {
		View view = null;
		try {
			if(mActivityManager == null){
				mActivityManager = new LocalActivityManager(this, false);
			}
			Window w = mActivityManager.startActivity(s, intent);
			if (w != null)
				view = mActivityManager.startActivity(s, intent)
						.getDecorView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	public static void setStep(ActivityManageTools.UpdateNumStep step_) {
		step = step_;
	}

	/**
	 * super is not called, so Back only shows a toast and does not finish the activity.
	 */
	@Override
	public void onBackPressed() {
		GlobalUtil.shortToast(this, "后退");
	}
}
