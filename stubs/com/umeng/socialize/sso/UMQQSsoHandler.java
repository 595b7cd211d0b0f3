package com.umeng.socialize.sso;

import android.app.Activity;

/**
 * Stand-in for the Umeng QQ SSO handler (UMQQSsoHandler). Registers nothing.
 */
public class UMQQSsoHandler extends UMSsoHandler {

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
    }

    /**
     * Empty; Umeng's registers this handler.
     */
    public void addToSocialSDK() {
    }
}
