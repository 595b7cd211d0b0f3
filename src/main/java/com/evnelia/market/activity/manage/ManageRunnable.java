/*
 * Runs one of three content-provider queries off the UI thread and posts the result to a Handler.
 * The what code passed to the constructor picks the query in run, and it is copied into the
 * outgoing Message so the receiving handler can dispatch on it. Code 104 merges unfinished
 * downloads with apps updated in the last 15 days. MSG_INSTALLED lists every valid locally
 * recorded app, and 170 loads update rows with size and ignore totals in a Bundle. Each branch
 * opens its cursors, builds the list, sends one message and closes the cursors, and a caught
 * failure in the first two branches sends nothing.
 */
package com.evnelia.market.activity.manage;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.evnelia.downloads.Downloads;
import com.evnelia.market.model.Asset;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.provider.LocalInstalledAppInfo;
import com.evnelia.market.util.BuildAssetUtil;
import com.evnelia.market.util.UpdateUtil;

import java.util.ArrayList;
import java.util.List;

class ManageRunnable implements Runnable {
    private final static String TAG = "ManageRunnable";

    /**
     * This is 86,400,000 ms. The product is computed in int and fits, and 15 * DAY_IN_MILLIS is
     * long arithmetic giving 1,296,000,000 for the recent-install cutoff.
     */
    private final static long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
    private Handler mHandler;
    /**
     * Selects the branch in run and is echoed as Message.what, so it must match a case that the
     * caller's handler handles.
     */
    private int mWhat;
    private Context mContext;

    /**
     * run only builds and sends a Message, so the handler's own thread receives the result; the
     * caller decides which thread runs this.
     */
    public ManageRunnable(Handler handler, int what, Context context) {
        this.mHandler = handler;
        this.mWhat = what;
        this.mContext = context;
    }

