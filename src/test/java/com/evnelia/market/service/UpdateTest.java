/*
 * Exercises the market's self-update check and the incremental update of apps against the local
 * server started in setUp. setUp readies downloads, allows non-market installs and registers two
 * shadow packages whose apks are copied from the server's files, so the code under test reads real
 * apk bytes through sourceDir. Most tests start ActivityMainV2, then use runStarted to take the
 * service it launched from the started-service queue and run it. waitFor polls for results that
 * services produce on other threads, and the paused main looper is advanced by hand wherever the
 * code waits on timers.
 */
package com.evnelia.market.service;

import static com.evnelia.market.Polling.readyToDownload;
import static com.evnelia.market.Polling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.downloads.DownloadManager;
import com.evnelia.downloads.DownloadService;
import com.evnelia.downloads.Downloads;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.ActivityLead;
import com.evnelia.market.activity.ActivityMainV2;
import com.evnelia.market.activity.manage.ActivityManageTools;
import com.evnelia.market.iu.util.IncrementUpdateUtils;
import com.evnelia.market.iu.util.MD5Util;
import com.evnelia.market.iu.util.MergeUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.util.PreferenceUtil;
import com.weldarix.tycushotapps.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MarketServer;

/** Self-update of the market and incremental updates of apps, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The server's file directory, which holds the apks installed in setUp and serves as the
     * reference for expected sizes and digests.
     */
    private static final File FILES = new File("stubs/server/data/files");
    private static final String NOTES = "org.sample.notes"; // 14 on the server, 10 kept as an older apk

    private Application mApp;
    private MarketServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
        readyToDownload(mApp);
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        // Installed: notes 1.0 (an apk the server keeps) and clock, whose apk the server can't patch.
        install(NOTES, 10, "org.sample.notes-10.apk");
        install("org.sample.clock", 1, "org.sample.clock.apk");
        // The packages that an earlier test's update check listed outlive it (the sandbox keeps statics).
        IncrementUpdateUtils.getUpdateChangedList().clear();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void install(String pkg, int code, String apk) throws Exception {
        // Files.copy is called without options, so it fails if the apk already sits in the cache
        // dir.
        File copy = new File(mApp.getCacheDir(), apk);
        Files.copy(new File(FILES, apk).toPath(), copy.toPath());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = code;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = copy.getPath();
        // After this, package-manager queries for pkg report this versionCode and the copied apk
        // as its sourceDir.
        shadowOf(mApp.getPackageManager()).installPackage(pi);
    }


    /** Runs the next service of this class that the app started; returns it. */
    private <T extends Service> T runStarted(Class<T> cls) {
        // Pops started services, discarding any of another class, until one of cls appears. If
        // none does, getNextStartedService returns null and the loop throws.
        Intent started;
        do {
            started = shadowOf(mApp).getNextStartedService();
        } while (!cls.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildService(cls, started).create().startCommand(0, 1).get();
    }

    /** One column of the package's row in the packages (ignored) table, or null. */
    private String row(String column) {
        // The selection limits the query to the NOTES row. Only one column is projected, so index
        // 0 holds it. The cursor is closed in finally even when the row is missing.
        Cursor c = mApp.getContentResolver().query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
                new String[] { column }, "pkgname=?", new String[] { NOTES }, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void newerMarketVersionBringsTheUpdateDialogWithItsSize() throws Exception {
        // setup() runs the activity through create, start and resume; that start is what queues
        // CheckUpgradeService.
        Robolectric.buildActivity(ActivityMainV2.class).setup();
        runStarted(CheckUpgradeService.class);
        // The dialog appears only after the service's request is answered, so the test polls for
        // it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The server keeps the installed version 1, so both sizes show: the full one struck out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The full size is the apk's file length, and the patch size is the value the check
        // stored. Both are formatted with Formatter.formatFileSize, as the dialog's strings are.
        long full = new File(FILES, "com.weldarix.tycushotapps.apk").length();
        int patch = PreferenceUtil.getInt(mApp, "self_increment_update_size", 0);
        assertTrue(patch > 0);
        assertEquals(mApp.getString(R.string.complete_package_size, Formatter.formatFileSize(mApp, full)),
                ((TextView) dialog.findViewById(R.id.complete_package_size)).getText().toString());
        assertEquals(mApp.getString(R.string.increment_update_size, Formatter.formatFileSize(mApp, patch)),
                ((TextView) dialog.findViewById(R.id.iu_package_size)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.new_feature)).getText().toString().contains("Faster downloads"));

        // "Update" downloads the market's patch.
        dialog.findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The market's own download is the row whose notificationextras equals its package name.
        // Its uri must be the stored patch URL, which ends in .diff, not the full apk.
        Cursor c = mApp.getContentResolver().query(Downloads.CONTENT_URI, new String[] { "uri" },
                "notificationextras=?", new String[] { mApp.getPackageName() }, null);
        assertTrue(c.moveToFirst());
        assertEquals(PreferenceUtil.getString(mApp, "self_increment_update_url", ""), c.getString(0));
        assertTrue(c.getString(0).endsWith(".diff"));
        c.close();
    }

    @Test
    public void upToDateMarketOpensTheNewPhoneGuideOnlyInItsFirstSession() throws Exception {
        // The market runs the server's newest version.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 2;
        Robolectric.buildActivity(ActivityMainV2.class).setup();
        runStarted(CheckUpgradeService.class);
        // A one-element array, because the lambda cannot assign a local. Any other activity
        // started meanwhile is dropped while polling.
        Intent[] lead = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next != null && ActivityLead.class.getName().equals(next.getComponent().getClassName())) {
                lead[0] = next;
            }
            return lead[0] != null;
        });
        // Running the guide activity completes the first session.
        Robolectric.buildActivity(ActivityLead.class, lead[0]).setup();

        // The next start's session ends without the guide.
        MarketApplication app = (MarketApplication) mApp;
        // Clears the flag, so the wait below ends on the second check rather than on the first.
        app.setUpgradeFinish(false);
        Robolectric.buildActivity(ActivityMainV2.class).setup();
        runStarted(CheckUpgradeService.class);
        waitFor(app::isUpgradeFinish);
        // Drains every activity started since, and none of them may be the guide.
        for (Intent next; (next = shadowOf(mApp).getNextStartedActivity()) != null;) {
            assertFalse(ActivityLead.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void unreachableServerStillFinishesTheUpgradeCheck() throws Exception {
        // Stopped before the activity starts, so every request of the check fails.
        mServer.stop();
        Robolectric.buildActivity(ActivityMainV2.class).setup();
        CheckUpgradeService service = runStarted(CheckUpgradeService.class);
        // Each failed session request is retried by HttpManager after 1 s of the (paused) clock.
        MarketApplication app = (MarketApplication) mApp;
        // Up to 60 one-second steps of the paused clock, with 20 ms of real sleep so the retrying
        // threads can post their next attempt.
        for (int i = 0; i < 60 && !app.isUpgradeFinish(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertTrue(app.isUpgradeFinish());
        // Even after a failed check, the service must stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void manualCheckInManageToolsAsksTheUpdateStandIn() {
        ActivityManageTools tools = Robolectric.buildActivity(ActivityManageTools.class).setup().get();
        ListView list = (ListView) tools.findViewById(R.id.manage_list);
        // Builds the last row of the manage list with a null convertView and clicks its content
        // layout, which starts the manual update check.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.manage_content_layout).performClick();
        // The progress dialog shows at once. Once the looper runs the check's answer, the dialog
        // is dismissed and the no_upgrade toast appears.
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(mApp.getString(R.string.no_upgrade), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void patchFromServerMergesAndCorruptPatchIsRefused() throws Exception {
        // This service writes the NOTES row in the ignored-packages table; an apkid in it shows
        // the row exists.
        Robolectric.buildService(UpdatePackagesServices.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> row("apkid") != null);
        Robolectric.buildActivity(ActivityMainV2.class).setup();
        runStarted(IncrementUpdateService.class);
        // Waits both for a positive patch size in the row and for the server to have received
        // entry digests.
        waitFor(() -> Integer.parseInt(row("increament_update_size")) > 0 && !mServer.entryMd5s.isEmpty());
        // The digest of the server's full version of the notes apk is the digest a correct merge
        // must reproduce.
        String newMd5 = MD5Util.getMD5String(new File(FILES, NOTES + ".apk"));
        assertEquals(newMd5, row("increment_update_new_apk_md5"));
        assertEquals(108, mServer.entryMd5s.get(0).getInt("to_id")); // clock's entries, for the server
        assertTrue(mServer.entryMd5s.get(0).getString("entries").startsWith("AndroidManifest.xml|^|"));
        String patchUrl = row("increment_update_download_url");

        // Update: the patch is downloaded, merged with the installed apk, checked and installed.
        Asset asset = new Asset();
        asset.pkgName = NOTES;
        asset.name = "Quick Notes";
        asset.versionCode = 14;
        asset.apkUrl = "http://127.0.0.1:8765/files/" + NOTES + ".apk";
        IncrementUpdateUtils.checkIUAsset(asset, mApp);
        DownloadManager.getInstance(mApp).scheduleDownload(asset);
        runStarted(DownloadService.class);
        Intent install = null;
        // Up to 1000 rounds of idling plus 10 ms of sleep, until an ACTION_VIEW activity starts.
        // Other started activities are skipped; if none comes, install is null and the next line
        // throws.
        for (int i = 0; i < 1000 && (install == null || !Intent.ACTION_VIEW.equals(install.getAction())); i++) {
            shadowOf(Looper.getMainLooper()).idle(); // DOWNLOAD_COMPLETED, the merge, then the installer
            Thread.sleep(10);
            install = shadowOf(mApp).getNextStartedActivity();
        }
        // The installer's data URI points at the merged apk. Its name and its MD5 must match the
        // server's full apk.
        File merged = new File(install.getData().getPath());
        assertEquals(NOTES + ".apk", merged.getName());
        assertEquals(newMd5, MD5Util.getMD5String(merged));

        // A patch with a damaged byte merges into a wrong apk: refused, reported, no more patches.
        byte[] bytes;
        // Fetches the same patch bytes straight from the server.
        try (InputStream in = new URL(patchUrl).openStream()) {
            bytes = in.readAllBytes();
        }
        // XOR with 0x55 changes the byte 12 positions before the end, so exactly one byte of the
        // patch differs.
        bytes[bytes.length - 12] ^= 0x55;
        File corrupt = new File(mApp.getCacheDir(), "corrupt.diff");
        Files.write(corrupt.toPath(), bytes);
        File out = new File(mApp.getCacheDir(), "out.apk");
        // Merges the kept version-10 apk with the damaged patch into out.apk.
        MergeUtils.mergeWithDiffFile(new File(FILES, NOTES + "-10.apk").getPath(), out.getPath(), corrupt.getPath());
        // The failed digest check is expected to report the patch URL to the server and mark the
        // package's row, which the following lines wait for and read.
        assertFalse(IncrementUpdateUtils.checkApkMD5(out, mApp, NOTES));
        waitFor(() -> mServer.mergeFailures.contains(patchUrl));
        assertEquals("1", row("skip_increment_update"));
        assertEquals("0", row("increament_update_size"));
    }
}
