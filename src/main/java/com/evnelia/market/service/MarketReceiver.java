/*
 * Handles the market's broadcasts by action. SYNC first re-arms itself as a one-shot wall-clock
 * alarm seven hours ahead, then starts the sync service on Wi-Fi when the no-cache file is absent.
 * PUSH starts the push service while a network exists and today's fetch count is below the cap.
 * The trace action starts network tracing. Four notification actions copy the tapped
 * notification's extras into a new intent, then either open the app's splash screen or pass them
 * to PushTask, depending on whether the app's own task is running.
 */
package com.evnelia.market.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evnelia.market.MarketConstants;
import com.evnelia.market.model.PushTask;
import com.evnelia.market.util.DumbCounter;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;

import java.io.File;

public class MarketReceiver extends BroadcastReceiver {
    // refresh cache files every 7 hour
    public static final long CACHE_REFRESH_DURATION = 7 * 60 * 60 * 1000;
    // record network traffic every 2min;
    public static final long TRACE_NETWORK_DURATION = 2 * 60 * 1000;
    // get message every 8 hour
    public static final long MESSAGE_GET_DURATION = 8 * 60 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("MarketTrace", "MarketReceiver started. action: " + action);
        // Every SYNC schedules the next one, so the cycle keeps going only as long as each alarm
        // is delivered; FLAG_ONE_SHOT lets this PendingIntent be used once.
        if (TextUtils.equals(action, "com.evnelia.market.SYNC")) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intentAlarm = new Intent("com.evnelia.market.SYNC");
            // Naming the class sends the alarm broadcast back to this receiver in package
            // PACKAGE_NAME_PNAME.
            intentAlarm.setClassName(MarketConstants.PACKAGE_NAME_PNAME,
                    MarketReceiver.class.getName());
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    intentAlarm, PendingIntent.FLAG_ONE_SHOT);
            // RTC counts wall-clock time and does not wake a sleeping device; a SYNC at time t
            // schedules the next one at t + 25,200,000 ms.
            am.set(AlarmManager.RTC, System.currentTimeMillis()
                    + CACHE_REFRESH_DURATION, pi);
            PreferenceUtil.putLong(context, "last_schedule_sync_time",
                    System.currentTimeMillis());
            File f = new File(MarketConstants.CACHE_FILE_NOCACHE);
            // The alarm and the timestamp are set first, so they are updated even when this check
            // skips the sync.
            if (!f.exists() && NetworkUtil.isWifiNetworkAvailable(context)) {
                // sync data
                GlobalUtil.startSyncService(context);
            }
        } else if (TextUtils.equals(action,
                "com.evnelia.market.PUSH")) {
            Log.i("MarketTrace", "MarketReceiver ACTION_PUSH");
            // Below the day's cap of push-task fetches, the push service fetches the tasks.
            if (NetworkUtil.isNetworkAvailable(context)
                    && DumbCounter.getDumbSendCounterByToday(context) < DumbCounter.DUMB_SEND_MAX) {
                GlobalUtil.startPushService(context, false);
            }
        } else if (TextUtils.equals(action,
                "com.evnelia.market.ACTION_START_NETWORK_TRACE")) {
            // Both conditions must hold: a network is available and GlobalUtil reports a start
            // from an activity.
            if (NetworkUtil.isNetworkAvailable(context)
                    && GlobalUtil.isStartFromActivity()) {
                GlobalUtil.startNetworkTrace(context);
            }
        } else if (TextUtils.equals(action, "action.ty.notification.push")
                || TextUtils.equals(action, "action.ty.notification.update")
                || TextUtils.equals(action,
                        "action.ty.notification.downloading")
                || TextUtils.equals(action, "action.ty.notification.wlan.leisure")) {
            try {
                // Decides which route the rebuilt intent takes below.
                boolean isOpened = GlobalUtil.isTaskMyselfRunning(context,
                        context.getPackageName());
                // A missing mode counts as 0. Modes 0 and 2 copy the package name and asset title,
                // mode 1 copies the topic id (default 0) and topic name, and any other mode
                // carries only the mode itself.
                int notificationMode = intent.getIntExtra(
                        "msg.notification.mode",
                        0);
                Log.i("MarketTrace", "MarketReceiver mode=" + notificationMode + " isOpened="+isOpened);
                Intent intent0 = new Intent();
                intent0.putExtra("msg.notification.mode",
                        notificationMode);
                if (notificationMode == 0
                        || notificationMode == 2) {
                    intent0.putExtra("package_name",
                            intent.getStringExtra("package_name"));
                    intent0.putExtra("asset_title",
                            intent.getStringExtra("asset_title"));
                } else if (notificationMode == 1) {
                    intent0.putExtra("topic_id", intent.getIntExtra(
                            "topic_id", 0));
                    intent0.putExtra("topic_name",
                            intent.getStringExtra("topic_name"));
                }
                // The track string is copied only when the incoming intent carries it.
                if (intent.hasExtra("msg.push.track")) {
                    Log.i("MarketTrace", "MarketReceiver hasExtra MSG_PUSH_TRACK");
                    intent0.putExtra("msg.push.track",
                            intent.getStringExtra("msg.push.track"));
                }
                // When the app's own task is not running, the splash URI is opened with
                // ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                // receiver's context.
                if (!isOpened) {
                    intent0.setAction(Intent.ACTION_VIEW);
                    intent0.setData(Uri.parse("tycushotapps://splash"));
                    intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent0);
                } else {
                    PushTask.dealPush(notificationMode, context, intent0);
                }

                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                intent.hasExtra("msg.notification.id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
