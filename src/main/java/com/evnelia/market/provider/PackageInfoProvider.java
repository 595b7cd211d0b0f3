/*
 * Exposes a SQLite database of app-market package data through content URIs: package lists, an
 * ignored-updates table, downloaded packages, locally installed apps, messages, WLAN idle data and
 * a collect table. Every CRUD entry point first maps the URI through the shared UriMatcher to a
 * code, picks the table from that code, and for "/#" item URIs prefixes the caller's where clause
 * with "_id=<n>". After each change, the changed URI is broadcast to observers. The nested
 * DatabaseHelper owns schema creation and rebuilds everything on any version change. The static
 * bulkUpdateIngoredTable reuses the static helper, so onCreate must have run first.
 */
package com.evnelia.market.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.evnelia.market.iu.model.IUInfo;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each URI pattern maps to one table; a collection path works on the whole table, and an item path
 * narrows to the row whose _id is the trailing number.
 */
public class PackageInfoProvider extends ContentProvider {

    private static final String TAG = PackageInfoProvider.class.getSimpleName();

    /**
     * Must match the authority the provider is registered under, or the matcher rules below never
     * match incoming URIs.
     */
    public static final String AUTHORITY = "com.evnelia.market.packages.weldarix";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String DATABASE_NAME = "packages.db";
    /**
     * Any change to this number, up or down, makes DatabaseHelper drop and recreate every table,
     * so stored rows are lost.
     */
    private static final int DATABASE_VERSION = 11;

	/**
	 * Match codes must stay distinct from each other and from PACKAGES and PACKAGE_ID (0 and 1),
	 * because each switch below picks its table by the code alone.
	 */
	private static final int CODE_IGNORED_PACKAGES = 2;
    private static final int CODE_IGNORED_PACKAGE_ITEM = 3;
    private static final int CODE_DOWNLOAD_PKGS = 4;
    private static final int CODE_DOWNLOAD_PKGS_ITEM = 5;
    private static final int CODE_LOCAL_INSTALLED = 6;
    private static final int CODE_LOCAL_INSTALLED_ITEM = 7;
    private static final int CODE_TYMESSAGE = 8;
    private static final int CODE_WLAN_LEISURE = 9;
    private static final int CODE_COLLECT = 10;
    private static final int CODE_COLLECT_ID = 11;

    /**
     * These two codes are package-visible, unlike the others, so other classes in this package can
     * match URIs against them.
     */
    static final int PACKAGES = 0;
    static final int PACKAGE_ID = 1;

    /**
     * Built once in the static block and shared by getType, delete, insert, query, update and
     * bulkInsert; URIs that fit no pattern yield NO_MATCH and reach each switch's throwing
     * default.
     */
    protected static final UriMatcher sUriMatcher;

    /**
     * Identity map for ignoredtable queries: each exposed column name maps to itself, so the query
     * builder only accepts projection columns listed here.
     */
    private static HashMap<String, String> sIgnoredPkgsProjectionMap;

