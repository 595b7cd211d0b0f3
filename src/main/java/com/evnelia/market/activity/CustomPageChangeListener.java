/*
 * Keeps a ViewPager of activity-backed pages in step with a TabHost. Each time a page is selected,
 * its view is replaced by a fresh decor view from the LocalActivityManager. The adapter is then
 * asked to create that page again, and the tab host switches to the same index. mViews and
 * mIntents must hold one entry per page in the same order, since both are indexed by the selected
 * position.
 */
package com.evnelia.market.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import java.lang.reflect.Method;
import java.util.List;

/**
 * ViewPager的PageChangeListener
 */
public class CustomPageChangeListener implements ViewPager.OnPageChangeListener {
	private CustomPagerAdapter mPagerAdapter;									//ViewPager的PagerAdapter
	private ViewPager mPager;														
	private List<View> mViews;    	
	private List<Intent> mIntents;													//与mViews中view一一对应的Views的Intents 
	private TabHost mTabHost;														
	private LocalActivityManager localActivityManager; 								 
	 
	public CustomPageChangeListener(CustomPagerAdapter mPagerAdapter,
			List<View> mViews, ViewPager mPager, LocalActivityManager activityMgr,
			TabHost mTabHost, List<Intent> mIntents) {
		
		this.mPagerAdapter = mPagerAdapter;
		this.mPager = mPager;
		this.mViews = mViews;
		this.mTabHost = mTabHost;		
		this.mIntents = mIntents;
		this.localActivityManager = activityMgr;
	}

	
	/**
	 * 页面状态改变，其中state为其中的一个页面位置，分别有不同的运行操作。
	 * 
	 * @param state  页面的位置
	 */
	@Override   
    public void onPageSelected(int state) { 
		Log.e("PageChangeListener" ,"views count:"+mViews.size());
	
		// Swaps the old view for a new one at the same index. destroyItem gets position -1 and the
		// removed view; the replacement comes from starting the page's intent under its index as
		// the id.
		mPagerAdapter.destroyItem(mPager, -1, mViews.remove(state));
		mViews.add(state,getView(""+state,mIntents.get(state)));
		switch (state) {
		case 0:
			
			mPagerAdapter.instantiateItem(mPager, state);
			
			break;
		case 1:
			
			 /*页面转向第2个activity时，若该activity尚未初始化，
			  *则用反射直接创建该页面*/
			   
			if(!mPagerAdapter.getInitedViewFlag(state)){
				try {
					// On the first visit to pages 1 and 2, the ViewPager's declared method
					// addNewItem is called by reflection; setAccessible lets a non-public method
					// be invoked. A failure is only printed, and the page is still marked as
					// initialised, so later visits use instantiateItem.
					Method method = ViewPager.class.getDeclaredMethod("addNewItem", int.class,int.class);
					method.setAccessible(true);
					method.invoke(mPager,state,state);
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
				mPagerAdapter.setInitedViewFlag(state, true);
			}else{
				
				mPagerAdapter.instantiateItem(mPager, state);
			}
			break;
		case 2:
			//页面转向第3个activity		
			if(!mPagerAdapter.getInitedViewFlag(state)){
				try {
					Method method = ViewPager.class.getDeclaredMethod("addNewItem", int.class,int.class);										
					method.setAccessible(true);
					method.invoke(mPager,state,state);

				} catch (Exception e) {
					e.printStackTrace();
				} 
				mPagerAdapter.setInitedViewFlag(state, true);
			}else{
				mPagerAdapter.instantiateItem(mPager, state);
			}
			break;
		}
		
			
		// Clears the adapter's init flag and selects the matching tab; positions past 2 get only
		// the view swap before this.
		mPagerAdapter.setNeedInit(false);
		mTabHost.setCurrentTab(state);
	
    }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
		
	}
	
	private View getView(String id, Intent intent) {
	    // Returns the decor view of the window of the activity that the local activity manager
	    // starts under this id.
	    return localActivityManager.startActivity(id, intent).getDecorView();
	}
}
