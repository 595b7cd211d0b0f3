package com.evnelia.market.util;

/**
 * Safe number parsing: null or a malformed value gives 0.
 */
public class NumberUtil {

    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
