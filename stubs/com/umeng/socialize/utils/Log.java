package com.umeng.socialize.utils;

/**
 * Stand-in for the Umeng social log helper (utils.Log): forwards to android.util.Log.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
