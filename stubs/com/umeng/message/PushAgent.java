package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for the Umeng push agent (PushAgent). enable() sets the flag isEnabled() returns;
 * nothing registers with a push service.
 */
public class PushAgent {

    private static PushAgent sInstance;

    private boolean mEnabled;

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Only sets the flag; Umeng's enable registers with its push service.
     */
    public void enable() {
        mEnabled = true;
    }

    public void onAppStart() {
    }

    public void setPushIntentServiceClass(Class<?> serviceClass) {
    }
}
