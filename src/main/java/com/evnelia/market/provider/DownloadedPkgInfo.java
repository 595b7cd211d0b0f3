/*
 * Tracks APK files on disk in the downloaded_packages table, reached through a ContentResolver at
 * a URI under PackageInfoProvider.CONTENT_URI. insertApkFile is the main entry: it parses an
 * archive with PackageManager, derives an install status by comparing it with the installed copy,
 * then inserts, updates or deletes rows and files so the highest version code of a package wins,
 * calling the smaller insert, update, delete and existence helpers. updateInstalledStatus later
 * recomputes the statuses for one package, and getDownloadedAssets turns rows back into Asset
 * objects through initDownloadedAsset. Single-row helpers key rows by file path, and bulk changes
 * key them by package name.
 */
package com.evnelia.market.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evnelia.market.model.Asset;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.SQLUtil;
import com.evnelia.market.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements BaseColumns to inherit _ID, which createTable uses as the autoincrement key.
 */
public class DownloadedPkgInfo implements BaseColumns {
    // ////////////////////////public members///////////////////////////////
    public static final String TABLE_NAME = "downloaded_packages";
    /**
     * Uri.withAppendedPath adds the table name as the last path segment of the provider URI, so
     * every call here goes through PackageInfoProvider.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(PackageInfoProvider.CONTENT_URI, TABLE_NAME);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/com.evnelia.market.downloaded";

    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/com.evnelia.market.downloaded";

    public static final String COLUMN_PACKAGE_NAME = "packagename";
    public static final String COLUMN_APP_NAME = "app_name";
    public static final String COLUMN_VERSION_CODE = "version_code";
    public static final String COLUMN_VERSION_NAME = "version_name";
    public static final String COLUMN_FILEPATH = "filepath";
    public static final String COLUMN_LAST_MODIFIED = "last_modified_time";
    public static final String COLUMN_IS_CHECKED = "is_checked";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_INSTALL_STATUS = "install_status";
    public static final String COLUMN_SPARE_DATA_1 = "spare_data_1";
    public static final String COLUMN_SPARE_DATA_2 = "spare_data_2";
    /**
     * Existence checks only test whether moveToFirst succeeds, so a single column is enough for
     * the projection.
     */
    private static final String[] APP_NAME_PROJECTION = new String[] {
        COLUMN_APP_NAME
        };
    /**
     * Selections are built by SQLUtil from column names. The compound ones put the package-name
     * clause first, and callers pass their arguments in the same order, package name then the
     * second value, as updateInstalledStatus does.
     */
    public static final String WHERE_PACKAGE_NAME = SQLUtil.getSelection(COLUMN_PACKAGE_NAME);
    public static final String WHERE_PKG_AND_VERSION_CODE = SQLUtil.and(WHERE_PACKAGE_NAME,
            SQLUtil.getSelection(COLUMN_VERSION_CODE));
    public static final String WHERE_PKG_AND_INSTALLED_STATUS = SQLUtil.and(WHERE_PACKAGE_NAME,
            SQLUtil.getSelection(COLUMN_INSTALL_STATUS));
    /**
     * The single-row helpers below use this selection, treating the file path as the key of a
     * downloaded entry.
     */
    public static final String WHERE_FILEPATH = SQLUtil.getSelection(COLUMN_FILEPATH);
    /**
     * Create downloaded_packages table.
     */
    public static void createTable(SQLiteDatabase db){
        // Package name, app name and file path are NOT NULL, so an insert from an Asset lacking
        // any of them is rejected. AUTOINCREMENT keeps the ids of deleted rows from being handed
        // out again.
        final StringBuilder sb = new StringBuilder();
        sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append(COLUMN_PACKAGE_NAME)
                .append(" TEXT NOT NULL, ").append(COLUMN_APP_NAME).append(" TEXT NOT NULL, ")
                .append(COLUMN_VERSION_CODE).append(" INTEGER, ").append(COLUMN_FILEPATH)
                .append(" TEXT NOT NULL, ").append(COLUMN_VERSION_NAME).append(" TEXT, ").append(
                        COLUMN_INSTALL_STATUS).append(" INTEGER, ").append(COLUMN_LAST_MODIFIED)
                .append(" INTEGER, ").append(COLUMN_IS_CHECKED).append(" INTEGER, ").append(
                        COLUMN_SPARE_DATA_1).append(" TEXT, ").append(COLUMN_SPARE_DATA_2).append(
                        " INTEGER, ").append(COLUMN_SIZE).append(" INTEGER");
        SQLUtil.createTable(db, TABLE_NAME, sb.toString());
    }

