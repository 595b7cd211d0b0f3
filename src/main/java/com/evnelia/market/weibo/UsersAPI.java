/*
 * Sends a profile request through the SDK's async runner with the app key and token as parameters;
 * the reply arrives on the listener.
 */
package com.evnelia.market.weibo;

import android.content.Context;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * The Weibo users open API: asks the Weibo SDK for a user's profile (the reply is what User.parse
 * reads).
 */
public class UsersAPI {
    private static final String API_USERS_SHOW = "users/show.json";

    private Context mContext;
    private String mAppKey;
    private Oauth2AccessToken mAccessToken;

    /**
     * The token is kept as given and read at each request, so it must be non-null before show is
     * called.
     */
    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        mContext = context;
        mAppKey = appKey;
        mAccessToken = accessToken;
    }

    public void show(long uid, RequestListener listener) {
        Bundle params = new Bundle();
        params.putString("source", mAppKey);
        // The token string is read now, at request time, from the token passed to the constructor.
        params.putString("access_token", mAccessToken.getToken());
        params.putLong("uid", uid);
        // Returns at once; the SDK runs the GET and calls the listener with the reply string or
        // the error.
        new AsyncWeiboRunner(mContext).requestAsync(API_USERS_SHOW, params, "GET", listener);
    }
}
