/*
 * Keeps the given error code.
 */
package com.umeng.socialize.exception;

/**
 * Stand-in for the Umeng social error (SocializeException).
 */
public class SocializeException extends RuntimeException {

    private final int mErrorCode;

    public SocializeException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