    // for downloading.
    public static void insertDownloadAsset(ContentResolver contentResolver, Asset asset) {
        // Writes one row for an Asset and stores isChecked as 1 or 0. Nothing here checks for an
        // existing row, so insertApkFile calls isDownloadAssetExists first to choose between this
        // and updateDownloadAsset.
        final ContentValues values = new ContentValues();
        values.put(DownloadedPkgInfo.COLUMN_PACKAGE_NAME, asset.pkgName);
        values.put(DownloadedPkgInfo.COLUMN_APP_NAME, asset.name);
        values.put(DownloadedPkgInfo.COLUMN_FILEPATH, asset.apkFilePath);
        values.put(DownloadedPkgInfo.COLUMN_VERSION_CODE, asset.versionCode);
        values.put(DownloadedPkgInfo.COLUMN_VERSION_NAME, asset.version);
        values.put(DownloadedPkgInfo.COLUMN_INSTALL_STATUS, asset.installed);
        values.put(DownloadedPkgInfo.COLUMN_SIZE, asset.size);
        values.put(DownloadedPkgInfo.COLUMN_IS_CHECKED, (asset.isChecked) ? 1 : 0);
        values.put(DownloadedPkgInfo.COLUMN_LAST_MODIFIED, asset.lastUpdateTime);
        contentResolver.insert(DownloadedPkgInfo.CONTENT_URI, values);
    }

    public static void bulkInsert(ContentResolver cr, ArrayList<Asset> assets, PackageManager pm){
        // A null or empty list returns without touching the provider.
        if(assets == null || assets.size() == 0){
            return ;
        }
        // Builds one ContentValues per asset in list order and sends the whole array in a single
        // bulkInsert call. The PackageManager argument is not read.
        ContentValues[] valuesArray = new ContentValues[assets.size()];
        Asset asset = null;
        for(int i=0; i<assets.size(); i++){
            asset = assets.get(i);
            final ContentValues cv = new ContentValues();
            cv.put(DownloadedPkgInfo.COLUMN_PACKAGE_NAME, asset.pkgName);
            cv.put(DownloadedPkgInfo.COLUMN_APP_NAME, asset.name);
            cv.put(DownloadedPkgInfo.COLUMN_FILEPATH, asset.apkFilePath);
            cv.put(DownloadedPkgInfo.COLUMN_VERSION_CODE, asset.versionCode);
            cv.put(DownloadedPkgInfo.COLUMN_VERSION_NAME, asset.version);
            cv.put(DownloadedPkgInfo.COLUMN_INSTALL_STATUS, asset.installed);
            cv.put(DownloadedPkgInfo.COLUMN_SIZE, asset.size);
            cv.put(DownloadedPkgInfo.COLUMN_LAST_MODIFIED, asset.lastUpdateTime);
            cv.put(DownloadedPkgInfo.COLUMN_IS_CHECKED, asset.isChecked);
            valuesArray[i] = cv;
        }
        cr.bulkInsert(DownloadedPkgInfo.CONTENT_URI, valuesArray);
    }

