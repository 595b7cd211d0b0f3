package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for the Weibo SDK single sign-on (SsoHandler). There is no Weibo app or site to sign in
 * with: authorize answers onCancel, unless a test's own setTestIdentity call handed it the
 * authorization values ("uid", "access_token", "expires_in") to complete with. Posted on the main
 * looper.
 */
public class SsoHandler {

    private static Bundle sTestValues;

    /** For tests only: the authorization values authorize completes with; null clears them. */
    public static void setTestIdentity(Bundle values) {
        sTestValues = values;
    }

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    /**
     * Shows no sign-in, unlike the Weibo SDK; answers onCancel or the test values.
     */
    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = sTestValues;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (values != null) {
                    listener.onComplete(new Bundle(values));
                } else {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Drops the result the SDK finishes sign-in with.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
