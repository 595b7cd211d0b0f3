/*
 * Maps rows of the packages table, reached through PackageInfoProvider, to in-memory records of an
 * app's download and install lifecycle. Static helpers insert rows, look them up by package name,
 * row URI, download URI or state, and count rows in downloading states. Every lookup that builds a
 * record goes through getPackageInfo(Cursor), which reads columns by position. A record keeps its
 * current values in a Bundle and collects edits in a separate ContentValues; setters and state
 * transitions change memory only, and nothing reaches the provider until commitChange writes the
 * collected edits to the row URI built from _ID. dealUninstalledException uses a second table of
 * downloaded files to resume or reset rows left in an installing state.
 */
package com.evnelia.market.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.evnelia.market.iu.util.InstallUtil;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.util.SQLUtil;

import java.io.File;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.HashSet;

@SuppressWarnings("ALL")
public class PackageInfos implements BaseColumns {
    /**
     * Appended to the provider's base URI to form CONTENT_URI, so every static helper reaches this
     * table through a ContentResolver rather than through the database directly.
     */
    static final String TABLE_NAME = "packages";

    public static final Uri CONTENT_URI = Uri.withAppendedPath(
            PackageInfoProvider.CONTENT_URI, TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.evnelia.market.packages";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.evnelia.market.packages";

    public static final String APP_NAME = "app_name";
    public static final String PACKAGE_NAME = "package_name";
    public static final String VERSION_CODE = "version_code";
    public static final String DOWNLOAD_URI = "download_uri"; // APK的下载地址
    public static final String MSG_TO_DEV = "msg_to_dev";
    public static final String COMMENT = "comment";
    public static final String COMMENT_TIME = "comment_time"; // 用于等待区域的排序
    public static final String STATE = "state";
    public static final String DOWNLOAD_START_TIME = "download_start_time";
    public static final String DOWNLOAD_PENDING_TIME = "download_pending_time";
    public static final String INSTALL_TIME = "install_time";
    public static final String UNINSTALL_TIME = "uninstall_time";
    public static final String RATING = "rating";
    public static final String FAV = "fav";
    public static final String SENT_FLAG = "sent_flag";

    /**
     * Whitelist for getString and setString. STATE, DOWNLOAD_URI and FAV are in none of the three
     * key sets, so the generic accessors reject them, and STATE and DOWNLOAD_URI must go through
     * their own setters.
     */
    private final static HashSet<String> sStringKeys = new HashSet<String>();
    static {
        sStringKeys.add(PACKAGE_NAME);
        sStringKeys.add(APP_NAME);
        sStringKeys.add(COMMENT);
        sStringKeys.add(MSG_TO_DEV);
    }

    /**
     * Keys accepted by getLong and setLong; setState writes its three time stamps through setLong,
     * so dropping one of them here would make those transitions throw.
     */
    private final static HashSet<String> sLongKeys = new HashSet<String>();
    static {
        sLongKeys.add(_ID);
        sLongKeys.add(DOWNLOAD_START_TIME);
        sLongKeys.add(DOWNLOAD_PENDING_TIME);
        sLongKeys.add(INSTALL_TIME);
        sLongKeys.add(UNINSTALL_TIME);
        sLongKeys.add(COMMENT_TIME);
    }

    /**
     * Keys accepted by getInt and setInt; each is an integer column in the schema and is stored
     * with putInt by the constructor.
     */
    private final static HashSet<String> sIntKeys = new HashSet<String>();
    static {
        sIntKeys.add(VERSION_CODE);
        sIntKeys.add(RATING);
        sIntKeys.add(SENT_FLAG);
    }

    /**
     * Built once at class load; every use pairs it with a one-element selectionArgs holding the
     * package name.
     */
    private final static String WHERE_PACKAGE_NAME = SQLUtil
            .getSelection(PACKAGE_NAME);
    /**
     * Matched against the Uri's string form, the same form setDownloadUri stores, so a record
     * saved with a download Uri can be found again with an equal Uri.
     */
    private final static String WHERE_DOWNLOAD_URI = SQLUtil
            .getSelection(DOWNLOAD_URI);

    /**
     * Column of the download row that DOWNLOAD_URI points at, not a column of this table;
     * getDownloadedApk reads it and setDownloadedApk writes it.
     */
    private final static String _DATA = "_data";
    private final static String[] DOWNLOAD_PROJECTION = { _DATA };
    private final static String[] PACKAGE_STATE_PROJECTION = { STATE };
    private final static String[] APP_NAME_PROJECTION = { APP_NAME };

    /**
     * Inserts a row in INITIAL state, then reads it back by package name so the returned record
     * carries the _ID the provider assigned; returns null if no row with that name can be read
     * afterward. PACKAGE_NAME is UNIQUE in the schema, so the table holds at most one row per
     * package.
     */
    public static PackageInfos createNew(ContentResolver cs, String packageName,
            String appName, int versionCode) {
        ContentValues values = new ContentValues();
        values.put(PackageInfos.PACKAGE_NAME, packageName);
        values.put(PackageInfos.APP_NAME, appName);
        values.put(PackageInfos.STATE, PackageState.INITIAL.toString());
        values.put(PackageInfos.VERSION_CODE, versionCode);
        cs.insert(PackageInfos.CONTENT_URI, values);
        return getPackageInfo(cs, packageName);
    }

    /**
     * 插入一条静默安装状态的记录
     */
    public static void createTempNew(ContentResolver cs, String packageName,
            String appName, int versionCode) {
        // Unlike createNew, nothing is read back, so a caller that needs the record or its _ID
        // must call getPackageInfo itself.
        ContentValues values = new ContentValues();
        values.put(PackageInfos.PACKAGE_NAME, packageName);
        values.put(PackageInfos.APP_NAME, appName);
        values.put(PackageInfos.STATE, PackageState.SILENT_INSTALLING
                .toString());
        values.put(PackageInfos.VERSION_CODE, versionCode);
        cs.insert(PackageInfos.CONTENT_URI, values);
    }

    /**
     * 插入一条指定状态的记录
     */
    public static PackageInfos createDownloaded(ContentResolver cs, String packageName,
            String appName, int versionCode,
            PackageState packageState) {
        // The state is chosen by the caller, so this can create a row directly in any lifecycle
        // state; like createNew it returns the row read back by package name.
        ContentValues values = new ContentValues();
        values.put(PackageInfos.PACKAGE_NAME, packageName);
        values.put(PackageInfos.APP_NAME, appName);
        values.put(PackageInfos.STATE, packageState.toString());
        values.put(PackageInfos.VERSION_CODE, versionCode);
        Uri uri = cs.insert(PackageInfos.CONTENT_URI, values);
        android.util.Log.i("zzw", "uri "+uri.getEncodedPath());
        return getPackageInfo(cs, packageName);
    }

    /**
     * Column order here is the positional contract getPackageInfo(Cursor) reads by index, 0 for
     * _ID through 15 for COMMENT_TIME; adding or reordering a column means updating those indexes.
     */
    static void createTable(SQLiteDatabase sqLiteDatabase) {
        StringBuilder sb = new StringBuilder();
        sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(PACKAGE_NAME).append(" TEXT NOT NULL UNIQUE, ");
        sb.append(APP_NAME).append(" TEXT NOT NULL, ");
        sb.append(VERSION_CODE).append(" INTEGER, ");
        sb.append(DOWNLOAD_URI).append(" TEXT, ");
        sb.append(STATE).append(" TEXT NOT NULL, ");
        sb.append(DOWNLOAD_START_TIME).append(" LONG, ");
        sb.append(DOWNLOAD_PENDING_TIME).append(" LONG, ");
        sb.append(INSTALL_TIME).append(" LONG, ");
        sb.append(UNINSTALL_TIME).append(" LONG, ");
        // New rows get RATING -1 and SENT_FLAG 0 unless the insert supplies them, and none of the
        // create helpers here supply either.
        sb.append(RATING).append(" INTEGER NOT NULL DEFAULT -1, ");
        sb.append(FAV).append(" BOOLEAN, ");
        sb.append(COMMENT).append(" TEXT, ");
        sb.append(SENT_FLAG).append(" INTEGER NOT NULL DEFAULT 0, ");
        sb.append(MSG_TO_DEV).append(" TEXT,");
        sb.append(COMMENT_TIME).append(" TEXT ");
        SQLUtil.createTable(sqLiteDatabase, TABLE_NAME, sb.toString());
    }

    /**
     * Deletes by package name; since the name is unique this removes at most one row.
     */
    public static void deletePackageInfo(ContentResolver cs, String packageName) {
        String[] selectionArgs = new String[] { packageName };
        cs.delete(PackageInfos.CONTENT_URI, PackageInfos.WHERE_PACKAGE_NAME,
                selectionArgs);
    }

    /**
     * Returns null when no row exists. The stored text goes through PackageState.valueOf, which
     * accepts only an exact constant name and throws IllegalArgumentException otherwise.
     */
    public static PackageState getPackageState(Context context,
            String packageName) {
        PackageState packageState = null;
        String[] selectionArgs = new String[] { packageName };
        Cursor cursor = context.getContentResolver().query(CONTENT_URI,
                PACKAGE_STATE_PROJECTION, WHERE_PACKAGE_NAME, selectionArgs,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            String state = cursor.getString(0);
            packageState = PackageState.valueOf(state);
        }

        if (cursor != null) {
            cursor.close();
        }
        return packageState;
    }

    /**
     * Reads only APP_NAME for the package; null when no row matches.
     */
    public static String getPackageAppName(Context context, String packageName) {
        String appName = null;
        String[] selectionArgs = new String[] { packageName };
        Cursor cursor = context.getContentResolver().query(CONTENT_URI,
                APP_NAME_PROJECTION, WHERE_PACKAGE_NAME, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            appName = String.valueOf(cursor.getString(0));
        }

        if (cursor != null) {
            cursor.close();
        }
        return appName;
    }

    /**
     * Single-row lookup by package name, delegating to the shared query helper that turns both
     * absence and errors into null.
     */
    public static PackageInfos getPackageInfo(ContentResolver cs,
            String packageName) {
        String[] selectionArgs = new String[] { packageName };
        return getPackageInfo(cs, PackageInfos.CONTENT_URI,
                PackageInfos.WHERE_PACKAGE_NAME, selectionArgs);
    }

    /**
     * Reads only the first row, so a selection matching several rows yields the first in provider
     * order. Any exception from the query or from parsing the row is printed and becomes a null
     * result, so callers cannot tell a failure from a missing row.
     */
    private static PackageInfos getPackageInfo(ContentResolver cs, Uri uri,
            String selection, String[] selectionArgs) {
        PackageInfos info = null;
        Cursor cursor = null;
        try {
            cursor = cs.query(uri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                info = getPackageInfo(cursor);
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Accepts only URIs that the provider's matcher classifies as code 1, a single row addressed
     * by id per the message; no selection is passed, leaving row choice to the URI itself.
     */
    public static PackageInfos getPackageInfo(ContentResolver cs, Uri uri) {
        if (uri == null
                || PackageInfoProvider.sUriMatcher.match(uri) != 1) {
            throw new InvalidParameterException(
                    "The Uri must be a package id uri");
        }

        return getPackageInfo(cs, uri, null, null);
    }

    /**
     * Expects the cursor positioned on a row with all columns in table order, as callers get by
     * querying CONTENT_URI with a null projection; a projected cursor would shift these indexes.
     */
    private static PackageInfos getPackageInfo(Cursor cursor) {
        // @formatter:off
		// 列顺序与 createTable 中的定义一致
		long id = cursor.getLong(0);
		String packageName = cursor.getString(1);
		String appName = cursor.getString(2);
		int versionCode = cursor.getInt(3);
		String downloadUriStr = cursor.getString(4);
		Uri downloadUri = null;
		// An empty or null download_uri becomes a null Uri, which is what getDownloadUri then
		// returns.
		if (!TextUtils.isEmpty(downloadUriStr)) {
			downloadUri = Uri.parse(downloadUriStr);
		}
		// Unknown or null state text makes valueOf throw; the single-row helper catches this and
		// returns null, while getPackageInfos lets it propagate.
		PackageState packageState = PackageState.valueOf(cursor.getString(5));
		long downloadStartTime = cursor.getLong(6);
		long downloadPendingTime = cursor.getLong(7);
		long installTime = cursor.getLong(8);
		long uninstallTime = cursor.getLong(9);
		int rating = cursor.getInt(10);
		// FAV is declared BOOLEAN but read as an int; only exactly 1 counts as true, any other
		// value is false.
		boolean fav = cursor.getInt(11) == 1;
		String comment = cursor.getString(12);
		int sentFlag = cursor.getInt(13);
        String msgToDev = cursor.getString(14);
        long commentTime = cursor.getLong(15);
		return new PackageInfos(id, packageName, appName, versionCode,
				downloadUri, packageState, downloadStartTime,
				downloadPendingTime, installTime, uninstallTime, rating, comment, fav,
				sentFlag, msgToDev, commentTime);
        // @formatter:on
    }

    /**
     * Null is rejected up front; otherwise returns the row whose download_uri equals the Uri's
     * string form, or null when none matches.
     */
    public static PackageInfos getPackageInfoByDownload(ContentResolver cs,
            Uri downloadUri) {
        if (downloadUri == null) {
            throw new InvalidParameterException(
                    "The download Uri must be not null");
        }
        String[] selectionArgs = new String[] { String.valueOf(downloadUri) };
        return getPackageInfo(cs, PackageInfos.CONTENT_URI,
                PackageInfos.WHERE_DOWNLOAD_URI, selectionArgs);
    }

    /**
     * Each requested state adds one STATE column and one argument at the same index, e.g.
     * {INSTALL_WAIT, UPDATE_WAIT} gives columns {state, state} and arguments
     * {INSTALL_WAIT.toString(), UPDATE_WAIT.toString()}. A null or empty array leaves selection
     * null, which queries every row. sortOrder is passed through unchanged.
     */
    public static PackageInfos[] getPackageInfoWithStates(ContentResolver cs,
            PackageState[] packageStates, String sortOrder) {
        String selection = null;
        String[] selectionArgs = null;
        int size = packageStates == null ? 0 : packageStates.length;
        if (size > 0) {
            selectionArgs = new String[size];
            String[] columns = new String[size];
            for (int i = 0; i < size; i++) {
                columns[i] = PackageInfos.STATE;
                selectionArgs[i] = packageStates[i].toString();
            }
            selection = SQLUtil.getSelectionOr(columns);
        }

        return getPackageInfos(cs, selection, selectionArgs, sortOrder);
    }

    /**
     * Returns null rather than an empty array when nothing matches, so callers must null-check;
     * each row is reached by moving the cursor to position i and parsed with
     * getPackageInfo(Cursor).
     */
    private static PackageInfos[] getPackageInfos(ContentResolver cs,
            String selection, String[] selectionArgs, String sortOrder) {
        PackageInfos[] infos = null;
        Cursor cursor = cs.query(PackageInfos.CONTENT_URI, null, selection,
                selectionArgs, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            int size = cursor.getCount();
            infos = new PackageInfos[size];
            for (int i = 0; i < size; i++) {
                cursor.moveToPosition(i);
                infos[i] = getPackageInfo(cursor);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return infos;
    }

    /**
     * Counts rows in either active downloading state; paused downloads are not counted. Returns 0
     * when the query yields no cursor.
     */
    public static int getDownloadingCount(ContentResolver cs) {
        int result = 0;
        String[] projection = new String[] { PACKAGE_NAME };
        String selection = STATE + " in (?, ?)";
        String[] selectionArgs = new String[] {
                PackageState.INSTALL_DOWNLOADING.toString(),
                PackageState.UPDATE_DOWNLOADING.toString() };
        Cursor c = cs.query(CONTENT_URI, projection, selection, selectionArgs,
                null);
        if (c != null) {
            result = c.getCount();
            c.close();
        }
        return result;
    }

    /**
     * The four states here are exactly those for which setState stamps COMMENT_TIME, so ascending
     * order on it puts the package that entered waiting first at the front.
     */
    public static PackageInfos getOldestWaitPackage(ContentResolver cs) {
        PackageInfos packageInfos = null;
        PackageState[] fileterArray = new PackageState[] {
                PackageState.INSTALL_DOWNLOAD_WAIT,
                PackageState.UPDATE_DOWNLOAD_WAIT,
                PackageState.INSTALL_DOWNLOADING_PAUSED_WAIT,
                PackageState.UPDATE_DOWNLOADING_PAUSED_WAIT };
        // LIMIT 1 rides on the sort order string so only the earliest row is requested; the first
        // array element is taken in any case.
        String order = COMMENT_TIME + " asc limit 1";
        PackageInfos[] pkgs = getPackageInfoWithStates(cs, fileterArray, order);
        if (pkgs != null && pkgs.length > 0) {
            packageInfos = pkgs[0];
        }
        return packageInfos;
    }

    /**
     * Current values of this record, one Bundle entry per column under the column name; getters
     * read from here. STATE is kept as the enum and DOWNLOAD_URI as a Uri, not as their database
     * text.
     */
    protected Bundle mValues;
    /**
     * Edits not yet written, keyed by column; setters add an entry only when the value changes,
     * and commitChange sends and clears them. Values are in database form, e.g. STATE as text.
     */
    protected ContentValues mChangedValues;

    /**
     * Fills every column key so later Bundle reads never fall back to defaults, and starts with no
     * pending edits, so a freshly read record commits nothing.
     */
    protected PackageInfos(long id, String packageName, String appName,
                           int versionCode, Uri downloadUri, PackageState packageState,
                           long downloadStartTime, long downloadPendingTime, long installTime,
                           long uninstallTime, int rating, String comment, boolean fav, int sentFlag, String msgToDev, long commentTime) {
        mValues = new Bundle();
        mValues.putLong(_ID, id);
        mValues.putString(PACKAGE_NAME, packageName);
        mValues.putString(APP_NAME, appName);
        mValues.putInt(VERSION_CODE, versionCode);
        mValues.putParcelable(DOWNLOAD_URI, downloadUri);
        mValues.putSerializable(STATE, packageState);
        mValues.putLong(DOWNLOAD_START_TIME, downloadStartTime);
        mValues.putLong(DOWNLOAD_PENDING_TIME, downloadPendingTime);
        mValues.putLong(INSTALL_TIME, installTime);
        mValues.putLong(UNINSTALL_TIME, uninstallTime);
        mValues.putInt(RATING, rating);
        mValues.putString(COMMENT, comment);
        mValues.putBoolean(FAV, fav);
        mValues.putInt(SENT_FLAG, sentFlag);
        mValues.putString(MSG_TO_DEV, msgToDev);
        mValues.putLong(COMMENT_TIME, commentTime);

        mChangedValues = new ContentValues();
    }

    /**
     * Only active or paused downloads become failed, keeping install apart from update; any other
     * state is left as is. The change stays in memory until commitChange.
     */
    public void toFailedState() {
        PackageState packageState = getState();
        switch (packageState) {
            case INSTALL_DOWNLOADING:
            case INSTALL_DOWNLOADING_PAUSED:
                setState(PackageState.INSTALL_DOWNLOAD_FAILED);
                break;
            case UPDATE_DOWNLOADING:
            case UPDATE_DOWNLOADING_PAUSED:
                setState(PackageState.UPDATE_DOWNLOAD_FAILED);
                break;
        }
    }

    /**
     * Advances one step along the install or update path: an active or paused download moves to
     * its installing state, and an installing state moves to its wait state, e.g.
     * UPDATE_DOWNLOADING to UPDATED_INSTALLING to UPDATE_WAIT over two calls. The second step also
     * stamps DOWNLOAD_PENDING_TIME through setState. Other states do not change.
     */
    public void toNextState() {
        PackageState packageState = getState();
        switch (packageState) {
            case INSTALL_DOWNLOADING:
            case INSTALL_DOWNLOADING_PAUSED:
                setState(PackageState.DOWNLOADED_INSTALLING);
                break;
            case UPDATED_INSTALLING:
                setState(PackageState.UPDATE_WAIT);
                break;
            case DOWNLOADED_INSTALLING:
                setState(PackageState.INSTALL_WAIT);
                break;
            case UPDATE_DOWNLOADING:
            case UPDATE_DOWNLOADING_PAUSED:
                setState(PackageState.UPDATED_INSTALLING);
                break;
        }
    }

    /**
     * Reads the _data path from the row the download Uri addresses, which belongs to whatever
     * provider issued that Uri. Returns null when no Uri is set, the row is missing or the path is
     * empty; a returned File is not checked for existence.
     */
    public File getDownloadedApk(ContentResolver cs) {
        File file = null;
        Uri downloadUri = getDownloadUri();
        if (downloadUri != null) {
            Cursor cursor = cs.query(downloadUri, DOWNLOAD_PROJECTION, null,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    if (!TextUtils.isEmpty(path)) {
                        file = new File(path);
                    }
                }
                cursor.close();
            }
        }
        return file;
    }

    /**
     * Writes the path straight to the download row in its own update, bypassing mChangedValues, so
     * it takes effect at once without commitChange.
     */
    public void setDownloadedApk(ContentResolver cs, String path) {
        Uri downloadUri = getDownloadUri();
        ContentValues values = new ContentValues();
        values.put(_DATA, path);
        cs.update(downloadUri, values, null, null);
    }

    /**
     * Passing null always records a change even when no Uri was set; a non-null Uri is recorded
     * only when it differs from the current one. The column gets the Uri's toString form, which
     * getPackageInfoByDownload matches on.
     */
    public void setDownloadUri(Uri downloadUri) {
        Uri oldDownloadUri = getDownloadUri();
        if (downloadUri == null || !downloadUri.equals(oldDownloadUri)) {
            mValues.putParcelable(DOWNLOAD_URI, downloadUri);
            mChangedValues.put(DOWNLOAD_URI,
                    downloadUri == null ? null : downloadUri.toString());
        }
    }

    /**
     * Row URI built from the _ID read at load time; commitChange updates exactly this row.
     */
    public Uri getUri() {
        return ContentUris.withAppendedId(PackageInfos.CONTENT_URI,
                mValues.getLong(_ID));
    }

    public PackageState getState() {
        return (PackageState) mValues.getSerializable(STATE);
    }

    public String getPackageName() {
        return mValues.getString(PACKAGE_NAME);
    }

    public long getDownloadStartTime() {
        return mValues.getLong(DOWNLOAD_START_TIME);
    }

    public long getDownloadPendingTime() {
        return mValues.getLong(DOWNLOAD_PENDING_TIME);
    }

    /**
     * Null or an unchanged state does nothing, so repeating a state never refreshes a time stamp.
     * Otherwise the state is recorded, and entering a download wait stamps COMMENT_TIME, an active
     * download stamps DOWNLOAD_START_TIME, and an install wait stamps DOWNLOAD_PENDING_TIME; e.g.
     * INSTALL_DOWNLOAD_WAIT to INSTALL_DOWNLOADING leaves state and download_start_time pending
     * for commitChange.
     */
    public void setState(PackageState state) {
        if (state != null) {
            Serializable oldState = mValues.getSerializable(STATE);
            if (!state.equals(oldState)) {
                mValues.putSerializable(STATE, state);
                mChangedValues.put(STATE, state.toString());
                switch (state) {
                    case INSTALL_DOWNLOAD_WAIT:
                    case UPDATE_DOWNLOAD_WAIT:
                    case UPDATE_DOWNLOADING_PAUSED_WAIT:
                    case INSTALL_DOWNLOADING_PAUSED_WAIT:
                        setLong(PackageInfos.COMMENT_TIME,
                                System.currentTimeMillis());
                        break;
                    case INSTALL_DOWNLOADING:
                    case UPDATE_DOWNLOADING:
                        setLong(DOWNLOAD_START_TIME,
                                System.currentTimeMillis());
                        break;
                    case INSTALL_WAIT:
                    case UPDATE_WAIT:
                        setLong(DOWNLOAD_PENDING_TIME,
                                System.currentTimeMillis());
                        break;
                }
            }
        }
    }

    /**
     * Accepts only keys in sLongKeys and throws otherwise; an equal value is not recorded, so
     * commitChange skips columns that did not change.
     */
    public void setLong(String key, long value) {
        if (sLongKeys.contains(key)) {
            long oldVal = mValues.getLong(key);
            if (oldVal != value) {
                mValues.putLong(key, value);
                mChangedValues.put(key, value);
            }
        } else {
            throw new UnsupportedOperationException("Key not supported: " + key);
        }
    }

    /**
     * Rejects keys outside sLongKeys instead of returning a Bundle default.
     */
    public long getLong(String key) {
        if (sLongKeys.contains(key)) {
            return mValues.getLong(key);
        } else {
            throw new UnsupportedOperationException("Key not supported: " + key);
        }
    }

    public Uri getDownloadUri() {
        return mValues.getParcelable(DOWNLOAD_URI);
    }

    public int getInt(String key) {
        if (sIntKeys.contains(key)) {
            return mValues.getInt(key);
        } else {
            throw new UnsupportedOperationException("Key not supported: " + key);
        }
    }

    public String getString(String key) {
        if (sStringKeys.contains(key)) {
            return mValues.getString(key);
        } else {
            throw new UnsupportedOperationException("Key not supported: " + key);
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, so setting null on an already-null string
     * records nothing.
     */
    public void setString(String key, String value) {
        if (sStringKeys.contains(key)) {
            String oldVal = mValues.getString(key);
            if (!TextUtils.equals(oldVal, value)) {
                mValues.putString(key, value);
                mChangedValues.put(key, value);
            }
        } else {
            throw new UnsupportedOperationException("Key not supported: " + key);
        }
    }

    public void setInt(String key, int value) {
        if (sIntKeys.contains(key)) {
            int oldVal = mValues.getInt(key);
            if (oldVal != value) {
                mValues.putInt(key, value);
                mChangedValues.put(key, value);
            }
        } else {
            throw new UnsupportedOperationException("Key not supported: " + key);
        }
    }

    /**
     * Sends every pending edit in one update on the row URI, then clears them, so a second call
     * without new edits does nothing. The number of rows updated is not checked.
     */
    public void commitChange(ContentResolver cs) {
        if (mChangedValues.size() > 0) {
            cs.update(getUri(), mChangedValues, null, null);
            mChangedValues.clear();
        }
    }

    /**
     * Paused downloads are not treated as downloading here.
     */
    public static boolean isStatusDownloading(PackageState currentState) {
        if ((currentState == PackageState.INSTALL_DOWNLOADING)
                || (currentState == PackageState.UPDATE_DOWNLOADING)) {
            return true;
        }

        return false;
    }

    /**
     * True only for the two wait states that toNextState ends in.
     */
    public static boolean isStatusCanInstall(PackageState currentState) {
        if ((currentState == PackageState.INSTALL_WAIT)
                || (currentState == PackageState.UPDATE_WAIT)) {
            return true;
        }

        return false;
    }

    private static final String TAG = "CDY";

    /**
     * Recovers rows left in DOWNLOADED_INSTALLING, SILENT_INSTALLING or UPDATED_INSTALLING. For
     * each, the APK path comes from DownloadedPkgInfo: rows with no recorded path are skipped, an
     * existing file is passed to InstallUtil.startInstall again, and a missing file sends the row
     * back to INITIAL and commits at once. Any exception is logged and ends the scan.
     */
    public static void dealUninstalledException(Context context) {
        Cursor cursor = null;
        try {
            // Three OR-ed equality tests, matched in order with the three arguments below.
            String selection = PackageInfos.STATE + " =? or "
                    + PackageInfos.STATE + " =? or " + PackageInfos.STATE
                    + "=?";
            String[] selectionArgs = new String[] {
                    String.valueOf(PackageState.DOWNLOADED_INSTALLING),
                    String.valueOf(PackageState.SILENT_INSTALLING),
                    String.valueOf(PackageState.UPDATED_INSTALLING) };
            cursor = context.getContentResolver().query(CONTENT_URI,
                    new String[] { PackageInfos.PACKAGE_NAME,
                            PackageInfos.STATE }, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, "dealUninstalledException count=" + cursor.getCount());
                do {
                    String pkgName = cursor.getString(cursor
                            .getColumnIndex(PackageInfos.PACKAGE_NAME));
                    Log.d(TAG, "pkgName=" + pkgName);
                    String path = getPackagePath(context, pkgName);
                    // continue inside a do-while jumps to the moveToNext condition, so the loop
                    // still advances to the next row.
                    if (path == null) {
                        continue;
                    }
                    File file = new File(path);
                    if (file != null && file.exists()) {
                        Log.d(TAG, "file exists");
                        InstallUtil.startInstall(context, null, pkgName, file,
                                true, null);
                    } else {
                        Log.d(TAG, "file not exists");
                        // The row is read again as a full record because setState and commitChange
                        // work on instances, while this cursor holds only two columns.
                        PackageInfos packageInfos = getPackageInfo(
                                context.getContentResolver(), pkgName);
                        if (packageInfos != null) {
                            Log.d(TAG, " packageInfos commitChange PackageState INITIAL");
                            packageInfos.setState(PackageState.INITIAL);
                            packageInfos.commitChange(context
                                    .getContentResolver());
                        } else {
                            Log.d(TAG, "packageInfos null");
                        }
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            Log.d(TAG, "dealUninstalledException e:" + e.getMessage());
            e.printStackTrace();
        }finally{
            Log.d(TAG, "dealUninstalledException finally");
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the filepath of the first DownloadedPkgInfo row whose packagename matches; null when
     * none matches or when the query throws, since the catch returns the path as it stood.
     */
    public static String getPackagePath(Context context, String pkgName) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    DownloadedPkgInfo.CONTENT_URI,
                    new String[] { "packagename", "filepath" },
                    "packagename = ? ",
                    new String[] { pkgName }, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor
                        .getColumnIndex("filepath"));
            }

            if (cursor != null) {
                cursor.close();
            }
            Log.d(TAG, "getPackagePath filePath=" + path);
        } catch (Exception e) {
            return path;
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Counts only rows in UPDATE_DOWNLOADING, unlike getDownloadingCount, which also counts
     * installs; an exception yields the count reached so far, 0 if the query failed.
     */
    public static int getUpdateDownloadingCount(ContentResolver cs) {
        Cursor c = null;
        int result = 0;
        try {
            String[] projection = new String[] { PACKAGE_NAME };
            String selection = STATE + " = ?";
            String[] selectionArgs = new String[] { PackageState.UPDATE_DOWNLOADING
                    .toString() };
            c = cs.query(CONTENT_URI, projection, selection, selectionArgs,
                    null);
            if (c != null) {
                result = c.getCount();
                c.close();
                // Nulling the cursor after closing keeps the finally block from closing it a
                // second time.
                c = null;
            }
        } catch (Exception e) {
            return result;
        }
        finally{
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return result;
    }
}
