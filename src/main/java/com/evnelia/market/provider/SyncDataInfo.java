/*
 * Keeps per-user sync data in a local SQLite database: favorite apps, install records, and two
 * queues of pending favorite and install actions stored as text. As an SQLiteOpenHelper it creates
 * all four tables in onCreate and keeps the opened database in onOpen. mDatabase is therefore null
 * until getReadableDatabase or getWritableDatabase has run, and every data method depends on that
 * order. Each table has a user_id column and most reads and writes are scoped by it; rows stored
 * under "def" can be moved to a real user with assignNonUserDataToUser. Favorites and install
 * records rely on UNIQUE constraints with ON CONFLICT REPLACE, and addInstallRecord caps install
 * records at about 200 per user.
 */
package com.evnelia.market.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evnelia.market.model.Asset;
import com.evnelia.market.model.SimpleAsset;
import com.evnelia.market.util.SQLUtil;
import com.evnelia.market.util.StringUtil;

import java.util.ArrayList;

public class SyncDataInfo extends SQLiteOpenHelper {
	/**
	 * Schema version handed to SQLiteOpenHelper; raising it triggers onUpgrade, where only the
	 * step from 5 to 6 keeps existing rows.
	 */
	private static final int DATABASE_VERSION = 6;
	
	private static final String SYNC_DATA_DB_NAME = "syncDatas.db";
	
	private static final String FAVORITE_TABLE_NAME = "favorite";
	private static final String FAVORITE_ACTION_TABLE_NAME = "favorite_action";
	private static final String INSTALL_RECORD_TABLE_NAME = "install_record";
	private static final String INSTALL_ACTION_TABLE_NAME = "install_action";
	
	/**
	 * Column names of the favorite table, where the pair user_id and app_id is unique.
	 */
	public static final class FavoriteInfoColumns {
		private FavoriteInfoColumns() {}
		
		public static final String USER_ID = "user_id";
		public static final String APP_ID = "app_id";
		public static final String APP_NAME = "app_name";
		public static final String PACKAGE_NAME = "package_name";
		public static final String SIZE = "size";
		public static final String VERSION_NAME = "version_name";
		public static final String VERSION_CODE = "version_code";
		public static final String ICON_URL = "icon_url";
		public static final String APK_URL = "apk_url";
		public static final String PUB_KEY = "pub_key";
	}
	
	/**
	 * Columns of the favorite action queue; id is the autoincrement key that
	 * deleteFavoriteActionsById removes by.
	 */
	public static final class FavoriteActionColumns {
		private FavoriteActionColumns() {}
		
		public static final String ID = "id";
		public static final String USER_ID = "user_id";
		public static final String ACTIONS = "actions";
	}
	
	/**
	 * Columns of the install record table, which is unique on user_id plus package_name;
	 * install_time orders the records.
	 */
	public static final class InstallRecordColumns {
		private InstallRecordColumns() {}
		
		public static final String USER_ID = "user_id";
		public static final String APP_ID = "app_id";
		public static final String APP_NAME = "app_name";
		public static final String PACKAGE_NAME = "package_name";
		public static final String VERSION_NAME = "version_name";
		public static final String ICON_URL = "icon_url";
		public static final String INSTALL_TIME = "install_time";
	}
	
	/**
	 * Columns of the install action queue, laid out like the favorite action table.
	 */
	public static final class InstallActionColumns {
		private InstallActionColumns() {}
		
		public static final String ID = "id";
		public static final String USER_ID = "user_id";
		public static final String ACTIONS = "actions";
	}
	
	
	/**
	 * Database received in onOpen and shared by all data methods. It is null before the helper has
	 * opened the database.
	 */
	private SQLiteDatabase mDatabase;
	
	public SyncDataInfo(Context context) {
		super(context, SYNC_DATA_DB_NAME, null, DATABASE_VERSION);
	}

