/*
 * Pauses all downloads through DownloadManager.pauseAllDownloads(false) on a background thread.
 * Back on the UI thread, when the returned count is positive, it cancels a notification for every
 * row id in the downloads table.
 */
package com.evnelia.market;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.evnelia.downloads.DownloadManager;
import com.evnelia.downloads.Downloads;

public class PauseAllDownloadTask  extends AsyncTask<Void, Void, Integer> {
	private Context mContext;
	
	public PauseAllDownloadTask(Context context){
		mContext = context;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		return DownloadManager.getInstance(mContext).pauseAllDownloads(false);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
        // A null or zero count means nothing was paused, so notifications are left alone.
        if (result != null && result > 0) {
            // downloads were paused, so cancel the download notifications
            NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Cursor cursor = mContext.getContentResolver().query(
                    Downloads.Impl.CONTENT_URI, new String[] { "_id" },
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Notification ids are the download rows' _id values.
                    notificationManager.cancel(cursor.getInt(0));
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
	}
}
