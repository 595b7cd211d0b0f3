/*
 * Declares the collecttable schema: column names in Collects, a content URI under
 * PackageInfoProvider.CONTENT_URI with MIME types for list and single-row results, and
 * createTable, which runs the CREATE TABLE statement directly on the database it is given.
 */
package com.evnelia.market.provider;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CollectAppInfo{
    public static final String TABLE_NAME = "collecttable";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(PackageInfoProvider.CONTENT_URI, TABLE_NAME);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/com.evnelia.market.collecttable";

    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/com.evnelia.market.collecttable";

   
    static final int PACKAGES = 0;
    static final int PACKAGE_ID = 1;

    public static final class Collects {
        public static final String _ID = "_id";
        public static final String APP_ID = "app_id";
        public static final String APP_NAME = "app_name";
        public static final String PACKAGE_NAME = "package_name";
        public static final String SIZE = "size";
        public static final String SCORE = "score";
        public static final String VERSION = "version";
        public static final String ICON_URL = "icon_url";
        public static final String DESC_SHORT = "desc_short";
    }

    /**
     * There is no IF NOT EXISTS clause, so running this on a database that already has the table
     * makes execSQL throw. App id, app name and package name are NOT NULL, so inserts without them
     * are rejected; the other columns may be null.
     */
    public static void createTable(SQLiteDatabase db){
    	String sql = "CREATE TABLE " + TABLE_NAME
				+ " ("
				+ Collects._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
				+ Collects.APP_ID + " INTEGER NOT NULL, "
				+ Collects.APP_NAME + " TEXT NOT NULL, "
				+ Collects.PACKAGE_NAME + " TEXT NOT NULL, "
				+ Collects.SIZE + " REAL, "
				+ Collects.SCORE + " INTEGER, "
				+ Collects.VERSION + " TEXT, "
				+ Collects.ICON_URL + " TEXT, "
				+ Collects.DESC_SHORT + " TEXT "
				+ "); ";
		db.execSQL(sql);
    }
}