	private void createTableFavorite(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("CREATE TABLE ");
		sb.append(FAVORITE_TABLE_NAME);
		sb.append(" (");
		sb.append(FavoriteInfoColumns.USER_ID + " TEXT, ");
		sb.append(FavoriteInfoColumns.APP_ID + " INTEGER, ");
		sb.append(FavoriteInfoColumns.APP_NAME + " TEXT, ");
		sb.append(FavoriteInfoColumns.PACKAGE_NAME + " TEXT, ");
		sb.append(FavoriteInfoColumns.SIZE + " INTEGER, ");
		sb.append(FavoriteInfoColumns.VERSION_NAME + " TEXT, ");
		sb.append(FavoriteInfoColumns.VERSION_CODE + " INTEGER, ");
		sb.append(FavoriteInfoColumns.ICON_URL + " TEXT, ");
		sb.append(FavoriteInfoColumns.APK_URL + " TEXT, ");
		sb.append(FavoriteInfoColumns.PUB_KEY + " TEXT, ");
		
		/* add the unique statement */
		sb.append("UNIQUE (");
		sb.append(FavoriteInfoColumns.USER_ID);
		sb.append(", ");
		sb.append(FavoriteInfoColumns.APP_ID);
		// ON CONFLICT REPLACE makes an insert for an existing user and app delete the old row and
		// write the new one instead of failing, so addNewFavorite acts as an upsert.
		sb.append(") ON CONFLICT REPLACE); ");
		
		db.execSQL(sb.toString());
	}