    public static void deleteDownloadAsset(ContentResolver contentResolver, String apkFilePath) {
        try{
            // Removes every row whose file path matches. The file on disk is left alone, and any
            // exception from the provider is swallowed, so callers get no signal on failure.
            contentResolver.delete(DownloadedPkgInfo.CONTENT_URI, WHERE_FILEPATH, new String[] {
                apkFilePath
                });
        }catch(Exception e){
        }
    }

    public static void updateDownloadAsset(ContentResolver contentResolver, Asset asset) {
        // Rewrites name, package, version and status for the row keyed by asset.apkFilePath. The
        // stored file path, last-modified time and checked flag keep their values.
        final ContentValues values = new ContentValues();
        values.put(DownloadedPkgInfo.COLUMN_APP_NAME, asset.name);
        values.put(DownloadedPkgInfo.COLUMN_PACKAGE_NAME, asset.pkgName);
        values.put(DownloadedPkgInfo.COLUMN_VERSION_CODE, asset.versionCode);
        values.put(DownloadedPkgInfo.COLUMN_VERSION_NAME, asset.version);
        values.put(DownloadedPkgInfo.COLUMN_SIZE, asset.size);
        values.put(DownloadedPkgInfo.COLUMN_INSTALL_STATUS, asset.installed);
        Log.e("CDY", "updateDownloadAsset asset.installed="+asset.installed);
        contentResolver.update(DownloadedPkgInfo.CONTENT_URI, values, WHERE_FILEPATH, new String[] {
            asset.apkFilePath
            });
    }

    public static void updateAllCheckedState(ContentResolver contentResolver, boolean isChecked) {
        final ContentValues values = new ContentValues();
        values.put(DownloadedPkgInfo.COLUMN_IS_CHECKED, isChecked ? 1 : 0);
        // A null selection matches every row, so the checked flag is set across the whole table.
        contentResolver.update(DownloadedPkgInfo.CONTENT_URI, values, null, null);
    }

    /**
     * Updates the install status of the downloaded files of the given package,
     * comparing their version codes with the installed version of the asset.
     */
    public static void updateInstalledStatus(ContentResolver contentResolver, Asset asset) {
        // An asset version code of -1 sets status 0 on every row of the package in one update,
        // without reading the rows first.
        if (asset.versionCode == -1) {
            final ContentValues values = new ContentValues();
            values.put(DownloadedPkgInfo.COLUMN_INSTALL_STATUS, 0);
            contentResolver.update(DownloadedPkgInfo.CONTENT_URI,
                    values,
                    DownloadedPkgInfo.WHERE_PACKAGE_NAME, new String[] {
                        asset.pkgName
                    });
        } else {
            // Otherwise each stored version code for the package is read and compared with
            // asset.versionCode, which holds the installed version.
            final Cursor downloadCursor = contentResolver.query(
                    DownloadedPkgInfo.CONTENT_URI,
                    new String[] {
                        DownloadedPkgInfo.COLUMN_VERSION_CODE
                    },
                    DownloadedPkgInfo.WHERE_PACKAGE_NAME, new String[] {
                        StringUtil.makeSafe(asset.pkgName)
                    },
                    null);
            if (downloadCursor != null) {
                if (downloadCursor.moveToFirst()) {
                    // Every branch below assigns state, so the initial -1 never reaches the
                    // update.
                    int vercode = -1;
                    int state = -1;
                    do {
                        vercode = downloadCursor.getInt(downloadCursor
                                .getColumnIndex(DownloadedPkgInfo.COLUMN_VERSION_CODE));
                        // Example with asset.versionCode 10: a row at 12 gets 2, a row at 8 gets
                        // 4, and a row at 10 gets 1. The update matches both package and version
                        // code, so rows sharing a version code are rewritten together, once for
                        // each such row.
                        if (vercode > asset.versionCode) {
                            state = 2;
                        } else if (vercode < asset.versionCode) {
                            state = 4;
                        } else {
                            state = 1;
                        }
                        final ContentValues values = new ContentValues();
                        values.put(DownloadedPkgInfo.COLUMN_INSTALL_STATUS, state);
                        contentResolver.update(DownloadedPkgInfo.CONTENT_URI,
                                values,
                                DownloadedPkgInfo.WHERE_PKG_AND_VERSION_CODE,
                                new String[] {
                                        asset.pkgName,
                                        String.valueOf(vercode)
                                });
                    } while (downloadCursor.moveToNext());
                }

                // The cursor is closed only after all updates have run and only when the query
                // returned one.
                downloadCursor.close();
            }
        }
    }

