package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for the Umeng WeChat handler (UMWXHandler). Registers nothing.
 */
public class UMWXHandler extends UMSsoHandler {

    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    /**
     * Empty; Umeng's registers this handler.
     */
    public void addToSocialSDK() {
    }

    public void setRefreshTokenAvailable(boolean available) {
    }
}
