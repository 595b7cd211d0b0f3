package com.umeng.socialize.utils;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the Umeng OAuth token store (OauthHelper). Keeps nothing.
 */
public class OauthHelper {

    /**
     * Stores nothing; Umeng's keeps these values.
     */
    public static void saveTokenExpiresIn(Context context, SHARE_MEDIA platform, String expiresIn) {
    }

    public static void setUsid(Context context, SHARE_MEDIA platform, String usid) {
    }
}
