/*
 * Runs one thread per active download row and reports everything back through that row.
 * startPending looks for rows with status 190, 192 or 194 and starts a DownloadThread for each id
 * not already in mActive. The thread writes progress and its final status only while the row is
 * still active, so DownloadManager stops a transfer just by changing the status or deleting the
 * row. When the thread ends, it arms a wakeup alarm for a retry, broadcasts completion to
 * DownloadExtReceiver, or, if it was stopped, rescans for rows that became active again.
 */
package com.evnelia.downloads;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

/**
 * Fetches the file of each pending download row over HTTP into the row's _data path, resuming
 * from what is already on disk. A thread stops as soon as its row leaves the running status
 * (paused, cancelled or deleted through DownloadManager); a finished or failed row is announced
 * with DOWNLOAD_COMPLETED. A transfer that breaks after some progress waits to retry (194) until
 * DOWNLOAD_WAKEUP or a network change starts the service again.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    /**
     * startPending reads these columns by index: 0 is _id, 1 is uri, 2 is _data and 3 is title.
     */
    private static final String[] PROJECTION = { "_id", "uri", "_data", "title" };

    /** Ids of the rows that have a thread. */
    private final HashSet<Long> mActive = new HashSet<Long>();
    private SystemFacade mSystemFacade;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSystemFacade = new RealSystemFacade(this);
        // A downloaded xpk is handed to the decompression service, which must already run then.
        GlobalUtil.startXpkDecompression(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command rescans the table. With START_STICKY the system restarts a killed
        // service and calls onStartCommand again with a null intent, which also rescans, since the
        // intent is not read.
        startPending();
        return START_STICKY;
    }

    /** Starts a thread for every pending or retrying row, and for running rows left without one. */
    private synchronized void startPending() {
        // synchronized together with the removal from mActive in DownloadThread, so a thread that
        // is finishing and a rescan cannot interleave their changes to the set.
        Cursor c = getContentResolver().query(Downloads.CONTENT_URI, PROJECTION, "status=? OR status=? OR status=?",
                new String[] { String.valueOf(Downloads.Impl.STATUS_PENDING),
                        String.valueOf(Downloads.Impl.STATUS_RUNNING),
                        String.valueOf(Downloads.Impl.STATUS_WAITING_TO_RETRY) }, null);
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            // HashSet.add returns false for an id that is already present, so a row never gets a
            // second thread.
            if (mActive.add(c.getLong(0))) {
                new DownloadThread(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)).start();
            }
        }
        c.close();
    }

    private class DownloadThread extends Thread {
        private final long mId;
        private final String mUrl;
        private final String mPath;
        private final String mTitle;

        DownloadThread(long id, String url, String path, String title) {
            mId = id;
            mUrl = url;
            mPath = path;
            mTitle = title;
        }

        @Override
        public void run() {
            Uri row = ContentUris.withAppendedId(Downloads.CONTENT_URI, mId);
            ContentResolver cr = getContentResolver();
            String[] running = { String.valueOf(Downloads.Impl.STATUS_RUNNING) };
            // A row not paused or removed meanwhile is pending, running or retrying.
            String whereActive = "status=? OR status=? OR status=?";
            String[] active = { String.valueOf(Downloads.Impl.STATUS_PENDING), running[0],
                    String.valueOf(Downloads.Impl.STATUS_WAITING_TO_RETRY) };
            // Each step first sets the status its failure stands for.
            int status = 494; // unhandled HTTP code
            long current = 0;
            long start = 0;
            HttpURLConnection conn = null;
            OutputStream out = null;
            try {
                File file = new File(mPath);
                // Bytes already on disk set the start of the range. For example, 300000 bytes give
                // the header bytes=300000-.
                current = file.exists() ? file.length() : 0;
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                if (current > 0) {
                    conn.setRequestProperty("Range", "bytes=" + current + "-");
                }
                // From here on, an IOException before any data is written ends with 495. Once new
                // bytes have been written, the catch turns the failure into a retry.
                status = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
                int code = conn.getResponseCode();
                // A 4xx or 5xx code becomes the row's final status unchanged. Any code other than
                // 200 and 206 ends with the 495 set just above.
                if (code >= 400 && code < 600) {
                    status = code;
                } else if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                    if (code == HttpURLConnection.HTTP_OK) {
                        current = 0; // the range was not honoured: start over
                    }
                    start = current;
                    // For example, resuming at 300000 with a Content-Length of 700000 gives a
                    // total of 1000000. An unknown length keeps the total at -1.
                    long total = conn.getContentLength() < 0 ? -1 : current + conn.getContentLength();
                    ContentValues values = new ContentValues();
                    values.put("status", Downloads.Impl.STATUS_RUNNING);
                    values.put("current_bytes", current);
                    values.put("total_bytes", total);
                    // The write is conditional on the row still being active, so a pause or
                    // deletion between the scan and this point is noticed before any byte is
                    // written.
                    if (cr.update(row, values, whereActive, active) == 0) {
                        status = 0; // paused or removed meanwhile
                    } else {
                        // Status is 492 only around creating the folder and opening the file, so a
                        // failure there is reported as a file error.
                        status = Downloads.Impl.STATUS_FILE_ERROR;
                        file.getParentFile().mkdirs();
                        // Appends when resuming. When current is 0, either fresh or after a 200,
                        // the file is truncated.
                        out = new FileOutputStream(file, current > 0);
                        status = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
                        InputStream in = conn.getInputStream();
                        byte[] buffer = new byte[8192];
                        long reported = current;
                        int n;
                        while (status != 0 && (n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            current += n;
                            // Progress is written every 65536 bytes. For example, starting from
                            // 300000, the next write happens at the first read that reaches 365536
                            // or more.
                            if (current - reported >= 65536) {
                                reported = current;
                                values = new ContentValues();
                                values.put("current_bytes", current);
                                // This write matches only status 192, so any other status or a
                                // deleted row changes nothing and ends the loop with status 0.
                                if (cr.update(row, values, "status=?", running) == 0) {
                                    status = 0;
                                } else {
                                    showProgress(current, total);
                                }
                            }
                        }
                        if (status != 0) {
                            // Reaching the end of the stream without being stopped counts as
                            // success.
                            status = Downloads.Impl.STATUS_SUCCESS;
                        }
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "download " + mId + " stopped", e);
                // Only a break after progress in this attempt retries. For example, start 300000
                // and current 350000 give 194, while a failure with no new bytes keeps 495 and
                // ends the download.
                if (status == Downloads.Impl.STATUS_HTTP_DATA_ERROR && current > start) {
                    status = Downloads.Impl.STATUS_WAITING_TO_RETRY;
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
                // The progress notification uses the row id and is cancelled whatever the outcome.
                mSystemFacade.cancelNotification(mId);
            }
            // Status 0: the row was paused or removed, and is left as it is.
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("current_bytes", current);
            boolean updated = false;
            try {
                // The final write is conditional as well. If the row was paused or removed after
                // the last progress write, updated stays false and nothing is announced.
                updated = status != 0 && cr.update(row, values, whereActive, active) > 0;
            } finally {
                // The row leaves the active set only once its final status is written.
                synchronized (DownloadService.this) {
                    mActive.remove(mId);
                }
            }
            if (updated) {
                if (status == Downloads.Impl.STATUS_WAITING_TO_RETRY) {
                    Intent wakeup = new Intent("android.intent.action.DOWNLOAD_WAKEUP");
                    // The explicit package keeps the broadcast inside this app, and the alarm
                    // fires 30 seconds later. All retries share the same PendingIntent, so a newer
                    // alarm replaces the earlier one, and one wakeup covers every 194 row at the
                    // next scan.
                    wakeup.setPackage(getPackageName());
                    ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 30000,
                            PendingIntent.getBroadcast(DownloadService.this, 0, wakeup, PendingIntent.FLAG_IMMUTABLE));
                } else {
                    // Sent after success and after an error alike, with the row URI as data and
                    // the receiver named explicitly.
                    Intent done = new Intent("android.intent.action.DOWNLOAD_COMPLETED", row);
                    done.setClass(DownloadService.this, DownloadExtReceiver.class);
                    sendBroadcast(done);
                }
            } else if (status == 0) {
                // A row resumed while this thread was still stopping gets its thread now.
                startPending();
            }
        }

        private void showProgress(long current, long total) {
            Notification n = new Notification();
            n.icon = android.R.drawable.stat_sys_download;
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar_ongoing_event_progress_bar);
            views.setTextViewText(R.id.title, mTitle);
            // Sizes are passed in KiB so that they fit the int range the progress bar takes. For
            // example, 350000 of 1000000 bytes gives 341 of 976 and the text 35%. A total of -1
            // gives an indeterminate bar and an empty text.
            views.setProgressBar(R.id.progress_bar, (int) (total / 1024), (int) (current / 1024), total < 0);
            views.setTextViewText(R.id.progress_text, total > 0 ? current * 100 / total + "%" : "");
            n.contentView = views;
            mSystemFacade.postNotification(mId, n);
        }
    }
}
