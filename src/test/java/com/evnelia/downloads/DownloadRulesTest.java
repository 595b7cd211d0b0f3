/*
 * Checks DownloadManager's bookkeeping without transferring anything. Each test starts with three
 * assigned downloads, then pauses, resumes or cancels through the manager. After each call it
 * reads two records per package: the download provider row's status and the PackageInfos state.
 */
package com.evnelia.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.database.Cursor;

import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.PackageInfos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DownloadManager's rules: two downloads run at once, pauses by user and by network, cancel. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    private ContentResolver resolver;
    private DownloadManager manager;

    /** Assigns org.a, org.b and org.c in that order: the first two run, the third waits. */
    @Before
    public void assignThree() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        for (String pkg : new String[] { "org.a", "org.b", "org.c" }) {
            Asset asset = new Asset();
            asset.pkgName = asset.name = pkg;
            asset.versionCode = 1;
            // Uses a loopback URL on port 1; the tests read only rows and states, never a
            // transfer.
            asset.apkUrl = "http://127.0.0.1:1/" + pkg + ".apk";
            // The assignment order decides which two get the running slots and which one waits.
            manager.assignDownload(asset, false);
        }
    }

    /** The status of the package's download row, -1 without one. */
    private int status(String pkg) {
        // Finds the row by the package name kept in notificationextras.
        Cursor c = resolver.query(Downloads.CONTENT_URI, new String[] { "status" }, "notificationextras=?",
                new String[] { pkg }, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private PackageState state(String pkg) {
        // Needs the package's PackageInfos entry to exist. After a cancel that entry is null, so
        // the cancel test calls getPackageInfo directly.
        return PackageInfos.getPackageInfo(resolver, pkg).getState();
    }

    @Test
    public void thirdWaitsWhileTwoRunAndStartsWhenTheUserPausesOne() {
        // org.b pending while org.c is held by the limit shows that two downloads run at once.
        assertEquals(Downloads.Impl.STATUS_PENDING, status("org.b"));
        assertEquals(Downloads.Impl.STATUS_WAITING_LIMIT, status("org.c"));
        assertEquals(PackageState.INSTALL_DOWNLOAD_WAIT, state("org.c"));

        // The true flag marks a user pause. It frees a slot, and org.c moves straight to pending
        // and downloading.
        manager.pause("org.a", true);
        assertEquals(Downloads.Impl.STATUS_PAUSED_BY_USER, status("org.a"));
        assertEquals(PackageState.INSTALL_DOWNLOADING_PAUSED_BY_USER, state("org.a"));
        assertEquals(Downloads.Impl.STATUS_PENDING, status("org.c"));
        assertEquals(PackageState.INSTALL_DOWNLOADING, state("org.c"));
    }

    @Test
    public void networkResumeTakesBackOnlyWhatTheNetworkPaused() {
        // The false flag marks a network pause, so org.a goes to queued-for-Wi-Fi and the paused
        // state. org.b is paused by the user.
        manager.pause("org.a", false);
        manager.pause("org.b", true);
        assertEquals(Downloads.Impl.STATUS_QUEUED_FOR_WIFI, status("org.a"));
        assertEquals(PackageState.INSTALL_DOWNLOADING_PAUSED, state("org.a"));

        // Resuming with false brings back only the network-paused org.a; org.b keeps its user
        // pause.
        manager.resumeAllDownloads(false);
        assertEquals(PackageState.INSTALL_DOWNLOADING, state("org.a"));
        assertEquals(Downloads.Impl.STATUS_PENDING, status("org.a"));
        assertEquals(PackageState.INSTALL_DOWNLOADING_PAUSED_BY_USER, state("org.b"));
    }

    @Test
    public void cancelRemovesRowAndEntryAndFreesTheSlot() {
        // Cancelling deletes both the row and the PackageInfos entry, and hands the freed slot to
        // org.c.
        manager.cancel("org.a");
        assertEquals(-1, status("org.a"));
        assertNull(PackageInfos.getPackageInfo(resolver, "org.a"));
        assertEquals(PackageState.INSTALL_DOWNLOADING, state("org.c"));
    }
}
