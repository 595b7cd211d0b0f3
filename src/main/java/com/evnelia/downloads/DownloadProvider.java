/*
 * Stores the download rows in a single SQLite table and serves them to DownloadManager,
 * DownloadService and any observers. The UriMatcher tells the collection URI from a row URI, and
 * for a row URI, where and whereArgs prepend an _id condition to the caller's selection. Insert
 * accepts only the collection URI, while update and delete accept both. The counts that update and
 * delete return are what DownloadService and DownloadManager use to tell whether a row was still
 * in the expected status.
 */
package com.evnelia.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The market's download table (see {@link Downloads}). Every change notifies the row's URI, so
 * observers of Downloads.CONTENT_URI with descendants see progress.
 */
public class DownloadProvider extends ContentProvider {

    private static final String DB_TABLE = "downloads";
    private static final int DOWNLOADS = 1;
    private static final int DOWNLOAD_ID = 2;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(Downloads.AUTHORITY, "downloads", DOWNLOADS);
        sURIMatcher.addURI(Downloads.AUTHORITY, "downloads/#", DOWNLOAD_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Schema version 1 has an empty onUpgrade, so raising the version would leave the existing
        // table unchanged.
        mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // total_bytes starts at -1 for an unknown length, and status has no default. A
                // freshly inserted row therefore matches none of the status queries until a status
                // is written.
                db.execSQL("CREATE TABLE " + DB_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "uri TEXT, title TEXT, description TEXT, notificationextras TEXT, "
                        + "status INTEGER, control INTEGER DEFAULT 0, current_bytes INTEGER DEFAULT 0, "
                        + "total_bytes INTEGER DEFAULT -1, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A row URI narrows the selection to its id. */
    private static String where(Uri uri, String selection) {
        return sURIMatcher.match(uri) == DOWNLOAD_ID ? DatabaseUtils.concatenateWhere("_id=?", selection) : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (sURIMatcher.match(uri) != DOWNLOAD_ID) {
            return selectionArgs;
        }
        String[] id = { uri.getLastPathSegment() };
        // The id goes first to match _id=? coming first in the where clause. For example, id 5
        // with {"192"} becomes {"5", "192"}.
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(DB_TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor is told about later changes to the queried URI, so lists built on it can
        // requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sURIMatcher.match(uri) != DOWNLOADS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = mOpenHelper.getWritableDatabase().insert(DB_TABLE, null, values);
        // The new row's URI is built from the returned id, and its parent is always CONTENT_URI.
        Uri row = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        // Notifying the row URI also reaches observers registered on CONTENT_URI with
        // notifyForDescendants.
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(DB_TABLE, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        // When nothing changed, for example a conditional update whose status no longer matched,
        // no notification is sent.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(DB_TABLE, where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
