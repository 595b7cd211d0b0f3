package com.igexin.slavesdk;

import android.content.Context;

/**
 * Stand-in for the Getui push entry (MessageManager) that the app calls. Starts and stops nothing.
 */
public class MessageManager {

    private static MessageManager sInstance;

    public static synchronized MessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new MessageManager();
        }
        return sInstance;
    }

    public void initialize(Context context) {
    }

    public void stopService(Context context) {
    }
}