	private void createTableFavoriteAction(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("CREATE TABLE ");
		sb.append(FAVORITE_ACTION_TABLE_NAME);
		sb.append(" (");
		// Each queued action gets its own increasing id, so one processed entry can be removed
		// alone by that id.
		sb.append(FavoriteActionColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(FavoriteActionColumns.USER_ID + " TEXT, ");
		sb.append(FavoriteActionColumns.ACTIONS + " TEXT); ");
		
		db.execSQL(sb.toString());
	}
	
	private void createTableInstallHistory(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("CREATE TABLE ");
		sb.append(INSTALL_RECORD_TABLE_NAME);
		sb.append(" (");
		sb.append(InstallRecordColumns.USER_ID + " TEXT, ");
		sb.append(InstallRecordColumns.APP_ID + " INTEGER, ");
		sb.append(InstallRecordColumns.APP_NAME + " TEXT, ");
		sb.append(InstallRecordColumns.PACKAGE_NAME + " TEXT, ");
		sb.append(InstallRecordColumns.VERSION_NAME + " TEXT, ");
		sb.append(InstallRecordColumns.ICON_URL + " TEXT, ");
		// BIGINT holds a long value; deleteOldestRecord and getAllInstallRecord sort on this
		// column.
		sb.append(InstallRecordColumns.INSTALL_TIME + " BIGINT, ");
		
		sb.append("UNIQUE (");
		sb.append(InstallRecordColumns.USER_ID);
		sb.append(", ");
		sb.append(InstallRecordColumns.PACKAGE_NAME);
		// One record per user and package: a second insert for the same pair replaces the first
		// row.
		sb.append(") ON CONFLICT REPLACE); ");
		
		db.execSQL(sb.toString());
	}
	
	private void createTableInstallAction(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("CREATE TABLE ");
		sb.append(INSTALL_ACTION_TABLE_NAME);
		sb.append(" (");
		sb.append(InstallActionColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(InstallActionColumns.USER_ID + " TEXT, ");
		sb.append(InstallActionColumns.ACTIONS + " TEXT); ");
		
		db.execSQL(sb.toString());
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is new; an existing file at an older version goes
		// through onUpgrade instead.
		createTableFavorite(db);
		createTableFavoriteAction(db);
		createTableInstallHistory(db);
		createTableInstallAction(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Going from 5 to 6, only the pub_key column is added and rows stay. Any other pair,
		// including a jump such as 4 to 6, drops all four tables and rebuilds them, losing every
		// stored favorite, record and queued action.
		if(oldVersion == 5 && newVersion == 6) {
			db.execSQL("ALTER TABLE favorite ADD COLUMN pub_key TEXT AFTER apk_url");
		} else {
			db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_ACTION_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + INSTALL_RECORD_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + INSTALL_ACTION_TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		
		// Keeps the opened database so the data methods can use it without calling
		// getWritableDatabase themselves.
		mDatabase = db;
	}
	
	/**
	 * Moves install records and queued install actions stored under the user id "def" to the given
	 * user. Favorites and favorite actions keep their current user id.
	 */
	public void assignNonUserDataToUser(String userId) {
		ContentValues values = new ContentValues();
		values.put(InstallRecordColumns.USER_ID, userId);
		mDatabase.update(INSTALL_RECORD_TABLE_NAME, values, InstallRecordColumns.USER_ID + "=?", new String[]{"def"});

		values = new ContentValues();
		values.put(InstallActionColumns.USER_ID, userId);
		mDatabase.update(INSTALL_ACTION_TABLE_NAME, values, InstallActionColumns.USER_ID + "=?", new String[]{"def"});
	}
	
	public boolean isFavoriteExists(int appId, String userId) {
		boolean exists = false;
		// Selection matches app_id and user_id together; the arguments follow the same order.
		String ids = SQLUtil.getSelectionAnd(new String[]{FavoriteInfoColumns.APP_ID, FavoriteInfoColumns.USER_ID});
		String[] values = new String[]{String.valueOf(appId), userId};
		Cursor cursor = mDatabase.query(FAVORITE_TABLE_NAME,
				new String[]{FavoriteInfoColumns.APP_ID}, ids, values, null, null, null);
		if(cursor != null) {
			// moveToFirst is true only when at least one row matched; a null cursor counts as not
			// found.
			exists = cursor.moveToFirst();
			cursor.close();
		}
		return exists;
	}
	
	public boolean isFavoriteExists(String pkgName, String userId) {
		boolean exists = false;
		String cols = SQLUtil.getSelectionAnd(new String[]{FavoriteInfoColumns.PACKAGE_NAME, FavoriteInfoColumns.USER_ID});
		// Same check by package name instead of app id. String.valueOf turns a null package name
		// into the text "null".
		String[] values = new String[]{String.valueOf(pkgName), userId};
		Cursor cursor = mDatabase.query(FAVORITE_TABLE_NAME,
				new String[]{FavoriteInfoColumns.APP_ID}, cols, values, null, null, null);
		if(cursor != null) {
			exists = cursor.moveToFirst();
			cursor.close();
		}
		return exists;
	}
	
	/**
	 * Removes the favorite for this app and user, if any; the unique constraint allows at most one
	 * such row.
	 */
	public void deleteFavoriteById(int appId, String userId) {
		String ids = SQLUtil.getSelectionAnd(new String[]{FavoriteInfoColumns.APP_ID, FavoriteInfoColumns.USER_ID});
		String[] values = new String[]{String.valueOf(appId), userId};
		mDatabase.delete(FAVORITE_TABLE_NAME, ids, values);
	}
	
	private void deleteAllFavorites(String userId) {
		mDatabase.delete(FAVORITE_TABLE_NAME, FavoriteInfoColumns.USER_ID + "=?", new String[]{userId});
	}
	
	/**
	 * Inserts every favorite column. Because of the unique constraint, an existing row for the
	 * same user and app id is replaced rather than duplicated.
	 */
	public void addNewFavorite(Asset asset, String userId) {
		ContentValues values = new ContentValues();
		values.put(FavoriteInfoColumns.USER_ID, userId);
		values.put(FavoriteInfoColumns.APP_ID, asset.id);
		values.put(FavoriteInfoColumns.APP_NAME, asset.name);
		values.put(FavoriteInfoColumns.PACKAGE_NAME, asset.pkgName);
		values.put(FavoriteInfoColumns.SIZE, asset.size);
		values.put(FavoriteInfoColumns.VERSION_NAME, asset.version);
		values.put(FavoriteInfoColumns.VERSION_CODE, asset.versionCode);
		values.put(FavoriteInfoColumns.ICON_URL, asset.iconUrl);
		values.put(FavoriteInfoColumns.APK_URL, asset.apkUrl);
		values.put(FavoriteInfoColumns.PUB_KEY, asset.pubkeyHash);
		mDatabase.insert(FAVORITE_TABLE_NAME, null, values);
	}
	
	/**
	 * Replaces the user's whole favorite set. All of the user's rows are deleted first, so
	 * favorites missing from appList disappear; then each asset is inserted. An empty list leaves
	 * the user with no favorites.
	 */
	public void updateAllFavorites(ArrayList<Asset> appList, String userId) {
		deleteAllFavorites(userId);
		for(Asset asset: appList) {
			addNewFavorite(asset, userId);
		}
	}
	
	/**
	 * Returns every stored favorite column except user_id for the user, in no set order; the
	 * caller must close the cursor.
	 */
	public Cursor getAllFavorites(String userId) {
		Cursor cursor = mDatabase.query(FAVORITE_TABLE_NAME,
				new String[]{FavoriteInfoColumns.APP_ID,
				FavoriteInfoColumns.APP_NAME, FavoriteInfoColumns.PACKAGE_NAME,
				FavoriteInfoColumns.SIZE, FavoriteInfoColumns.VERSION_NAME,
				FavoriteInfoColumns.VERSION_CODE, FavoriteInfoColumns.ICON_URL,
				FavoriteInfoColumns.APK_URL, FavoriteInfoColumns.PUB_KEY},
				FavoriteInfoColumns.USER_ID + "=?", new String[]{userId}, null, null, null);
		return cursor;
	}
	
	/**
	 * Returns only the app ids of the user's favorites; the caller closes the cursor.
	 */
	public Cursor getAllFavoritesOfId(String userId) {
		Cursor cursor = mDatabase.query(FAVORITE_TABLE_NAME, new String[] {FavoriteInfoColumns.APP_ID},
				FavoriteInfoColumns.USER_ID + "=?", new String[]{userId}, null, null, null);
		return cursor;
	}
	
	/**
	 * Fills pub_key for an existing favorite only when the stored value is empty per
	 * StringUtil.isEmpty. A key already stored is never overwritten, and nothing is written when
	 * the user has no favorite with this app id.
	 */
	public void updateFavoritePubKey(Asset asset, String userId) {
		Cursor cursor = mDatabase.query(FAVORITE_TABLE_NAME, new String[] {FavoriteInfoColumns.PUB_KEY},
				SQLUtil.getSelectionAnd(new String[] {FavoriteInfoColumns.APP_ID, FavoriteInfoColumns.USER_ID}),
				new String[] {String.valueOf(asset.id), userId}, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				String pubkey = cursor.getString(0);
				cursor.close();
				if(StringUtil.isEmpty(pubkey )) {
					ContentValues values = new ContentValues();
					values.put(FavoriteInfoColumns.PUB_KEY, asset.pubkeyHash);
					mDatabase.update(FAVORITE_TABLE_NAME, values,
							SQLUtil.getSelectionAnd(new String[] {FavoriteInfoColumns.APP_ID, FavoriteInfoColumns.USER_ID}),
							new String[] {String.valueOf(asset.id), userId});
				}
			}
		}
	}
	
	/**
	 * Appends one pending favorite action text for the user; each call makes a new row with a
	 * fresh id.
	 */
	public void storeFavoriteActions(String actions, String userId) {
		ContentValues values = new ContentValues();
		values.put(FavoriteActionColumns.USER_ID, userId);
		values.put(FavoriteActionColumns.ACTIONS, actions);
		mDatabase.insert(FAVORITE_ACTION_TABLE_NAME, null, values);
	}
	
	/**
	 * The action row is matched by its id alone.
	 */
	public void deleteFavoriteActionsById(int id, String userId) {
		String[] args = new String[]{String.valueOf(id)};
		mDatabase.delete(FAVORITE_ACTION_TABLE_NAME, FavoriteActionColumns.ID + " = ?", args);
	}
	
	/**
	 * Returns id and action text for each queued favorite action of the user; the id is what
	 * deleteFavoriteActionsById takes. The caller closes the cursor.
	 */
	public Cursor getAllFavoriteActions(String userId) {
		Cursor cursor = mDatabase.query(FAVORITE_ACTION_TABLE_NAME,
				new String[]{FavoriteActionColumns.ID, FavoriteActionColumns.ACTIONS},
				FavoriteActionColumns.USER_ID + "=?", new String[]{userId}, null, null, null);
		return cursor;
	}
	
	/**
	 * True when the user has no install record, and also when the query returns no cursor.
	 */
	public boolean isInstallRecordEmpty(String userId) {
		boolean empty = true;
		Cursor cursor = mDatabase.query(INSTALL_RECORD_TABLE_NAME,
				new String[]{InstallRecordColumns.APP_ID}, InstallRecordColumns.USER_ID + "=?",
				new String[]{userId}, null, null, null);
		if(cursor != null) {
			empty = cursor.moveToFirst() ? false : true;
			cursor.close();
		}
		return empty;
	}
	
	/**
	 * Records come most recent install_time first; the caller closes the cursor.
	 */
	public Cursor getAllInstallRecord(String userId) {
		Cursor cursor = mDatabase.query(INSTALL_RECORD_TABLE_NAME,
				new String[]{InstallRecordColumns.APP_ID, InstallRecordColumns.APP_NAME,
				InstallRecordColumns.PACKAGE_NAME, InstallRecordColumns.VERSION_NAME,
				InstallRecordColumns.ICON_URL, InstallRecordColumns.INSTALL_TIME},
				InstallRecordColumns.USER_ID + "=?", new String[]{userId}, null, null,
				InstallRecordColumns.INSTALL_TIME + " desc");
		return cursor;
	}

	private void deleteAllInstallRecord(String userId) {
		mDatabase.delete(INSTALL_RECORD_TABLE_NAME, InstallRecordColumns.USER_ID + "=?", new String[]{userId});
	}
	
	/**
	 * Replaces the user's install records with appList: all are deleted, then each is inserted.
	 * This path does not apply the 200-record check from addInstallRecord, so a longer list is
	 * stored in full.
	 */
	public void updateAllInstallRecord(ArrayList<SimpleAsset> appList, String userId) {
		deleteAllInstallRecord(userId);
		for(SimpleAsset asset: appList) {
			insertInstallRecord(asset, userId);
		}
	}
	
	/**
	 * Adds or refreshes one install record. When the user has 200 or more rows, the row with the
	 * smallest install_time is deleted first; then the package's row is updated if present, or
	 * else inserted. Example: with 200 rows and a new package, one old row goes and the insert
	 * brings the count back to 200. With 200 rows and an existing package, one row goes and the
	 * update leaves 199. Any exception is printed and swallowed, so callers see no failure.
	 */
	public void addInstallRecord(SimpleAsset asset, String userId) {
		if(null == asset) return;
		
		try {
			int count = getInstallRecordCount(userId);
			if(count >= 200) {
				deleteOldestRecord(userId);
			}
			
			if(isInstallRecordExists(asset.packageName, userId)) {
				updateInstallRecord(asset, userId);
			} else {
				insertInstallRecord(asset, userId);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts the user's records with a raw count query. Returns 0 when the query throws or yields
	 * no row.
	 */
	public int getInstallRecordCount(String userId) {
		int count = 0;
		Cursor cursor = null;
		try {
			String sql = "select count(*) from " + INSTALL_RECORD_TABLE_NAME +
					" where " + InstallRecordColumns.USER_ID + " = ?";
			cursor = mDatabase.rawQuery(sql, new String[] {userId});
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					count = cursor.getInt(0);
					cursor.close();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return count;
	}

	
	/**
	 * Checks for a row with this package and user; the unique constraint allows at most one.
	 */
	private boolean isInstallRecordExists(String pkgName, String userId) {
		boolean exists = false;
		String cols = SQLUtil.getSelectionAnd(new String[] {
				InstallRecordColumns.PACKAGE_NAME, InstallRecordColumns.USER_ID
		});
		String[] selectArgs = new String[] {pkgName, userId};
		Cursor cursor = mDatabase.query(INSTALL_RECORD_TABLE_NAME,
				new String[] {InstallRecordColumns.APP_ID}, cols, selectArgs, null, null, null);
		if(cursor != null) {
			exists = cursor.moveToFirst();
			cursor.close();
		}
		return exists;
	}
	
	/**
	 * Finds the package of the user's record with the lowest install_time, with limit "1". It then
	 * deletes by package and user, which the unique constraint narrows to that one row.
	 */
	private void deleteOldestRecord(String userId) {
		Cursor cursor = mDatabase.query(INSTALL_RECORD_TABLE_NAME,
				new String[]{InstallRecordColumns.PACKAGE_NAME},
				InstallRecordColumns.USER_ID + "=?", new String[]{userId}, null, null,
				InstallRecordColumns.INSTALL_TIME + " asc", "1");
		String pkgName;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				pkgName = cursor.getString(0);
				cursor.close();
				mDatabase.delete(INSTALL_RECORD_TABLE_NAME,
						SQLUtil.getSelectionAnd(new String[]{InstallRecordColumns.PACKAGE_NAME, InstallRecordColumns.USER_ID}),
						new String[]{pkgName, userId});
			}
		}
	}
	
	/**
	 * Plain insert of all columns. ON CONFLICT REPLACE turns it into a replacement if the user
	 * already has this package.
	 */
	private void insertInstallRecord(SimpleAsset asset, String userId) {
		ContentValues values = new ContentValues();
		values.put(InstallRecordColumns.USER_ID, userId);
		values.put(InstallRecordColumns.APP_ID, asset.appId);
		values.put(InstallRecordColumns.APP_NAME, asset.appName);
		values.put(InstallRecordColumns.PACKAGE_NAME, asset.packageName);
		values.put(InstallRecordColumns.VERSION_NAME, asset.versionName);
		values.put(InstallRecordColumns.ICON_URL, asset.iconUrl);
		values.put(InstallRecordColumns.INSTALL_TIME, asset.installTime);
		mDatabase.insert(INSTALL_RECORD_TABLE_NAME, null, values);
	}
	
	/**
	 * Updates every column except user_id and package_name, which together select the row.
	 */
	private void updateInstallRecord(SimpleAsset asset, String userId) {
		ContentValues values = new ContentValues();
		values.put(InstallRecordColumns.APP_ID, asset.appId);
		values.put(InstallRecordColumns.ICON_URL, asset.iconUrl);
		values.put(InstallRecordColumns.APP_NAME, asset.appName);
		values.put(InstallRecordColumns.VERSION_NAME, asset.versionName);
		values.put(InstallRecordColumns.INSTALL_TIME, asset.installTime);
		mDatabase.update(INSTALL_RECORD_TABLE_NAME, values, SQLUtil.getSelectionAnd(new String[]{
				InstallRecordColumns.PACKAGE_NAME, InstallRecordColumns.USER_ID}), new String[]{asset.packageName, userId});
	}
	
	/**
	 * Sets app id and icon on every install record with this package name, across all users, since
	 * no user id enters the selection.
	 */
	public void updateInstallRecordId(SimpleAsset asset) {
		ContentValues values = new ContentValues();
		values.put(InstallRecordColumns.APP_ID, asset.appId);
		values.put(InstallRecordColumns.ICON_URL, asset.iconUrl);
		mDatabase.update(INSTALL_RECORD_TABLE_NAME, values,
				InstallRecordColumns.PACKAGE_NAME + "=?", new String[]{asset.packageName});
	}
	
	
	/**
	 * Queues one install action text for the user as a new row.
	 */
	public void storeInstallActions(String actions, String userId) {
		ContentValues values = new ContentValues();
		values.put(InstallActionColumns.USER_ID, userId);
		values.put(InstallActionColumns.ACTIONS, actions);
		mDatabase.insert(INSTALL_ACTION_TABLE_NAME, null, values);
	}
	
	/**
	 * Removes one queued install action by its row id.
	 */
	public void deleteInstallActionsById(int id) {
		mDatabase.delete(INSTALL_ACTION_TABLE_NAME, InstallActionColumns.ID + " = ?", new String[] {
				String.valueOf(id)
		});
	}
	
	/**
	 * Returns id and text of each queued install action for the user, so each can later be deleted
	 * by id; the caller closes the cursor.
	 */
	public Cursor getAllInstallActions(String userId) {
		Cursor cursor = mDatabase.query(INSTALL_ACTION_TABLE_NAME,
				new String[]{InstallActionColumns.ID, InstallActionColumns.ACTIONS},
				InstallActionColumns.USER_ID + "=?", new String[]{userId}, null, null, null);
		return cursor;
	}
	
}
