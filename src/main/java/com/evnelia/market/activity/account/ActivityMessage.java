/*
 * Shows a two-page message screen: a ViewPager with FragmentAllMessage at page 0 under the left
 * tab and FragmentMyMessage at page 1 under the right tab, with a cursor image that slides under
 * the tabs. onCreate registers a receiver that closes the screen on a login-success broadcast,
 * builds the views, then requests new notices. Each reply is stored through TYMessageInfo and
 * announced with an action_update_message broadcast. The page-change listener moves the cursor
 * while scrolling and recolours the tabs when a page is selected.
 */
package com.evnelia.market.activity.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.provider.TYMessageInfo;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;

import java.util.ArrayList;

public class ActivityMessage extends FragmentActivity {

	private Context mContext;
	private TextView mAppTitle;
	private RelativeLayout mBackImgBtn;

	private TextView mMyMessageTab;
	private TextView mAllMessageTab;

	private static final int TITLE_NUM = 2;

	LinearLayout mIndicator;
	private MyAdapter mAdapter;
	private ViewPager mPager;
	/**
	 * Static so the static MyAdapter can read it; initPager rebuilds it, so the adapter serves the
	 * fragments of the last created activity.
	 */
	private static ArrayList<Fragment> mFragmeList;
	private FragmentAllMessage mFragmentAllMessage;
	private FragmentMyMessage mFragmentMyMessage;
	private View mMessageDetailContainer;

	private ImageView mCursorImgView;
	private int offset = 0;
	private int bmpW;
	private int currentPager;

	boolean canForceToScreenSort;

	/**
	 * Registered in onCreate and unregistered in onDestroy; unregistering a receiver that was
	 * never registered throws IllegalArgumentException, so the two must stay paired.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evnelia.market.ACTION_LOGIN_SUCCESS");
		registerReceiver(closeReceiver, filter);

	}

	private void unregisterReceiver() {
		unregisterReceiver(closeReceiver);
	}

	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("CDY", " onReceive action=" + action);
			// Only the login-success action closes the screen; the filter admits no other.
			if (action.equals("com.evnelia.market.ACTION_LOGIN_SUCCESS"))
				finish();
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		registerReceiver();
		setUpViews();
		// Runs after setUpViews; the replies only write to the provider and broadcast, so they do
		// not depend on the fragments.
		requestMessages();
	}

	/**
	 * Each id is passed as the request id and later used as the stored message type, so system and
	 * private notices stay apart.
	 */
	private static final int REQUEST_ID_SYSTEM_MESSAGE = 1;
	private static final int REQUEST_ID_PRIVATE_MESSAGE = 2;

	/**
	 * Fetches the notices newer than the stored ones: system ones always, private ones when a
	 * TY login is stored. The request id is the ty_message type the reply is stored under; the rows
	 * keep the notice ids as their _id, which the detail screen reports as read.
	 */
	private void requestMessages() {
		HttpService service = HttpService.getInstance(this);
		service.getTYInbox(REQUEST_ID_SYSTEM_MESSAGE, mMessageHandler);
		Account account = Account.getInstance(this);
		// Private notices are only fetched for a logged-in account with a non-empty TY id; system
		// notices are fetched for everyone.
		if (account.isAccountLogin() && account.getTYID().length() > 0) {
			service.getTYPersonalMsg(account.getTYToken(), account.getUID(), account.getTYID(),
					REQUEST_ID_PRIVATE_MESSAGE, mMessageHandler);
		}
	}