    static {
        // "#" only matches a numeric segment, so the item codes guarantee that path segment 1 is
        // all digits before it is pasted into an "_id=" clause.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "packages", PACKAGES);
        sUriMatcher.addURI(AUTHORITY, "packages/#", PACKAGE_ID);

        sUriMatcher.addURI(AUTHORITY, "ignoredtable", CODE_IGNORED_PACKAGES);
        sUriMatcher.addURI(AUTHORITY, "ignoredtable/#", CODE_IGNORED_PACKAGE_ITEM);

        sUriMatcher.addURI(AUTHORITY, "downloaded_packages", CODE_DOWNLOAD_PKGS);
        sUriMatcher.addURI(AUTHORITY, "downloaded_packages/#", CODE_DOWNLOAD_PKGS_ITEM);

        sUriMatcher.addURI(AUTHORITY, "table_local_app", CODE_LOCAL_INSTALLED);
        sUriMatcher.addURI(AUTHORITY, "table_local_app/#", CODE_LOCAL_INSTALLED_ITEM);

        sUriMatcher.addURI(AUTHORITY, "ty_message", CODE_TYMESSAGE);

        sUriMatcher.addURI(AUTHORITY, "wlan_leisure", CODE_WLAN_LEISURE);

        sUriMatcher.addURI(AUTHORITY, "collecttable", CODE_COLLECT);
        sUriMatcher.addURI(AUTHORITY, "collecttable/#", CODE_COLLECT_ID);

        // When a query on ignoredtable passes a null projection, the builder selects every column
        // in this map, including has_showen, which the update-visibility scan in query relies on.
        sIgnoredPkgsProjectionMap = new HashMap<String, String>();
        sIgnoredPkgsProjectionMap.put("_id", "_id");
        sIgnoredPkgsProjectionMap.put("apkid", "apkid");
        sIgnoredPkgsProjectionMap.put("apkname", "apkname");
        sIgnoredPkgsProjectionMap.put("lastmodifiedtime", "lastmodifiedtime");
        sIgnoredPkgsProjectionMap.put("pkgname", "pkgname");
        sIgnoredPkgsProjectionMap.put("permission", "permission");
        sIgnoredPkgsProjectionMap.put("promotion_agent", "promotion_agent");
        sIgnoredPkgsProjectionMap.put("promotion_id", "promotion_id");
        sIgnoredPkgsProjectionMap.put("pubkey_hash", "pubkey_hash");
        sIgnoredPkgsProjectionMap.put("rating", "rating");
        sIgnoredPkgsProjectionMap.put("rating_count", "rating_count");
        sIgnoredPkgsProjectionMap.put("size", "size");
        sIgnoredPkgsProjectionMap.put("version_code", "version_code");
        sIgnoredPkgsProjectionMap.put("version_name", "version_name");
        sIgnoredPkgsProjectionMap.put("version_name_new", "version_name_new");
        sIgnoredPkgsProjectionMap.put("apk_url", "apk_url");
        sIgnoredPkgsProjectionMap.put("flg", "flg");
        sIgnoredPkgsProjectionMap.put("increament_update_size", "increament_update_size");
        sIgnoredPkgsProjectionMap.put("increment_update_send_crc", "increment_update_send_crc");
        sIgnoredPkgsProjectionMap.put("increment_update_new_apk_md5", "increment_update_new_apk_md5");
        sIgnoredPkgsProjectionMap.put("increment_update_download_url", "increment_update_download_url");
        sIgnoredPkgsProjectionMap.put("current_md5", "current_md5");
        sIgnoredPkgsProjectionMap.put("skip_increment_update", "skip_increment_update");
        sIgnoredPkgsProjectionMap.put("xpk", "xpk");
        sIgnoredPkgsProjectionMap.put("has_showen", "has_showen");
    }

    /**
     * Static so bulkUpdateIngoredTable, which has no provider instance, can reach the database; it
     * holds whichever helper the latest onCreate made.
     */
    private static SQLiteOpenHelper mOpenHelper;
    // The helper this instance made: a dropped instance must not close the one a newer instance uses.
    private SQLiteOpenHelper mOwnHelper;

    @Override
    public boolean onCreate() {
        // Points both the shared static field and this instance's own field at one new helper, so
        // finalize can tell whether the shared one still belongs to this instance.
        mOpenHelper = mOwnHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes and clears the shared helper only when no newer instance has replaced it;
        // otherwise the helper a live instance uses stays open.
        if (null != mOpenHelper && mOpenHelper == mOwnHelper) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
        super.finalize();
    }

