package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for the Umeng social config (SocializeConfig): holds the SSO handler last set.
 */
public class SocializeConfig {

    private UMSsoHandler mSsoHandler;

    public void setSsoHandler(UMSsoHandler handler) {
        mSsoHandler = handler;
    }

    /**
     * requestCode ignored; Umeng's picks by it.
     */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return mSsoHandler;
    }
}
