/*
 * Shows the apps of one category on three swipeable pages, ranked by downloads, by rating and by
 * date, kept in step with a three-tab bar. The category ID comes either from the query of a VIEW
 * URI or from the "list_id" extra, and is copied into the intent each page gives to
 * ActivityListApp. Every page starts as an ActivityLoading placeholder. A page's real list
 * replaces its placeholder only when the page is selected, through a delayed message to
 * mPagerHandler, or for the first page in onResume. Swiping selects the matching tab, and a tab
 * tap maps its tag back to a page index, while per-page init flags in pagerAdapter stop a page
 * being built twice.
 */
package com.evnelia.market.activity.feature;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.AbsActivityTabs;
import com.evnelia.market.activity.ActivityLoading;
import com.evnelia.market.activity.ActivityTab4Search;
import com.evnelia.market.activity.CustomPagerAdapter;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.view.CustomViewPager;
import com.evnelia.market.widget.DummyTabFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 分类内的应用列表页，包含下载排行、评分排行、时间排行三个Tab
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class ActivityListCategoryInner extends AbsActivityTabs {

    // -------------------TABS集合和每个元素的key+TAG区域----------------------
    /***下载排行Tab的Intent*/
    private Intent mIntentDownload;
    /**评分排行Tab的Intent*/
    private Intent mIntentRating;
    /***时间排行Tab的Intent*/
    private Intent mIntentDate;


    // INDEX TAB的TAG
    private final String TAB_DOWNLOAD = "download";
    /**
     * These tags serve as the TabHost spec tags set in initTabs and as the keys passed to getView,
     * and onTabChanged maps them back to indices 0, 1 and 2.
     */
    private final String TAB_RATING = "rating";
    private final String TAB_DATE = "date";
    /***下载排行Tab的ID*/
    private final int TAB_ID_DOWNLOAD = 0;
    /**评分排行Tab的ID*/
    private final int TAB_ID_RATING = 1;
    /***时间排行Tab的ID*/
    private final int TAB_ID_DATE = 2;
    // ---------------------------------------------------------------------

    /***当前列表所属的分类ID*/
    private int mCategoryId;

    // Pager要切换的MSG_CODE定义
    /***下载排行Tab的MSG_CODE*/
    private final int MSG_CODE_TAB0_SELECTED = 110;
    /***评分排行Tab的MSG_CODE*/
    private final int MSG_CODE_TAB1_SELECTED = 111;
    /***时间排行Tab的MSG_CODE*/
    private final int MSG_CODE_TAB2_SELECTED = 112;

    /***当前选中Tab的TAG*/
    private String mCurrentTab;

    /***来源页面*/
    private String mFromPage;
    /***如果是推送过来的，需要记录推送的ID*/
    private int mPushId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setViewContent() {
        setContentView(R.layout.ratings_with_apps_by_category);
    }

    @Override
    protected void getIntentExtras(Bundle savedStateInstance) {
        // On a fresh start the launch intent is parsed and the page closes if it is invalid; after
        // recreation only the category ID is read back, so mFromPage and mPushId keep their
        // defaults of null and 0.
        if (savedStateInstance == null) { // 如果savedStateInstance为null，说明是第一次加载本页
            boolean handleSuc = handleIntent(getIntent());
            if (!handleSuc) {
                finish();
                return;
            }
        } else {// 否则从保存的状态恢复
            mCategoryId = savedStateInstance.getInt("list_id");
        }
    }

    /**
     * 从Intent对象里取得重要的参数
     * @param intent 分类列表页的Intent
     * @return true:Intent中数据完整，合法<br>false:Intent中数据有问题，不合法
     */
    private boolean handleIntent(Intent intent) {
        // result stays false and is returned only by the two early exits below; every other path
        // returns true.
        boolean result = false;
        String act = intent.getAction();
        if (Intent.ACTION_VIEW.equals(act)) {
            //直接通过Url访问该页(如通知里面连接到该页面)
            Uri uri = intent.getData();
            if (uri == null) {
                return result;
            }
            // A query holding only spaces counts as missing; a query such as
            // "list_id=12&from_page=push&push_id=5" gives category 12, source "push" and push ID
            // 5.
            String param = uri.getEncodedQuery();
            if (param == null || param.trim().length() == 0) {
                return result;
            }

            /* 分类列表Id */
            mCategoryId = NumberUtil.toInt(uri.getQueryParameter("list_id"));

            //来源页面
            mFromPage = uri.getQueryParameter("from_page");

            //如果是推送过来的，需要记录推送的ID
            mPushId = NumberUtil.toInt(uri.getQueryParameter("push_id"));
        } else {
            // 非VIEW动作，从Extras中取得分类ID
            Bundle extras = getIntent().getExtras();
            // A non-VIEW launch reads the extras of getIntent(); with no extras at all the
            // category becomes -1.
            mCategoryId = extras != null ? extras.getInt("list_id") : -1;
        }

        //记录推送消息的点击统计
        GlobalUtil.recordPushClick(this, mFromPage, mPushId, "pushMessage");
        // The push click is recorded on both branches; on the extras branch mFromPage and mPushId
        // are passed with whatever values they hold.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        CountUtils.onResume(this);
        MarketApplication.setCurrentContext(this);
        // The first page is built here only while isInit is true and page 0 still holds its
        // placeholder; onPageSelected clears isInit, so after any page change the handler builds
        // page 0 instead.
        if (!pagerAdapter.getInitedViewFlag(0) && isInit) {
            isInit = false;
            // The placeholder at index 0 is taken out of mListViews and given to destroyItem, then
            // the download list is inserted at the same index so list positions stay aligned with
            // the tabs.
            pagerAdapter.destroyItem(mPager, -1, mListViews.remove(0));
            mListViews.add(0, getView(TAB_DOWNLOAD, mIntentDownload));
            try {
                // ViewPager's "addNewItem" is looked up by name through reflection, made
                // accessible and called with 0 for both int arguments.
                Method method = ViewPager.class.getDeclaredMethod(
                        "addNewItem", Integer.TYPE, Integer.TYPE);
                method.setAccessible(true);
                method.invoke(mPager, 0, 0);

            } catch (Exception e) {
            }
            // Marking page 0 as built stops both onResume and the handler from rebuilding it.
            pagerAdapter.setInitedViewFlag(0, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CountUtils.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false drops the system search request; the search key is handled in
     * dispatchKeyEvent instead.
     */
    @Override
    public boolean onSearchRequested() {
        // do nothing
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the category ID is saved, under the same "list_id" key that getIntentExtras reads
        // back.
        savedInstanceState.putInt("list_id", mCategoryId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are acted on; key-up events go straight to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

                // The search key opens ActivityTab4Search and returns true, so the base class
                // never sees the event.
                case KeyEvent.KEYCODE_SEARCH:
                    Intent intent = new Intent(this, ActivityTab4Search.class);
                    startActivity(intent);
                    return true;

                // Back calls backToMain and then breaks instead of returning, so the base class
                // still receives the back event.
                case KeyEvent.KEYCODE_BACK:
                    //按来源返回到主页
                    GlobalUtil.backToMain(this, mFromPage, mPushId, "pushMessage");
                    break;
            }
        }
        /* 其余按键交给父类处理 */
        return super.dispatchKeyEvent(event);
    }

    /**
     * 对ViewPager的初始化：此方法是为了优化启动速度，当前只显示第一个Tab<br>
     * 其余Tab在被选中时才加载。
     */
    protected void initPageHandler() {

        // Handles the delayed messages posted by onPageSelected; each case checks its page's init
        // flag, so a page is replaced at most once however often it is selected.
        mPagerHandler = new Handler() {
            @SuppressWarnings("boxing")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_CODE_TAB0_SELECTED:// 下载排行
                        if (!pagerAdapter.getInitedViewFlag(0)) {
                            pagerAdapter.destroyItem(mPager, -1, mListViews.remove(0));
                            mListViews.add(0, getView(TAB_DOWNLOAD, mIntentDownload));
                            try {
                                Method method = ViewPager.class.getDeclaredMethod(
                                        "addNewItem", Integer.TYPE, Integer.TYPE);
                                method.setAccessible(true);
                                method.invoke(mPager,0,0);
                            } catch (Exception e) {
                            }
                            pagerAdapter.setInitedViewFlag(0, true);
                        }
                        break;

                    case MSG_CODE_TAB1_SELECTED:// 评分排行
                        if (!pagerAdapter.getInitedViewFlag(1)) {
                            // The rating intent is created here on first selection rather than in
                            // initViewPager, so it carries mCategoryId as it stands at that
                            // moment.
                            pagerAdapter.destroyItem(mPager, -1, mListViews.remove(1));
                            mIntentRating = new Intent(ActivityListCategoryInner.this,
                                    ActivityListApp.class);
                            mIntentRating.putExtra("list_id", mCategoryId);
                            mIntentRating.putExtra("rank_type", "rating");
                            mIntentRating.putExtra("list_type", "app.list.category");
                            mIntentRating.putExtra("from_page", "Category");
                            mIntentRating.putExtra("contain_promotion", true);
                            mListViews.add(1, getView(TAB_RATING, mIntentRating));
                            try {
                                Method method = ViewPager.class.getDeclaredMethod(
                                        "addNewItem", Integer.TYPE, Integer.TYPE);
                                method.setAccessible(true);
                                // Both reflective arguments equal the page index, 1 for rating and
                                // 2 for date.
                                method.invoke(mPager,1,1);
                            } catch (Exception e) {
                            }
                            pagerAdapter.setInitedViewFlag(1, true);
                        }
                        break;

                    case MSG_CODE_TAB2_SELECTED:// 最新更新
                        if (!pagerAdapter.getInitedViewFlag(2)) {
                            // For this tab "rank_type" is "time" even though its tab tag is
                            // "date".
                            pagerAdapter.destroyItem(mPager, -1, mListViews.remove(2));
                            mIntentDate = new Intent(ActivityListCategoryInner.this,
                                    ActivityListApp.class);
                            mIntentDate.putExtra("list_id", mCategoryId);
                            mIntentDate.putExtra("rank_type", "time");
                            mIntentDate.putExtra("list_type", "app.list.category");
                            mIntentDate.putExtra("from_page", "Category");
                            mIntentDate.putExtra("contain_promotion", true);
                            mListViews.add(2, getView(TAB_DATE, mIntentDate));
                            try {
                                Method method = ViewPager.class.getDeclaredMethod(
                                        "addNewItem", Integer.TYPE, Integer.TYPE);
                                method.setAccessible(true);
                                method.invoke(mPager,2,2);
                            } catch (Exception e) {
                            }
                            pagerAdapter.setInitedViewFlag(2, true);
                        }
                        break;
                }
            }
        };
    }

    /**
     * CursorView默认第一个位置
     */
    @Override
    protected void initImageCursorView() {
        // Called with 3, the page count, and 0, the index of the first page.
        initCursorView(3, 0);
    }

    /**
     * 对ViewPager的init
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void initViewPager() {
        mPager = (CustomViewPager) findViewById(R.id.vPager);
        mListViews = new ArrayList<>();
        // mListViews is handed to the adapter here, and onResume and the handler later swap
        // entries in this same list by index.
        pagerAdapter = new CustomPagerAdapter(mPager, mListViews);

        // 首次加载，先显示个LoadingView，等真正的加载有两个地方：
        // 1、Iniit时，首先加载第一个Tab的数据
        // 2、ViewPager滚动结束调用#OnPageSelected判断如果是没有加载过的Tab，进行加载
        Intent intent_temp = new Intent(this, ActivityLoading.class);

        // The download intent is only built here; it becomes a view in onResume or when page 0 is
        // selected.
        mIntentDownload = new Intent(ActivityListCategoryInner.this, ActivityListApp.class);
        mIntentDownload.putExtra("list_id", mCategoryId);
        mIntentDownload.putExtra("rank_type", "download");
        mIntentDownload.putExtra("list_type", "app.list.category");
        mIntentDownload.putExtra("from_page", "Category");
        mIntentDownload.putExtra("contain_promotion", true);

        // Three placeholders with distinct keys fill indices 0 to 2, which the real lists later
        // replace one at a time.
        mListViews.add(getView("loadingView0", intent_temp));
        mListViews.add(getView("loadingView1", intent_temp));
        mListViews.add(getView("loadingView2", intent_temp));


        mPager.setAdapter(pagerAdapter);
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    /**
     * 初始化Tab栏及相应事件等
     */
    @Override
    protected void initTabs() {
        // Tabs are added in the order download, rating, date, so their indices 0, 1 and 2 match
        // the page positions and the TAB_ID values.
        mTabViews = new ArrayList<>();
        TextView tagLabel;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TabHost.TabSpec tab = mTabHost.newTabSpec(TAB_DOWNLOAD);
        tagLabel = (TextView) inflater.inflate(R.layout.tab_indicator, null);
        tagLabel.setText(R.string.downlods);
        tab.setIndicator(tagLabel);
        mTabViews.add(tagLabel);
        // DummyTabFactory fills the tab content, while the visible lists live in the pager.
        tab.setContent(new DummyTabFactory(this));
        mTabHost.addTab(tab);

        tab = mTabHost.newTabSpec(TAB_RATING);
        tagLabel = (TextView) inflater.inflate(R.layout.tab_indicator, null);
        tagLabel.setText(R.string.ratings);
        tab.setIndicator(tagLabel);
        mTabViews.add(tagLabel);
        tab.setContent(new DummyTabFactory(this));
        mTabHost.addTab(tab);

        tab = mTabHost.newTabSpec(TAB_DATE);
        tagLabel = (TextView) inflater.inflate(R.layout.tab_indicator, null);
        tagLabel.setText(R.string.date);
        tab.setIndicator(tagLabel);
        mTabViews.add(tagLabel);
        tab.setContent(new DummyTabFactory(this));
        mTabHost.addTab(tab);
        mTabHost.setOnTabChangedListener(this);
        // The download tab, index 0, is selected at start.
        setCurrentTab(0);
    }

    @Override
    protected Intent getCurrentTabIntent(int tab) {
        // Returns null for every tab index.
        return null;
    }

    @Override
    public void onTabChanged(String tabId) {
        // For example, "rating" gives index 1; any tag other than "download" or "rating", null
        // included, falls to the date index 2.
        mCurrentTab = tabId;

        int tabID;
        if (TAB_DOWNLOAD.equals(mCurrentTab)) {// 下载排行
            tabID = TAB_ID_DOWNLOAD;
        } else if (TAB_RATING.equals(mCurrentTab)) {// 评分排行
            tabID = TAB_ID_RATING;
        } else {// 最新更新
            tabID = TAB_ID_DATE;
        }

        // The tab index is applied before the click is logged with the same index.
        setCurrentTab(tabID);

        //Log
        ClientLogger.addActionTab2ClickLog(getApplicationContext(), "CategoryInner", tabID);
    }


    /**
     * Pager切换Listener
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Posts the build message after a 150 ms delay; a position outside 0 to 2 posts nothing
         * but still updates the tab below.
         */
        @Override
        public void onPageSelected(int position) {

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
            }
            // Clearing isInit stops onResume from building page 0 once the user has changed pages.
            isInit = false;
            // Moves the tab bar to the swiped page so the tab and the page stay in step.
            mTabHost.setCurrentTab(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Passes the page position and pixel offset on so the tab cursor follows the swipe.
            updateCursorOnPageScrolled(position, positionOffsetPixels);
        }

        /**
         * Scroll state changes are ignored.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

}