    /**
     * Returns true when at least one row has exactly this file path. A null cursor or any
     * exception gives false.
     */
    public static boolean isDownloadAssetExists(ContentResolver contentResolver, String filePath) {
        boolean isExists = false;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(DownloadedPkgInfo.CONTENT_URI,
                    APP_NAME_PROJECTION,
                    WHERE_FILEPATH,
                    new String[] {
                        filePath
                    }, null);
            if (cursor != null) {
                isExists = cursor.moveToFirst();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExists;
    }

    /**
     * Matches on app name and version name rather than on package or path, so two packages with
     * the same label and version name count as the same entry. A null cursor or any exception
     * gives false.
     */
    public static boolean isDownloadAssetExists(ContentResolver contentResolver, Asset asset) {
        boolean isExists = false;
        Cursor cursor = null;
        try {
            String selection = COLUMN_APP_NAME+" = ? and "+COLUMN_VERSION_NAME+" = ?";
            cursor = contentResolver.query(DownloadedPkgInfo.CONTENT_URI,
                    APP_NAME_PROJECTION,
                    selection,
                    new String[] {
                        asset.name, asset.version
                    }, null);
            if (cursor != null) {
                isExists = cursor.moveToFirst();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExists;
    }

    /**
     * Registers one APK file found on disk. Files for which GlobalUtil.isDownloadRunning reports
     * an active download are skipped entirely.
     */
    public static void insertApkFile(ContentResolver contentResolver,
            PackageManager mPackageManager, File file) {
        boolean bInsertFlag = true;
        if (!GlobalUtil.isDownloadRunning(contentResolver, file.getAbsolutePath())) {
            // Build download asset with apk file local path.
            final Asset asset = new Asset();
            asset.apkFilePath = file.getAbsolutePath();
            // file.length() is a long and is narrowed to int here.
            asset.size = (int) file.length();
            asset.lastUpdateTime = file.lastModified();

            // Build apk file with package manager of Android OS.
            final PackageInfo packageInfo = mPackageManager.getPackageArchiveInfo(asset.apkFilePath,
                    PackageManager.GET_META_DATA);
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package. That
            // case takes the else branch, which clears bInsertFlag so no row is written and the
            // file is deleted at the end.
            if (packageInfo != null) {
                if (packageInfo.applicationInfo != null) {
                    // Pointing sourceDir and publicSourceDir at the archive lets
                    // getApplicationLabel load the label from the uninstalled APK's resources.
                    packageInfo.applicationInfo.sourceDir = asset.apkFilePath;
                    packageInfo.applicationInfo.publicSourceDir = asset.apkFilePath;
                    asset.name = mPackageManager.getApplicationLabel(packageInfo.applicationInfo)
                            .toString();
                    asset.pkgName = packageInfo.applicationInfo.packageName;
                    asset.versionCode = packageInfo.versionCode;
                    asset.version = packageInfo.versionName;

                    // Get the installed status.
                    int installedVercode = PackageInfoUtil.getVersionCode(mPackageManager,
                            asset.pkgName);
                    // Compares the installed version code with the archive's. No installed copy
                    // (-1) gives 0, installed older gives 2, installed newer gives 4, and equal
                    // gives 1. These match the values updateInstalledStatus assigns for the same
                    // relations.
                    if (installedVercode == -1) {
                        asset.installed = 0;
                    } else if (installedVercode < asset.versionCode) {
                        asset.installed = 2;
                    } else if (installedVercode > asset.versionCode) {
                        asset.installed = 4;
                    } else {
                        asset.installed = 1;
                    }
                }
            } else {
                // For an unparsed file, the file name is used for both name and package, and
                // installed is set to -1.
                asset.name = file.getName();
                asset.pkgName = file.getName();
                asset.installed = -1;
                bInsertFlag = false;
            }

            Cursor cursor = null;
            // Insert app into database.
            String selection = COLUMN_PACKAGE_NAME + " = ? ";
            try {
                // Looks up every stored row with the same package name, returning version code and
                // path so older entries can be replaced.
                cursor = contentResolver.query(
                        DownloadedPkgInfo.CONTENT_URI,
                        new String[] {
                                COLUMN_PACKAGE_NAME, COLUMN_FILEPATH, COLUMN_VERSION_CODE
                        }, selection, new String[] {
                        asset.pkgName
                }, null);
                // Asset have been exists, do update asset.
                if (null != cursor && cursor.getCount() > 0) {
                    // Each stored row is compared with the new file. Example: with stored rows at
                    // 3 and 5 and a new file at 7, both old rows and their files are removed. The
                    // new file is inserted on the first pass and updated on the second, because
                    // isDownloadAssetExists then finds it by path.
                    cursor.moveToFirst();
                    int version;
                    do {
                        version = cursor.getInt(cursor
                                .getColumnIndex(COLUMN_VERSION_CODE));
                        if (asset.versionCode > version) {
                            // delete not-best-version downloaded file
                            String filepath = cursor.getString(cursor
                                    .getColumnIndex(COLUMN_FILEPATH));
                            // A null stored path skips the file step. The stale row is removed
                            // before its file is deleted.
                            if (filepath != null) {
                                DownloadedPkgInfo.deleteDownloadAsset(
                                        contentResolver, filepath);
                                final File ofile = new File(filepath);
                                if (null != ofile && ofile.exists()) {
                                    ofile.delete();
                                }
                            }
                            if (bInsertFlag) {
                                if (DownloadedPkgInfo.isDownloadAssetExists(contentResolver,
                                        asset.apkFilePath)) {
                                    DownloadedPkgInfo.updateDownloadAsset(
                                            contentResolver, asset);
                                } else {
                                    DownloadedPkgInfo.insertDownloadAsset(contentResolver, asset);
                                }
                            } else {
                                // An unparsed file's own row, if one exists, is removed by its
                                // path.
                                DownloadedPkgInfo.deleteDownloadAsset(
                                        contentResolver, asset.apkFilePath);
                            }
                        } else if (asset.versionCode <= version) {
                            // delete the downloaded file
                            if (null != file) {
                                // When a stored row has an equal or higher version code, the new
                                // file itself is deleted from disk. This branch does not touch any
                                // rows.
                                file.delete();
                            }
                        }

                    } while (cursor.moveToNext());
                } else {
                    // With no stored row for the package, a parsed file is inserted directly and
                    // an unparsed one is skipped.
                    if (bInsertFlag) {
                        DownloadedPkgInfo.insertDownloadAsset(contentResolver, asset);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                // The cursor is closed on every path, including after a caught exception.
                if(cursor != null){
                    cursor.close();
                }
            }
            // delete invalid apk file.
            if(!bInsertFlag && null != file){
                // Files that could not be parsed are removed from disk here, after the row
                // handling above.
                file.delete();
            }
        }
    }

    /**
     * Copies one row into a new Asset. The cursor must be positioned on a row and include every
     * column read here, which getDownloadedAssets ensures by passing a null projection.
     * Last-modified time and checked flag are not copied, so those Asset fields keep their
     * defaults.
     */
    private static Asset initDownloadedAsset(Cursor resultCursor) {
        // get download asset.
        String pkgName = resultCursor.getString(resultCursor
                .getColumnIndex(DownloadedPkgInfo.COLUMN_PACKAGE_NAME));
        String name = resultCursor.getString(resultCursor
                .getColumnIndex(DownloadedPkgInfo.COLUMN_APP_NAME));
        int versionCode = resultCursor.getInt(resultCursor
                .getColumnIndex(DownloadedPkgInfo.COLUMN_VERSION_CODE));
        String apkFilePath = resultCursor.getString(resultCursor
                .getColumnIndex(DownloadedPkgInfo.COLUMN_FILEPATH));
        String version = resultCursor
                .getString(
                        resultCursor.getColumnIndex(DownloadedPkgInfo.COLUMN_VERSION_NAME));
        int installed = resultCursor.getInt(resultCursor
                .getColumnIndex(DownloadedPkgInfo.COLUMN_INSTALL_STATUS));
        int size = resultCursor.getInt(resultCursor.getColumnIndex(DownloadedPkgInfo.COLUMN_SIZE));

        // Update asset information.
        final Asset asset = new Asset();
        asset.pkgName = pkgName;
        asset.name = name;
        asset.versionCode = versionCode;
        asset.apkFilePath = apkFilePath;
        asset.version = version;
        asset.installed = installed;
        asset.size = size;
        return asset;
    }

    /**
     * Selection and args go straight to the provider, so passing null for both returns every row.
     * Results are ordered by app name ascending.
     */
    public static Asset[] getDownloadedAssets(ContentResolver contentResolver,
            String selection, String[] args) {
        Asset[] downloadedAssets = null;
        final Cursor resultCursor = contentResolver.query(DownloadedPkgInfo.CONTENT_URI,
                null,
                selection,
                args, COLUMN_APP_NAME + " ASC");
        if (resultCursor != null) {
            // Returns null, not an empty array, when the cursor is null or has no rows.
            if (resultCursor.moveToFirst()) {
                final int count = resultCursor.getCount(); // Get downloaded
                                                           // assets table
                                                           // count.
                downloadedAssets = new Asset[count];
                for (int i = 0; i < count; i++) {
                    // Positions by index, so slot i always holds cursor row i.
                    resultCursor.moveToPosition(i);
                    downloadedAssets[i] = initDownloadedAsset(resultCursor);
                }
                resultCursor.close();
            }
        }
        return downloadedAssets;
    }

    /**
     * Deletes the APK file of every row for the package, skipping missing files, then removes all
     * of those rows in one delete.
     */
    public static void deleteDownloadAssets(ContentResolver contentResolver, String pkgName) {
        Cursor downLoadedCursor = null;
        try {
            downLoadedCursor = contentResolver.query(DownloadedPkgInfo.CONTENT_URI,
                    new String[] {
                            COLUMN_PACKAGE_NAME, COLUMN_FILEPATH
                    },
                    SQLUtil.getSelection(COLUMN_PACKAGE_NAME),
                    new String[] {
                        pkgName
                    },
                    null);
            if (downLoadedCursor != null && downLoadedCursor.moveToFirst()) {
                do {
                    String filepath = downLoadedCursor
                            .getString(downLoadedCursor
                                    .getColumnIndex(COLUMN_FILEPATH));
                    if (null != filepath) {
                        File file = new File(filepath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                } while (downLoadedCursor.moveToNext());
            }
            if (downLoadedCursor != null) {
                downLoadedCursor.close();
            }
            // Rows are deleted only after the file loop, so an exception raised while removing
            // files jumps to the catch and leaves the rows in place.
            int number = contentResolver.delete(DownloadedPkgInfo.CONTENT_URI,
                    SQLUtil.getSelection(COLUMN_PACKAGE_NAME),
                    new String[] {
                        pkgName
                    });
            Log.d("CDY", "deleteDownloadAssets number="+number);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if (downLoadedCursor != null) {
                downLoadedCursor.close();
            }
        }
    }
}
