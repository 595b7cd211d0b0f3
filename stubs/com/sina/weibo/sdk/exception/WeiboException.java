package com.sina.weibo.sdk.exception;

/**
 * Stand-in for the Weibo SDK error (WeiboException).
 */
public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
