package com.evnelia.market.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests as lower-case hex.
 */
public class Hash {

    public static String getHash(byte[] data, String algorithm) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
        return Des.byteArrToHexStr(digest);
    }

    public static String getHash(String data, String algorithm) throws NoSuchAlgorithmException {
        return getHash(data.getBytes(), algorithm);
    }
}
