/*
 * Runs the featured home page as three tabs, recommend, news and games, kept in step with a
 * CustomViewPager. The pager starts with three placeholder pages built from an ActivityLoading
 * intent, and a real page replaces its placeholder only when first selected: onPageSelected posts
 * a message 150 ms later, and mPagerHandler swaps the view in mListViews, calls ViewPager's
 * addNewItem by reflection and sets that page's inited flag so the swap happens once. Page 0 is
 * also swapped in onResume while the inherited isInit flag is still true. Tab changes call the
 * inherited setCurrentTab, page swipes call mTabHost.setCurrentTab, and tab changes are logged
 * through ClientLogger.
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
import android.widget.TableLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.activity.feature.ActivityListApp;
import com.evnelia.market.activity.feature.ActivityListNews;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.util.Log;
import com.evnelia.market.view.CustomViewPager;
import com.evnelia.market.widget.DummyTabFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 首页－推荐
 */
public class ActivityTab1Featured extends AbsActivityTabs{

 	private final String TAG = ActivityTab1Featured.class.getSimpleName();

    /**
     * Tab tags; onTabChanged maps them to indices 0 to 2, which are also the pager positions and
     * the indices in mListViews.
     */
    private final String TAB_RECOMMEND = "recommend";
    private final String TAB_NEWS = "news";
    private final String TAB_RECOMMEND_GAME = "game";
    private final int TAB_ID_RECOMMEND = 0;
    private final int TAB_ID_NEWS = 1;
    private final int TAB_ID_RECOMMEND_GAME = 2;
    
    public final int ID_LIST_APP_LIKE = 11;
    public final int ID_LIST_APP_BY_TIME = 3;

    /**
     * Message codes posted by onPageSelected, one for each pager position.
     */
    private final int MSG_CODE_TAB0_SELECTED = 110;
    private final int MSG_CODE_TAB1_SELECTED = 111;
    private final int MSG_CODE_TAB2_SELECTED = 112;
    
