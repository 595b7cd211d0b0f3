package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * Stand-in for the Umeng SSO handler base (UMSsoHandler). No SSO app is ever started, so there
 * is no result to take.
 */
public class UMSsoHandler {

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
