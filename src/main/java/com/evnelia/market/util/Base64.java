package com.evnelia.market.util;

/**
 * Base64 through android.util.Base64.
 */
public class Base64 {

    /** lineSep: break the output into 76-character lines. */
    public static String encodeToString(byte[] data, boolean lineSep) {
        return android.util.Base64.encodeToString(data,
                lineSep ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
    }
}
