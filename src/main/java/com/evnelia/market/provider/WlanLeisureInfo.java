/*
 * Defines the wlan_leisure table, one row per app package described by an Asset, and reads and
 * writes it through a ContentResolver at a URI under PackageInfoProvider.CONTENT_URI. Rows are
 * added by insertOneWlanLeisureObject, changed by package name, removed by _ID or by a
 * caller-given selection, and read back into Asset lists. An apk id of -500 splits the rows into
 * two sets: clear and the default query skip those rows, and queryForceObject returns only them.
 * The successful flag is stored as BOOLEAN and read back as an int, with only 1 mapped to true.
 */
package com.evnelia.market.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.evnelia.market.model.Asset;
import com.evnelia.market.util.SQLUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * apk 表结构
 *
 */
public class WlanLeisureInfo {
	/**
	 * Selection on the pkgname column, produced by SQLUtil.getSelection when the class is loaded.
	 */
	public final static String WHERE_PACKAGE_NAME = SQLUtil
			.getSelection(WlanLeisureColumns.COLUMN_PKG_NAME);

	/**
	 * The column for common info entry in the database table
	 */
	public static class WlanLeisureColumns implements BaseColumns {
		
		public static final String COLUMN_PKG_NAME = "pkgname";
		
		public static final String COLUMN_APK_NAME = "apkname";
		
		public static final String COLUMN_APK_ID = "apkid";

		public static final String COLUMN_SIZE = "size";
		
		/**
		 * Written only by insertOneWlanLeisureObject, where it is always false; neither query
		 * copies it into the Asset.
		 */
		public static final String COLUMN_SINGNATURE_FLG = "singure_flg";
		
		/**
		 * Starts false on insert, is changed by updateOneWlanLeisureObject, and is read back as an
		 * int where only 1 sets isWlanLeisureDownloadSucessful.
		 */
		public static final String COLUMN_SUCESSFUL_FLG = "update_sucessful_flg";
		
		/**
		 * The name for table
		 */
		public static final String TABLE_NAME = "wlan_leisure";

		/**
		 * The URI to access the required information in the table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				PackageInfoProvider.CONTENT_URI, TABLE_NAME);
		/**
		 * The mimeType the Uri returns for a list of targets
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.evnelia.market.wlan_leisure";
		/**
		 * The mimeType the Uri returns for single target
		 */
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/com.evnelia.market.wlan_leisure";

		/**
		 * Prevent instantiate
		 */
		private WlanLeisureColumns() {
		}
	}

	/**
	 * 创建app的数据库表
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		// _ID is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases SQLite's rowid and is
		// assigned on insert, because insertOneWlanLeisureObject never sets it; that assigned
		// value is what deleteOneWlanLeisureObject matches.
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder
		//id
				.append(WlanLeisureColumns._ID.toString() + " INTEGER PRIMARY KEY, ")
                //apk id
                .append(WlanLeisureColumns.COLUMN_APK_ID.toString() + " INTEGER, ")
                //apkname
                .append(WlanLeisureColumns.COLUMN_APK_NAME.toString() + " TEXT, ")
                //pkgname
                .append(WlanLeisureColumns.COLUMN_PKG_NAME.toString() + " TEXT, ")
                //size
                .append(WlanLeisureColumns.COLUMN_SIZE.toString() + " INTEGER, ")
                //signature flag
                .append(WlanLeisureColumns.COLUMN_SINGNATURE_FLG.toString() + " BOOLEAN ,")
                .append(WlanLeisureColumns.COLUMN_SUCESSFUL_FLG.toString() + " BOOLEAN");

            Log.i("CDY", "WlanLeisureInfo createTable :" + messageBuilder.toString());

		SQLUtil.createTable(db, WlanLeisureColumns.TABLE_NAME,
                messageBuilder.toString());
	}

    /**
     * Always adds a new row and never checks whether the package is already present, so two calls
     * for one package leave two rows, and later updates by package name change both. Both flags
     * start false. A null msg or a resolver exception is caught and logged, and nothing is
     * inserted.
     */
    public static void insertOneWlanLeisureObject(ContentResolver contentResolver,Asset msg) {
        ContentValues values = new ContentValues();
        try {
            values.put(WlanLeisureColumns.COLUMN_APK_ID, msg.id);
            values.put(WlanLeisureColumns.COLUMN_APK_NAME, msg.name);
            values.put(WlanLeisureColumns.COLUMN_SUCESSFUL_FLG, false);
            values.put(WlanLeisureColumns.COLUMN_SINGNATURE_FLG, false);
            values.put(WlanLeisureColumns.COLUMN_PKG_NAME, msg.pkgName);
            values.put(WlanLeisureColumns.COLUMN_SIZE, msg.size);

            Log.i("CDY", "insertOneWlanLeisureObject name:" + msg.name);
            contentResolver.insert(WlanLeisureColumns.CONTENT_URI, values);
        } catch (Exception e) {
            Log.i("CDY", "e:" + e.getMessage());
            e.printStackTrace();
        }
	}

