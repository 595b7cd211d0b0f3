package com.evnelia.market.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The market's settings: the default SharedPreferences (the store GlobalUtil and the settings
 * screen write too). The like/dislike rate limit per app is kept apart, in a store cleared on exit.
 */
public final class PreferenceUtil {

    private static final String ATTITUDE_PREFS = "attitude";

    /** A like request more than this long after the forbidden period started is allowed again. */
    private static final long FORBIDDEN_DURATION = 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences attitudePrefs(Context context) {
        return context.getSharedPreferences(ATTITUDE_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void removeShare(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    // The settings of older versions live in the same store.

    public static boolean getBooleanFromOldSettingPrefs(Context context, String key, boolean defValue) {
        return getBoolean(context, key, defValue);
    }

    public static int getIntFromOldSettingPrefs(Context context, String key, int defValue) {
        return getInt(context, key, defValue);
    }

    public static String getStringFromOldSettingPrefs(Context context, String key, String defValue) {
        return getString(context, key, defValue);
    }

    // Install-record sync state, per user.

    public static boolean getInstallRecordInitedFlag(Context context, String userId, boolean defValue) {
        return getBoolean(context, "install_record_inited_" + userId, defValue);
    }

    public static void putInstallRecordInitedFlag(Context context, String userId, boolean value) {
        putBoolean(context, "install_record_inited_" + userId, value);
    }

    public static void putInstallRecordSyncStatus(Context context, String userId, String status) {
        putString(context, "install_record_sync_status_" + userId, status);
    }

    public static void putInstallRecordSyncTime(Context context, String userId, String time) {
        putString(context, "install_record_sync_time_" + userId, time);
    }

    // Like/dislike rate limit, per app id.

    public static boolean isInDurationForbiddenOperate(Context context, int appId) {
        long start = attitudePrefs(context).getLong("forbidden_start_" + appId, 0);
        return start > 0 && System.currentTimeMillis() - start < FORBIDDEN_DURATION;
    }

    public static long getTimeStampByAppId(Context context, int appId) {
        return attitudePrefs(context).getLong("time_stamp_" + appId, 0);
    }

    public static void saveTimeStampByAppId(Context context, int appId, long time) {
        attitudePrefs(context).edit().putLong("time_stamp_" + appId, time).commit();
    }

    public static int getOperationCountByAppId(Context context, int appId) {
        return attitudePrefs(context).getInt("operation_count_" + appId, 0);
    }

    public static void saveOperationCountByAppId(Context context, int appId, int count) {
        attitudePrefs(context).edit().putInt("operation_count_" + appId, count).commit();
    }

    public static void saveForbiddenOperationStartTime(Context context, int appId, long time) {
        attitudePrefs(context).edit().putLong("forbidden_start_" + appId, time).commit();
    }

    public static void clearAttitudePref(Context context) {
        attitudePrefs(context).edit().clear().commit();
    }
}
