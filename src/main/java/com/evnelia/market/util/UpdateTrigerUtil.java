/*
 * Limits how often UpdatePackagesServices starts, using an interval that grows with the time since
 * saveStartTime last recorded a start. The interval is 12 hours in the first 7 days, then 3, 6 and
 * 12 days up to day 56, and 24 days after that. startUpdatePackageService checks this rule; when
 * it passes, it launches the service and records the launch time that the next check measures
 * from. Both timestamps live in preferences.
 */
package com.evnelia.market.util;

import android.content.Context;
import android.content.Intent;

import com.evnelia.market.service.UpdatePackagesServices;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateTrigerUtil {

    private static String                TAG                                  = "UpdateTrigerUtil";
    private static boolean               DEBUG                                = true;
    
    /**应用启动时间保存名称*/
    private static String                APPLICATION_STARTED_TIME             = "APPLICATION_STARTED_TIME";
    
    /**应用扫描升级检查保存名称*/
    private static String                UPDATE_PACKAGES_SERVICE_STARTED_TIME = "UPDATE_PACKAGES_SERVICE_STARTED_TIME";
    
    /**时间单位*/
    private static long                  UNIT_TRIGER_7                        = 1000L * 60 * 60 * 24 * 7;
    private static long                  UNIT_TRIGER_14                       = 1000L * 60 * 60 * 24 * 14;
    private static long                  UNIT_TRIGER_28                       = 1000L * 60 * 60 * 24 * 28;
    private static long                  UNIT_TRIGER_56                       = 1000L * 60 * 60 * 24 * 56;

    private static long                  UNIT_START_12_H                      = 1000L * 60 * 60 * 12;
    private static long                  UNIT_START_3_D                       = 1000L * 60 * 60 * 24 * 3;
    private static long                  UNIT_START_6_D                       = 1000L * 60 * 60 * 24 * 6;
    private static long                  UNIT_START_12_D                      = 1000L * 60 * 60 * 24 * 12;
    private static long                  UNIT_START_24_D                      = 1000L * 60 * 60 * 24 * 24;
    
    public static void saveStartTime(Context context){
        long currentTime=System.currentTimeMillis();
        PreferenceUtil.putLong(context, APPLICATION_STARTED_TIME, currentTime);
    }
    
    
    public static void saveStartUpdateServiceTime(Context context){
        long currentTime=System.currentTimeMillis();
        PreferenceUtil.putLong(context, UPDATE_PACKAGES_SERVICE_STARTED_TIME, currentTime);
    }
    
    /**
     * 开启扫描
     * @param context
     * @param isShowNotafication
     */
    public static void startUpdatePackageService(Context context,boolean isShowNotafication){
        if (isNeedStartUpdatePackagesService(context)) {
            Intent intent_update=new Intent(context, UpdatePackagesServices.class);
            intent_update.putExtra("update_notification_show", isShowNotafication);
            context.startService(intent_update);
            // The launch time is recorded as soon as the service is requested, so the next
            // interval counts from the request.
            saveStartUpdateServiceTime(context);
        }
    }
    
    /**
     * true 1. 【第1～7天，间隔12小时】检查本地升级 2. 【第8～14天，间隔3天】 3. 【第15～28天，间隔6天】 4. 【第29～56天，间隔12天】
     * 5. 【第56天后，每24天】
     * 
     * @return
     */
    public static boolean isNeedStartUpdatePackagesService(Context context) {
        long currentTime = System.currentTimeMillis();
        // A missing start time defaults to now, giving an age of 0 and the 12-hour tier. A missing
        // last-start time defaults to 0, so the gap is huge and the first check passes.
        long startedTime = PreferenceUtil.getLong(context,
                APPLICATION_STARTED_TIME, currentTime);
        long updateTime = PreferenceUtil.getLong(context,
                UPDATE_PACKAGES_SERVICE_STARTED_TIME, 0l);

        boolean result = false;
        long t1 = currentTime - startedTime;
        long t2 = currentTime - updateTime;
        // Tiers are tried from the shortest age up. A gap too short for one tier is also too short
        // for the later, longer ones, so the result stays false. For example, an age of 10 days
        // with the last start 4 days ago fails the 7-day tier and passes the 14-day tier.
        result = (t1 <= UNIT_TRIGER_7 && t2 >= UNIT_START_12_H);
        if (!result) {
            result = (t1 <= UNIT_TRIGER_14 && t2 >= UNIT_START_3_D);
            if (!result) {
                result = (t1 <= UNIT_TRIGER_28 && t2 >= UNIT_START_6_D);
                if (!result) {
                    result = (t1 <= UNIT_TRIGER_56 && t2 >= UNIT_START_12_D);
                    if (!result) {
                        // Applies to any age that reached this point, including past 56 days: a
                        // 24-day gap is required.
                        result = (t2 >= UNIT_START_24_D);
                    }
                }
            }
        }
        if (DEBUG) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Log.i(TAG, "startTime:" + sdf.format(new Date(startedTime)));
            Log.i(TAG, "updateTime:" + sdf.format(new Date(updateTime)));
            Log.i(TAG, "currentTime:" + sdf.format(new Date(currentTime)));
            Log.i(TAG, "isNeedStartUpdatePackagesService:" + result);
        }

        return result;
    }
}
