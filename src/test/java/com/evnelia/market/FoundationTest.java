/*
 * Checks two foundations under Robolectric. First, the application is a MarketApplication, and the
 * values GlobalUtil writes are in the store PreferenceUtil reads. Second, SyncDataInfo keeps
 * install records per user, with one record per package for each user.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void applicationStartsAndPreferenceUtilReadsWhatGlobalUtilWrote() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MarketApplication);
        // The install id GlobalUtil keeps is what the search screen's ".debug" dialog reads back.
        // GlobalUtil caches it in a static, which outlives an earlier test's preferences.
        ReflectionHelpers.setStaticField(GlobalUtil.class, "mUUIDString", null);
        // With the cache cleared, getUUIDString works from this test's preferences, and the id
        // must be stored under "uuid".
        String uuid = GlobalUtil.getUUIDString(context);
        assertEquals(uuid, PreferenceUtil.getString(context, "uuid", ""));
        // Settings of older versions are the same store.
        GlobalUtil.setShowedGuide(context, false);
        // Writing false and reading it back shows that the guide flag round-trips.
        assertFalse(GlobalUtil.isShowedGuide(context));
    }

    @Test
    public void installRecordOfOneUserLeavesOtherUsersRecordsOfThePackageAlone() {
        SyncDataInfo records = new SyncDataInfo(RuntimeEnvironment.getApplication());
        // Opens the database before the first add.
        records.getWritableDatabase();
        records.addInstallRecord(new SimpleAsset("Quick Notes", "org.sample.notes", "1.0", 1000), "a");
        records.addInstallRecord(new SimpleAsset("Quick Notes", "org.sample.notes", "1.0", 1000), "b");
        // This is user b's second add for the same package. Afterwards b has one record, with the
        // later install time 2000, while a keeps its own record at 1000.
        records.addInstallRecord(new SimpleAsset("Quick Notes", "org.sample.notes", "1.1", 2000), "b");
        Cursor a = records.getAllInstallRecord("a");
        Cursor b = records.getAllInstallRecord("b");
        // Both users must have a record, and each cursor is moved to its first row for the reads
        // below.
        assertTrue(a.moveToFirst() && b.moveToFirst());
        assertEquals(1000, a.getLong(a.getColumnIndexOrThrow(InstallRecordColumns.INSTALL_TIME)));
        assertEquals(1, b.getCount());
        assertEquals(2000, b.getLong(b.getColumnIndexOrThrow(InstallRecordColumns.INSTALL_TIME)));
        a.close();
        b.close();
        records.close();
    }
}
