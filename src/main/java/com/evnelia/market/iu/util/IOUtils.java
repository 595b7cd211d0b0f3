/*
 * Null-tolerant close helper for finally blocks, as in MD5Util.getMD5String, so that a close error
 * cannot replace the block's own result or exception.
 */
package com.evnelia.market.iu.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /** Closes a stream or file if there is one; a failure to close is ignored. */
    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
