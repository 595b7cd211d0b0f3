package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Stand-in for the Umeng push click tracker (UTrack). Accepts clicks and reports nothing.
 */
public class UTrack {

    private static UTrack sInstance;

    public static synchronized UTrack getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UTrack();
        }
        return sInstance;
    }

    /**
     * Empty; Umeng's tracker reports the click.
     */
    public void trackMsgClick(UMessage message) {
    }
}
