package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.UMToken;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.Map;

/**
 * Stand-in for the Umeng social sign-in service (UMSocialService). There is no platform to sign in
 * with: doOauthVerify answers onCancel, getPlatformInfo and uploadToken answer status -1 with no
 * data, deleteOauth answers 200. Only a test's own setTestIdentity call makes doOauthVerify
 * complete with that auth bundle and getPlatformInfo answer 200 with that profile. Callbacks are
 * posted on the main looper.
 */
public class UMSocialService {

    private static SHARE_MEDIA sTestPlatform;
    private static Bundle sTestAuth;
    private static Map<String, Object> sTestProfile;

    private final SocializeConfig mConfig = new SocializeConfig();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** For tests only: the identity the given platform answers with; null clears it. */
    public static void setTestIdentity(SHARE_MEDIA platform, Bundle auth, Map<String, Object> profile) {
        sTestPlatform = platform;
        sTestAuth = auth;
        sTestProfile = profile;
    }

    public SocializeConfig getConfig() {
        return mConfig;
    }

    /**
     * Opens no platform sign-in, unlike Umeng's, which starts the platform's authorization.
     */
    public void doOauthVerify(Context context, final SHARE_MEDIA platform,
            final SocializeListeners.UMAuthListener listener) {
        final Bundle auth = platform == sTestPlatform ? sTestAuth : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                if (auth != null) {
                    listener.onComplete(new Bundle(auth), platform);
                } else {
                    listener.onCancel(platform);
                }
            }
        });
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform,
            final SocializeListeners.UMDataListener listener) {
        final Map<String, Object> profile = platform == sTestPlatform ? sTestProfile : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(profile != null ? 200 : -1, profile);
            }
        });
    }

    /**
     * Removes nothing, unlike Umeng's, which deletes the stored authorization; always reports 200.
     */
    public void deleteOauth(Context context, SHARE_MEDIA platform,
            final SocializeListeners.SocializeClientListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(200, null);
            }
        });
    }

    /**
     * Uploads nothing, unlike Umeng's, which sends the token to its service; always reports -1.
     */
    public void uploadToken(Context context, UMToken token,
            final SocializeListeners.SocializeClientListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(-1, null);
            }
        });
    }
}
