package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.aidl.GexinMsgService;

/**
 * Stand-in for the push service SDK's entry (MessageManager) that the app calls. Starts and stops the SDK's
 * message service declared in the manifest; nothing is sent.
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
        context.startService(new Intent(context, GexinMsgService.class));
    }

    public void stopService(Context context) {
        context.stopService(new Intent(context, GexinMsgService.class));
    }
}
