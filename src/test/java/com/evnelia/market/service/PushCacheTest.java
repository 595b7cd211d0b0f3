/*
 * Drives the app's alarms end to end against the local market server. Each test arms timers
 * through GlobalUtil, fires the next alarm from the shadow alarm manager, then builds and runs
 * whichever service the alarm's intent started. setUp opens the server on MarketServer.PORT over
 * the stubs data, puts the device on Wi-Fi and resets the notifier. tearDown stops the server and
 * deletes the API cache files, so every test begins with no cached lists. The push test follows
 * the notification's click with the app stopped and then running; the sync test follows the
 * latest-list rewrite until the service stops itself.
 */
package com.evnelia.market.service;

import static com.evnelia.market.Polling.connect;
import static com.evnelia.market.Polling.freshNotifier;
import static com.evnelia.market.Polling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evnelia.market.MarketConstants;
import com.evnelia.market.activity.ActivitySplash;
import com.evnelia.market.activity.feature.ActivityAppDetail;
import com.evnelia.market.model.Asset;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.MarketServer;

// Push messages and the list caches, each started by its alarm.
@RunWith(RobolectricTestRunner.class)
public class PushCacheTest {

    /** The id of push message notifications (AsyncTaskNotifier.NOTIFY_ID_PUSH_MSG). */
    private static final int PUSH_MSG = 10000005;
    /** AsyncTaskNotifier.NOTIFY_ID_LATEST_NEWS. */
    private static final int LATEST_NEWS = 10000004;

    /**
     * The Robolectric application, fetched again for each test; system services, started intents
     * and preferences are all read through it.
     */
    private Application mContext;
    private MarketServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // A new server for every test on the same fixed port, which is why tearDown has to stop it
        // before the next setUp opens another.
        mServer = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
        // The sync test relies on the Wi-Fi connection set here, as its name says.
        connect(mContext, ConnectivityManager.TYPE_WIFI);
        // Called before any service runs, so the notifier the services use starts fresh for this
        // test.
        freshNotifier();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // The caches written here would show in other tests' screens.
        File[] caches = new File(MarketConstants.API_CACHE_DIR).listFiles();
        // listFiles returns null when the directory is missing or unreadable, so the null check
        // sits in the loop condition. Only the directory's direct entries are deleted.
        for (int i = 0; caches != null && i < caches.length; i++) {
            caches[i].delete();
        }
    }


    /** Fires the next alarm, as the alarm manager does when its time comes. */
    private void fireAlarm() throws Exception {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Sends the PendingIntent of the alarm the shadow reports next. If nothing was scheduled,
        // getNextScheduledAlarm gives null and this line throws.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        // Idling the main looper delivers the broadcast, so the receiver has started its service
        // before the caller reads the started services.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushTaskShowsItsNotificationAndItsClickOpensTheSplashWithThePush() throws Exception {
        // Arms only the push timers, so the alarm fired next is the one expected to start
        // PushMessageService.
        GlobalUtil.schedulePushTimers(mContext);
        fireAlarm();
        Intent started = shadowOf(mContext).getNextStartedService();
        assertEquals(PushMessageService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1. The service's work finishes on other threads, so the results are
        // polled for below.
        Robolectric.buildService(PushMessageService.class, started).create().startCommand(0, 1);

        final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // One run must post both notifications, the push message and the latest news, before the
        // checks go on.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getNotification(PUSH_MSG) != null && shadowOf(nm).getNotification(LATEST_NEWS) != null;
            }
        });
        // The newest app of the server (dated 2013-07-18) is the push, news 501 the latest news;
        // both are remembered.
        assertEquals(20130718, PreferenceUtil.getInt(mContext, "last_push_id", 0));
        // The news id is kept as a string preference, unlike the int push id above.
        assertEquals("501", PreferenceUtil.getString(mContext, "current_news_release_date", null));
        Notification n = shadowOf(nm).getNotification(PUSH_MSG);

        // The click reaches MarketReceiver; the app isn't running, so it opens through the splash.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity pops intents in order, so this reads the intent that the first
        // click started.
        Intent opened = shadowOf(mContext).getNextStartedActivity();
        // The splash is reached through a data URI; resolving it below proves an intent filter
        // maps it to ActivitySplash.
        assertEquals("tycushotapps://splash", opened.getDataString());
        assertEquals(0, opened.getIntExtra("msg.notification.mode", -1));
        assertEquals("Desk Clock", opened.getStringExtra("asset_title"));
        assertEquals(ActivitySplash.class.getName(),
                mContext.getPackageManager().resolveActivity(opened, 0).activityInfo.name);

        // While the app runs, the click goes straight to the app's detail.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A task whose base activity is the splash is what marks the app as running. setTasks
        // replaces the shadow's whole task list.
        task.baseActivity = new ComponentName(mContext, ActivitySplash.class);
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // The same PendingIntent sent again; only the task list differs from the first click.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        opened = shadowOf(mContext).getNextStartedActivity();
        assertEquals(ActivityAppDetail.class.getName(), opened.getComponent().getClassName());
        assertEquals("Desk Clock", opened.getStringExtra("asset_title"));
    }

    @Test
    public void syncAlarmOnWifiRewritesTheLatestListCacheAndStopsUnlessTheNoCacheMarkerExists() throws Exception {
        // The latest-list cache is seeded with an empty list, so any non-empty list read later
        // must come from the refresh.
        File latest = new File(MarketConstants.CACHE_FILE_LATEST);
        SyncCacheService.createCacheFile(latest.getPath(), "{\"total\":0,\"list\":[]}");
        // Backdates the file by 24 * 3600 * 1000 = 86,400,000 ms, one day.
        latest.setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L);
        File noCache = new File(MarketConstants.CACHE_FILE_NOCACHE);
        // An empty file; only its existence is tested by the code under test.
        SyncCacheService.createCacheFile(noCache.getPath(), "");

        GlobalUtil.scheduleTimers(mContext);
        fireAlarm();
        // With the marker present, firing the sync alarm starts no service at all.
        assertNull(shadowOf(mContext).getNextStartedService());

        // Without the marker the next SYNC (the alarm the receiver re-armed) starts the refresh.
        assertTrue(noCache.delete());
        fireAlarm();
        Intent started = shadowOf(mContext).getNextStartedService();
        assertEquals(SyncCacheService.class.getName(), started.getComponent().getClassName());
        // Only create() runs, with no start command, yet the cache polled below still fills.
        SyncCacheService service = Robolectric.buildService(SyncCacheService.class, started).create().get();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getAppListCache returns an Object[] whose index 1 holds the asset list. It is
                // polled because the rewrite runs on other threads.
                Object[] cache = HttpService.getInstance(mContext).getAppListCache(mContext, MarketConstants.CACHE_FILE_LATEST);
                return cache != null && ((ArrayList<?>) cache[1]).size() > 0;
            }
        });
        Object[] cache = HttpService.getInstance(mContext).getAppListCache(mContext, MarketConstants.CACHE_FILE_LATEST);
        ArrayList<Asset> list = (ArrayList<Asset>) cache[1];
        // The server's latest list has 10 assets, clock first. Index 3 of the cache must also be
        // filled.
        assertEquals(10, list.size());
        assertEquals("org.sample.clock", list.get(0).pkgName);
        assertNotNull(cache[3]);

        // Once every cache that needs a request is answered, the service stops itself (HttpManager
        // holds a request back for 1 s of the paused clock while its workers are busy).
        for (int i = 0; i < 30 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