	/**
	 * 更新one条数据
	 */
	public static int updateOneWlanLeisureObject(ContentResolver contentResolver, boolean flg, Asset msg) {
        ContentValues values = new ContentValues();
        // msg.name is read before the try, so a null msg throws here; the update at the end is
        // also outside the try, so resolver exceptions reach the caller.
        Log.i("CDY", "updateOneWlanLeisureObject update:" + msg.name);
        try {
            values.put(WlanLeisureColumns.COLUMN_SUCESSFUL_FLG, flg);

        } catch (Exception e) {
            Log.i("CDY", "e:" + e.getMessage());
            e.printStackTrace();
        }
		// Changes only the successful flag, on every row whose pkgname equals msg.pkgName, and
		// returns how many rows matched.
		return contentResolver.update(WlanLeisureColumns.CONTENT_URI, values, WlanLeisureColumns.COLUMN_PKG_NAME + "=?", new String[] { msg.pkgName });
	}

    /**
     * Rewrites apk id and name on rows matching msg.pkgName, leaving size and both flags as they
     * were. A msg.id of -500 moves the row into the set queryForceObject returns and out of reach
     * of clear; any other id moves it back.
     */
    public static int forceUpdateOneWlanLeisureObject(ContentResolver contentResolver, Asset msg) {
        ContentValues values = new ContentValues();
        Log.i("CDY", "forceUpdateOneWlanLeisureObject update:" + msg.name);
        try {
            values.put(WlanLeisureColumns.COLUMN_APK_ID, msg.id);
            values.put(WlanLeisureColumns.COLUMN_APK_NAME, msg.name);
        } catch (Exception e) {
            Log.i("CDY", "e:" + e.getMessage());
            e.printStackTrace();
        }
        return contentResolver.update(WlanLeisureColumns.CONTENT_URI, values, WlanLeisureColumns.COLUMN_PKG_NAME + "=?", new String[] { msg.pkgName });
    }

    /**
     * 删除数据
     * @return
     */
    public static int deleteOneWlanLeisureObject(ContentResolver contentResolver, int id) {
        // Matches by _ID, with the int turned into text, so 7 becomes "7"; a failure is logged and
        // returns 0, the same result as when no row matched.
        int rowNumber = 0;
        try {
            rowNumber = contentResolver.delete(WlanLeisureColumns.CONTENT_URI,
                    WlanLeisureColumns._ID + "=?", new String[]{""+id});
            Log.i("CDY", "deleteOneWlanLeisureObject rowNumber:" + rowNumber);
        }catch(Exception e) {
            Log.i("CDY", "deleteOneWlanLeisureObject e:" + e.getMessage());
        }
        return rowNumber;
    }
	
	/**
	 * pkg is used as the whole selection clause, not as a package value, so callers pass text such
	 * as pkgname = ? with its values in selectionArgs1. A failure is logged and returns 0.
	 */
	public static int delete(ContentResolver contentResolver,String pkg, String[] selectionArgs1) {
		int rowNumber = 0;
		try {
            rowNumber = contentResolver.delete(WlanLeisureColumns.CONTENT_URI,
                    pkg, selectionArgs1);
            Log.i("CDY", "deleteOneWlanLeisureObject rowNumber:" + rowNumber);
		}catch(Exception e) {
            Log.i("CDY", "deleteOneWlanLeisureObject e:" + e.getMessage());
		}
		return rowNumber;
    }

    /**
     * 删除该数据
     *
     * @param contentResolver
     * @return
     */
    public static int clear(ContentResolver contentResolver) {
        int rowNumber = 0;
        try {
            // Deletes every row except those whose apk id is -500. The argument is bound as text,
            // and the column's INTEGER affinity makes SQLite compare it as the number -500; rows
            // with a NULL apk id make != yield NULL, so they are kept too.
            String poHere = WlanLeisureColumns.COLUMN_APK_ID  + " != ?";
            String []asd = { "-500" };
            rowNumber = contentResolver.delete(WlanLeisureColumns.CONTENT_URI,
                    poHere, asd);
            Log.i("CDY", "clear rowNumber:" + rowNumber);

        }catch(Exception e) {
            Log.i("CDY", "clear e:" + e.getMessage());
        }
        return rowNumber;

    }

