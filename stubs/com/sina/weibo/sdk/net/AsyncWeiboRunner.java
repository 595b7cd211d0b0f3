package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Weibo SDK open-API request runner (AsyncWeiboRunner). There is no Weibo service
 * and so no account to give: every request answers onWeiboException, unless a test's own
 * setTestReply call handed it the reply for that API path. Posted on the main looper.
 */
public class AsyncWeiboRunner {

    private static final Map<String, String> sTestReplies = new HashMap<String, String>();

    /** For tests only: the reply requests to the given API path get; null clears it. */
    public static synchronized void setTestReply(String api, String reply) {
        if (reply == null) {
            sTestReplies.remove(api);
        } else {
            sTestReplies.put(api, reply);
        }
    }

    public AsyncWeiboRunner(Context context) {
    }

    /**
     * Sends no HTTP request, unlike the Weibo SDK: the reply comes only from setTestReply's map,
     * else an error.
     */
    public void requestAsync(final String api, Bundle params, String httpMethod, final RequestListener listener) {
        final String reply;
        synchronized (AsyncWeiboRunner.class) {
            reply = sTestReplies.get(api);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (reply != null) {
                    listener.onComplete(reply);
                } else {
                    listener.onWeiboException(new WeiboException("no Weibo account for " + api));
                }
            }
        });
    }
}