    private Intent mIntentRecommend;
    private Intent mIntentNews;
    private Intent mIntentGame;

  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
	public void onResume() {
		super.onResume();
        // Runs only while isInit is true and page 0 still holds its placeholder; once any page is
        // selected isInit is false, and page 0 is then built by the handler instead.
        if (!pagerAdapter.getInitedViewFlag(0) && isInit) {
            isInit = false;
            // The placeholder view is removed from mListViews and passed to the adapter's
            // destroyItem with -1 as the position.
            pagerAdapter.destroyItem(mPager, -1, mListViews.remove(0));
            // The real recommend page goes back in at index 0, built from mIntentRecommend as set
            // up in initViewPager.
            mListViews.add(0, getView(TAB_RECOMMEND, mIntentRecommend));
            try {
                // addNewItem is looked up among ViewPager's own declared methods and made
                // accessible; any failure is only logged, and the flag below is still set, so the
                // swap is not retried.
                Method method = ViewPager.class.getDeclaredMethod("addNewItem", int.class, int.class);
                method.setAccessible(true);
                method.invoke(mPager, 0, 0);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            pagerAdapter.setInitedViewFlag(0, true);
        }

	}

	@Override
    protected void initImageCursorView() {
        initCursorView(3, 0);
    }

    @Override
    protected void initViewPager() {
        mPager = (CustomViewPager) findViewById(R.id.vPager);
        mListViews = new ArrayList<>();
        pagerAdapter = new CustomPagerAdapter(mPager, mListViews);
        
        // 减少ActivityList临时页面
        Intent intent_temp = new Intent(this, ActivityLoading.class);

        // Built now but used only when page 0 is first resumed or selected, replacing
        // loadingView0.
        mIntentRecommend = new Intent(this, ActivityListApp.class);
        mIntentRecommend.putExtra("list_type", "feature");
        mIntentRecommend.putExtra("from_page", "Featured");
        mIntentRecommend.putExtra("contain_banner", true);
        mIntentRecommend.putExtra("ViewPager", mPager);
        
        // Order matters: the index in mListViews equals the pager position and the tab index, and
        // the handler replaces entries by these indices.
        mListViews.add(getView("loadingView0", intent_temp));
        mListViews.add(getView("loadingView1", intent_temp));
        mListViews.add(getView("loadingView2", intent_temp));
        mPager.setAdapter(pagerAdapter);
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    @Override
    protected void initTabs() {
        mTabViews = new ArrayList<android.view.View>();

        // -2 and -1 are Android's WRAP_CONTENT and MATCH_PARENT; weight 1.0 makes the three labels
        // share the tab bar width equally.
        android.widget.TableLayout.LayoutParams param = new android.widget.TableLayout.LayoutParams(-2,-1, 1.0f); 

        TabHost.TabSpec tab;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tab = mTabHost.newTabSpec(TAB_RECOMMEND);
        TextView tagLabel = (TextView) inflater.inflate(R.layout.tab_indicator, null);
        tagLabel.setText(R.string.recommend);
        tagLabel.setLayoutParams(param);
        tab.setIndicator(tagLabel);
        mTabViews.add(tagLabel);
        // Each tab gets its content from DummyTabFactory, while the pages the user sees are the
        // pager's views.
        tab.setContent(new DummyTabFactory(this));
        mTabHost.addTab(tab);
        
        tab = mTabHost.newTabSpec(TAB_NEWS);
        TextView tagLabel1 = (TextView) inflater.inflate(R.layout.tab_indicator, null);
        tagLabel1.setText(R.string.news);
        tagLabel1.setLayoutParams(param);
        tab.setIndicator(tagLabel1);
        mTabViews.add(tagLabel1);
        tab.setContent(new DummyTabFactory(this));
        mTabHost.addTab(tab);
        
        tab = mTabHost.newTabSpec(TAB_RECOMMEND_GAME);
        TextView tagLabel2 = (TextView) inflater.inflate(R.layout.tab_indicator, null);
        tagLabel2.setText(R.string.recommand_game);
        tagLabel2.setLayoutParams(param);
        tab.setIndicator(tagLabel2);
        mTabViews.add(tagLabel2);
        tab.setContent(new DummyTabFactory(this));
        mTabHost.addTab(tab);
        
        // The listener is set after all three tabs are added, so adding them never reaches
        // onTabChanged; setCurrentTab(0) then opens on the recommend tab.
        mTabHost.setOnTabChangedListener(this);
        setCurrentTab(0);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Any id other than recommend or news, including null, maps to the game tab at index 2.
        int tabID = 0;
        if (TAB_RECOMMEND.equals(tabId)) {
            tabID = TAB_ID_RECOMMEND;
        } else if (TAB_NEWS.equals(tabId)) {
            tabID = TAB_ID_NEWS;
        } else {
            tabID = TAB_ID_RECOMMEND_GAME;
        }

        // Also reached when a swipe calls mTabHost.setCurrentTab with a different tab, so swipes
        // that change the tab are logged as clicks too.
        this.setCurrentTab(tabID);
        
        //标签点击统计
        ClientLogger.addActionTab2ClickLog(this.getApplicationContext(), "Featured", tabID);
    }
    
    @Override
    public boolean onSearchRequested() {
    	// Returning false means the search key opens no search on this screen.
    	return false;
    }
    
    @Override
    protected Intent getCurrentTabIntent(int what) {
        // Returns null for every code.
        return null;
    }
	
    /**
     * Builds each real page at most once: every case checks the page's inited flag, swaps the
     * placeholder at the same index, calls addNewItem for that index and then sets the flag.
     */
    protected void initPageHandler() {

        mPagerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_CODE_TAB0_SELECTED:
                        if (!pagerAdapter.getInitedViewFlag(0)) {
                            pagerAdapter.destroyItem(mPager, -1, mListViews.remove(0));
                            mListViews.add(0, getView(TAB_RECOMMEND, mIntentRecommend));
                            try {
                                Method method = ViewPager.class.getDeclaredMethod("addNewItem", int.class, int.class);
                                method.setAccessible(true);
                                method.invoke(mPager, 0, 0);
                            } catch (Exception e) {
                                Log.d(TAG, e.toString());
                            }
                            pagerAdapter.setInitedViewFlag(0, true);
                        }
                        break;
                    case MSG_CODE_TAB1_SELECTED:
                        if (!pagerAdapter.getInitedViewFlag(1)) {
                            pagerAdapter.destroyItem(mPager, -1, mListViews.remove(1));

                            // The news intent is created only now, on the first selection of page
                            // 1.
                            mIntentNews = new Intent(ActivityTab1Featured.this, ActivityListNews.class);
                            mIntentNews.putExtra("list_type", "news.list");
                            mListViews.add(1, getView(TAB_NEWS, mIntentNews));
                            try {
                                Method method = ViewPager.class.getDeclaredMethod("addNewItem", int.class, int.class);
                                method.setAccessible(true);
                                method.invoke(mPager, 1, 1);
                            } catch (Exception e) {
                                Log.d(TAG, e.toString());
                            }
                            pagerAdapter.setInitedViewFlag(1, true);
                        }
                        break;
                    case MSG_CODE_TAB2_SELECTED:
                        if (!pagerAdapter.getInitedViewFlag(2)) {
                            pagerAdapter.destroyItem(mPager, -1, mListViews.remove(2));


                            // The game page is an app list of type showlist, and distinctId 9301
                            // is passed to ActivityListApp as it stands.
                            mIntentGame = new Intent(ActivityTab1Featured.this, ActivityListApp.class);
                            mIntentGame.putExtra("distinctId", 9301);
                            mIntentGame.putExtra("list_type", "showlist");
                            mIntentGame.putExtra("from_page", "RecommandGame");
                            mListViews.add(2, getView(TAB_RECOMMEND_GAME, mIntentGame));
                            try {
                            	 Method method = ViewPager.class.getDeclaredMethod("addNewItem", int.class, int.class);
                                 method.setAccessible(true);
                                 method.invoke(mPager, 2, 2);
                            } catch (Exception e) {
                                Log.d(TAG, e.toString());
                            }
                            pagerAdapter.setInitedViewFlag(2, true);
                        }
                        break;

                    default:
                        break;
                }
            }
        };
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Each position posts its message 150 ms later, so a page is built after the selection
            // rather than inside this callback; repeat selections post again, but the handler's
            // flag check makes them do nothing, and positions above 2 post nothing.
            switch (position) {
                case 0:
                	mPagerHandler.sendEmptyMessageDelayed(MSG_CODE_TAB0_SELECTED, 150);
                	break;
                case 1:
                	mPagerHandler.sendEmptyMessageDelayed(MSG_CODE_TAB1_SELECTED, 150);
                	break;
                case 2:
                	mPagerHandler.sendEmptyMessageDelayed(MSG_CODE_TAB2_SELECTED, 150);
                	break;
                default:
                    break;
            }
            // After any page selection onResume no longer builds page 0; that is left to
            // MSG_CODE_TAB0_SELECTED.
            isInit = false;
            mTabHost.setCurrentTab(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The cursor follows the drag through the inherited updateCursorOnPageScrolled, given
            // the page index and its pixel offset.
            updateCursorOnPageScrolled(position, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }
}
