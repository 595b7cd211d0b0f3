/*
 * Both helpers use NO_WRAP, so encoded text has no line breaks.
 */
package com.zendalia.data.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Replacement for the strategy-content SDK's Base64 helper (Base64Codec), over android.util.Base64.
 */
public class Base64Codec {

    public static byte[] decode(byte[] input) {
        return Base64.decode(input, Base64.NO_WRAP);
    }

    public static String encodeToString(byte[] input, String charset) throws UnsupportedEncodingException {
        return new String(Base64.encode(input, Base64.NO_WRAP), charset);
    }
}
