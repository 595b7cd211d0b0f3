/*
 * Shows a two-page gift bag screen: a ViewPager holds a "my gift bags" fragment and an "all gift
 * bags" fragment, with two tab labels and a sliding cursor image under them. onCreate reads the
 * "parent_type" extra first, because setUpViews hands the value derived from it to both fragments.
 * The static fragment list is filled in initPager and read by the static adapter. Page scroll and
 * selection callbacks move the cursor, recolor the tabs and keep canForceToScreenSort true only
 * while page 0 is showing. A "close_gift_ui" broadcast finishes the activity; the receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.evnelia.market.activity.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.umeng.message.PushAgent;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;

import java.util.ArrayList;

public class MyGiftBagDetail extends FragmentActivity implements ICountInfo{
	/**
	 * True while the first page ("my gift bags") is shown or its tab was tapped, false on the
	 * second page or while a scroll is between pages.
	 */
	boolean canForceToScreenSort;
	private RelativeLayout mBackImgBtn;
	private TextView mAppTitle;
	private Context mContext;

	/**
	 * Number of tabs and pages; initCursor receives it, but the cursor width is computed as half
	 * the screen without using it.
	 */
	private static final int TITLE_NUM = 2;
    /**
     * Static so the static MyAdapter can read it. Each initPager call replaces it, so the newest
     * instance's fragments are the ones served.
     */
    private static ArrayList<Fragment> mFragmeList;
    private MyAdapter mAdapter;
    private FragementMyGiftbag mFragmentMyGiftBag;
    private FragementAllGiftbag mFragmentAllGiftBag;
    private View mGiftBagDetailContainer;
    private TextView mMyGiftBagTab;
    private TextView mAllGiftBagTab;
    private ImageView mCursorImgView;
    private ViewPager mPager;
    LinearLayout mIndicator;
	/**
	 * Index of the page last selected, kept in step by updateTab.
	 */
	private int currentPager;
    /**
     * Cursor bitmap width in pixels, half the screen width, which is also the distance the cursor
     * moves for one full page.
     */
    private int bmpW;
    /**
     * Left start of the cursor in pixels; set to 0, so the cursor starts flush with the left edge.
     */
    private int offset =0;
	private String parentType;
    
    /**
     * Serves the fragments from the shared static list in their list order, so position 0 is "my
     * gift bags" and 1 is "all gift bags".
     */
    public static class MyAdapter extends FragmentStatePagerAdapter {
    	private OnReloadListener mListener;
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public void setOnReloadListener(OnReloadListener listener) {
			mListener = listener;
		}
		
		@Override
		public int getCount() {
			return mFragmeList.size();
		}
		@Override
		public Fragment getItem(int position) {
			return mFragmeList.get(position);
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
		@Override
		public Object instantiateItem(View container, int position) {
			 return super.instantiateItem(container,position);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return super.isViewFromObject(view, object);
		}
		
		/**
		 * Runs the reload listener first so the "my gift bags" fragment refreshes, then tells the
		 * pager the data changed.
		 */
		public void  reLoad(){
			if(mListener!= null){
				mListener.onReload();
			}
			notifyDataSetChanged();
		}
	}
    
    private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("close_gift_ui");
		registerReceiver(closeGiftUiReceiver, filter);
	}
	
    private void unregisterReceiver() {
		unregisterReceiver(closeGiftUiReceiver);
	}
    
    /**
     * Lets other screens close this one by sending the "close_gift_ui" broadcast; the filter
     * admits only that action, and the action check repeats that rule.
     */
    private BroadcastReceiver closeGiftUiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("CDY", " onReceive action=" + action);
			if (action.equals("close_gift_ui")) {
				finish();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver is registered exactly once per
		// instance, so unregistering here matches it.
		unregisterReceiver();
	}
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
		mContext = this;
		// If reading the extra throws, parentType falls back to an empty string; an extra that is
		// simply absent is not caught here.
		try {
			parentType = getIntent().getStringExtra("parent_type");
		} catch (Exception e) {
			parentType = "";
			e.printStackTrace();
		}
		// Views and fragments are built before the receiver is registered, so a close broadcast
		// can only arrive once the screen exists.
		setUpViews();
		registerReceiver();
	}
    
    @Override
	protected void onResume() {
		CountUtils.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}
    
	/**
	 * Order matters: the layout must be set before any findViewById, and the tabs' click listeners
	 * use mPager, which initPager assigns last.
	 */
	private void setUpViews() {
		setContentView(R.layout.activity_mygiftbag_detail);
		 FullScreenTheme.initBar(this);
        this.mGiftBagDetailContainer = findViewById(R.id.mygiftbag_detail_viewpager_container);
        
        initHeader();
        initTab();
        initCursor(TITLE_NUM);
        initPager();
	}
	
	private void initHeader() {
    	this.mAppTitle = (TextView) this.findViewById(R.id.header_title_tv);
    	mAppTitle.setText("我的礼包");
    	this.mBackImgBtn = (RelativeLayout) this.findViewById(R.id.header_left_btn);
    	this.mBackImgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	SearchImageButton sim = (SearchImageButton) this
				.findViewById(R.id.banner_start_search);
		sim.setVisibility(View.GONE);
		ManagementImageButton mib = (ManagementImageButton) this
				.findViewById(R.id.download_tips);
		mib.setVisibility(View.GONE);
    }
	
	private void initTab() {
		this.mMyGiftBagTab = (TextView) this.findViewById(R.id.left);
		this.mAllGiftBagTab = (TextView) this.findViewById(R.id.right);
		mMyGiftBagTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(0);
				canForceToScreenSort = true;
			}
		});
		mAllGiftBagTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);
				canForceToScreenSort = false;
			}
		});
	}
	
	private void initCursor(int titleNum) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		// Example: on a 1080-pixel-wide screen bmpW is 540, so the cursor covers exactly one of
		// the two tabs.
		bmpW = dm.widthPixels / 2;
		mCursorImgView = (ImageView) this.findViewById(R.id.cursor_img);
		Bitmap cursorBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.tab_cursor2);
		// Stretches the cursor drawable to bmpW wide and keeps its own height.
		Bitmap bmp = Bitmap.createScaledBitmap(cursorBitmap, bmpW, cursorBitmap.getHeight(), true);
		mCursorImgView.setImageBitmap(bmp);
		offset = 0;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		// The cursor is placed by an image matrix translation rather than by layout, and later
		// moves are made by replacing this matrix.
		mCursorImgView.setImageMatrix(matrix);
	}

	private void initPager() {
		mFragmeList = new ArrayList<Fragment>();
		mFragmentAllGiftBag = new FragementAllGiftbag();
		// getActivityType depends on parentType, which onCreate has already read by this point.
		mFragmentAllGiftBag.setParentType(getActivityType());
		mFragmentMyGiftBag = new FragementMyGiftbag();
		mFragmentMyGiftBag.setParentType(getActivityType());
		// Order here fixes the page order: "my gift bags" is page 0 and "all gift bags" is page 1,
		// matching the tab indexes.
		mFragmeList.add(mFragmentMyGiftBag);
		mFragmeList.add(mFragmentAllGiftBag);
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mAdapter.setOnReloadListener(new OnReloadListener() {
			@Override
			public void onReload() {
				mFragmentMyGiftBag.update();
			}
		});
		this.mPager = (ViewPager) findViewById(R.id.mygiftbag_detail_pager);
		this.mPager.setAdapter(this.mAdapter);
		this.mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		this.currentPager=0;
		
	}
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			updateCursorRealTime(position, positionOffset, positionOffsetPixels);
		}
		@Override
		public void onPageSelected(int position) {
			updateTab(position);
		}
	}
	
	private void updateCursorRealTime(int position, float positionOffset, int positionOffsetPixels) {
		// With offset 0 this equals bmpW, the shift for one full page.
		int one = offset * 2+ bmpW;
		Matrix matrix = new Matrix();
		// Example with bmpW 540: scrolling from page 0 at positionOffset 0.5 moves the cursor 270
		// pixels. When positionOffset is 0 the matrix is left unchanged, so the cursor stays where
		// the last drag frame put it.
		if (positionOffset != 0) {
			matrix.postTranslate(offset + one * positionOffset, 0);
			mCursorImgView.setImageMatrix(matrix);
		}
		if(position==0&&positionOffset==0){
			canForceToScreenSort = true;
		}else{
			canForceToScreenSort = false;
		}
	}
	
	private void updateTab(int position) {
		// Positions other than 0 and 1 are ignored, since the pager has only two pages.
		switch (position) {
			case 0:{
				mAllGiftBagTab.setTextColor(0xff000000);
				// The selected tab gets the highlight color 0xff1AC1F0 and the other tab is set
				// back to opaque black.
				mMyGiftBagTab.setTextColor(0xff1AC1F0);
				canForceToScreenSort = true;
				currentPager = 0;
				break;
			}
			case 1:{
				mAllGiftBagTab.setTextColor(0xff1AC1F0);
				mMyGiftBagTab.setTextColor(0xff000000);
				canForceToScreenSort = false;
				currentPager = 1;
				break;
			}
		}
	}
    
	/*************************************************ICountInfo*****************************************************/
	@Override
	public String getActivityName() {
		return null;
	}

	@Override
	public String getActivityType() {
		// Appends "09" to the parent type. The same value is passed to both fragments in
		// initPager.
		return parentType + "09";
	}
	
	/*************************************************ViewPager*****************************************************/
	public MyAdapter getViewPageAdapter(){
		// Null until initPager has run.
		return mAdapter;
	}
	
}
