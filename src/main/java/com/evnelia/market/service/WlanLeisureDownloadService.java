/*
 * Reads update rows whose flg and xpk columns are both "0", records each new package in the
 * leisure-download table, and hands each one to DownloadManager as a silent download, then does
 * the same for the entries WlanLeisureInfo reports as forced. onStartCommand runs one pass on an
 * AsyncTask. For each asset, startUpdate checks PackageInfos and either starts an install, leaves
 * a running download alone, or schedules a new one. mHandler is shared: it receives the reply to
 * the download-state log request sent before a fresh download, and requests to delete a recorded
 * entry.
 */
package com.evnelia.market.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.provider.WlanLeisureInfo;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.SQLUtil;
import com.evnelia.market.util.UpdateUtil;

import java.util.List;

/**
 * 悠闲下载
 * 仅进行静默下载
 *
 */

public class WlanLeisureDownloadService extends Service {
    private Context mContext;
    private final String TAG = WlanLeisureDownloadService.class.getSimpleName();
    /**
     * Columns read for each update row; doInBackground looks several up by name, so dropping one
     * it uses leaves getColumnIndex at -1 for that getter.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "apkid", "apkname",
            "pkgname", "pubkey_hash",
            "size", "apk_url",
            "flg",
            "increament_update_size",
            "increment_update_download_url",
            "version_code",
            "version_name",
            "version_name_new",};

    /**
     * Built as a field, so it binds to the looper of the main thread that constructs the service,
     * and its messages run there rather than on the AsyncTask worker. what 1 carries an
     * HttpManager.QueuedRequest, and requestId 888 matches the log call in startUpdate; what 110
     * carries an Asset whose id selects the leisure row to delete.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Log.e(TAG,"handleMessage msg.what="+msg.what);
            switch (msg.what) {
                case 1:
                    HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
                    switch (qr.requestId) {
                        case 888:
                            Log.i("zzw","addDownloadStateLogToTY list" + qr.result);
                            break;

                        default:
                            break;
                    }
                    break;

                case 110:
                    Asset asset = (Asset) msg.obj;
                    UpdateUtil.deleteOneWlanLeisureObject(getContentResolver(), asset.id);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        Log.d(TAG, "onCreate");

        try {
            // Runs once per service instance, before any start command, so this reset happens
            // before the first pass; a failure is ignored and creation continues.
            UpdateUtil.clear(getContentResolver());
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        updateAll();
        // START_NOT_STICKY means a killed process is not restarted until a new start request
        // arrives, so an interrupted pass is not retried on its own.
        return Service.START_NOT_STICKY;
    }

    /**
     * Keeps the content-provider queries and download scheduling off the main thread.
     */
    private void updateAll() {
        Log.d(TAG, "updateAllApp");
        new AsyncTask<Void, Asset, Cursor>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Cursor doInBackground(Void... params) {
                Cursor cursor = null;
                // Selects rows with flg and xpk both "0", smallest size first, so smaller
                // downloads are scheduled before larger ones.
                try {
                    // 查询
                    cursor = getContentResolver().query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, PROJECTION,
                            SQLUtil.getSelectionAnd(new String[] {"flg", "xpk"}),
                            new String[] {"0", "0"},
                            "size ASC");

                    // An empty result makes moveToFirst return false, which skips the download
                    // service and the row loop, but the forced-entry pass below still runs.
                    if (cursor != null && cursor.moveToFirst()) {
                        // 启动downloadService
                        GlobalUtil.startDownloadService(mContext);

                        // 静默更新列表
                        int iIgnoredFlg = cursor.getColumnIndex("flg");
                        int iPackageName = cursor.getColumnIndex("pkgname");
                        int iId = cursor.getColumnIndex("apkid");
                        int iPubKey = cursor.getColumnIndex("pubkey_hash");
                        int iTitle = cursor.getColumnIndex("apkname");
                        int iUrl = cursor.getColumnIndex("apk_url");
                        int iSize = cursor.getColumnIndex("size");
                        int iIUUrl = cursor.getColumnIndex("increment_update_download_url");
                        int iIUSize = cursor.getColumnIndex("increament_update_size");
                        int iversioncode = cursor.getColumnIndex("version_code");

                        // Loaded once before the loop, so rows inserted during this pass are not
                        // in it, and two rows for the same package in one query are each inserted.
                        List<Asset> assetList = WlanLeisureInfo.queryWlanLeisureObject(mContext, true);

                        do {
                            // 构造Asset对象
                            Asset mAsset = new Asset();
                            mAsset.pkgName = cursor.getString(iPackageName);
                            mAsset.id = cursor.getInt(iId);
                            mAsset.ignoredFlg = cursor.getString(iIgnoredFlg);
                            mAsset.pubkeyHash = cursor.getString(iPubKey);
                            mAsset.name = cursor.getString(iTitle);
                            mAsset.apkUrl = cursor.getString(iUrl);
                            mAsset.isUpdate = true;
                            mAsset.size = cursor.getInt(iSize);
                            mAsset.incrementUpdateSize = cursor.getInt(iIUSize);
                            mAsset.incrementUpdateDownloadUrl = cursor.getString(iIUUrl);

                            // version_code is read as text and parsed; a null or non-numeric value
                            // throws, and the outer catch then ends the loop and skips the
                            // forced-entry pass.
                            mAsset.versionCode = Integer.parseInt(cursor.getString(iversioncode));

                            Log.d(TAG, "doInBackground " + mAsset.name + "/" + mAsset.versionCode);

                            // Receives the id of the matching recorded entry, or stays -1 when
                            // there is none. Example: a recorded entry for the same package with
                            // id -500 suppresses startUpdate, while one with id 42 only prevents
                            // re-insertion and the update still starts.
                            int versionCode = -1;
                            boolean exist = false;
                            // 去重
                            if (assetList != null && assetList.size() > 0) {
                                for (int i = 0; i < assetList.size(); i++) {
                                    if (TextUtils.equals(mAsset.pkgName, assetList.get(i).pkgName)) {
                                        versionCode = assetList.get(i).id;
                                        exist = true;
                                        break;
                                    }
                                }
                            }

                            // Insert failures are ignored, so the row still reaches the preference
                            // flag and startUpdate.
                            try {
                                // 插入数据库,不存在的才插入
                                if (!exist) {
                                    UpdateUtil.insertOneWlanLeisureObject(mContext.getContentResolver(),
                                            mAsset);
                                }
                            } catch (Exception e) {
                            }

                            // 设置shard preference
                            PreferenceUtil.putBoolean(mContext, "wlan_leisure_notification", true);

                            // 已记录的条目 id 为 -500 时不更新
                            if (versionCode != -500) {
                                startUpdate(mAsset);
                            }
                        } while (cursor.moveToNext());
                    } else {
                        Log.d(TAG, "cursor null");
                    }

                    // 处理强制更新应用
                    List<Asset> forceList = WlanLeisureInfo.queryForceObject(mContext);

                    // Forced entries come from WlanLeisureInfo, not from the cursor, so they are
                    // processed even when the query found nothing; entries already marked as
                    // downloaded successfully are skipped.
                    if (forceList != null) {
                        Log.i(TAG, "forceList != null " + forceList.size());
                        for (int i = 0; i < forceList.size(); i++) {
                            Asset tempAsset = forceList.get(i);

                            if (!tempAsset.isWlanLeisureDownloadSucessful) {
                                // For forced entries the download URL is the value held in name,
                                // copied into apkUrl before scheduling.
                                tempAsset.apkUrl = tempAsset.name;
                                startUpdate(tempAsset);
                            }
                        }
                    }

                } catch (Exception e) {
                } finally {
                    // Closes the cursor on every exit, including after a swallowed exception.
                    if (cursor != null)
                        cursor.close();
                }
                return null;
            }

