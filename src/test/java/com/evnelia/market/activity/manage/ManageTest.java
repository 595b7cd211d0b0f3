/*
 * Exercises the management screens against the fake market server: the update list and its ignore
 * action, the first-run guide leading to the essential-apps list, the auto-delete switch, the
 * installed list's uninstall and replace handling, and the download history's hint and start-all
 * button. setUp gives every test the same state, a running server and one package installed at
 * version code 10. Screens load on background threads, so assertions poll the list adapters
 * through waitFor before reading rows.
 */
package com.evnelia.market.activity.manage;

import static com.evnelia.market.Polling.waitFor;
import static com.evnelia.market.Polling.installPackage;
import static com.evnelia.market.Polling.readyToDownload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.market.activity.ActivityLead;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.model.Asset;
import com.evnelia.market.provider.LocalInstalledAppInfo;
import com.evnelia.market.service.UpdatePackagesServices;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.weldarix.tycushotapps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {

    /**
     * setUp installs this package at version code 10, below the server's, which is what puts it in
     * the update list.
     */
    private static final String PKG = "org.sample.notes"; // version code 14 on the server

    private Context mContext;
    private MarketServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // A new server per test, stopped in tearDown, so every test reads the same stub data.
        mServer = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
        installPackage(mContext, PKG, 10, "1.0");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }


    @Test
    public void updatesListShowsTheOlderAppAndIgnoreMovesItOut() throws Exception {
        // The update service runs before the list screen opens, so the screen finds the update
        // data when it loads.
        Robolectric.buildService(UpdatePackagesServices.class, new Intent()).create().startCommand(0, 1);
        final ActivityListAppManage activity = Robolectric.buildActivity(ActivityListAppManage.class).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Exactly one row before the ignore click: the outdated package alone.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        // getView with a null convertView inflates a fresh row, so it reflects the adapter's
        // current data.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Quick Notes", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.findViewById(R.id.id_ignore).performClick();
        // The row moves under the "ignored" header, and the update count drops to 0.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count is 2 rather than 1 because the ignored section brings its own header
                // row.
                return list.getAdapter().getCount() == 2;
            }
        });
        View header = activity.findViewById(R.id.id_ty_update_header_layout);
        // The header title ends with the update count in parentheses; (0) shows the ignored
        // package no longer counts.
        assertTrue(((TextView) header.findViewById(R.id.header_title_tv)).getText().toString().endsWith("(0)"));
    }

    @Test
    public void newPhoneGuideLinksToTheEssentialAppsList() throws Exception {
        // Started as CheckUpgradeService starts it when the session allows the guide.
        ActivityLead lead = Robolectric.buildActivity(ActivityLead.class).setup().get();
        // Both link and skip texts must be filled, showing the guide laid out both choices before
        // the click.
        TextView link = (TextView) lead.findViewById(R.id.link_area);
        assertTrue(link.getText().length() > 0
                && ((TextView) lead.findViewById(R.id.skip_area)).getText().length() > 0);
        link.performClick();
        // The click only records the intent; the next activity is built from it by hand because
        // Robolectric does not launch it.
        ActivityNewPhoneRequired required = Robolectric.buildActivity(ActivityNewPhoneRequired.class,
                shadowOf(lead).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) required.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getChildCount counts views laid out in the list, so this waits for drawn rows,
                // not just adapter items.
                return list.getChildCount() > 0;
            }
        });
    }

    @Test
    public void settingsSwitchTurnsOffAutoDelete() {
        TYActivitySettings activity = Robolectric.buildActivity(TYActivitySettings.class).setup().get();
        // getListView works here because the settings screen is a list activity.
        ListView list = activity.getListView();
        assertTrue(GlobalUtil.needAutoDelete(activity));
        // Row 4 of the settings list holds the auto-delete switch; adding or reordering rows means
        // changing this index.
        View row = list.getAdapter().getView(4, null, list);
        // Auto delete starts on, as asserted above, so one click turns it off.
        row.findViewById(R.id.id_switch).performClick();
        assertFalse(GlobalUtil.needAutoDelete(activity));
    }

    @Test
    public void uninstallSendsTheDeleteIntent() throws Exception {
        // The installed screen gets its rows from the apps the package manager reports, written
        // into LocalInstalledAppInfo before it opens.
        ArrayList<Asset> apps = PackageInfoUtil.getInstalledApps(mContext, true, false);
        LocalInstalledAppInfo.bulkInsert(mContext.getContentResolver(), apps, mContext.getPackageManager());
        final TYActivityInstalled activity = Robolectric.buildActivity(TYActivityInstalled.class).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // Row 0 must be PKG, as the delete intent below checks.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.operation).performClick();
        // The click starts the system uninstall: ACTION_DELETE with a package: URI naming the
        // row's package.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, sent.getAction());
        assertEquals("package:" + PKG, sent.getDataString());
    }

    @Test
    public void updateOfAnInstalledAppKeepsItsRow() throws Exception {
        ArrayList<Asset> apps = PackageInfoUtil.getInstalledApps(mContext, true, false);
        LocalInstalledAppInfo.bulkInsert(mContext.getContentResolver(), apps, mContext.getPackageManager());
        TYActivityInstalled activity = Robolectric.buildActivity(TYActivityInstalled.class).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The row count before the broadcast is kept to compare with the count after it.
        int rows = list.getAdapter().getCount();
        // An update removes the old version, marked as replaced, before it adds the new one.
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG))
                .putExtra(Intent.EXTRA_REPLACING, true));
        // Idling the main looper delivers the removal broadcast to the open screen before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Equal counts show that a removal flagged EXTRA_REPLACING keeps the row, since the new
        // version is added right after.
        assertEquals(rows, list.getAdapter().getCount());
    }

    @Test
    public void downloadAddedLaterHidesTheNoDownloadHint() throws Exception {
        ActivityDownloadHistory activity = Robolectric.buildActivity(ActivityDownloadHistory.class).setup().get();
        // retry_layout acts as the empty-list hint and must be visible while no download exists.
        final View hint = activity.findViewById(R.id.retry_layout);
        waitFor(() -> hint.getVisibility() == View.VISIBLE);
        // The download is added after the screen has loaded, so the status broadcast is what makes
        // the screen reload.
        pausedDownload();
        mContext.sendBroadcast(new Intent("com.evnelia.market.PACKAGE_STATUS_CHANGED"));
        final ListView list = (ListView) activity.findViewById(R.id.id_downloading_list);
        // Two rows: the downloading header and the paused download.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, hint.getVisibility());
    }

    /** A download of a package no other list shows, paused by the user. */
    private void pausedDownload() {
        readyToDownload(mContext);
        Asset asset = new Asset();
        asset.pkgName = asset.name = "org.sample.alarm";
        // The URL points at port 1 on loopback; the download is paused right after it is assigned,
        // so its state, not its data, is what the tests use.
        asset.apkUrl = "http://127.0.0.1:1/org.sample.alarm.apk";
        DownloadManager.getInstance(mContext).assignDownload(asset, false);
        DownloadManager.getInstance(mContext).pause(asset.pkgName, true);
    }

    @Test
    public void startAllShowsThePausedDownloadRunning() throws Exception {
        pausedDownload();
        ActivityDownloadHistory activity = Robolectric.buildActivity(ActivityDownloadHistory.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.id_downloading_list);
        waitFor(() -> list.getAdapter() != null);
        // Row 0 is the "downloading" header with the all-button, row 1 the download.
        assertEquals("Resume", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.operation)).getText().toString());
        // The header's all-button resumes every paused download; row 1 is inflated again because
        // the row read earlier does not change.
        list.getAdapter().getView(0, null, list).findViewById(R.id.id_update_all_btn).performClick();
        assertEquals("Pause", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.operation)).getText().toString());
    }
}