    @Override
    public void run() {
        // A code with no case falls to default and sends no message.
        switch (mWhat) {
            // 下载管理页面数据查询
            case 104: {
                queryDownload();
                break;
            }
            // 列出已安装APP
            case TYActivityInstalled.MSG_INSTALLED: {
                // Sent even when empty, so the receiver gets an empty list rather than nothing
                // when no rows are valid.
                List<InstalledAppInfo> iItems = new ArrayList<InstalledAppInfo>();
                Cursor mCursor = null;
                try {
                    Log.d(TAG, "run MSG_INSTALLED");

                    // Sorted by last_update_time descending, so the list shows the most recently
                    // updated apps first.
                    mCursor = LocalInstalledAppInfo.getAllLocalApp(mContext
                                    .getContentResolver(), false,
                            "last_update_time DESC");

                    if (mCursor != null && mCursor.getCount() > 0) {
                        if (mCursor.moveToFirst()) {
                            do {
                                InstalledAppInfo item = new InstalledAppInfo();
                                item.name = mCursor
                                        .getString(mCursor
                                                .getColumnIndex("title"));
                                item.sizeStr = mCursor
                                        .getString(mCursor
                                                .getColumnIndex("size_str"));
                                item.version = mCursor
                                        .getString(mCursor
                                                .getColumnIndex("version_name"));
                                item.pkgName = mCursor
                                        .getString(mCursor
                                                .getColumnIndex("package_name"));

                                // 应用名称和大小为空，认为是无效数据
                                if (item == null
                                        || TextUtils.isEmpty(item.name)
                                        || TextUtils.isEmpty(item.sizeStr)) {
                                    // Inside a do-while, continue jumps to the while test, so
                                    // moveToNext still advances and the bad row is simply dropped.
                                    continue;
                                }

                                Log.d(TAG, "name= " + item.name +
                                        " pkgName= " + item.pkgName);
                                iItems.add(item);
                            } while (mCursor.moveToNext());
                        }
                    }

                    // Here what is MSG_INSTALLED and obj is a List<InstalledAppInfo>; the handler
                    // casts obj back to that type.
                    Message message = new Message();
                    message.what = mWhat;
                    message.obj = iItems;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    // A failure while reading rows ends the branch without sending a message.
                    e.printStackTrace();
                } finally {
                    // Closed on every path, including after a caught exception.
                    if (mCursor != null) {
                        mCursor.close();
                    }
                }
                break;
            }
            case 170: {
                try {
                    Log.d(TAG, "run MSG_UPDATE");
                    Cursor cursor = null;

                    // These hold the row count, the summed size of rows that are not ignored, and
                    // the ignored row count; all stay 0 when the cursor is null or empty.
                    int mUpdateCount = 0;
                    int mMbCount = 0;
                    int mIgoreCount = 0;

                    ArrayList<Asset> tempAssetList = new ArrayList<Asset>();
                    try {
                        // Only rows with xpk equal to "0" are read, ordered by flg ascending.
                        cursor = mContext.getContentResolver().query(
                                IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
                                UPDATE_PROJECTION, "xpk=?", new String[]{"0"},
                                "flg ASC");

                        if (cursor != null && cursor.moveToFirst()) {
                            // Counts every row, ignored or not.
                            mUpdateCount = cursor.getCount();
                            do {
                                Asset pAsset = BuildAssetUtil.buildUpdateAsset(
                                        mContext, cursor);

                                // Example: three rows with flags "0", "0", "1" and sizes 10, 20, 5
                                // give mUpdateCount 3, mMbCount 30 and mIgoreCount 1.
                                if (pAsset.ignoredFlg.equals("0")) {
                                    mMbCount += pAsset.size;
                                } else {
                                    mIgoreCount++;
                                }

                                tempAssetList.add(pAsset);

                            } while (cursor.moveToNext());
                        }

                        // Closed here and nulled so the finally block doesn't close it a second
                        // time.
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // The inner catch swallows query errors, so this message still goes out with
                    // whatever rows and counts were gathered before the failure.
                    Message message = new Message();
                    message.what = mWhat;

                    Bundle bundle = new Bundle();
                    // The receiver must read these exact keys.
                    bundle.putInt("mUpdateCount", mUpdateCount);
                    bundle.putInt("mMbCount", mMbCount);
                    bundle.putInt("mIgoreCount", mIgoreCount);
                    message.setData(bundle);

                    message.obj = tempAssetList;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Columns requested for the download query in queryDownload.
     */
    private final static String[] DOWNLOADING_PROJECTION = new String[]{
            "_id", "title",
            "status",
            "current_bytes",
            "total_bytes", "uri",
            "notificationextras",
            "description",
            // 控制位
            "control"};

    private final static String[] DOWNLOADED_PROJECTION = new String[]{
            "_id", "app_name",
            "filepath",
            "install_status",
            "packagename",
            "version_code",
            "version_name", "size"};

    /**
     * Columns requested for the update query in the 170 branch.
     */
    private final static String[] UPDATE_PROJECTION = new String[]{
            "_id", "apkid",
            "apkname",
            "pkgname",
            "pubkey_hash",
            "size",
            "apk_url",
            "flg",
            "version_code",
            "version_name",
            "version_name_new"};

    /**
     * Builds one list, with download rows whose status lies outside 200–299 first and recently
     * updated installed apps after. It sends that list with what set to mWhat, which is 104 when
     * reached from run.
     */
    private void queryDownload() {
        Cursor cursorDownloading = null;
        Cursor cursorInstalled = null;
        try {
            Log.d(TAG, "queryDownload");

            // Keeps statuses below 200 or at least 300, ordered by status ascending. For example
            // 192 and 404 pass, while 200 and 299 do not.
            cursorDownloading = mContext.getContentResolver().query(
                    Downloads.Impl.CONTENT_URI, DOWNLOADING_PROJECTION,
                    "status<? OR status>=?",
                    new String[]{String.valueOf(200),
                            String.valueOf(300)},
                    "status ASC ");

            ArrayList<Asset> tempAssetList = new ArrayList<Asset>();

            // 获取下载列表数据
            if (cursorDownloading != null && cursorDownloading.moveToFirst()) {
                do {
                    Asset asset = BuildAssetUtil.buildDownloadingAsset(mContext, cursorDownloading);
                    Log.d(TAG, "Downloading name=" + asset.name);

                    // Downloads for packages that UpdateUtil.isWlanLeisureApp reports true for are
                    // left out.
                    if (!UpdateUtil.isWlanLeisureApp(mContext, asset.pkgName)) {
                        tempAssetList.add(asset);
                    }
                } while (cursorDownloading.moveToNext());
            }

            // 获取最近安装列表数据
            cursorInstalled = LocalInstalledAppInfo.getAllLocalApp(mContext
                            .getContentResolver(), false,
                    "last_update_time DESC");

            // Rows come newest first, so the loop adds apps until it meets the first one outside
            // the 15-day window.
            if (cursorInstalled != null && cursorInstalled.getCount() > 0) {
                if (cursorInstalled.moveToFirst()) {
                    do {
                        long modifyTimeMilli = cursorInstalled
                                .getLong(cursorInstalled
                                        .getColumnIndex("last_update_time"));
                        long currentTimeMilli = System.currentTimeMillis();
                        // stop at the first entry not within the last 15 days
                        if (currentTimeMilli < modifyTimeMilli
                                || (currentTimeMilli - modifyTimeMilli) > 15 * DAY_IN_MILLIS) {
                            // Example: an app updated 16 days ago differs by 1,382,400,000 ms,
                            // which is above the 1,296,000,000 limit, so the scan stops here. A
                            // timestamp later than now also stops it.
                            break;
                        }
                        Asset recnetInstalledAsset = BuildAssetUtil
                                .buildRecnetInstalledAsset(mContext,
                                        cursorInstalled);

                        // 应用名称和大小为空，认为是无效数据
                        if (recnetInstalledAsset == null
                                || TextUtils
                                .isEmpty(recnetInstalledAsset.name)
                                || TextUtils
                                .isEmpty(recnetInstalledAsset.sizeStr)) {
                            // As in the installed branch, continue still reaches moveToNext, so
                            // invalid rows are skipped without ending the loop.
                            continue;
                        }

                        tempAssetList.add(recnetInstalledAsset);
                    } while (cursorInstalled.moveToNext());
                }
            }

            Message message = new Message();
            message.what = mWhat;
            message.obj = tempAssetList;
            mHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both cursors are closed whether or not the queries succeeded.
            if (cursorDownloading != null) {
                cursorDownloading.close();
            }

            if (cursorInstalled != null) {
                cursorInstalled.close();
            }
        }
    }
}
