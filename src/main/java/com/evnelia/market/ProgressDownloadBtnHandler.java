/*
 * Sets a download list row's button label, button tag and progress bar from the package's stored
 * PackageState and its installed version. setProgressDownloadBtnStatus loads the PackageInfos
 * record for asset.pkgName, reads the installed versionCode, and picks a branch. Downloading,
 * paused, failed and waiting-ignored branches call updateProgress, which queries the package's
 * download URI for current and total bytes and shows a percentage. Each branch stores a
 * "group,child,action" tag on the button. When an expected apk file is missing, the record is set
 * to a failed state, committed, and message 106 is sent to the given Handler.
 */
package com.evnelia.market;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.GlobalUtil;

import java.io.File;

public class ProgressDownloadBtnHandler {
	
	private static final String TAG = ProgressDownloadBtnHandler.class
			.getSimpleName();
	
	/**
	 * Column order matters: updateProgress reads indices 1 and 2 as downloaded and total bytes.
	 */
	private static final String[] PROJECTION = new String[3];
    static {
        PROJECTION[0] = "_id";
        PROJECTION[1] = "current_bytes";
        PROJECTION[2] = "total_bytes";
    }

	public static void updateProgress(final Context mContext, PackageInfos packageInfos, Button pause_continue,
			ProgressBar progress, TextView downloadStatus, Asset mAsset) {
        if (progress != null || downloadStatus != null) {
            // A missing record is treated as INITIAL.
            PackageState packageState = packageInfos == null ? PackageState.INITIAL : packageInfos.getState();
            if (packageState.isDownloading() || packageState.isDownloadingPaused() || packageState.isWaitingIgnored()) {
            	Cursor cursor = mContext.getContentResolver().query(packageInfos.getDownloadUri(), PROJECTION, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.getInt(0);
                    long downloaded = cursor.getLong(1);
                    long total = cursor.getLong(2);

                    int progressValue = 0;
                    // The provider may report -1 or 0 for an unknown total; the bar then shows 0.
                    if (total <= 0) {
                        progressValue = 0;
                    } else {
                        // Multiplies before the long division, so 300 of 1000 bytes gives 30 and
                        // 999 of 1000 gives 99 (truncated).
                        progressValue = (int) ((100 * downloaded) / total);
                    }
                    Object[] objs = new Object[] { Integer.valueOf(progressValue),
                            Formatter.formatFileSize(mContext, downloaded),
                            Formatter.formatFileSize(mContext, total) };
                    // A total of -1 with a known asset formats the status with zero bytes done and
                    // the asset's declared size as the total.
                    if(total == -1 && mAsset != null){
                    	Html.fromHtml(mContext
                                .getString(R.string.appstatus_downloading, "0", "0M",
                                Formatter.formatFileSize(mContext, mAsset.size)));
                    }else{
	                    Html.fromHtml(
	                                    mContext.getString(R.string.appstatus_downloading, objs));
                    }
                    progress.setProgress(progressValue);
                    // The percentage replaces the button text only while not paused or installing,
                    // so those states keep the label their caller sets.
                    if (!packageState.isDownloadingPaused() && !packageState.isInstalling()) {
                        pause_continue.setText(progressValue + "%");
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
	}
	
	public static void setProgressDownloadBtnStatus(final Context mContext,
			final int groupPosition, final int childPosition,
			final Asset asset, final Button btnDownloadCancel,
			ProgressBar mDownloadProgress, Handler mHandler) {
            PackageState packageState;
            ContentResolver contentResolver = mContext.getContentResolver();
            // Null means the provider has no record for this package yet.
            PackageInfos mPackageInfos = PackageInfos.getPackageInfo(
                    contentResolver, asset.pkgName);
            File downloadedFile;
            if (mPackageInfos == null) {
                packageState = PackageState.INITIAL;
                downloadedFile = null;
            } else {
                packageState = mPackageInfos.getState();
                downloadedFile = mPackageInfos.getDownloadedApk(contentResolver);
                mPackageInfos.getLong("_id");
            }
            boolean isUpdate = false;
            boolean isInstall = false;
            try {
                PackageManager pm = mContext.getPackageManager();
                // getPackageInfo throws NameNotFoundException for a package that is not installed.
                // The catch below then leaves both flags false, which leads to the final install
                // branch.
                PackageInfo info = pm
                        .getPackageInfo(asset.pkgName, 0);
                int vc = info.versionCode;
                // E.g. offered versionCode 12 against installed 10 marks an update.
                if (asset.versionCode > vc) {
                    isUpdate = true;
                } else {
                    isUpdate = false;
                }
                if (vc > 0) {
                    isInstall = true;
                } else {
                    isInstall = false;
                }
            } catch (Exception e) {
            }
            Log.i(TAG, "name " + asset.name + " packageState " + packageState);
            try {
                // All states with a live or resumable download share the progress-driven branches
                // below.
                if (packageState.isDownloading() || packageState.isDownloadingPaused()
                        || packageState.isWaiting() || packageState.isWaitingIgnored()
                        || packageState.isDownloadFailed()) {
                    if (packageState.isDownloading()) {
                        // downloading 。暂停下载
                        btnDownloadCancel.setText("0%");
                        updateProgress(mContext, mPackageInfos, btnDownloadCancel,
                                mDownloadProgress, new TextView(mContext), asset);
                        // Tag format is group, child and action joined by commas, e.g.
                        // "2,5,pause".
                        btnDownloadCancel.setTag(groupPosition + ","
                                + childPosition + "," + "pause");
                    } else if (packageState.isDownloadingPaused()
                            || packageState.isDownloadFailed()) {
                        // 暂停的状态。继续下载,重新下载
                        updateProgress(mContext, mPackageInfos, btnDownloadCancel,
                                mDownloadProgress, new TextView(mContext), asset);
                        // Set after updateProgress, so the continue label is what remains on the
                        // button.
                        btnDownloadCancel.setText(mContext
                                .getString(R.string.continuedownload));
                        btnDownloadCancel.setTag(groupPosition + ","
                                + childPosition + "," + "continue");
                    } else if (packageState.isWaiting()) {
                        // 等待队列
                        btnDownloadCancel.setTag(groupPosition + ","
                                + childPosition + "," + "pause");
                        btnDownloadCancel.setText(mContext
                                .getString(R.string.download_status_waiting_limit));
                        // The waiting state shows a full bar beside the waiting label.
                        mDownloadProgress.setProgress(100);
                    } else if (packageState.isWaitingIgnored()) {
                        updateProgress(mContext, mPackageInfos, btnDownloadCancel,
                                mDownloadProgress, new TextView(mContext), asset);
                        btnDownloadCancel.setTag(groupPosition + ","
                                + childPosition + "," + "continue");
                        btnDownloadCancel.setText(mContext
                                .getString(R.string.resume_wait));
                    }
                } else if (packageState == PackageState.UPDATE_WAIT) { // 更新的状态
                    // UPDATE_WAIT can only come from a non-null record, because a null record
                    // gives INITIAL, so mPackageInfos is usable in the else branch.
                    if (downloadedFile != null && downloadedFile.exists()) {
                        btnDownloadCancel.setText(R.string.update);
                        btnDownloadCancel
                                .setTag(groupPosition + "," + childPosition + "," + "update"); // 更新
                        mDownloadProgress.setProgress(100);
                    } else {
                        // The apk is gone, so the record is marked UPDATE_FAILED, written back
                        // through the resolver, and message 106 is sent.
                        mPackageInfos.setState(PackageState.UPDATE_FAILED);
                        mPackageInfos.commitChange(contentResolver);
                        mHandler.sendEmptyMessage(106);
                    }
                } else if (packageState == PackageState.INSTALL_WAIT) {// 等待安装的状态
                    if (downloadedFile != null && downloadedFile.exists()) {
                        btnDownloadCancel
                                .setText(mContext.getString(R.string.install));
                        mDownloadProgress.setProgress(100);
                        btnDownloadCancel
                                .setTag(groupPosition + "," + childPosition + "," + "install");// 安装
                    } else {
                        // Same handling as the update case, with INSTALL_FAILED.
                        mPackageInfos.setState(PackageState.INSTALL_FAILED);
                        mPackageInfos.commitChange(contentResolver);
                        mHandler.sendEmptyMessage(106);
                    }
                } else if (packageState == PackageState.SILENT_INSTALLING
                        || packageState.isInstalling()) {
                    mDownloadProgress.setProgress(100);
                    btnDownloadCancel.setText(R.string.installing);
                    btnDownloadCancel.setTag(groupPosition + "," + childPosition + ","
                            + "apk_is_installing");
                } else {
                    // No download activity: the choice between update, open and install comes from
                    // the installed-version check above.
                    if (isUpdate) { // 已安装的版本低于新版本
                        // 需要更新
                        btnDownloadCancel
                                .setTag(groupPosition + "," + childPosition + "," + "update");
                        mDownloadProgress.setProgress(100);
                        btnDownloadCancel
                                .setText(mContext.getString(R.string.update));
                    } else if (isInstall) {// 未更新的状态.需要打开
                        btnDownloadCancel
                                .setTag(groupPosition + "," + childPosition + "," + "open");
                        mDownloadProgress.setProgress(100);
                        // 设置按钮的状态信息 应该是打开的状态
                        btnDownloadCancel.setText(R.string.launch);
                        GlobalUtil.getAppLaunchIntent(
                                mContext.getPackageManager(), asset.pkgName);
                    } else {
                        // 安装
                        btnDownloadCancel.setText(mContext
                                .getString(R.string.install));
                        mDownloadProgress.setProgress(100);
                        // In this case the button reads install but the tag's action is
                        // "download".
                        btnDownloadCancel.setTag(groupPosition + ","
                                + childPosition + "," + "download");
                    }
                }
            } catch (Exception e) {
                // An exception here leaves the button with whatever text and tag were set before
                // the failure.
                e.printStackTrace();
            }
        }
}
