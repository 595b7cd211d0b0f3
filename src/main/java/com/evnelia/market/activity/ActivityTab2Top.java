/*
 * Runs a three-page screen for the fast, hot and last-update lists, pairing a TabHost whose
 * indicators come from initTabs with a CustomViewPager that shows the content. Every page starts
 * as a placeholder hosting ActivityLoading. Selecting a page posts a delayed message, and the
 * handler swaps that placeholder for a view hosting ActivityListApp, guarded by the adapter's
 * per-page inited flag. Tab clicks go through onTabChanged, which calls setCurrentTab and logs the
 * tab index. Page swipes update the cursor and move the TabHost to match. The fast page is also
 * loaded on the first resume while isInit holds.
 */
package com.evnelia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.widget.TabHost;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.activity.feature.ActivityListApp;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.util.Log;
import com.evnelia.market.view.CustomViewPager;
import com.evnelia.market.widget.DummyTabFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ActivityTab2Top extends AbsActivityTabs{
	private final String TAG=ActivityTab2Top.class.getSimpleName();
	private final String TAB_FAST="fast";
	private final String TAB_HOT="hot";
	private final String TAB_LAST_UPDATE="lastupdate";		//最近更新
	/**
	 * The tab ids double as indexes into mListViews, as pager positions and as TabHost positions,
	 * so they must follow the order in which pages and tabs are added.
	 */
	private final int TAB_ID_FAST=0;
	private final int TAB_ID_HOT=1;
	private final int TAB_ID_LAST_UPDATE=2;
	/**
	 * These are the message codes handled in initPageHandler, one per page.
	 */
	private final int MSG_CODE_TAB0_SELECTED=110;
	private final int MSG_CODE_TAB1_SELECTED=111;
	private final int MSG_CODE_TAB2_SELECTED=112;
	
	private Intent mIntentFast;
	private Intent mIntentHot;
	private Intent mIntentLast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// This loads the fast page on resume only while its flag is unset and isInit is true; it
		// clears isInit so the path does not run again.
		if(!pagerAdapter.getInitedViewFlag(0)&& isInit){
			replacePager(TAB_ID_FAST,getView(TAB_FAST,mIntentFast));
			pagerAdapter.setInitedViewFlag(0, true);
			isInit = false;
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public void onTabChanged(String tabId) {
		int tabID;
		// Any id other than fast or hot falls through to the last-update tab.
		if(TAB_FAST.equals(tabId)){
			tabID=TAB_ID_FAST;
		}else if(TAB_HOT.equals(tabId)){
			tabID=TAB_ID_HOT;
		}else{
			tabID=TAB_ID_LAST_UPDATE;
		}
		setCurrentTab(tabID);
		// Logs the numeric index; clicking "hot", for example, logs 1.
		ClientLogger.addActionTab2ClickLog(getApplication(),"Top",tabID);
	}

	@Override
	protected Intent getCurrentTabIntent(int what) {
		return null;
	}
	
	protected void initPageHandler(){
		mPagerHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_CODE_TAB0_SELECTED:
					if(!pagerAdapter.getInitedViewFlag(TAB_ID_FAST)){	
						// Removing the placeholder and then inserting the new view at the same
						// index keeps the list aligned with the tab ids.
						pagerAdapter.destroyItem(mPager, -1, mListViews.remove(TAB_ID_FAST));		//移除，用内容替换，防止重复加载
						mListViews.add(TAB_ID_FAST,getView(TAB_FAST,mIntentFast));	
						//通过反射调用ViewPager的addNewItem，使新页面生效
						try{
							// addNewItem is looked up by name on ViewPager and made accessible. If
							// the lookup or the call throws, the exception is only logged and the
							// flag below is still set.
							Method m = ViewPager.class.getDeclaredMethod("addNewItem",new Class[]{int.class,int.class});
							m.setAccessible(true);
							m.invoke(mPager, new Object[]{TAB_ID_FAST,TAB_ID_FAST});
						}catch(Exception e){
							Log.d(TAG, e.toString());
						}
						// With the flag set, later selections of this page skip the rebuild.
						pagerAdapter.setInitedViewFlag(TAB_ID_FAST, true);
					}
					break;
				case MSG_CODE_TAB1_SELECTED:
					if(!pagerAdapter.getInitedViewFlag(TAB_ID_HOT)){
						pagerAdapter.destroyItem(mPager, -1, mListViews.remove(TAB_ID_HOT));
						// The hot and last-update intents are built here on first selection, while
						// mIntentFast is built in initViewPager because onResume needs it too.
						mIntentHot=new Intent(ActivityTab2Top.this,ActivityListApp.class);
						mIntentHot.putExtra("list_type", "app.list.rank");
						mIntentHot.putExtra("rank_period", "week");
						mIntentHot.putExtra("from_page", "Rank");
						mIntentHot.putExtra("rank_type", "all");
						mListViews.add(TAB_ID_HOT,getView(TAB_HOT,mIntentHot));
						try{
							Method m = ViewPager.class.getDeclaredMethod("addNewItem",new Class[]{int.class,int.class});
							m.setAccessible(true);
							m.invoke(mPager, new Object[]{TAB_ID_HOT,TAB_ID_HOT});
						}catch(Exception e){
							Log.d(TAG, e.toString());
						}
						pagerAdapter.setInitedViewFlag(TAB_ID_HOT, true);
					}
					break;
				case MSG_CODE_TAB2_SELECTED:
					if(!pagerAdapter.getInitedViewFlag(TAB_ID_LAST_UPDATE)){
						pagerAdapter.destroyItem(mPager, -1, mListViews.remove(TAB_ID_LAST_UPDATE));
						mIntentLast=new Intent(ActivityTab2Top.this,ActivityListApp.class);
						// Unlike the hot page, this page asks for list type "app.list.category"
						// with list_id 1 and rank_type "time".
						mIntentLast.putExtra("list_id", 1);
						mIntentLast.putExtra("list_type", "app.list.category");
						mIntentLast.putExtra("from_page", "Latest");
						mIntentLast.putExtra("rank_type", "time");
						mListViews.add(TAB_ID_LAST_UPDATE,getView(TAB_LAST_UPDATE,mIntentLast));
						try{
							Method m = ViewPager.class.getDeclaredMethod("addNewItem",new Class[]{int.class,int.class});
							m.setAccessible(true);
							m.invoke(mPager, new Object[]{TAB_ID_LAST_UPDATE,TAB_ID_LAST_UPDATE});
						}catch(Exception e){
							Log.d(TAG, e.toString());
						}
						pagerAdapter.setInitedViewFlag(TAB_ID_LAST_UPDATE, true);
					}
					break;
				}
			}
		};
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			// Passes the position and pixel offset to the cursor update.
			updateCursorOnPageScrolled(position, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case TAB_ID_FAST:
				// The message goes out after 150 ms. The handler checks the inited flag again, so
				// if the page is selected repeatedly before the first message runs, it still
				// builds only once.
				mPagerHandler.sendEmptyMessageDelayed(MSG_CODE_TAB0_SELECTED, 150);
				break;
			case TAB_ID_HOT:
				mPagerHandler.sendEmptyMessageDelayed(MSG_CODE_TAB1_SELECTED, 150);
				break;
			case TAB_ID_LAST_UPDATE:
				mPagerHandler.sendEmptyMessageDelayed(MSG_CODE_TAB2_SELECTED, 150);
				break;
			}
			// A swipe clears isInit, so onResume no longer loads the fast page itself.
			isInit=false;
			// This keeps the TabHost in step with swipes; when the tab actually changes, TabHost
			// calls onTabChanged, which logs the change as a tab click.
			mTabHost.setCurrentTab(position);
		}
	}

	@Override
	protected void initImageCursorView() {
		// The 3 matches the number of tabs added in initTabs.
		initCursorView(3, 0);
	}

	
	@Override
	protected void initViewPager() {
		mPager = (CustomViewPager) findViewById(R.id.vPager);
		mListViews = new ArrayList<>();
		pagerAdapter=new CustomPagerAdapter(mPager,mListViews);
		
		// One ActivityLoading intent serves all three placeholders, which are told apart by the
		// ids passed to getView.
		Intent intent_temp = new Intent(this, ActivityLoading.class);
		mIntentFast=new Intent(this,ActivityListApp.class);
		mIntentFast.putExtra("list_type", "app.list.fast");
		mIntentFast.putExtra("from_page", "Fast");
		mIntentFast.putExtra("rank_type", "all");
		
		//初始时三页均为加载占位页，选中后再替换为实际内容
		mListViews.add(getView("loadingView0",intent_temp));
		mListViews.add(getView("loadingView1",intent_temp));
		mListViews.add(getView("loadingView2",intent_temp));
		
		// The adapter is attached only after the list holds all three pages.
		mPager.setAdapter(pagerAdapter);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	@Override
	protected void initTabs() {
		mTabViews=new ArrayList<>();
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Tabs are keyed by the same strings that onTabChanged compares.
		TabHost.TabSpec tab = mTabHost.newTabSpec(TAB_FAST);
		TextView tagLabel = (TextView) inflater.inflate(R.layout.tab_indicator, null);
		tagLabel.setText(R.string.app_rank_fast);
		tab.setIndicator(tagLabel);
		// mTabViews collects the labels in tab order, so index i belongs to tab id i.
		mTabViews.add(tagLabel);
		tab.setContent(new DummyTabFactory(this));
		mTabHost.addTab(tab);
		
		tab = mTabHost.newTabSpec(TAB_HOT);
		TextView tagLabel1 = (TextView) inflater.inflate(R.layout.tab_indicator, null);
		tagLabel1.setText(R.string.app_rank_hot);
		tab.setIndicator(tagLabel1);
		mTabViews.add(tagLabel1);
		tab.setContent(new DummyTabFactory(this));
		mTabHost.addTab(tab);
		
		tab = mTabHost.newTabSpec(TAB_LAST_UPDATE);
		TextView tagLabel2 = (TextView) inflater.inflate(R.layout.tab_indicator, null);
		tagLabel2.setText(R.string.app_rank_last_update);
		tab.setIndicator(tagLabel2);
		mTabViews.add(tagLabel2);
		tab.setContent(new DummyTabFactory(this));
		mTabHost.addTab(tab);
		// The listener is set only after all three tabs are added.
		mTabHost.setOnTabChangedListener(this);
		
		//初始状态，第一个默认选中
		setCurrentTab(TAB_ID_FAST);
	}
}
