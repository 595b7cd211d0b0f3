/*
 * Combines raw bytes into unsigned numbers after lifting each byte to 0..255. The two length
 * helpers read little-endian, lowest byte first, while readInt reads big-endian.
 */
package com.evnelia.market.iu.util;

import java.io.EOFException;

public class HexByteUtils {
    
    public static int get2BytesLen(byte b0, byte b1) {
        int len = 0;
        
        len = getReadByteToInt(b0)+(getReadByteToInt(b1) * 256);
        
        return len;
    }
    
    /**
     * Returns a long so that a top byte of 0x80 or more stays positive: bytes 00 00 00 80 give
     * 2147483648.
     */
    public static long get4BytesLen(byte b0, byte b1, byte b2, byte b3) {
        long len = 0;
        
        len = (getReadByteToInt(b0))
            + (getReadByteToInt(b1) * 256L)
            + (getReadByteToInt(b2) * 65536L)
            + (getReadByteToInt(b3) * 16777216L);
        
        return len;
    }
    
    private static  int getReadByteToInt(byte b) {
        int ret = b;
        return (ret < 0 ? ret + 256 : ret);
    }
    /**
     * 把4个byte按高位在前的顺序组合成int。
     */
    public static  int readInt(byte b0, byte b1, byte b2, byte b3)
            throws EOFException {
        int ch1 = getReadByteToInt(b0);
        int ch2 = getReadByteToInt(b1);
        int ch3 = getReadByteToInt(b2);
        int ch4 = getReadByteToInt(b3);
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        // For example, bytes 00 00 01 02 give 258, and a first byte of 0x80 or more gives a
        // negative int.
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }
    
    
}