    @Override
    public String getType(Uri uri) {
        // Returns a MIME type per match code; ty_message and wlan_leisure have no case here, so
        // asking their type throws like an unknown URI.
        String rtn = "";
        switch (sUriMatcher.match(uri)) {
            case PACKAGES:
                rtn = "vnd.android.cursor.dir/com.evnelia.market.packages";
                break;
            case PACKAGE_ID:
                rtn = "vnd.android.cursor.item/com.evnelia.market.packages";
                break;
            case CODE_IGNORED_PACKAGES:
                rtn = "vnd.android.cursor.dir/vnd.iworks.ignored";
                break;
            case CODE_IGNORED_PACKAGE_ITEM:
                rtn = "vnd.android.cursor.item/vnd.iworks.ignored";
                break;
            case CODE_DOWNLOAD_PKGS:
                rtn = "vnd.android.cursor.dir/com.evnelia.market.downloaded";
                break;
            case CODE_DOWNLOAD_PKGS_ITEM:
                rtn = "vnd.android.cursor.item/com.evnelia.market.downloaded";
                break;
            case CODE_LOCAL_INSTALLED:
                rtn = "vnd.android.cursor.dir/com.evnelia.market.localapp";
                break;
            case CODE_LOCAL_INSTALLED_ITEM:
                rtn = "vnd.android.cursor.item/com.evnelia.market.localapp";
                break;
            case CODE_COLLECT:
            	rtn = "vnd.android.cursor.dir/com.evnelia.market.collecttable";
                break;
            case CODE_COLLECT_ID:
            	rtn = "vnd.android.cursor.item/com.evnelia.market.collecttable";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return rtn;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Delete is the only operation that accepts collecttable's collection URI but not its item
        // URI; collecttable/#, like any unmatched URI, reaches the throwing default.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String finalWhere;
        int count;
        switch (sUriMatcher.match(uri)) {
            case PACKAGES:
                count = db.delete("packages", where, whereArgs);
                break;
            case PACKAGE_ID:
                String noteId = uri.getPathSegments().get(1);
                // Combines the row id with the caller's clause, e.g. packages/7 with where "flg=1"
                // gives "_id=7 AND (flg=1)"; an empty or null where leaves just "_id=7", and
                // whereArgs still bind to the caller's placeholders.
                finalWhere = "_id=" + noteId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.delete("packages", finalWhere, whereArgs);
                break;
            case CODE_IGNORED_PACKAGES:
                count = db.delete("ignoredtable", where, whereArgs);
                break;
            case CODE_IGNORED_PACKAGE_ITEM:
                String idStr = uri.getPathSegments().get(1);
                finalWhere = "_id=" + idStr
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.delete("ignoredtable", finalWhere, whereArgs);
                break;
            case CODE_DOWNLOAD_PKGS:
                count = db.delete("downloaded_packages", where, whereArgs);
                break;
            case CODE_DOWNLOAD_PKGS_ITEM: {
                String id = uri.getPathSegments().get(1);
                finalWhere = "_id=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.delete("downloaded_packages", finalWhere, whereArgs);
                break;
            }
            case CODE_LOCAL_INSTALLED:
                count = db.delete("table_local_app", where, whereArgs);
                break;
            case CODE_LOCAL_INSTALLED_ITEM:
                String id = uri.getPathSegments().get(1);
                finalWhere = "_id=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.delete("table_local_app", finalWhere, whereArgs);
                break;
            case CODE_COLLECT:
	    		count = db.delete("collecttable", where, whereArgs);
	        	break;
            case CODE_TYMESSAGE:
                count = db.delete("ty_message", where, whereArgs);
                break;

            case CODE_WLAN_LEISURE:
	    		count = db.delete("wlan_leisure", where, whereArgs);
	        	break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified with the URI as passed, even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

    	// Copies the caller's values so the defaults filled in below never alter the caller's
    	// object; a null argument becomes an empty set.
    	ContentValues values = new ContentValues();
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        String tableName = null;
        Uri contentUri = null;
        String nullColumnHack = null;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case PACKAGES:
                tableName = "packages";
                contentUri = PackageInfos.CONTENT_URI;
                break;
            case CODE_DOWNLOAD_PKGS:
                tableName = "downloaded_packages";
                contentUri = DownloadedPkgInfo.CONTENT_URI;
                break;
            case CODE_IGNORED_PACKAGES:
                // 默认数据填充
                if (values.containsKey("apkid") == false) {
                    values.put("apkid", 0);
                }
                if (values.containsKey("apkname") == false) {
                    values.put("apkname", "");
                }
                if (values.containsKey("lastmodifiedtime") == false) {
                    values.put("lastmodifiedtime", 0);
                }
                if (values.containsKey("pkgname") == false) {
                    values.put("pkgname", "");
                }
                if (values.containsKey("permission") == false) {
                    values.put("permission", "");
                }
                if (values.containsKey("promotion_agent") == false) {
                    values.put("promotion_agent", "");
                }
                if (values.containsKey("promotion_id") == false) {
                    values.put("promotion_id", 0);
                }
                if (values.containsKey("pubkey_hash") == false) {
                    values.put("pubkey_hash", "");
                }
                if (values.containsKey("rating") == false) {
                    values.put("rating", 0);
                }
                if (values.containsKey("rating_count") == false) {
                    values.put("rating_count", 0);
                }
                if (values.containsKey("size") == false) {
                    values.put("size", 0);
                }
                if (values.containsKey("version_code") == false) {
                    values.put("version_code", "");
                }
                if (values.containsKey("version_name") == false) {
                    values.put("version_name", "");
                }
                if (values.containsKey("version_name_new") == false) {
                    values.put("version_name_new", "");
                }
                if (values.containsKey("apk_url") == false) {
                    values.put("apk_url", "");
                }
                if (values.containsKey("flg") == false) {
                    values.put("flg", 0);
                }
                if (values.containsKey("increament_update_size") == false) {
                    values.put("increament_update_size", 0);
                }
                // Booleans fill the flag columns while numbers and empty strings fill the rest, so
                // a row inserted with only a few keys still gets a value in every listed column.
                if (values.containsKey("increment_update_send_crc") == false) {
                    values.put("increment_update_send_crc",
                            false);
                }
                if (values.containsKey("increment_update_new_apk_md5") == false) {
                    values.put("increment_update_new_apk_md5",
                            "");
                }
                if (values.containsKey("increment_update_download_url") == false) {
                    values.put("increment_update_download_url",
                            "");
                }
                if (values.containsKey("current_md5") == false) {
                    values.put("current_md5", "");
                }
                if (values.containsKey("skip_increment_update") == false) {
                    values.put("skip_increment_update", false);
                }
                if (values.containsKey("xpk") == false) {
                    values.put("xpk", false);
                }
                tableName = "ignoredtable";
                contentUri = IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI;
                // If values were still empty, SQLite would need at least one column to write;
                // pkgname is the column it writes NULL into in that case.
                nullColumnHack = "pkgname";
                break;
            case CODE_LOCAL_INSTALLED:
                tableName = "table_local_app";
                contentUri = LocalInstalledAppInfo.LocalInstalledAppColumns.CONTENT_URI;
                break;
            case CODE_TYMESSAGE:
                tableName = "ty_message";
                contentUri = TYMessageInfo.MessageColumns.CONTENT_URI;
                break;
            case CODE_WLAN_LEISURE:
                tableName = "wlan_leisure";
                contentUri = WlanLeisureInfo.WlanLeisureColumns.CONTENT_URI;
            	break;
            case CODE_COLLECT:
                // Collect rows are inserted and answered inline with a URI under CollectAppInfo's
                // base; the early return skips the shared insert below.
                long rowId = db.insert("collecttable", "_id", values);
                if (rowId > 0) {
                    Uri tyUri = ContentUris.withAppendedId(CollectAppInfo.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(tyUri, null);
                    return tyUri;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // db.insert returns -1 on failure, so any id that is not positive falls through to the
        // SQLException; success returns the table's content URI with the new id appended, e.g. id
        // 12 becomes ".../12".
        long _id = db.insert(tableName, nullColumnHack, values);
        if (_id > 0) {
            Uri url = ContentUris.withAppendedId(contentUri, _id);
            getContext().getContentResolver().notifyChange(url, null);
            return url;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        boolean isLauncherUpdateQuery = false;
        switch (sUriMatcher.match(uri)) {
            case PACKAGES:
                qb.setTables("packages");
                break;
            case PACKAGE_ID:
                qb.setTables("packages");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case CODE_IGNORED_PACKAGES:
                // Only a selection exactly equal to "_id" triggers this branch: it becomes "_id>=0
                // " when the push-update preference is on (default true) or "_id<0 " when off, and
                // rows with nonzero flg are excluded either way.
                if ("_id".equals(selection)) {
                    if (PreferenceUtil.getBoolean(getContext(),
                            "checkbox_push_update_available", true)) {
                        selection += ">=0 ";
                        isLauncherUpdateQuery = true;
                    } else {
                        selection += "<0 ";
                    }
                    // appendWhere text is ANDed with the caller's selection, so with the
                    // preference on the final filter reads "(flg== 0) AND (_id>=0 )".
                    qb.appendWhere("flg== 0");
                }
                qb.setTables("ignoredtable");
                // With a projection map set, columns outside sIgnoredPkgsProjectionMap cannot be
                // requested for this table.
                qb.setProjectionMap(sIgnoredPkgsProjectionMap);
                break;
            case CODE_IGNORED_PACKAGE_ITEM:
                qb.setTables("ignoredtable");
                qb.setProjectionMap(sIgnoredPkgsProjectionMap);
                qb.appendWhere("_id="
                        + uri.getPathSegments().get(1));
                break;
            case CODE_DOWNLOAD_PKGS:
                qb.setTables("downloaded_packages");
                break;
            case CODE_DOWNLOAD_PKGS_ITEM:
                qb.setTables("downloaded_packages");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case CODE_LOCAL_INSTALLED:
                qb.setTables("table_local_app");
                break;
            case CODE_LOCAL_INSTALLED_ITEM:
                qb.setTables("table_local_app");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case CODE_TYMESSAGE:
                qb.setTables("ty_message");
                break;
            case CODE_WLAN_LEISURE:
            	qb.setTables("wlan_leisure");
                break;
            case CODE_COLLECT:
            	qb.setTables("collecttable");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Selection args, sort order and projection come from the caller unchanged; no GROUP BY or
        // HAVING is used for any table.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the query URI lets the cursor refresh when insert, update or delete later
        // notify that same URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        if (isLauncherUpdateQuery) {
	        boolean needShow = false;
	        Log.i("zzw", "count " + c.getCount());
	        // Scans the rows for one worth showing: a missing has_showen column counts as showable
	        // at once, and otherwise the first row with has_showen equal to 0 ends the scan.
	        while (c.moveToNext()) {
				int index = c.getColumnIndex("has_showen");
				if (index < 0) {
	        		Log.i("zzw", "数据库没有更新的情况，这时要显示");
	        		needShow = true;
					break;
				}
				int a = c.getInt(index);
				if (a == 0 ) {
					needShow = true;
					break;
				}
	        }
	        if (needShow) {
	        	Log.i("zzw", "需要显示");
	        	// The scan moved the cursor forward, so it is rewound to before the first row; a
	        	// caller's usual moveToNext loop then starts at row one.
	        	c.moveToPosition(-1);
	        	return c;
	        } else {
	        	// When every row has nonzero has_showen, or there are no rows at all, the caller
	        	// receives null instead of a cursor and must handle that.
	        	c = null;
	        	Log.i("zzw", "bu需要显示");
	        	return c;
	        }
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String where, String[] whereArgs) {
        String table;
        int count;
        String id;
        String finalWhere;
        // Only these codes can be updated; any other URI, including the collect paths and
        // ty_message or wlan_leisure items, throws before the database is opened.
        switch (sUriMatcher.match(uri)) {
            case PACKAGES:
                table = "packages";
                break;
            case PACKAGE_ID:
                table = "packages";
                id = uri.getPathSegments().get(1);
                finalWhere = "_id=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                where = finalWhere;
                break;
            case CODE_IGNORED_PACKAGES:
                table = "ignoredtable";
                break;
            case CODE_IGNORED_PACKAGE_ITEM:
                table = "ignoredtable";
                String idStr = uri.getPathSegments().get(1);
                finalWhere = "_id=" + idStr
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                where = finalWhere;
                break;
            case CODE_DOWNLOAD_PKGS:
                table = "downloaded_packages";
                break;
            case CODE_DOWNLOAD_PKGS_ITEM:
                table = "downloaded_packages";
                id = uri.getPathSegments().get(1);
                finalWhere = "_id=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                where = finalWhere;
                break;
            case CODE_LOCAL_INSTALLED:
                table = "table_local_app";
                break;
            case CODE_LOCAL_INSTALLED_ITEM:
                table = "table_local_app";
                id = uri.getPathSegments().get(1);
                finalWhere = "_id=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                where = finalWhere;
                break;
            case CODE_TYMESSAGE:
                table = "ty_message";
                break;
            case CODE_WLAN_LEISURE:
                table = "wlan_leisure";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Copies the caller's values before handing them to SQLite; a null argument becomes an
        // empty set.
        ContentValues values = new ContentValues();
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Returns the number of rows SQLite changed and notifies the matched URI even when that
        // number is zero.
        count = db.update(table, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int ret = 0;
        // Both handled codes replace the whole table: all rows are deleted and the array's rows
        // inserted in one transaction, so readers never see a half-filled table; other URIs use
        // the base ContentProvider behavior.
        switch (sUriMatcher.match(uri)) {
            // 本地应用数据
            case CODE_LOCAL_INSTALLED: {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // Clearing happens inside the transaction, so an exception during the inserts
                    // rolls the delete back too and the old rows survive.
                    db.execSQL("delete from " + "table_local_app");
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("insert into ").append("table_local_app")
                            .append("(")
                            .append("is_system_app")
                            .append(",")
                            .append("package_dir")
                            .append(",")
                            .append("package_name")
                            .append(",")
                            .append("section")
                            .append(",")
                            .append("size")
                            .append(",")
                            .append("size_str")
                            .append(",")
                            .append("stored_pref")
                            .append(",")
                            .append("title")
                            .append(",")
                            .append("version_code")
                            .append(",")
                            .append("last_update_time")
                            .append(",")
                            .append("version_name")
                            .append(") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                    // One compiled statement is reused for every row, with placeholders 1 to 11 in
                    // the same order as the column list above.
                    SQLiteStatement statement = db.compileStatement(stringBuilder.toString());
                    for (ContentValues v : values) {
                        if (null != v) {
                            statement.bindLong(1, v
                                    .getAsInteger("is_system_app"));
                            statement.bindString(2, v
                                    .getAsString("package_dir"));
                            statement.bindString(3, v
                                    .getAsString("package_name"));
                            statement.bindString(4, v.getAsString("section"));
                            statement.bindLong(5, v.getAsInteger("size"));
                            statement.bindString(6, v.getAsString("size_str"));
                            statement.bindLong(7, v
                                    .getAsInteger("stored_pref"));
                            statement.bindString(8, v.getAsString("title"));
                            statement.bindLong(9, v
                                    .getAsInteger("version_code"));
                            statement
                                    .bindLong(10, v
                                            .getAsLong("last_update_time"));
                            // version_name may be absent; it is bound as an empty string, since
                            // bindString does not accept null.
                            String versionName = v.getAsString("version_name");
                            if (versionName == null) {
                                versionName = "";
                            }
                            statement.bindString(11, versionName);
                            statement.execute();
                        }
                    }
                    db.setTransactionSuccessful();
                    // Reached only when every row was executed; the array length is returned, so
                    // null entries that were skipped still count, and a caught exception leaves
                    // the result at 0.
                    ret = values.length;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
                break;
            }
            case CODE_DOWNLOAD_PKGS: {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // Same replace-all pattern as for local apps, with seven placeholders bound in
                    // column order: packagename, app_name, filepath, version_code, version_name,
                    // install_status, size.
                    db.execSQL("delete from " + "downloaded_packages");
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("insert into ").append("downloaded_packages")
                            .append("(")
                            .append("packagename").append(",")
                            .append("app_name")
                            .append(",")
                            .append("filepath")
                            .append(",")
                            .append("version_code")
                            .append(",")
                            .append("version_name")
                            .append(",")
                            .append("install_status")
                            .append(",")
                            .append("size")
                            .append(") values (?, ?, ?, ?, ?, ?, ?)");
                    SQLiteStatement statement = db.compileStatement(stringBuilder.toString());
                    for (ContentValues v : values) {
                        if (null != v) {
                            statement.bindString(1, v.getAsString("packagename"));
                            statement.bindString(2, v.getAsString("app_name"));
                            statement.bindString(3, v.getAsString("filepath"));
                            statement.bindLong(4, v.getAsInteger("version_code"));
                            String versionName = v.getAsString("version_name");
                            if (versionName == null) {
                                versionName = "";
                            }
                            statement.bindString(5, versionName);
                            statement
                                    .bindLong(6, v.getAsInteger("install_status"));
                            statement.bindLong(7, v.getAsInteger("size"));
                            statement.execute();
                        }
                    }
                    db.setTransactionSuccessful();
                    ret = values.length;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
                break;
            }
            default:
                // For any other URI the base class handles each row, and the return is whatever it
                // reports.
                ret = super.bulkInsert(uri, values);
                break;
        }
        return ret;
    }

    /**
     * Fills the incremental-update columns of ignoredtable rows whose apkid equals each IUInfo's
     * to_id, all in one transaction; it uses the static helper, so it throws a
     * NullPointerException if no provider has been created yet.
     */
    public static void bulkUpdateIngoredTable(ArrayList<IUInfo> values, Context context) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        // Placeholders in order: download URL, size, send-crc flag, new md5, then the apkid to
        // match.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" UPDATE ").append("ignoredtable")
                .append(" SET ")
                .append("increment_update_download_url")
                .append(" =?, ")
                .append("increament_update_size")
                .append(" =?, ")
                .append("increment_update_send_crc")
                .append(" =?, ")
                .append("increment_update_new_apk_md5")
                .append(" =? ")
                .append(" ").append(" WHERE ").append("apkid")
                .append("=?");
        SQLiteStatement statement = db.compileStatement(stringBuilder.toString());
        try {
            for (IUInfo v : values) {
                if (null != v) {
                    int index = 1;
                    statement.bindString(index++, v.downloadUrl);
                    statement.bindLong(index++, v.size);
                    // The send-crc flag is always set to 1 for every row updated here.
                    statement.bindLong(index++, 1);
                    statement.bindString(index++, v.to_md5);
                    statement.bindLong(index++, v.to_id);
                    statement.execute();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // The statement is closed and the transaction ended even if a bind or execute throws;
            // without setTransactionSuccessful the whole batch is rolled back and the exception
            // still reaches the caller.
            statement.close();
            db.endTransaction();
        }
        // Only reached when the batch completed; observers of the ignored-table URI are then told
        // to reload.
        context.getContentResolver().notifyChange(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, null);
    }

    class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // A null cursor factory means the database uses default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            PackageInfos.createTable(db);
            IgnoredPkgsInfo.createIgnoredTable(db);
            DownloadedPkgInfo.createTable(db);
            LocalInstalledAppInfo.createTable(db);
            TYMessageInfo.createTable(db);
            WlanLeisureInfo.createTable(db);
            CollectAppInfo.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades keep no data: every table is dropped and recreated at the current schema.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            replaceDb(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "onDowngrade database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            replaceDb(db);
        }

        /**
         * Drops all seven tables and then reruns onCreate, so the schema after any version change
         * matches a fresh install.
         */
        private void replaceDb(SQLiteDatabase db) {
            Log.w(TAG, "replaceDb");
            dropTable(db, "packages");
            dropTable(db, "ignoredtable");
            dropTable(db, "downloaded_packages");
            dropTable(db, "table_local_app");
            dropTable(db, "ty_message");
            dropTable(db, "wlan_leisure");
            dropTable(db, "collecttable");
            // Creation order in onCreate follows the drop list, and any table added in one place
            // must also be added to the other to be rebuilt.
            onCreate(db);
        }

        private void dropTable(SQLiteDatabase db, String tableName) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }

    }

}
