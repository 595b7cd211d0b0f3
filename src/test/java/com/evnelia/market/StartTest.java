/*
 * Checks the first start as one flow. StartMain.launch walks from the launcher to the main screen.
 * The test then checks the main screen's four tabs and its Categories text, the two alarms it
 * arms, and the shortcut broadcast sent when the user leaves through the exit dialog. Each step
 * builds on the one before, so an early failure stops the later checks.
 */
package com.evnelia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import com.evnelia.market.activity.ActivityMainV2;
import com.evnelia.market.activity.ActivitySplash;
import com.evnelia.market.activity.warning.ActivityWarningExit;
import com.weldarix.tycushotapps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** First run from the launcher intent: splash, guide, then the main screen with its four tabs. */
    @Test
    public void launcherReachesMainWithTabs() throws Exception {
        ActivitySplash.mFirstTimeAfterInstalled = false; // the sandbox keeps statics
        Activity screen = StartMain.launch();
        assertTrue(screen instanceof ActivityMainV2);
        // Expects four tabs in the main screen's own TabHost.
        assertEquals(4, ((TabActivity) screen).getTabHost().getTabWidget().getTabCount());
        assertTrue(StartMain.visibleTexts(screen.getWindow().getDecorView()).contains("Categories"));
        // The main screen arms the alarms of the list-cache sync and of the push-task fetch.
        List<String> alarms = new ArrayList<String>();
        AlarmManager am = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Reads each alarm's action from the intent saved in its PendingIntent's shadow.
            alarms.add(shadowOf(a.operation).getSavedIntent().getAction());
        }
        // The list of actions is the failure message, so a missing action shows what was armed
        // instead.
        assertTrue(alarms.toString(), alarms.contains("com.evnelia.market.SYNC") && alarms.contains("com.evnelia.market.PUSH"));
        // Leaving the app after its first start puts its shortcut on the desktop.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back key starts the exit warning activity. The test builds it from that intent and
        // clicks its dlg_btn_1, which sends the shortcut broadcast.
        Intent exit = shadowOf(screen).getNextStartedActivity();
        Robolectric.buildActivity(ActivityWarningExit.class, exit).setup().get().findViewById(R.id.dlg_btn_1).performClick();
        List<String> sent = new ArrayList<String>();
        // Reads broadcasts from the application, where the shadow records them.
        for (Intent i : shadowOf(screen.getApplication()).getBroadcastIntents()) {
            sent.add(i.getAction());
        }
        assertTrue(sent.toString(), sent.contains("com.android.launcher.action.INSTALL_SHORTCUT"));
    }
}
