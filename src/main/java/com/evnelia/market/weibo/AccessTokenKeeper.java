/*
 * Writes, reads and clears three keys in one private preferences file; all three methods must use
 * the same file name and keys to see each other's data. Every method returns without action for a
 * null context.
 */
package com.evnelia.market.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token (uid, token, expiry time in ms) in its own SharedPreferences file.
 */
public class AccessTokenKeeper {
    /**
     * Shared by write, read and clear; a different name here would leave saved tokens unreadable.
     */
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (null == context || null == token) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_UID, token.getUid());
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        // Stores the absolute expiry time in milliseconds, not a duration.
        editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
        // commit writes before returning, so a read right after sees the new token.
        editor.commit();
    }

    /**
     * An empty token (not valid) when nothing is stored.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        if (null == context) {
            // Unlike the empty-token case, a null context gives null, so callers must check for
            // both.
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        // Missing keys give "" and 0, so an empty token comes back instead of null.
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
        return token;
    }

    public static void clear(Context context) {
        if (null == context) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Removes every key in this file, not just the three written above.
        pref.edit().clear().commit();
    }
}
