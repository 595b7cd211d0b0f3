/*
 * Builds the home screen by starting four tab activities inside a LocalActivityManager, using
 * their decor views as pages of a CustomViewPager, and adding matching TabHost tabs whose content
 * comes from a dummy factory. The page listener sets the tab and the tab listener moves the pager,
 * so either input updates both. The activity forwards its lifecycle to the embedded activities and
 * listens for update broadcasts from the services it starts. It takes over Back to show an exit
 * confirmation, whose OK stops the services and may pause all downloads.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.PauseAllDownloadTask;
import com.evnelia.market.activity.manage.ActivityManageTools;
import com.evnelia.market.activity.warning.ActivityWarningExit;
import com.evnelia.market.activity.warning.UmengUpdateDlg;
import com.evnelia.market.iu.util.IncrementUpdateUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.service.CheckUpgradeService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.UpdateUtil;
import com.evnelia.market.view.CustomViewPager;
import com.evnelia.market.widget.DialogHandler;
import com.evnelia.market.widget.DummyTabFactory;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面: bottom tabs featured / top / category / manage. Each tab is an Activity embedded by a
 * LocalActivityManager; its window's decor view is one page of the pager, so a tab click and a
 * swipe keep each other in step.
 */
@SuppressWarnings("deprecation")
public class ActivityMainV2 extends TabActivity implements TabHost.OnTabChangeListener {
    /**
     * The request code that onActivityResult matches for the exit confirmation.
     */
    private static final int REQUEST_EXIT = 1;
    /** DialogHandler's self-update dialog. */
    private static final int DIALOG_SELF_UPDATE = 100;

    /**
     * The three arrays are parallel: index i holds the tag, label and activity of tab i, which is
     * also pager page i.
     */
    private static final String[] TAB_TAGS = {"featured", "top", "category", "manage"};
    private static final int[] TAB_LABELS = {R.string.tab_indicator_new, R.string.tab_indicator_rating,
            R.string.tab_indicator_category, R.string.tab_indicator_manage};
    private static final Class<?>[] TAB_ACTIVITIES = {ActivityTab1Featured.class, ActivityTab2Top.class,
            ActivityTab3Category.class, ActivityManageTools.class};

    private TabHost mTabHost;
    private LocalActivityManager mActivityManager;
    private CustomViewPager mPager;
    /**
     * The pages in tab order, filled once in onCreate.
     */
    private List<View> mListViews = new ArrayList<View>();
    /**
     * The tab title views that selectTab recolours.
     */
    private List<TextView> mTabViews = new ArrayList<TextView>();
    private DialogHandler mDialogHandler;

