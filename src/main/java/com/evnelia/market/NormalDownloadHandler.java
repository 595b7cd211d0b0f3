/*
 * Reads byte progress for one package from the downloads provider, matching rows whose
 * notificationextras holds the package name, and shares one ContentObserver among any number of
 * Handlers. The first register call creates the observer and registers it on
 * Downloads.CONTENT_URI. Later calls only add handlers. Unregister removes a handler and
 * unregisters and discards the observer once no handler remains. Each provider change sends
 * MESSAGE_ID_PROGRESS_CHANGED to every registered handler. Each register should be paired with an
 * unregister for the same Handler.
 */
package com.evnelia.market;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.evnelia.downloads.Downloads;

import java.util.ArrayList;
import java.util.List;

public class NormalDownloadHandler {

	public static final int MESSAGE_ID_PROGRESS_CHANGED = 9001;

	private static DownloadProgressObserver mDownloadObserver;

	public static int getDownloadApkPercent(Context context, String pkgName) {
		int percent = 0;
		String[] mCursorColumns = new String[] { "current_bytes", "total_bytes" };
		// Keeps rows whose status is at most 200 or at least 300, so statuses 201 to 299 are
		// excluded. Only the first matching row is read.
		String where = "( status<=? OR status>=? ) AND notificationextras == ?";
		String[] whereArgs = new String[] { String.valueOf(200),
				String.valueOf(300), pkgName };
		Cursor cursor = context.getContentResolver().query(Downloads.CONTENT_URI, mCursorColumns, where, whereArgs, null);
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				long currentBytes = cursor.getInt(cursor.getColumnIndex("current_bytes"));
				long totalBytes = cursor.getInt(cursor.getColumnIndex("total_bytes"));
				// An unknown or zero total yields 0 instead of dividing by zero.
				if (totalBytes <= 0) {
					percent = 0;
				} else {
					// Float division before scaling, e.g. 512 of 2048 bytes gives 0.25 * 100 = 25.
					percent = (int) (currentBytes / (float) totalBytes * 100);
				}
				Log.v("devlog", "totalSize=" + totalBytes + " currentSize=" + currentBytes + " percent=" + percent);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return percent;
	}

	public static long getDownloadBytes(Context context, String pkgName) {
		long currentBytes = 0;
		String[] mCursorColumns = new String[] { "current_bytes", "total_bytes" };
		String where = "( status<=? OR status>=? ) AND notificationextras == ?";
		String[] whereArgs = new String[] { String.valueOf(200),
				String.valueOf(300), pkgName };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Downloads.CONTENT_URI, mCursorColumns, where, whereArgs, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					// Only current_bytes is returned; 0 when no row matches or the query throws.
					currentBytes = cursor.getInt(cursor.getColumnIndex("current_bytes"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return currentBytes;
	}

	public static void registerContentDownloadObserver(Context context, Handler mDownloadHandler) {
		if (mDownloadObserver == null) {
			// The no-argument Handler binds to the calling thread's Looper, so the first
			// registration must come from a thread that has one.
			mDownloadObserver = new DownloadProgressObserver(context, new Handler());
			// true also reports changes on child URIs, such as a single download row.
			context.getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, mDownloadObserver);
		}
		// Runs on every call; addHandler ignores a Handler already in the list, compared by
		// identity.
		mDownloadObserver.addHandler(mDownloadHandler);
	}

	public static void unregisterContentDownloadObserver(Context context, Handler mDownloadHandler) {
		if (mDownloadObserver != null) {
			mDownloadObserver.removeHanlder(mDownloadHandler);
			// The observer stays registered while any handler is still listed.
			if (mDownloadObserver.isEmpty()) {
				context.getContentResolver().unregisterContentObserver(mDownloadObserver);
				mDownloadObserver = null;
			}
		}
	}

	static class DownloadProgressObserver extends ContentObserver {

		private List<Handler> handlerList;

		public DownloadProgressObserver(Context context, Handler handler) {
			super(handler);
			handlerList = new ArrayList<Handler>();
		}

		public boolean isEmpty() {
			return handlerList.size() <= 0;
		}

		public void addHandler(Handler handler) {
			if (!isContainsHanler(handler)) {
				handlerList.add(handler);
			}
		}

		public void removeHanlder(Handler handler) {
			for (int i = 0; i < handlerList.size(); i++) {
				Handler h = handlerList.get(i);
				// Matches by identity, not equals.
				if (h == handler) {
					handlerList.remove(i);
				}
			}
		}

		private boolean isContainsHanler(Handler handler) {
			boolean isContains = false;
			for (Handler h : handlerList) {
				if (h == handler) {
					isContains = true;
					break;
				}
			}
			return isContains;
		}

		@Override
		public void onChange(boolean selfChange) {
			// selfChange is ignored; every change is broadcast to all handlers alike.
			for (Handler handler : handlerList) {
				 handler.sendEmptyMessage(MESSAGE_ID_PROGRESS_CHANGED);
			}
		}
	}
}
