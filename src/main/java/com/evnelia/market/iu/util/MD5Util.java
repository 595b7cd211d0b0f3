/*
 * MD5 helpers built on java.security.MessageDigest. The file forms stream bytes through a digest
 * and hex-encode the result through Des.byteArrToHexStr, and the one-argument form turns failures
 * into null. getFirstLoginMD5Token hashes the install id that GlobalUtil provides.
 */
package com.evnelia.market.iu.util;

import android.content.Context;

import com.evnelia.market.util.Des;
import com.evnelia.market.util.GlobalUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of files and strings as lower-case hex.
 */
public class MD5Util {

    /** A new MD5 digest, or null if the platform has none. */
    public static MessageDigest getMd5Instance() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** The MD5 of the file, or null when it cannot be read. */
    public static String getMD5String(File file) {
        try {
            return getMD5String(file, MessageDigest.getInstance("MD5"));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static String getMD5String(File file, MessageDigest messageDigest)
            throws NoSuchAlgorithmException, IOException {
        if (messageDigest == null) {
            messageDigest = MessageDigest.getInstance("MD5");
        }
        // Discards bytes from any earlier use, so a digest passed in hashes only this file.
        messageDigest.reset();
        InputStream in = new FileInputStream(file);
        try {
            // Reads in 16 KiB chunks: a 40000-byte file updates with 16384, 16384 and 7232 bytes,
            // then read returns -1 and the loop ends.
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, n);
            }
        } finally {
            IOUtils.safeClose(in);
        }
        return bufferToHex(messageDigest.digest());
    }

    public static String bufferToHex(byte[] bytes) {
        return Des.byteArrToHexStr(bytes);
    }

    /** The login token of a device that holds none yet: the MD5 of its install id. */
    public static String getFirstLoginMD5Token(Context context) {
        MessageDigest md5 = getMd5Instance();
        // The id's bytes use the platform default charset; with no MD5 provider the token is the
        // empty string.
        return md5 == null ? "" : bufferToHex(md5.digest(GlobalUtil.getUUIDString(context).getBytes()));
    }
}
