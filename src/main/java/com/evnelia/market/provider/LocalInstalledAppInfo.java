/*
 * Stores and reads a local table of the device's apps, one row per package, through a content
 * provider. createTable builds the table on a given database. The insert, update, delete and query
 * helpers go through ContentResolver against LocalInstalledAppColumns.CONTENT_URI. The write
 * helpers map the same Asset fields onto the columns, turn the system-app flag into 1 or 0 and
 * derive the section column from shortDescription. Updates and deletes match rows by package name,
 * and getAllLocalApp relies on the stored 1/0 flag to leave out system apps.
 */
package com.evnelia.market.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.evnelia.market.MarketConstants;
import com.evnelia.market.model.Asset;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.SQLUtil;

import java.util.ArrayList;

public class LocalInstalledAppInfo {

	/**
	 * Selection built by SQLUtil for the package-name column. The update and delete helpers pair
	 * it with a one-element argument array holding the package name, so every row with that name
	 * is affected.
	 */
	public static final String WHERE_PACKAGE_NAME = SQLUtil.getSelection(LocalInstalledAppColumns.COLUMN_PACKAGE_NAME);

	/**
	 * 创建本地应用的表
	 * */
	public static void createTable(SQLiteDatabase db) {
		// Only the column list is built here; the table name goes to SQLUtil.createTable
		// separately. _ID is an autoincrement key and package name has no unique constraint, so
		// the schema itself does not stop one package from having several rows.
		StringBuilder createTableSql = new StringBuilder();
		//columns
		createTableSql.append(LocalInstalledAppColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
		.append(LocalInstalledAppColumns.COLUMN_TITLE).append(" TEXT, ")
		.append(LocalInstalledAppColumns.COLUMN_PACKAGE_NAME).append(" TEXT, ")
		.append(LocalInstalledAppColumns.COLUMN_PACKAGE_DIR).append(" TEXT, ")
		.append(LocalInstalledAppColumns.COLUMN_VERSION_NAME).append(" TEXT, ")
		.append(LocalInstalledAppColumns.COLUMN_VERSION_CODE).append(" INTEGER, ")
		.append(LocalInstalledAppColumns.COLUMN_SIZE).append(" INTEGER, ")
		.append(LocalInstalledAppColumns.COLUMN_IS_SYSTEM_APP).append(" INTEGER, ")
		.append(LocalInstalledAppColumns.COLUMN_SECTION).append(" TEXT, ")
		.append(LocalInstalledAppColumns.COLUMN_STORED_PREF).append(" INTEGER, ")
		.append(LocalInstalledAppColumns.COLUMN_LAST_UPDATE_TIME).append(" INTEGER, ")
		.append(LocalInstalledAppColumns.COLUMN_SPARE_DATA_1).append(" TEXT, ")
		.append(LocalInstalledAppColumns.COLUMN_SPARE_DATA_2).append(" INTEGER, ")
		.append(LocalInstalledAppColumns.COLUMN_SIZE_STR).append(" TEXT");

		SQLUtil.createTable(db, LocalInstalledAppColumns.TABLE_NAME, createTableSql.toString());
	}

	/**
	 * Column names, content URI, MIME types and default projection for the table. It implements
	 * BaseColumns, so _ID is the row key used in createTable.
	 */
	public static class LocalInstalledAppColumns implements BaseColumns {
		/**table name*/
		public static final String TABLE_NAME = "table_local_app";
		/**apk package name*/
		public static final String COLUMN_PACKAGE_NAME = "package_name";
		/**apk package dir*/
		public static final String COLUMN_PACKAGE_DIR = "package_dir";
		/**apk name*/
		public static final String COLUMN_TITLE = "title";
		/**section, eg: R*/
		public static final String COLUMN_SECTION = "section";
		/**apk version name，eg:1.0.0*/
		public static final String COLUMN_VERSION_NAME = "version_name";
		/**apk version code, eg:100*/
		public static final String COLUMN_VERSION_CODE = "version_code";
		/**apk size*/
		public static final String COLUMN_SIZE = "size";
		/**apk size str*/
		public static final String COLUMN_SIZE_STR = "size_str";
		/**1 if it is system app, otherwise 0*/
		public static final String COLUMN_IS_SYSTEM_APP = "is_system_app";
		/**the pref of store*/
		public static final String COLUMN_STORED_PREF = "stored_pref";
		/**预留字段*/
		public static final String COLUMN_SPARE_DATA_1 = "spare_data_1";
		/**预留字段*/
		public static final String COLUMN_SPARE_DATA_2 = "spare_data_2";
		/**the time of last update*/
		public static final String COLUMN_LAST_UPDATE_TIME = "last_update_time";

		/**
		 * the content uri
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(PackageInfoProvider.CONTENT_URI, TABLE_NAME);
		/**
		 * Directory and single-item MIME types for this table, built from the ContentResolver
		 * cursor base types.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+"/com.evnelia.market.localapp";
		public static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/com.evnelia.market.localapp";

		private LocalInstalledAppColumns() {
		}

		/**
		 * Columns returned by getAllLocalApp. This is a subset, so package dir, version code,
		 * size, section and store pref are not read back through that query.
		 */
		public static final String[] PROJECTION = new String[]{
			_ID, COLUMN_TITLE, COLUMN_PACKAGE_NAME, COLUMN_IS_SYSTEM_APP, COLUMN_SIZE_STR, COLUMN_VERSION_NAME, COLUMN_LAST_UPDATE_TIME
		};
	}

	/**
	 * Inserts one row per asset in a single ContentResolver.bulkInsert call; a null or empty list
	 * returns without touching the resolver. Unlike insertOneLocalApp, the system-app flag for
	 * each package is looked up through PackageInfoUtil with the given PackageManager rather than
	 * passed in.
	 */
	public static void bulkInsert(ContentResolver resolver, ArrayList<Asset> assets, PackageManager pm){
		if(assets==null || assets.size()==0){
			return;
		}

		// Sized to the full list, so array indices line up with asset indices even when an asset
		// is skipped.
		ContentValues[] allContentValues = new ContentValues[assets.size()];

		for(int i=0; i<assets.size(); i++){
			Asset asset = assets.get(i);
			final ContentValues values = new ContentValues();
			// the PACKAGE_NAME_PNAME package is not stored
			if(asset.pkgName.equals(MarketConstants.PACKAGE_NAME_PNAME)){
				allContentValues[i] = null;
				continue;
			}

			values.put(LocalInstalledAppColumns.COLUMN_IS_SYSTEM_APP, PackageInfoUtil.isSystemApp(pm, asset.pkgName) ? 1: 0);
			values.put(LocalInstalledAppColumns.COLUMN_PACKAGE_DIR, asset.sourceDir);
			values.put(LocalInstalledAppColumns.COLUMN_PACKAGE_NAME, asset.pkgName);
			// Section is the upper-cased short description, or "#" when it is null; for example
			// "r" becomes "R".
			values.put(LocalInstalledAppColumns.COLUMN_SECTION, asset.shortDescription==null ? "#": asset.shortDescription.toUpperCase());
			values.put(LocalInstalledAppColumns.COLUMN_SIZE, asset.size);
			values.put(LocalInstalledAppColumns.COLUMN_SIZE_STR, asset.sizeStr);
			values.put(LocalInstalledAppColumns.COLUMN_STORED_PREF, asset.storePref);
			values.put(LocalInstalledAppColumns.COLUMN_LAST_UPDATE_TIME, asset.lastUpdateTime);
			values.put(LocalInstalledAppColumns.COLUMN_TITLE, asset.name);
			values.put(LocalInstalledAppColumns.COLUMN_VERSION_CODE, asset.versionCode);
			values.put(LocalInstalledAppColumns.COLUMN_VERSION_NAME, asset.version);
			allContentValues[i] = values;
		}
		resolver.bulkInsert(LocalInstalledAppColumns.CONTENT_URI, allContentValues);
	}

	/**
	 * 通过{@link ContentResolver}插入一个本地应用
	 * @param resolver
	 * @param asset 需要插入的本地应用
	 * */
	public static Uri insertOneLocalApp(ContentResolver resolver, Asset asset, boolean isSystemApp){
		// Builds the same column values as bulkInsert for one asset, but takes the caller's
		// isSystemApp flag as given. Returns the Uri the provider reports for the new row.
		Log.i("LocalApp", "insertOneLocalApp:"+asset.name);
		final ContentValues values = new ContentValues();
		values.put(LocalInstalledAppColumns.COLUMN_IS_SYSTEM_APP, isSystemApp ? 1: 0);
		values.put(LocalInstalledAppColumns.COLUMN_PACKAGE_DIR, asset.sourceDir);
		values.put(LocalInstalledAppColumns.COLUMN_PACKAGE_NAME, asset.pkgName);
		values.put(LocalInstalledAppColumns.COLUMN_SECTION, asset.shortDescription==null ? "#": asset.shortDescription.toUpperCase());
		values.put(LocalInstalledAppColumns.COLUMN_SIZE, asset.size);
		values.put(LocalInstalledAppColumns.COLUMN_STORED_PREF, asset.storePref);
		values.put(LocalInstalledAppColumns.COLUMN_LAST_UPDATE_TIME, asset.lastUpdateTime);
		values.put(LocalInstalledAppColumns.COLUMN_TITLE, asset.name);
		values.put(LocalInstalledAppColumns.COLUMN_VERSION_CODE, asset.versionCode);
		values.put(LocalInstalledAppColumns.COLUMN_VERSION_NAME, asset.version);
		values.put(LocalInstalledAppColumns.COLUMN_SIZE_STR, asset.sizeStr);
		return resolver.insert(LocalInstalledAppColumns.CONTENT_URI, values);
	}

	/**
	 * 通过{@link ContentResolver}更新一个本地应用
	 * @param resolver
	 * @param asset 需要更新的本地应用
	 * */
	public static int updateOneLocalApp(ContentResolver resolver, Asset asset, boolean isSystemApp){
		// Writes every column, package name included, onto all rows whose package name equals
		// asset.pkgName. Returns the provider's count of changed rows, which is 0 when the package
		// has no row; it never inserts.
		final ContentValues values = new ContentValues();
		values.put(LocalInstalledAppColumns.COLUMN_IS_SYSTEM_APP, isSystemApp ? 1: 0);
		values.put(LocalInstalledAppColumns.COLUMN_PACKAGE_DIR, asset.sourceDir);
		values.put(LocalInstalledAppColumns.COLUMN_PACKAGE_NAME, asset.pkgName);
		values.put(LocalInstalledAppColumns.COLUMN_SECTION, asset.shortDescription==null ? "#": asset.shortDescription.toUpperCase());
		values.put(LocalInstalledAppColumns.COLUMN_SIZE, asset.size);
		values.put(LocalInstalledAppColumns.COLUMN_STORED_PREF, asset.storePref);
		values.put(LocalInstalledAppColumns.COLUMN_LAST_UPDATE_TIME, asset.lastUpdateTime);
		values.put(LocalInstalledAppColumns.COLUMN_TITLE, asset.name);
		values.put(LocalInstalledAppColumns.COLUMN_VERSION_CODE, asset.versionCode);
		values.put(LocalInstalledAppColumns.COLUMN_VERSION_NAME, asset.version);
		values.put(LocalInstalledAppColumns.COLUMN_SIZE_STR, asset.sizeStr);
		return resolver.update(LocalInstalledAppColumns.CONTENT_URI, values, WHERE_PACKAGE_NAME, new String[]{asset.pkgName});
	}

	/**
	 * 通过{@link ContentResolver}删除一个本地应用
	 * @param resolver
	 * @param packageName 需要删除的本地应用的packagename
	 * */
	public static int deleteOneLocalAppByPackageName(ContentResolver resolver, String packageName){
		// Removes every row with this package name and returns the count the provider reports.
		return resolver.delete(LocalInstalledAppColumns.CONTENT_URI, WHERE_PACKAGE_NAME, new String[]{packageName});
	}

	/**
	 * 获得所有本地应用
	 * @param withSystemApp true表示包含系统应用，false表示不包含系统应用
	 * @param sortOrder 排序方式
	 * @return cursor, 不要忘记关闭
	 * */
	public static Cursor getAllLocalApp(ContentResolver resolver, boolean withSystemApp, String sortOrder){
		// With withSystemApp true both selection values stay null, so no filter applies. Otherwise
		// rows must have is_system_app equal to "0", matching the 0 the insert helpers store for
		// non-system apps. sortOrder is passed through unchanged, and the caller must close the
		// returned cursor.
		String selection = null;
		String[] selectionArgs = null;
		if(!withSystemApp){
			selection = LocalInstalledAppColumns.COLUMN_IS_SYSTEM_APP+"=?";
			selectionArgs = new String[]{"0"};
		}

		return resolver.query(LocalInstalledAppColumns.CONTENT_URI, LocalInstalledAppColumns.PROJECTION,
				selection, selectionArgs, sortOrder);
	}
}