            // Decides by the package's tracked state: a finished download waiting for install goes
            // straight to installation, and an active or queued one is left alone. Any other known
            // state is rescheduled, and installed is set to 2 before each scheduleDownload call
            // here.
            public void startUpdate(Asset mAsset) {
                PackageState packageState = PackageInfos.getPackageState(mContext, mAsset.pkgName);

                if (packageState != null) {
                    Log.d(TAG, "packageState " + packageState + " /" + mAsset.name);

                    if (packageState.isDownloadedWaiting()) {
                        GlobalUtil.startInstall(mContext, mAsset.pkgName);
                    } else if (packageState.isDownloading() || packageState.isWaiting()) {
                    } else {
                        Log.d(TAG, "go on");
                        mAsset.installed = 2;

                        DownloadManager.getInstance(mContext).scheduleDownload(mAsset, true);
                    }
                } else {
                    Log.d(TAG, "null packageState " + mAsset.name);
                    // With no tracked state, the download starts only if SQLUtil finds no APK file
                    // already present for this asset. The log request goes out first with id 888,
                    // the id mHandler's what 1 branch checks for, and a failure there does not
                    // block the download.
                    if (!SQLUtil.apkFileAlreadExist(mContext, null, mAsset)) {
                        mAsset.installed = 2;
                        try {
                            Log.d(TAG, "静默更新 " + mAsset.name + " 加入log");
                            ClientLogger.addDownloadStateLogToTY(mContext, mAsset.pkgName,
                                    String.valueOf(mAsset.versionCode), 2, 888, mHandler,
                                    "22", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        DownloadManager.getInstance(mContext).scheduleDownload(mAsset, true);
                    }
                }
            }

            @Override
            protected void onPostExecute(Cursor result) {
                super.onPostExecute(result);

                if (result != null && !result.isClosed()) {
                    result.close();
                }
            }
        }.execute();

    }

}
