/*
 * Robolectric tests of groundwork the screens rest on. They cover the application class and the
 * preference store read by both GlobalUtil and PreferenceUtil, install records kept per user in
 * SyncDataInfo, and WebPageDownloaderManager refusing a second task under an id. Each test builds
 * its objects fresh from the Robolectric application. The downloader test swaps in a TaskScheduler
 * that only records what is submitted, so nothing is fetched.
 */
package com.evnelia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.evnelia.market.model.SimpleAsset;
import com.evnelia.market.provider.SyncDataInfo;
import com.evnelia.market.provider.SyncDataInfo.InstallRecordColumns;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ApiConfig;
import unnamed.BaseMessage;
import unnamed.TaskScheduler;
import unnamed.WebPageDownloaderManager;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void applicationStartsAndPreferenceUtilReadsWhatGlobalUtilWrote() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric creates the application class that the manifest names, so this checks that
        // the manifest names MarketApplication.
        assertTrue(context instanceof MarketApplication);
        // The install id GlobalUtil keeps is what the search screen's ".debug" dialog reads back.
        // GlobalUtil caches it in a static, which outlives an earlier test's preferences.
        ReflectionHelpers.setStaticField(GlobalUtil.class, "mUUIDString", null);
        // With the static cleared, getUUIDString cannot answer from the cache, and whatever it
        // gives must match the "uuid" entry that PreferenceUtil reads.
        String uuid = GlobalUtil.getUUIDString(context);
        assertEquals(uuid, PreferenceUtil.getString(context, "uuid", ""));
        // Settings of older versions are the same store.
        GlobalUtil.setShowedGuide(context, false);
        // Writing false and reading it back proves both calls hit the same stored key.
        assertFalse(GlobalUtil.isShowedGuide(context));
    }

    @Test
    public void installRecordOfOneUserLeavesOtherUsersRecordsOfThePackageAlone() {
        SyncDataInfo records = new SyncDataInfo(RuntimeEnvironment.getApplication());
        records.getWritableDatabase();
        records.addInstallRecord(new SimpleAsset("Quick Notes", "org.sample.notes", "1.0", 1000), "a");
        records.addInstallRecord(new SimpleAsset("Quick Notes", "org.sample.notes", "1.0", 1000), "b");
        // User b's second record for the same package replaces b's first one (count 1, time 2000),
        // while a's record keeps time 1000. Records are told apart by user and package together.
        records.addInstallRecord(new SimpleAsset("Quick Notes", "org.sample.notes", "1.1", 2000), "b");
        Cursor a = records.getAllInstallRecord("a");
        Cursor b = records.getAllInstallRecord("b");
        assertTrue(a.moveToFirst() && b.moveToFirst());
        assertEquals(1000, a.getLong(a.getColumnIndexOrThrow(InstallRecordColumns.INSTALL_TIME)));
        assertEquals(1, b.getCount());
        assertEquals(2000, b.getLong(b.getColumnIndexOrThrow(InstallRecordColumns.INSTALL_TIME)));
        a.close();
        b.close();
        records.close();
    }

    @Test
    public void webPageTaskUnderAnIdStillDownloadingIsNeitherKeptNorStarted() {
        // ApiConfig.downloadDir is static and is set to the application's cache path before the
        // manager is built.
        ApiConfig.downloadDir = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        final List<BaseMessage> submitted = new ArrayList<BaseMessage>();
        // The stub never runs a message, so the first task stays pending, and submitted.size()
        // counts the tasks handed on to start.
        WebPageDownloaderManager manager = new WebPageDownloaderManager(new TaskScheduler() {
            @Override
            public void submit(BaseMessage message, boolean urgent, boolean async) {
                submitted.add(message);
            }
        });
        assertTrue(manager.addTask("7", "http://127.0.0.1:8765/files/a.html", 0, null));
        // The same id "7" while the first task is still pending: addTask returns false and submits
        // nothing, leaving a single message.
        assertFalse(manager.addTask("7", "http://127.0.0.1:8765/files/b.html", 0, null));
        assertEquals(1, submitted.size());
    }
}
