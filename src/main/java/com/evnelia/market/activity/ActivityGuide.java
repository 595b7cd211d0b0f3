/*
 * Runs a paged guide in a ViewPager. It holds four inflated layouts plus a fifth page that is the
 * decor view of an ActivityAdvert hosted through a LocalActivityManager. A row of dot indicators
 * follows the selected page and is hidden on the last page. Pause and resume are forwarded to the
 * embedded activity manager. Pressing back stores the guideVersion from the launching intent under
 * the guideVersion preference.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.activity.feature.ActivityAdvert;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.view.FullScreenTheme;

import java.util.ArrayList;
import java.util.List;

public class ActivityGuide extends Activity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ViewPagerAdapter vpAdapter;
    private List<View> views;
    private LinearLayout mIndicator;
    private ImageView[] indiViews;
    private int currentIndex;
    private Intent mIntentRecommend;
    private int guideVersion = 0;
    int width = 0;
    int height = 0;
    int densityDpi = 0;

    private final static String TAB_RECOMMEND = "guide_recommend";

    private static String TAG = ActivityGuide.class.getSimpleName();

    protected LocalActivityManager mActivityManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_guide);
            // The manager must exist before initViews, because getView uses it to start the
            // embedded advert activity.
            mActivityManager = new LocalActivityManager(this, true);
            mActivityManager.dispatchCreate(savedInstanceState);
            FullScreenTheme.initBar(this);
            // The order matters: initIntent must run before initViews because guideVersion is put
            // into the advert intent, and initDots must run after initViews because there is one
            // dot per page.
            initPaint();
            initIntent();
            initViews();

            initDots();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Forwards the lifecycle so the embedded advert activity pauses and resumes together with
        // this one; isFinishing tells it whether the host is going away.
        if (mActivityManager != null)
            mActivityManager.dispatchPause(isFinishing());
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mActivityManager != null)
            mActivityManager.dispatchResume();
        super.onResume();
    }

    private void initPaint() {
        // 获取屏幕密度
        DisplayMetrics metric = new DisplayMetrics();
        // Only records and logs the screen width, height and density.
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        width = metric.widthPixels; // 屏幕宽度（像素）
        height = metric.heightPixels; // 屏幕高度（像素）
        densityDpi = metric.densityDpi; // 屏幕密度DPI（120 / 160 / 240）
        Log.i(TAG, "width " + width + " height " + height + " densityDpi " + densityDpi);
    }

    private void initIntent() {
        guideVersion = getIntent().getIntExtra("guideVersion", 0);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        views = new ArrayList<View>();

        views.add(inflater.inflate(R.layout.ty_guide_one, null));
        views.add(inflater.inflate(R.layout.ty_guide_two, null));
        views.add(inflater.inflate(R.layout.ty_guide_three, null));
        views.add(inflater.inflate(R.layout.ty_guide_four, null));

        // The fifth page hosts ActivityAdvert with a fixed topic id, name and type, and passes
        // guideVersion and parent_type on to it.
        mIntentRecommend = new Intent(this, ActivityAdvert.class);
        mIntentRecommend.putExtra("topic_id", 1);
        mIntentRecommend.putExtra("topic_name", "装机必备");
        mIntentRecommend.putExtra("guideVersion", guideVersion);
        mIntentRecommend.putExtra("parent_type", "19");
        mIntentRecommend.putExtra("topic_type", 254);
        views.add(getView(TAB_RECOMMEND, mIntentRecommend));

        // 初始化Adapter
        vpAdapter = new ViewPagerAdapter(views, this);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(vpAdapter);
        // 绑定回调
        viewPager.setOnPageChangeListener(this);

    }

    /**
     * Starts or reuses the embedded activity registered under this id and returns its window's
     * decor view. If the window is null or starting it throws, the result is null. The manager is
     * created here if onCreate has not already done so.
     */
    protected View getView(String id, Intent intent) {
        View view = null;
        try {
            if (mActivityManager == null) {
                mActivityManager = new LocalActivityManager(this, false);
            }
            Window window = mActivityManager.startActivity(id, intent);
            if (window != null) {
                view = mActivityManager.startActivity(id, intent).getDecorView();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /***
     * 初始化指示器
     */
    private void initDots() {
        try {
            mIndicator = (LinearLayout) findViewById(R.id.indexLinerLayout);

            // One dot per page, each spaced with an 8dp left margin; at a density of 2.0 the
            // margin is 16 pixels.
            indiViews = new ImageView[views.size()];

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) (8 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < views.size(); i++) {
                indiViews[i] = new ImageView(this);
                indiViews[i].setBackgroundResource(R.drawable.guide_index_selector);
                mIndicator.addView(indiViews[i], params);
            }
            currentIndex = 0;
            // The disabled state of the selector marks the current page, so page 0 starts
            // disabled.
            indiViews[currentIndex].setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ignores positions out of range or equal to the current one. On the last page it only hides
     * the row, leaving the enabled states as they are. On any other page it shows the row,
     * disables the new dot and re-enables the previous one. currentIndex is updated in both cases,
     * so returning from page 4 to page 3 disables dot 3 and enables dot 4.
     */
    private void setCurrentDot(int positon) {
        if (positon < 0 || positon > views.size() - 1 || currentIndex == positon) {
            return;
        }
        if (positon == views.size() - 1) {
            mIndicator.setVisibility(View.GONE);
        } else {
            mIndicator.setVisibility(View.VISIBLE);
            indiViews[positon].setEnabled(false);
            indiViews[currentIndex].setEnabled(true);
        }

        currentIndex = positon;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        setCurrentDot(position);
    }

    /**
     * The pages are prebuilt views held in a list: instantiateItem adds the page view to the pager
     * and returns that same view, so isViewFromObject can compare by identity, and destroyItem
     * removes it again.
     */
    class ViewPagerAdapter extends PagerAdapter {

        private List<View> views;
        private Activity activity;

        public ViewPagerAdapter(List<View> views, Activity activity) {
            this.views = views;
            this.activity = activity;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return (views != null) ? views.size() : 0;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            try {
                ((ViewPager) container).addView(views.get(position), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return (view == obj);
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back key press records the guide version. The event is always passed on to super,
        // so back still behaves as usual.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        setGuided();
                        break;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    private void setGuided() {
        PreferenceUtil.putInt(this, "guideVersion", guideVersion);
    }

}
