/*
 * Every call builds a fresh Cipher; an iv shorter than 16 bytes is zero-padded, and a longer one
 * is cut to 16.
 */
package com.zendalia.data.common;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replacement for the strategy-content SDK's cipher helper (Crypto): AES/CBC/PKCS5Padding with the
 * key's UTF-8 bytes (16, 24 or 32 of them) and the first 16 bytes of iv. encryptText uses the key as
 * iv too and gives Base64. Any bad key or data throws.
 */
public class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static byte[] encrypt(String key, String iv, byte[] data) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
    }

    public static byte[] decrypt(String key, String iv, byte[] data) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
    }

    public static String encryptText(String key, String text) throws Exception {
        return Base64Codec.encodeToString(encrypt(key, key, text.getBytes("UTF-8")), "UTF-8");
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(Arrays.copyOf(iv.getBytes("UTF-8"), 16)));
        return c;
    }
}
