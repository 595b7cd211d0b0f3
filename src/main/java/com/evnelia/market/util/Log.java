package com.evnelia.market.util;

import com.weldarix.tycushotapps.BuildConfig;

/**
 * android.util.Log behind an on/off switch. On in debug builds; enableLog() turns it on at runtime.
 */
public final class Log {

    private static boolean sEnabled = BuildConfig.DEBUG;

    public static void enableLog() {
        sEnabled = true;
    }

    public static void v(String tag, String msg) {
        if (sEnabled) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (sEnabled) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (sEnabled) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (sEnabled) android.util.Log.i(tag, String.valueOf(msg), tr);
    }

    public static void w(String tag, String msg) {
        if (sEnabled) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sEnabled) android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        if (sEnabled) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sEnabled) android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