	private Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only successful responses are handled; any other message code is ignored, so a
			// failed fetch stores nothing.
			if (msg.what == HttpManager.MSGCODE_HTTP_RESPONSE) {
				HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
				TYMessageInfo.insert(getContentResolver(), qr.requestId, JsonUtils.getTYInboxMessage((String) qr.result));
				sendBroadcast(new Intent("action_update_message"));
			}
		}
	};

	private void setUpViews() {
		setContentView(R.layout.activity_message);
		FullScreenTheme.initBar(this);
		mMessageDetailContainer = findViewById(R.id.message_detail_viewpager_container);

		initHeader();
		initTab();
		// initCursor runs before initPager so bmpW is set before any scroll callback reads it.
		initCursor(TITLE_NUM);
		initPager();

	}

	private void initHeader() {
		mAppTitle = (TextView) findViewById(R.id.header_title_tv);
		mAppTitle.setText(getResources().getString(R.string.all_message));
		mBackImgBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
		mBackImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityMessage.this.finish();

			}
		});
		SearchImageButton sim = (SearchImageButton) findViewById(R.id.banner_start_search);
		sim.setVisibility(View.GONE);
		ManagementImageButton mib = (ManagementImageButton) findViewById(R.id.download_tips);
		mib.setVisibility(View.GONE);
	}

	private void initTab() {
		mMyMessageTab = (TextView) findViewById(R.id.right);
		mAllMessageTab = (TextView) findViewById(R.id.left);

		mMyMessageTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);
				canForceToScreenSort = true;
			}
		});

		mAllMessageTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(0);
				canForceToScreenSort = false;
			}
		});

	}

	private void initCursor(int TITLE_NUM) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;

		// The cursor is one tab wide, e.g. 1080 px screen / 2 tabs = 540 px.
		bmpW = dm.widthPixels / TITLE_NUM;
		mCursorImgView = (ImageView) findViewById(R.id.cursor_img);

		// 加载指示器长图
		Bitmap cursorBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.tab_cursor2);

		// 根据tab数量设置拉伸比。
		Bitmap bmp = Bitmap.createScaledBitmap(cursorBitmap, bmpW,
				cursorBitmap.getHeight(), true);

		mCursorImgView.setImageBitmap(bmp);
		// Offset 0 places the cursor under the left tab at start.
		offset = 0;

		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		mCursorImgView.setImageMatrix(matrix);
	}

	private void initPager() {
		mFragmeList = new ArrayList<Fragment>();
		mFragmentAllMessage = new FragmentAllMessage();
		mFragmentMyMessage = new FragmentMyMessage();
		mFragmeList.add(mFragmentAllMessage);
		mFragmeList.add(mFragmentMyMessage);

		mAdapter = new MyAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.mymessage_detail_pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		currentPager = 0;
	}

	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			updateCursorRealTime(arg0, arg1, arg2);

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageSelected(int arg0) {
			updateTab(arg0);
		}

	}

	private void updateCursorRealTime(int arg0, float arg1, int arg2) {
		// one is the distance between tab positions; with offset 0 and bmpW 540, a scroll fraction
		// of 0.5 puts the cursor at 270 px.
		int one = offset * 2 + bmpW;
		Matrix matrix = new Matrix();
		if (arg1 != 0) {
			float tagPosX = offset + one * arg1;
			matrix.postTranslate(tagPosX, 0);
			mCursorImgView.setImageMatrix(matrix);
		}
		if (arg0 == 0 && arg1 == 0) {
			canForceToScreenSort = true;
		} else {
			canForceToScreenSort = false;
		}
	}

	/**
	 * The selected tab gets the highlight colour and the other black; page 0 is the left tab and
	 * page 1 the right one.
	 */
	private void updateTab(int arg0) {
		switch (arg0) {
		case 0:
			mMyMessageTab.setTextColor(Color.BLACK);
			mAllMessageTab.setTextColor(Color.parseColor("#1AC1F0"));
			canForceToScreenSort = false;
			currentPager = 0;
			break;
		case 1:
			mMyMessageTab.setTextColor(Color.parseColor("#1AC1F0"));
			mAllMessageTab.setTextColor(Color.BLACK);
			canForceToScreenSort = true;
			currentPager = 1;
			break;
		}

	}

	public MyAdapter getViewPageAdapter() {
		return mAdapter;
	}

	/**
	 * Static, so it reads the static fragment list rather than an instance field; its other
	 * overrides only call through to the superclass.
	 */
	public static class MyAdapter extends FragmentStatePagerAdapter {

		public MyAdapter(FragmentManager fm) {
			super(fm);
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
			return super.instantiateItem(container, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return super.isViewFromObject(view, object);
		}

	}
}
