package com.evnelia.market.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.evnelia.market.iu.util.InstallUtil;
import com.evnelia.market.model.Asset;
import com.evnelia.market.provider.DownloadedPkgInfo;
import com.evnelia.market.provider.IgnoredPkgsInfo;

import java.io.File;

/**
 * SQL text helpers (every value goes as a ? argument) and two queries over the market's tables.
 */
public class SQLUtil {

    public static void createTable(SQLiteDatabase db, String table, String columnsDef) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columnsDef + ")");
    }

    /** "col=?" */
    public static String getSelection(String column) {
        return column + "=?";
    }

    /** "a=? AND b=?" */
    public static String getSelectionAnd(String[] columns) {
        return join(columns, " AND ");
    }

    /** "a=? OR b=?" */
    public static String getSelectionOr(String[] columns) {
        return join(columns, " OR ");
    }

    /** "(a) AND (b)" */
    public static String and(String a, String b) {
        return "(" + a + ") AND (" + b + ")";
    }

    private static String join(String[] columns, String op) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sb.append(op);
            }
            sb.append(getSelection(columns[i]));
        }
        return sb.toString();
    }

    /**
     * When this version of the package is already downloaded, starts its install (reporting to the
     * handler, which may be null) and returns true; the caller then skips the download.
     */
    public static boolean apkFileAlreadExist(Context context, Handler handler, Asset asset) {
        String path = null;
        Cursor c = context.getContentResolver().query(DownloadedPkgInfo.CONTENT_URI,
                new String[] { DownloadedPkgInfo.COLUMN_FILEPATH }, DownloadedPkgInfo.WHERE_PKG_AND_VERSION_CODE,
                new String[] { StringUtil.makeSafe(asset.pkgName), String.valueOf(asset.versionCode) }, null);
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        if (path == null || !new File(path).exists()) {
            return false;
        }
        InstallUtil.startInstall(context, asset.name, asset.pkgName, new File(path), false, handler);
        return true;
    }

    /** The number of available updates the user has not ignored. */
    public static int getUnIgoredCount(Context context) {
        int count = 0;
        Cursor c = context.getContentResolver().query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, null,
                getSelection(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.IGNORED_FLG), new String[] { "0" }, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }
}