    /**
     * 查询消息
     *
     * @param context
     * @return
     */
    public static List<Asset> queryWlanLeisureObject(Context context, boolean hasForceObject) {
        // With hasForceObject false, the -500 rows (and NULL apk id rows) are filtered out by the
        // same != selection that clear uses; with true, every row is returned. A null sort order
        // leaves row order to the provider.
        Cursor c = null;
        Asset messag = null;
        List<Asset> tmList = new ArrayList<Asset>();
        try {
            Log.i("CDY", "queryWlanLeisureObject");

            if (!hasForceObject) {
                String poHere = WlanLeisureColumns.COLUMN_APK_ID + " != ?";
                String[] asd = {"-500"};
                c = context.getContentResolver().query(WlanLeisureColumns.CONTENT_URI,
                        null, poHere, asd, null);
            } else {
                c = context.getContentResolver().query(WlanLeisureColumns.CONTENT_URI,
                        null,null, null, null);
            }

            // A null or empty cursor skips the loop and returns the empty list, so callers can
            // tell no rows (empty list) from a failure (null).
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    messag = new Asset();
                    messag.id = c.getInt(c.getColumnIndex(WlanLeisureColumns.COLUMN_APK_ID));
                    messag.pkgName = c.getString(c.getColumnIndex(WlanLeisureColumns.COLUMN_PKG_NAME));
                    messag.name = c.getString(c.getColumnIndex(WlanLeisureColumns.COLUMN_APK_NAME));
                    messag.size = c.getInt(c.getColumnIndex(WlanLeisureColumns.COLUMN_SIZE));
                    // The flag is read as an int; any value other than 1 leaves the field as the
                    // new Asset set it.
                    int flg = c.getInt(c.getColumnIndex(WlanLeisureColumns.COLUMN_SUCESSFUL_FLG));
                    if(flg == 1) {
                        messag.isWlanLeisureDownloadSucessful = true;
                    }
                    tmList.add(messag);

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CDY", e.getMessage() + "");
            // The finally block still closes the cursor after this return.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return tmList;
    }

    /**
     * Returns the open cursor; the caller owns it and must close it. Rows with apk id -500 are
     * included, since only pkgname is filtered.
     */
    public static Cursor queryWlanLeisureObjectByPackageName(Context context, String pkgName) {
        String poHere = WlanLeisureColumns.COLUMN_PKG_NAME + " = ?";
        String[] asd = { pkgName };
        return context.getContentResolver().query(WlanLeisureColumns.CONTENT_URI,
                null, poHere, asd, null);
    }

    public static List<Asset> queryForceObject(Context context) {
        Cursor c = null;
        Asset messag = null;
        List<Asset> tmList = new ArrayList<Asset>();
        try {
            Log.i("CDY", "queryForceObject");

                // Selects only rows whose apk id is -500, the set skipped by clear and by
                // queryWlanLeisureObject with hasForceObject false; the row-to-Asset mapping below
                // matches that method's.
                String poHere = WlanLeisureColumns.COLUMN_APK_ID + " = ?";
                String[] asd = {"-500"};
                c = context.getContentResolver().query(WlanLeisureColumns.CONTENT_URI,
                        null, poHere, asd, null);


            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    messag = new Asset();
                    messag.id = c.getInt(c.getColumnIndex(WlanLeisureColumns.COLUMN_APK_ID));
                    messag.pkgName = c.getString(c.getColumnIndex(WlanLeisureColumns.COLUMN_PKG_NAME));
                    messag.name = c.getString(c.getColumnIndex(WlanLeisureColumns.COLUMN_APK_NAME));
                    messag.size = c.getInt(c.getColumnIndex(WlanLeisureColumns.COLUMN_SIZE));
                    int flg = c.getInt(c.getColumnIndex(WlanLeisureColumns.COLUMN_SUCESSFUL_FLG));
                    if(flg == 1) {
                        messag.isWlanLeisureDownloadSucessful = true;
                    }
                    tmList.add(messag);

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CDY", e.getMessage() + "");
            // On failure null is returned instead of a partial list, and the cursor is still
            // closed in finally.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return tmList;
    }
}