    /**
     * "pop_upgrade_dialog" from CheckUpgradeService (a newer market: DialogHandler's dialog) or from
     * CheckUmengUpgradeService (extra "updateInfo", shown when its status is "has update");
     * "report_increment_update_error" (a merged apk with the wrong MD5) reports the patch URL.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked first. The other two cases share the action pop_upgrade_dialog and differ
            // only in whether the updateInfo extra is present.
            if ("report_increment_update_error".equals(intent.getAction())) {
                HttpService.getInstance(context).sendIUMessages(intent.getStringExtra("Extra"),
                        IncrementUpdateUtils.ACTION_REPORT_MERGE_FAILED, 0, null);
            } else if (!intent.hasExtra("updateInfo")) {
                // showDialog builds the dialog once through onCreateDialog and reuses it
                // afterwards, calling onPrepareDialog before each showing.
                showDialog(DIALOG_SELF_UPDATE);
            } else if (intent.getSerializableExtra("updateInfo") != null && UpdateUtil.getUpdateStatus() == 0) {
                new UmengUpdateDlg(ActivityMainV2.this, null,
                        (UpdateResponse) intent.getSerializableExtra("updateInfo"), false, null).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalUtil.initMain(this);
        GlobalUtil.setStartFromActivity();
        GlobalUtil.setListColumeStyle(getResources().getDisplayMetrics().widthPixels);
        // singleMode false lets all four embedded activities stay active at once, which the pager
        // needs because every page is built up front. dispatchCreate must run before any
        // startActivity.
        mActivityManager = new LocalActivityManager(this, false);
        mActivityManager.dispatchCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // All pages exist before the pager's first layout, so the pager adds each of them itself.
        mPager = (CustomViewPager) findViewById(R.id.vPager);
        for (int i = 0; i < TAB_ACTIVITIES.length; i++) {
            // Each distinct tag creates its own embedded activity. The decor view of that
            // activity's window becomes page i.
            mListViews.add(mActivityManager.startActivity(TAB_TAGS[i],
                    new Intent(this, TAB_ACTIVITIES[i])).getDecorView());
        }
        mPager.setAdapter(new CustomPagerAdapter(mPager, mListViews));
        // A limit of three keeps all four pages attached, so the pager never tears down an
        // embedded tab's view.
        mPager.setOffscreenPageLimit(TAB_ACTIVITIES.length - 1);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // This loops back through onTabChanged and selectTab to the same position. Both
                // TabHost and ViewPager return early when asked for the tab or item they already
                // show.
                mTabHost.setCurrentTab(position);
            }
        });

        mTabHost = getTabHost();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < TAB_TAGS.length; i++) {
            // Inflated without a parent; the TabHost attaches the indicator itself.
            View indicator = inflater.inflate(R.layout.tab_main_indicator, null);
            TextView title = (TextView) indicator.findViewById(R.id.tab_title);
            title.setText(TAB_LABELS[i]);
            mTabViews.add(title);
            mTabHost.addTab(mTabHost.newTabSpec(TAB_TAGS[i]).setIndicator(indicator)
                    .setContent(new DummyTabFactory(this)));
        }
        // selectTab only recolours the titles and moves the pager. It never touches the TabHost,
        // so no tab-click log is written at start-up.
        mTabHost.setOnTabChangedListener(this);
        selectTab(0);

        // Background checks: the market's own update (server and Umeng), and on Wi-Fi the
        // incremental updates of installed apps.
        mDialogHandler = new DialogHandler(this);
        // The filter carries both actions the receiver tells apart. The receiver is unregistered
        // in onDestroy.
        IntentFilter filter = new IntentFilter("pop_upgrade_dialog");
        filter.addAction("report_increment_update_error");
        registerReceiver(mUpdateReceiver, filter);
        // The first-launch flag is a static field of the splash screen, passed both to the service
        // and to initCheckUpgrade.
        startService(new Intent(this, CheckUpgradeService.class).putExtra(
                CheckUpgradeService.EXTRA_FIRST_LAUNCH_AFTER_INSTALL, ActivitySplash.mFirstTimeAfterInstalled));
        GlobalUtil.initCheckUpgrade(this, ActivitySplash.mFirstTimeAfterInstalled);
        // Incremental update checks start only if Wi-Fi is up when this activity is created. A
        // later switch to Wi-Fi does not start them from here.
        if (NetworkUtil.isWifiNetworkAvailable(this)) {
            GlobalUtil.startIncrementUpdateService(this);
        }
        // The alarms of the list-cache sync and of the push-task fetch (MarketReceiver).
        GlobalUtil.scheduleTimers(this);
        GlobalUtil.schedulePushTimers(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // DialogHandler handles the ids it knows. Any other id falls through to the default, which
        // returns null.
        Dialog dialog = mDialogHandler.createDialog(id);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        mDialogHandler.prepareDialog(id, dialog);
    }

    @Override
    public void onTabChanged(String tabId) {
        // The index from getCurrentTab, not tabId, is what both the pager and the click log need.
        int index = mTabHost.getCurrentTab();
        selectTab(index);
        ClientLogger.addActionTabClickLog(getApplicationContext(), index);
    }

    private void selectTab(int index) {
        // The selected title turns blue and the others black. When called from onPageSelected, the
        // pager is already at the index.
        for (int i = 0; i < mTabViews.size(); i++) {
            mTabViews.get(i).setTextColor(getResources().getColor(
                    i == index ? R.color.blue_font_color : R.color.black));
        }
        mPager.setCurrentItem(index);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivityManager.dispatchResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivityManager.dispatchPause(isFinishing());
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The embedded activities are destroyed through the manager. The receiver registered in
        // onCreate must be unregistered here, or the context leaks it.
        mActivityManager.dispatchDestroy(isFinishing());
        unregisterReceiver(mUpdateReceiver);
        // initMain(null) runs only while GlobalUtil.mainV2 is still this activity, so a newer
        // instance's registration stays in place.
        if (GlobalUtil.mainV2 == this) {
            GlobalUtil.initMain(null);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is taken here before the embedded tab sees it: it asks whether to leave the app.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                startActivityForResult(new Intent(this, ActivityWarningExit.class), REQUEST_EXIT);
            }
            // Both the press and the release are consumed, so the embedded tab never sees Back,
            // and the confirmation opens once, on release.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK on the exit dialog: stop the app's services and, unless downloads may go on in the
        // background (the dialog's checkbox), pause them.
        if (requestCode == REQUEST_EXIT && resultCode == Activity.RESULT_OK) {
            ((MarketApplication) getApplication()).setExitSignal();
            GlobalUtil.setExitFromMainActivity();
            GlobalUtil.stopServices(getApplicationContext());
            // The default is true, so downloads keep running after exit unless the user turned
            // background downloading off.
            if (!PreferenceUtil.getBoolean(this, "checkbox_download_in_background", true)) {
                // Given the application context, since this activity finishes right afterwards.
                new PauseAllDownloadTask(getApplicationContext()).execute();
            }
            finish();
        }
    }
}
