/*
 * Each getLogger call makes a new instance; only debug output exists.
 */
package com.zendalia.data.common;

import android.util.Log;

/**
 * Replacement for the strategy-content SDK's logger (Logger): debug lines to android.util.Log
 * under the given tag.
 */
public class Logger {

    private final String mTag;

    private Logger(String tag) {
        mTag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public void debug(String msg) {
        Log.d(mTag, msg);
    }

    public void debug(String msg, Throwable t) {
        Log.d(mTag, msg, t);
    }
}
