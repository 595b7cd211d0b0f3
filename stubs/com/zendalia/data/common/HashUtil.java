/*
 * Each digest byte becomes two hex digits, so results are always 32 characters.
 */
package com.zendalia.data.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Replacement for the strategy-content SDK's hash helper (HashUtil): MD5 of the data as hex, upper
 * or lower case.
 */
public class HashUtil {

    public static String hash(byte[] data, boolean upperCase) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
