package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Stand-in for the Umeng self-update agent (UmengUpdateAgent). There is no update service:
 * update() answers "no update" (status 1, no response) to the listener set at the time, posted on
 * the main looper; silentUpdate, downloads, installs and ignores do nothing; nothing is ignored or
 * downloaded.
 */
public class UmengUpdateAgent {

    private static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener sUpdateListener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void setDownloadListener(UmengDownloadListener listener) {
    }

    /**
     * Asks no update server, unlike Umeng's: the listener set now hears status 1 with no response.
     */
    public static void update(Context context) {
        final UmengUpdateListener listener = sUpdateListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateReturned(STATUS_NO_UPDATE, null);
                }
            });
        }
    }

    /**
     * Empty; Umeng's checks and downloads quietly.
     */
    public static void silentUpdate(Context context) {
    }

    public static boolean isIgnore(Context context, UpdateResponse response) {
        return false;
    }

    public static File downloadedFile(Context context, UpdateResponse response) {
        return null;
    }

    public static void startInstall(Context context, File file) {
    }

    public static void startDownload(Context context, UpdateResponse response) {
    }

    public static void ignoreUpdate(Context context, UpdateResponse response) {
    }
}
