/*
 * Static helpers with no shared state that do not call each other: byte-array comparison and
 * exact-length reads, a size-band test, a size formatter, launching an installed package with a
 * fallback to its detail screen, and looking up a media-store URI for an audio file path.
 */
package com.evnelia.market.iu.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.evnelia.market.activity.feature.ActivityAppDetail;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class Util {
    /**
     * Compares from the two offsets over the shorter remaining length and returns -1 or 1 at the
     * first differing byte. Bytes compare as signed Java values, so (byte)0x80 (-128) sorts below
     * 0x01. A prefix match returns 0; for example, {1,2,3} against {1,2} gives 0.
     */
    public final static int memcmp(byte[] s1, int s1Offset, byte[] s2, int s2Offset) {
        int n = s1.length - s1Offset;
        if (n > s2.length - s2Offset) {
            n = s2.length - s2Offset;
        }

        for (int i = 0; i < n; i++) {
            if (s1[i + s1Offset] != s2[i + s2Offset]) {
                return s1[i + s1Offset] < s2[i + s2Offset] ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Loops because one read may return fewer bytes than asked. It either fills exactly len bytes
     * from offset and returns true, or throws when the stream ends first, so it never returns
     * false. A len of 0 returns true without reading.
     */
    public static final boolean readFromStream(InputStream in, byte[] buf, int offset, int len) throws IOException {
        int totalBytesRead = 0;
        while (totalBytesRead < len) {
            int nbytes = in.read(buf, offset + totalBytesRead, len - totalBytesRead);
            if (nbytes >= 0) {
                totalBytesRead += nbytes;
            } else {
                throw new IOException("Unknows file format.");
            }
        }
        return true;
    }

    /**
     * Follows the same exact-length loop as the stream overload, reading from the file's current
     * position.
     */
    public static final boolean readFromStream(RandomAccessFile in, byte[] buf, int offset, int len) throws IOException {
        int totalBytesRead = 0;
        while (totalBytesRead < len) {
            int nbytes = in.read(buf, offset + totalBytesRead, len - totalBytesRead);
            if (nbytes >= 0) {
                totalBytesRead += nbytes;
            } else {
                throw new IOException("Unknows file format.");
            }
        }
        return true;
    }

    /**
     * Bands have an exclusive lower and an inclusive upper bound: 1 is (0, 3 MiB], 2 is (3 MiB, 10
     * MiB], 3 is (10 MiB, 50 MiB] and 4 is above that. So 3145728 falls in band 1, and a size of 0
     * matches no band.
     */
    public static final boolean isInSizeClassification(int size, int classCode) {
        int minValue = 0;
        int maxValue = 0;

        switch (classCode) {
            case 1:
                minValue = 0;
                maxValue = 3 * 1024 * 1024;
                break;
            case 2:
                minValue = 3 * 1024 * 1024;
                maxValue = 10 * 1024 * 1024;
                break;
            case 3:
                minValue = 10 * 1024 * 1024;
                maxValue = 50 * 1024 * 1024;
                break;

            case 4:
                minValue = 50 * 1024 * 1024;
                maxValue = Integer.MAX_VALUE;
                break;
        }

        // For any classCode other than 1 to 4, both bounds stay 0, so every size fails this test.
        if (size > minValue && size <= maxValue) {
            return true;
        } else {
            return false;
        }
    }

    public static String formatSize(Context context, long number) {
        return Formatter.formatFileSize(context, number);
    }

    /**
     * Open the specified app.
     */
    public static void openApp(Context context, String pkgName) {
        try {
            // The launch intent is null for a package that is not installed or has no launchable
            // activity, and then nothing happens.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            if (intent != null) {
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // 无法直接启动时，转到相应的应用详情
                    Intent appDetailIntent = ActivityAppDetail.getIntent(pkgName, context
                            .getPackageManager());
                    // The outer catch also covers this fallback start, so its failures are dropped
                    // too.
                    context.startActivity(appDetailIntent);

                }
            }
        } catch (Throwable ignore) {
            // 忽略所有错误
        }
    }

    /**
     * 为指定的音频文件生成URI
     */
    public static Uri getAudioUri(Context context, String path) {
        Uri uri = null;
        Cursor c = null;
        try {
            // Finds the external audio row whose DATA equals the path, ignoring case; only its _ID
            // is needed.
            c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DATA,
                    },
                    MediaStore.Audio.Media.DATA + "=? COLLATE NOCASE",
                    new String[] {
                        path
                    }, null);
            if (c != null) {
                int count = c.getCount();
                // Only the first matching row is used. With no match, a null cursor or an
                // exception, the result stays null.
                if (count > 0) {
                    c.moveToFirst();
                    int ringtoneID = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
                    // A row id of 42 yields the collection URI followed by /42.
                    uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtoneID);
                }
            }
        } catch (Exception e) {
        } finally {
            // Closing here runs on every path, including after a swallowed exception.
            if (c != null) {
                c.close();
            }
        }
        return uri;
    }
}
