/*
 * Defines the ignoredtable schema, its column names and content URIs, and one helper that sets the
 * ignored flag for a package. createIgnoredTable builds the column list and passes it to
 * SQLUtil.createTable. updateIgnoredTab then writes through a ContentResolver to the URI under
 * PackageInfoProvider.CONTENT_URI, matching rows by package name. The outer class and the column
 * holder both have private constructors, so callers use only their static members.
 */
package com.evnelia.market.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evnelia.market.util.SQLUtil;

public class IgnoredPkgsInfo {
    private IgnoredPkgsInfo() {
    }

    /**
     * Holds column names and URIs for the table. Implements BaseColumns to inherit _ID, which
     * createIgnoredTable uses as the primary key.
     */
    public static final class IgnoredPkgsInfoColumns implements BaseColumns {
        public static final String TABLE_NAME = "ignoredtable";
        /**
         * Built from PackageInfoProvider.CONTENT_URI rather than from the AUTHORITY string
         * declared at the end of the outer class.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PackageInfoProvider.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.iworks.ignored";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.iworks.ignored";

        // This class cannot be instantiated
        private IgnoredPkgsInfoColumns() {
        }

        public static final String APK_ID = "apkid";

        public static final String PKG_NAME = "pkgname";

        public static final String APK_NAME = "apkname";

        public static final String SIZE = "size";

        public static final String VERSION_CODE = "version_code";

        public static final String VERSION_NAME = "version_name";

        public static final String VERSION_NAME_NEW = "version_name_new";

        public static final String RATING = "rating";

        public static final String RATING_COUNT = "rating_count";

        public static final String PROMOTION_ID = "promotion_id";

        public static final String APK_URL = "apk_url";

        public static final String PUBKEY_HASH = "pubkey_hash";

        public static final String PERMISSION = "permission";

        public static final String PROMOTION_AGENT = "promotion_agent";

        public static final String SPARE_DATA_1 = "spare_data_1";

        public static final String SPARE_DATA_2 = "spare_data_2";

        public static final String LASTMODIFIEDTIME = "lastmodifiedtime";

        public static final String IGNORED_FLG = "flg";
        
        public static final String IU_SIZE = "increament_update_size";

        public static final String IU_SEND_CRC = "increment_update_send_crc";
        
        public static final String IU_NEW_APK_MD5 = "increment_update_new_apk_md5";
        
        public static final String IU_DOWNLOAD_URL = "increment_update_download_url";
        
        public static final String IU_CURRENT_MD5 = "current_md5";
        
        public static final String IU_SKIP = "skip_increment_update";
        
        public static final String IS_XPK = "xpk";
        
        public static final String HAS_SHOWEN = "has_showen";
    }

    public static void createIgnoredTable(SQLiteDatabase db) {
        final StringBuilder sb = new StringBuilder();
        // INTEGER PRIMARY KEY without AUTOINCREMENT aliases SQLite's rowid, so ids of deleted rows
        // can be reused, unlike the downloaded_packages table.
        sb.append(IgnoredPkgsInfoColumns._ID).append(" INTEGER PRIMARY KEY, ");
        sb.append(IgnoredPkgsInfoColumns.APK_ID).append(" INTEGER, ");
        sb.append(IgnoredPkgsInfoColumns.APK_NAME).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.LASTMODIFIEDTIME).append(" INTEGER, ");
        sb.append(IgnoredPkgsInfoColumns.PKG_NAME).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.PERMISSION).append(" TEXT, ");

        sb.append(IgnoredPkgsInfoColumns.PROMOTION_AGENT).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.PROMOTION_ID).append(" INTEGER, ");
        sb.append(IgnoredPkgsInfoColumns.PUBKEY_HASH).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.RATING).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.RATING_COUNT).append(" TEXT, ");

        sb.append(IgnoredPkgsInfoColumns.SIZE).append(" INTEGER, ");
        // VERSION_CODE is declared TEXT, so SQLite stores numbers written to it as text and orders
        // the column by string, for example '9' after '10'.
        sb.append(IgnoredPkgsInfoColumns.VERSION_CODE).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.VERSION_NAME).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.VERSION_NAME_NEW).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.APK_URL).append(" TEXT, ");

        sb.append(IgnoredPkgsInfoColumns.SPARE_DATA_1).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.SPARE_DATA_2).append(" INTEGER, ");
        // SQLite has no boolean storage class. BOOLEAN columns get numeric affinity and hold the 1
        // or 0 that Android binds for Java booleans, as written by updateIgnoredTab.
        sb.append(IgnoredPkgsInfoColumns.IGNORED_FLG).append(" BOOLEAN, ");
        
        sb.append(IgnoredPkgsInfoColumns.IU_SIZE).append(" INTEGER, ");
        sb.append(IgnoredPkgsInfoColumns.IU_SEND_CRC).append(" BOOLEAN, ");
        sb.append(IgnoredPkgsInfoColumns.IU_NEW_APK_MD5).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.IU_DOWNLOAD_URL).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.IU_CURRENT_MD5).append(" TEXT, ");
        sb.append(IgnoredPkgsInfoColumns.IU_SKIP).append(" BOOLEAN, ");
        sb.append(IgnoredPkgsInfoColumns.IS_XPK).append(" BOOLEAN, ");
        // The last column has no trailing comma. Rows inserted without a value here get 0.
        sb.append(IgnoredPkgsInfoColumns.HAS_SHOWEN).append( " INTEGER default 0");
        SQLUtil.createTable(db, IgnoredPkgsInfoColumns.TABLE_NAME, sb.toString());

    }
    
    /**
     * Sets the ignored flag on every row whose package name equals pkgName. The literal pkgname in
     * the selection must stay in step with PKG_NAME. No row is added when the package has none,
     * and the update count is discarded.
     */
    public static void updateIgnoredTab(Context context, String pkgName, boolean ignored){
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(IgnoredPkgsInfoColumns.IGNORED_FLG, ignored);
        resolver.update(IgnoredPkgsInfoColumns.CONTENT_URI, values, " pkgname=?", new String[]{pkgName});
    }

    /**
     * None of the URIs in this class are built from this authority.
     */
    public static final String AUTHORITY = "com.evnelia.market.provider.IgnoredPkgsInfo";
}
