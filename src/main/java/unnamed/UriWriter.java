/*
 * Process-wide writer that copies a byte range into the target of a content URI, using the content
 * resolver of the context passed on first use.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

public class UriWriter {

    private static UriWriter instance;
    private Context context;

    private UriWriter(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; contexts passed to later calls are ignored.
     */
    public static UriWriter getInstance(Context context) {
        if (instance == null) {
            instance = new UriWriter(context);
        }
        return instance;
    }

    /**
     * Returns true only after the write succeeds. Any exception is logged and gives false, and a
     * stream that was opened is always closed in finally.
     */
    public boolean writeToUri(Uri destUri, byte[] data, int off, int len) {
        boolean result = false;
        OutputStream os = null;
        try {

            os = context.getContentResolver().openOutputStream(destUri);
            os.write(data, off, len);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.info("GexinSdk", "create file Exception, destFile : " + destUri);
            result = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
			}
        }

        return result;
    }

}
