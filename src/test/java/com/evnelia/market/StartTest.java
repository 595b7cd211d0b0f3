package com.evnelia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;

import com.evnelia.market.activity.ActivityMainV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** First run from the launcher intent: splash, guide, then the main screen with its four tabs. */
    @Test
    public void launcherReachesMainWithTabs() throws Exception {
        Activity screen = StartMain.launch();
        assertTrue(screen instanceof ActivityMainV2);
        assertEquals(4, ((TabActivity) screen).getTabHost().getTabWidget().getTabCount());
        assertTrue(StartMain.visibleTexts(screen.getWindow().getDecorView()).contains("Categories"));
    }
}
