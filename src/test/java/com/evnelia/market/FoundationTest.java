package com.evnelia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evnelia.market.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The manifest's MarketApplication is still out of the build (it needs GlobalUtil, which waits for
// the download provider, the main screen and SDK stand-ins); until then the plain Application runs.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FoundationTest {

    @Test
    public void preferenceUtilReadsTheDefaultStore() {
        Context context = RuntimeEnvironment.getApplication();
        // GlobalUtil.getUUIDString writes the install id this way; the search screen reads it back.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uuid", "u-1").commit();
        assertEquals("u-1", PreferenceUtil.getString(context, "uuid", ""));
        // Settings of older versions are the same store (GlobalUtil.setShowedGuide / isShowedGuide).
        PreferenceUtil.putBoolean(context, "is_showed_guide", false);
        assertFalse(PreferenceUtil.getBooleanFromOldSettingPrefs(context, "is_showed_guide", true));
    }
}
