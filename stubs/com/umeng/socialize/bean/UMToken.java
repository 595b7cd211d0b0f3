/*
 * Stores pair, token, open id, app id and expiry, with no getters.
 */
package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social token bean (UMToken): plain values.
 */
public class UMToken {

    private SNSPair mPair;
    private String mToken;
    private String mOpenId;
    private String mAppId;
    private String mExpireIn;

    public static UMToken buildToken(SNSPair pair, String token, String openId) {
        UMToken t = new UMToken();
        t.mPair = pair;
        t.mToken = token;
        t.mOpenId = openId;
        return t;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setExpireIn(String expireIn) {
        mExpireIn = expireIn;
    }
}
