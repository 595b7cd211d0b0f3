/*
 * Keeps the market's download, installed-app, downloaded-package and ignored-package tables in
 * step with system package broadcasts and download-provider completions, and drives each finished
 * download through to installation. A completed download goes to installPackageBySystem(Uri),
 * which branches on the recorded file's extension. A .diff or .patch file is merged with the
 * installed APK on a background task and then installed. An .xpk file is queued for decompression,
 * and the "finish_decompression" action later brings the unpacked APK path back here to be
 * installed. A plain APK is checked for parseability and then installed, either through
 * GlobalUtil.installHide or through the installer and notification path. The context field, set on
 * every onReceive, is what mHandler reads when the install-log reply arrives, and every action
 * ends by broadcasting PACKAGE_STATUS_CHANGED so observers can refresh.
 */
package com.evnelia.downloads;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.BitmapCache;
import com.evnelia.market.AsyncTaskNotifier;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.NormalDownloadBtnInfoCache;
import com.evnelia.market.iu.util.IncrementUpdateUtils;
import com.evnelia.market.iu.util.InstallUtil;
import com.evnelia.market.iu.util.MergeUtils;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.LogStateBean;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.provider.DownloadedPkgInfo;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.provider.LocalInstalledAppInfo;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.service.UpdatePackagesServices;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.util.UpdateUtil;
import com.evnelia.market.widget.DialogWarning;
import com.evnelia.market.widget.TimeCounter;

import java.io.File;
import java.util.HashMap;

public class DownloadExtReceiver extends BroadcastReceiver {
    /**
     * Result codes passed to downloadProblemProcess and postInstallProcess; -1 is used when the
     * download record has no existing file on disk.
     */
    public static final int INSTALL_FAILED_APK_NOT_EXIST = -1;
    /**
     * 包解析错误
     */
    public static final int INSTALL_FAILED_APK_PARSER_ERROR = -2;
    public static final int INSTALL_FAILED_SDCARD_SPACE_NOT_ENOUGH = -3;
    /**
     * Passed to postInstallProcess by processInstallSuccess; postInstallProcess does the same
     * cleanup whatever result it receives.
     */
    public static final int INSTALL_SUCCEEDED = 1;
    /**
     * Overwritten at the start of every onReceive; mHandler reads it later, so a reply is handled
     * with whichever context was set last.
     */
    private Context context;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the receiver, so
     * handleMessage runs on that thread.
     */
    Handler mHandler = new Handler() {
    	
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// Every message is cast to QueuedRequest before what is checked, so any message posted
    		// here must carry one in obj.
    		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest)msg.obj;
    		int reqId = qr.requestId;
    		Log.e("DownloadExtReceiver", "DownloadExtReceiver="+reqId+" /"+qr.result);
    		
    		switch (msg.what) {
			// Request id 888 is the one the PACKAGE_ADDED branch passes to
			// ClientLogger.addDownloadStateLogToTY together with this handler. Its JSON reply is
			// parsed into a LogStateBean and given to GlobalUtil.handleLogState; parse failures
			// are only printed.
			case 1:
				switch (qr.requestId) {
				case 888:
					try {
						LogStateBean lsb = JsonUtils.getLogState(qr.result.toString() );
						GlobalUtil.handleLogState(context, lsb);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
    	}
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        this.context = context;
        Log.d("DownloadExtReceiver", "onReceive, intent.action: " + action + ", " + intent.getDataString());
        // The custom install action must carry the download record's URI as data; without it the
        // receiver throws instead of doing nothing.
        if (action.equals("com.evnelia.market.SYSINSTALL_APK")) {
            Uri uri = intent.getData();
            if (uri == null) {
                throw new IllegalArgumentException();
            }
            installPackageBySystem(context, uri, false);
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // The data URI of a package broadcast has the form package:<name>, so the
            // scheme-specific part is the package name.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            ContentResolver cr = context.getContentResolver();
            // A non-null record means the market has a download entry for this package; this
            // choice decides between logging the install and starting the update service below.
            PackageInfos packageInfos = PackageInfos.getPackageInfo(cr, packageName);
            // asset is dereferenced immediately with no null check, so getAssetFromPackageName is
            // expected to return an object even for packages it cannot fill in.
            Asset asset = PackageInfoUtil.getAssetFromPackageName(context, packageName);
            Log.d("DownloadExtReceiver", "ccc installed: " + asset.installed);
           // Cached download-button state and bitmaps keyed by package name and APK path are
           // evicted so the UI redraws for the new install; failures are only printed, so the
           // table updates below still run.
           try{
        	   NormalDownloadBtnInfoCache.getInstance().remove(packageName);
        	   BitmapCache bg = BitmapCache.getInstance(context);
        	   bg.removeBitmapFromCache(packageName);
        	   if(!TextUtils.isEmpty(asset.apkFilePath ))
        		   bg.removeBitmapFromCache(asset.apkFilePath );
           }catch(Exception e){
        	   e.printStackTrace();
           }
            /*
             * if packageInfos not null, log the installation; otherwise,
             * update new packages
             */
            if (packageInfos != null) {
            	// Sends install state 6 for this version with request id 888; the reply comes back
            	// through mHandler.
            	ClientLogger.addDownloadStateLogToTY(context, asset.pkgName , String.valueOf(asset.versionCode ), 6, 888, mHandler);
            	if (UpdateUtil.isInWlanLeisureDownloadMode(context)) {
                    UpdateUtil.checkWlanLeisureDownloadsSucessful(context, asset.pkgName, true);
                }
            } else {
                // The package was not installed through a market download, so
                // UpdatePackagesServices is started with its name and the notification flag.
                Intent intent_update = new Intent(context, UpdatePackagesServices.class);
                intent_update.putExtra("EXTRA_UPDATE_PACKAGE_NAME", packageName);
                intent_update.putExtra("update_notification_show", true);
                context.startService(intent_update);
                
            }

            // Runs in both cases. With a record present, it may delete the downloaded file and
            // always removes the record. Without one, it only clears downloaded-asset rows when
            // auto delete is on.
            processInstallSuccess(context, packageInfos, asset);

            // put the package into local database
            if (packageName != null && !packageName.equals(context.getPackageName())) {
                LocalInstalledAppInfo.insertOneLocalApp(context.getContentResolver(), asset,
                        PackageInfoUtil.isSystemApp(context.getPackageManager(), packageName));
            }

            // Marks the downloaded-package row for this asset as installed, whether or not a
            // download record existed.
            DownloadedPkgInfo.updateInstalledStatus(context.getContentResolver(), asset);

            // Shows the toast only for market downloads while the app was started from an activity
            // and silent install is enabled. The app name comes from the record object loaded at
            // the top of this branch.
            if (packageInfos != null) {
                if (GlobalUtil.isStartFromActivity()
                        && PreferenceUtil.getBoolean(context, "install_hide_after_download_complete",
                                false)) {
                    GlobalUtil.shortToast(context, String.format(context.getString(R.string.auto_install_success),
                            packageInfos.getString("app_name")));
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // Same flow as PACKAGE_ADDED, with three differences: the local app row is updated
            // rather than inserted, no install log or update service is started, and the package
            // is also removed from the ignored-packages table.
            String schemePart = intent.getData().getEncodedSchemeSpecificPart();
            ContentResolver cr = context.getContentResolver();
            PackageInfos packageInfos = PackageInfos.getPackageInfo(cr, schemePart);
            Asset asset = PackageInfoUtil.getAssetFromPackageName(context, schemePart);
            NormalDownloadBtnInfoCache.getInstance().remove(schemePart);
            processInstallSuccess(context, packageInfos, asset);

            // put the package into local database
            if (!schemePart.equals(context.getPackageName())) {
                LocalInstalledAppInfo.updateOneLocalApp(cr, asset, PackageInfoUtil.isSystemApp(
                        context.getPackageManager(), schemePart));
            }

            // 更新已安装记录
            DownloadedPkgInfo.updateInstalledStatus(cr, asset);

            // 从已忽略应用表中清除
            cr.delete(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, "pkgname=?",
                    new String[] {
                        StringUtil.makeSafe(schemePart)
                    });

            // 如果是wlan空闲下载，检查下载是否成功
            if (UpdateUtil.isInWlanLeisureDownloadMode(context)) {
                UpdateUtil.checkWlanLeisureDownloadsSucessful(context, schemePart, true);
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // For a removed package the local app row and ignored entry are deleted and cached
            // button state is cleared.
            String schemePart = intent.getData().getEncodedSchemeSpecificPart();
            ContentResolver cr = context.getContentResolver();
            Log.d("DownloadExtReceiver", "ACTION_PACKAGE_REMOVED schemePart:" + schemePart);
            if (schemePart != null) {
                // Everything is inside one try, so a failure in one step skips the remaining steps
                // without crashing the receiver.
                try {
                    PackageInfos packageInfos = PackageInfos.getPackageInfo(cr, schemePart);
                    if (packageInfos == null)
                        Log.d("DownloadExtReceiver", "ACTION_PACKAGE_REMOVED packageInfos null");
                    else
                        Log.d("DownloadExtReceiver", "ACTION_PACKAGE_REMOVED packageInfos");

                    NormalDownloadBtnInfoCache.getInstance().remove(schemePart);
                    LocalInstalledAppInfo.deleteOneLocalAppByPackageName(cr, schemePart);

                    // 从已忽略应用表中清除
                    cr.delete(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, "pkgname=?",
                            new String[] {
                                StringUtil.makeSafe(schemePart)
                            });

                    // For a WLAN leisure app the pending download is cancelled rather than its
                    // downloaded status being updated.
                    if (UpdateUtil.isWlanLeisureApp(context, schemePart)) {
                        DownloadManager.getInstance(context).cancel(schemePart);
                    }
                    else {
                        Asset asset = PackageInfoUtil.getAssetFromPackageName(context, schemePart);
                        Log.d("DownloadExtReceiver", "ACTION_PACKAGE_REMOVED pkg:" + asset.pkgName);
                        // After removal the asset lookup can return no package name; the removed
                        // name and version -1 are filled in so updateInstalledStatus still has a
                        // key to match on.
                        if (asset.pkgName == null) {
                            asset.pkgName = schemePart;
                            asset.versionCode = -1;
                        }
                        // 更新已安装记录
                        DownloadedPkgInfo.updateInstalledStatus(cr, asset);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (action.equals("android.intent.action.DOWNLOAD_COMPLETED")) {
            // 下载完成
            Uri uri = intent.getData();
            if (uri != null) {
                ContentResolver cr = context.getContentResolver();

                // The data URI points at the download provider's row for the finished download.
                Cursor c = cr.query(uri, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    // The status column is required and throws if absent; notificationextras
                    // carries the package name. The cursor is closed as soon as both values are
                    // read.
                    int status = c.getInt(c.getColumnIndexOrThrow("status"));
                    String pkgName = c.getString(c.getColumnIndex("notificationextras"));
                    c.close();
                    try{
                    	NormalDownloadBtnInfoCache.getInstance().remove(pkgName);
                    	Asset asset = PackageInfoUtil.getAssetFromPackageName(context, pkgName);
                    	BitmapCache bg = BitmapCache.getInstance(context);
                 	    bg.removeBitmapFromCache(pkgName);
                 	    if(!TextUtils.isEmpty(asset.apkFilePath ))
                     	    bg.removeBitmapFromCache(asset.apkFilePath );
                    }catch(Exception e){
                    	e.printStackTrace();
                    }
                    // Looked up after the cache eviction; without a market record the status is
                    // ignored, and only the logging and queue restart below happen.
                    PackageInfos packageInfos = PackageInfos.getPackageInfo(cr, pkgName);// 本地下载数据库中包下载信息
                    if (packageInfos != null) {
                        // On a successful download, the WLAN leisure check runs only when the
                        // silent-install service is absent. The record is then advanced and
                        // installed with isAutoInstall true.
                        if (Downloads.Impl.isStatusSuccess(status)) {
                            Log.d("DownloadExtReceiver",
                                    packageInfos.getString("app_name") + " download Complete." + uri + " /"
                                            + packageInfos.getString("package_name"));
                            // 如果是wlan空闲下载，检查下载是否成功
                            if (UpdateUtil.isInWlanLeisureDownloadMode(context)) {
                            	if (!InstallUtil.isTYSilentInstallServiceExists(context)) {
                            		UpdateUtil
                            		.checkWlanLeisureDownloadsSucessful(
                            				context,
                            				packageInfos.getString("package_name"),
                            				false);
						}
                            }
                            // The state change is committed to the provider before
                            // installPackageBySystem re-reads the record through its URI.
                            change2NextPackageState(packageInfos, cr);
                            installPackageBySystem(context, packageInfos.getUri(), true);
                        }
                        else {
                            // A failed download is recorded as failed; the error toast is
                            // suppressed for WLAN leisure downloads.
                            packageInfos.toFailedState();
                            packageInfos.commitChange(cr);
                            if (!UpdateUtil.isWlanLeisureApp(context, pkgName)) {
                                handleDownloadErrorStatus(context, status);
                            }
                        }
                    }
                    // Runs for every completed row, whether or not it succeeded or had a record,
                    // so the next waiting download is started each time.
                    ClientLogger.addInfoDLDoneLog(context, pkgName);
                    DownloadManager.getInstance(context).startDownloadForWaits();
                }
                
            }
            // Checked even when the intent had no URI: with nothing downloading and no activity
            // launch, the download service is stopped.
            if (GlobalUtil.getDownloadingListCount(context) == 0 && !GlobalUtil.isStartFromActivity()) {
                context.stopService(new Intent(context, DownloadService.class));
            }
        } else if (action.equals("finish_decompression")) {
            // 解压完毕，解压后的APK文件安装
            String apkFileName = intent.getStringExtra("unzip_apk_file_path");
            File apkfile = new File(apkFileName);
            ContentResolver cr = context.getContentResolver();
            Uri uri = intent.getData();
            PackageInfos packageInfos = PackageInfos.getPackageInfo(cr, uri);
            // The .xpk path has to be read before setDownloadedApk points the record at the
            // unpacked APK; otherwise the archive could no longer be found to delete.
            File xpkFile = packageInfos.getDownloadedApk(cr);
            packageInfos.setDownloadedApk(cr, apkFileName);
            if (xpkFile.exists()) {
                xpkFile.delete(); // xpk文件删除
            }
            PackageManager pm = context.getPackageManager();
            // If the unpacked APK is missing, the record is dropped as a parse error rather than
            // retried.
            if (apkfile != null && apkfile.exists()) {

                installPackageBySystem(context, apkfile, packageInfos, cr, false, pm);
            } else {
                downloadProblemProcess(context, INSTALL_FAILED_APK_PARSER_ERROR, packageInfos);
            }
        }
        // Sent after every action, including unknown ones, so listeners refresh package states.
        Intent it = new Intent("com.evnelia.market.PACKAGE_STATUS_CHANGED");
        context.sendBroadcast(it);
        // Outside an activity launch, timers are rescheduled when the "download in background"
        // preference is off.
        if (!GlobalUtil.isStartFromActivity()
                && !PreferenceUtil.getBoolean(context, "checkbox_download_in_background", true)) {
            GlobalUtil.scheduleTimers(context);
        }
    }

    /**
     * For a market download, this optionally deletes the downloaded file and its records, then
     * always removes the download record and shows the installed toast. Without a record, it only
     * clears downloaded-asset rows for the package when auto delete is on.
     */
    private void processInstallSuccess(Context context, PackageInfos packageInfos, Asset asset) {
        if (packageInfos != null) {
            File downloadFile = packageInfos.getDownloadedApk(context.getContentResolver());
            // Auto delete requires the exact version and id of the asset to be reported as
            // PACKAGE_INSTALLED, so an older or different install keeps its file.
            if (GlobalUtil.needAutoDelete(context)
                    && PackageInfoUtil.getPackageInstalledStatus(context, asset.pkgName, asset.versionCode, asset.id)
                            == PackageInfoUtil.PACKAGE_INSTALLED) {

                if (downloadFile != null) {
                    // The asset's path is replaced with the record's file so the downloaded-asset
                    // row lookup and deletion target the file this download produced.
                    asset.apkFilePath = downloadFile.getAbsolutePath();
                }
                boolean isExists = DownloadedPkgInfo.isDownloadAssetExists(context.getContentResolver(),
                        asset.apkFilePath);
                if (isExists) {
                    DownloadedPkgInfo.deleteDownloadAsset(context.getContentResolver(), asset.apkFilePath);
                }
                DownloadManager.getInstance(context).deletePackage(asset.pkgName);
            }
            postInstallProcess(context, INSTALL_SUCCEEDED, packageInfos);
        } else {
            if (GlobalUtil.needAutoDelete(context)) {
                DownloadedPkgInfo.deleteDownloadAssets(context.getContentResolver(), asset.pkgName);
            }
        }
    }

    /**
     * Only error statuses produce a toast. Status 492, 498 and 499 each have their own message,
     * and 493 through 497 share one. For example, 495 shows the HTTP message and 490 falls through
     * to the unknown-error message.
     */
    private void handleDownloadErrorStatus(Context context, int status) {
        if (Downloads.Impl.isStatusError(status)) {
            if (status == 492) {
                GlobalUtil.shortToast(context, R.string.download_file_error);
            }
            else if (status == 498) {
                GlobalUtil.shortToast(context, R.string.download_space_error);
            }
            else if (status == 499) {
                GlobalUtil.shortToast(context, R.string.download_device_error);
            }
            else if (status >= 493 && status <= 497) {
                GlobalUtil.shortToast(context, R.string.download_http_error);
            }
            else {
                GlobalUtil.shortToast(context, R.string.download_unknown_error);
            }
        }
    }

    /**
     * 安装成功后需要之后的处理
     * 
     * @param context
     * @param result
     * @param packageInfos
     */
    private void postInstallProcess(Context context, int result, PackageInfos packageInfos) {
        // The download record is deleted first, then the provider row behind its download URI
        // unless that URI belongs to the market's own download authority.
        ContentResolver cr = context.getContentResolver();
        String packageName = packageInfos.getString("package_name");
        String packageTile = packageInfos.getString("app_name");
        PackageInfos.deletePackageInfo(cr, packageName);
        Uri uri = packageInfos.getDownloadUri();
        if (uri != null && !uri.toString().startsWith("content://com.evnelia.market.download")) {
            cr.delete(uri, null, null);
        }
        boolean isWlanLeisure = UpdateUtil.isWlanLeisureApp(context, packageName);
        // Installs of WLAN leisure apps happen without the "installed" toast.
        if (!isWlanLeisure) {// 安装提示
            String chatText = packageTile + context.getString(R.string.apk_status_installed);
            GlobalUtil.shortToast(context, chatText);
        }
    }

    /**
     * Drops the download record and its provider row, like postInstallProcess. It also shows a
     * toast for a missing file, or deletes the unparseable file for a parse error.
     */
    private void downloadProblemProcess(Context context, int result, PackageInfos packageInfos) {
        ContentResolver cr = context.getContentResolver();
        String packageName = packageInfos.getString("package_name");
        PackageInfos.deletePackageInfo(cr, packageName);
        if (result == INSTALL_FAILED_APK_NOT_EXIST) {
            GlobalUtil.shortToast(context, R.string.apk_not_exist);
        }
        else if (result == INSTALL_FAILED_APK_PARSER_ERROR) {
            File file = packageInfos.getDownloadedApk(cr);
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        Uri uri = packageInfos.getDownloadUri();
        if (uri != null && !uri.toString().startsWith("content://com.evnelia.market.download")) {
            cr.delete(uri, null, null);
        }
    }

    /**
     * Moves the record to its next state and commits it to the provider in one step; every install
     * path uses this before handing the file on.
     */
    private void change2NextPackageState(PackageInfos packageInfos, ContentResolver cr) {
        packageInfos.toNextState();
        packageInfos.commitChange(cr);
    }

    /**
     * Does nothing when the URI has no download record. Otherwise it dispatches on the recorded
     * file's name.
     */
    private void installPackageBySystem(Context context, Uri uri, boolean isAutoInstall) {
        ContentResolver cr = context.getContentResolver();
        PackageInfos packageInfos = PackageInfos.getPackageInfo(cr, uri);
        if (packageInfos != null) {
            File file = packageInfos.getDownloadedApk(cr);
            PackageManager pm = context.getPackageManager();
            // The condition passes only when a file is recorded and exists; otherwise the record
            // is dropped as INSTALL_FAILED_APK_NOT_EXIST.
            if (file != null && (file == null || file.exists())) {

                // Incremental updates need the currently installed APK. If the package is not
                // installed, NameNotFoundException is printed and the record is left unchanged.
                if (file.getName().endsWith(".diff") || file.getName().endsWith(".patch")) {
                    // 增量更新
                    try {
                        String sourceApkPath = pm.getApplicationInfo(packageInfos.getPackageName(), 0).sourceDir;
                        // 空间检查：是否有足够空间进行增量更新
                        if (checkSpace(new String[]{
                                sourceApkPath, file.getAbsolutePath()
                        })) {
                            // checkSpace requires free space of at least the sum of both file
                            // sizes; for example, a 20 MB installed APK and a 5 MB diff need 25 MB
                            // free.
                            incrementUpdateInstall(context, file, sourceApkPath, packageInfos, cr, isAutoInstall, pm);
                        }
                        else {
                            // When space is too short, the record waits in INSTALL_WAIT instead of
                            // being dropped.
                            GlobalUtil.shortToast(context, R.string.merge_space_error);
                            packageInfos.setState(PackageState.INSTALL_WAIT);// 空间不足，等待安装
                            packageInfos.commitChange(cr);

                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                else if (file.getName().endsWith(".xpk")) {
                    // 解压，解压完成后继续安装
                    XpkDecompressionManager.addDecompressionTask(file.getAbsolutePath(), packageInfos);
                }

                else {
                    // getPackageArchiveInfo returns null when the file cannot be parsed as a
                    // package, so a corrupt download is deleted along with its record.
                    if (pm.getPackageArchiveInfo(file.getAbsolutePath(), 0) == null) {
                        // 文件已存在，但有可能不是一个有效的包
                        downloadProblemProcess(context, INSTALL_FAILED_APK_PARSER_ERROR, packageInfos);
                    } else {
                        installPackageBySystem(context, file, packageInfos, cr, isAutoInstall, pm);
                    }
                }
            }
            else {
                downloadProblemProcess(context, INSTALL_FAILED_APK_NOT_EXIST, packageInfos);
            }
        }
    }

    /**
     * Installs an APK already on disk. The silent path runs installHide off the main thread and
     * falls back to the manual installer dialog on failure. Otherwise the record is advanced and
     * handed to startInstallManually.
     */
    private void installPackageBySystem(final Context context, final File file, final PackageInfos packageInfos,
            final ContentResolver cr, boolean isAutoInstall, final PackageManager pm) {
        if (PreferenceUtil.getBoolean(context, "install_hide_after_download_complete", false)) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return GlobalUtil.installHide(context, file.getAbsolutePath());
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // After a failed silent install the record is advanced and the install-to-SD
                    // preference is cleared. A dialog is shown if the app was launched from an
                    // activity; otherwise a notification keyed by the record's _id is posted.
                    if (!result) { // false 静默安装失败设置等待安装
                        change2NextPackageState(packageInfos, cr);
                        Intent it = new Intent("com.evnelia.market.PACKAGE_STATUS_CHANGED");
                        context.sendBroadcast(it);
                        if (PreferenceUtil.getBoolean(context, "checkbox_install_to_sd", false)) {
                            PreferenceUtil.putBoolean(context, "checkbox_install_to_sd", false);
                        }

                        if (GlobalUtil.isStartFromActivity()) {
                            // The dialog uses the application's current context rather than the
                            // receiver's, since a dialog needs a foreground window.
                            showAutoInstallFailDialog(MarketApplication.getCurrentContext(), packageInfos, file);
                        }
                        else {
                            AsyncTaskNotifier.getInstance(context).showDownloadCompleteNotification(
                                    (int) packageInfos.getLong("_id"),
                                    context.getString(R.string.auto_install_fail_title, packageInfos.getString("app_name")),
                                    context.getString(R.string.msg_auto_install_fail), file);
                        }
                    }
                    else {
                        // A reported success is still treated as a failure when the package is
                        // missing or older than the record. For example, a record with
                        // version_code 12 and an installed version of 10 leads to the
                        // manual-install dialog.
                        String pkgName = packageInfos.getPackageName();
                        if (!PackageInfoUtil.isInstalled(context, pkgName)
                                || packageInfos.getInt("version_code") > PackageInfoUtil.getVersionCode(pm, pkgName)) {// 未安装，或者已安装版本较低
                            if (PreferenceUtil.getBoolean(context, "checkbox_install_to_sd", false)) {
                                PreferenceUtil.putBoolean(context, "checkbox_install_to_sd", false);
                            }
                            change2NextPackageState(packageInfos, cr);
                            Intent it = new Intent("com.evnelia.market.PACKAGE_STATUS_CHANGED");
                            context.sendBroadcast(it);

                            showAutoInstallFailDialog(MarketApplication.getCurrentContext(), packageInfos, file);
                        }

                    }
                    super.onPostExecute(result);
                }

            }.execute();
        }
        else {
            // The record is advanced before the installer or notification is triggered.
            change2NextPackageState(packageInfos, cr);
            startInstallManually(context, packageInfos, file, isAutoInstall);
        }
    }

    /**
     * 显示静默安装后的失败的手动安装框
     * 
     * @param context
     * @param packageInfos
     * @param file
     */
    private void showAutoInstallFailDialog(final Context context, final PackageInfos packageInfos, final File file) {
        // 根据包名获取应用名
        String pkgName = packageInfos.getPackageName();
        // The dialog is shown only when an app name can be resolved for the package; otherwise
        // nothing is displayed.
        String appName = PackageInfos.getPackageAppName(context, pkgName);
        if (!TextUtils.isEmpty(appName)) {
            DialogWarning warningDialog = new DialogWarning(context);
            warningDialog.setTitle(context.getString(R.string.install_error));
            warningDialog.setMessage(context.getString(R.string.warn_auto_install_fail, appName));
            warningDialog.setOnOkListener(R.string.manual_install, new DialogWarning.OnOkListener() {

                @Override
                public void onOk(DialogWarning warning) {
                    // Passing false here always launches the installer, skipping the
                    // canAutoInstall check.
                    startInstallManually(context, packageInfos, file, false);
                }
            });
            // The cancel button closes the dialog with no action.
            warningDialog.setOnCancelListener(R.string.show_icon_btn1_text, null);
            warningDialog.show();
        }
    }

    /**
     * 手动安装
     * 
     * @param context
     * @param packageInfos
     * @param file
     * @param isAutoInstall 是否是自动安装
     */
    private void startInstallManually(Context context, PackageInfos packageInfos, File file, boolean isAutoInstall) {
        // For automatic installs, the installer starts only if GlobalUtil.canAutoInstall allows
        // it; otherwise a "click to install" notification keyed by the record's _id is posted.
        // Manual requests always start the installer.
        if (isAutoInstall) {
            if (GlobalUtil.canAutoInstall(context)) {
                InstallUtil.startInstall(context.getApplicationContext(), packageInfos.getString("app_name"),
                        packageInfos.getString("package_name"), file, isAutoInstall, null);
            }
            else {
                AsyncTaskNotifier.getInstance(context).showDownloadCompleteNotification(
                        (int) packageInfos.getLong("_id"), packageInfos.getString("app_name"),
                        context.getString(R.string.click_to_install), file);
            }
        }
        else {
            InstallUtil.startInstall(context.getApplicationContext(), packageInfos.getString("app_name"),
                    packageInfos.getString("package_name"), file, isAutoInstall, null);
        }
    }

    /**
     * 
     * @param context
     * @param file 增量文件
     * @param sourceDir 本地包路径
     * @param packageInfos
     * @param cr
     */
    private void incrementUpdateInstall(final Context context, final File file, final String sourceDir,
            final PackageInfos packageInfos, final ContentResolver cr, final boolean isAutoInstall,
            final PackageManager pm) {

        // The merged APK is written to this directory as <package>.apk, and onPostExecute rebuilds
        // the same path from the returned name.
        final String newFileDir = MarketConstants.SDCARD_ROOT_DIR + "/ktouchstore/apk" + File.separator;
        final String packageName = packageInfos.getPackageName();

        // 进度条
        if (!TextUtils.isEmpty(packageName)) {
            // Shows a countdown sized by getMergeTime; a zero estimate starts no counter.
            long time = getMergeTime(packageName, context);
            addTimeCounter(packageName, time, R.string.increment_update_installing, context);
        } 

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                if (!TextUtils.isEmpty(packageName)) {
                    String path = newFileDir + packageName + ".apk";
                    try {
                        // Merge exceptions are only printed; the MD5 check below decides whether
                        // the output is usable.
                        if (file.getName().endsWith(".diff")) {
                            MergeUtils.mergeWithDiffFile(
                                    sourceDir,// 本地包路径
                                    path,// 生成新包路径
                                    file.getAbsolutePath());// 增量包路径
                        } else if (file.getName().endsWith(".patch")) {
                            MergeUtils.mergeWithPatchFile(
                                    sourceDir,// 本地包路径
                                    path,// 生成新包路径
                                    file.getAbsolutePath());// 增量包路径
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only a merged file that passes the MD5 check replaces the diff in the
                    // record. The diff is then deleted, and the package name is returned as the
                    // success signal.
                    if (IncrementUpdateUtils.checkApkMD5(new File(path), context, packageName)) {
                        packageInfos.setDownloadedApk(cr, path);// 原增包文件删除，生成新包文件
                        file.delete();
                        return packageName;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // 进度条
                removeTimeCounter(packageInfos.getPackageName(), context);
                // The countdown is removed first, on both success and failure.
                if (!TextUtils.isEmpty(result)) {
                    File fileAfterMerge = new File(newFileDir + result + ".apk");
                    // With both silent install and auto install after download turned off, the
                    // record is set to INSTALL_WAIT before installation continues.
                    if (fileAfterMerge.exists()) {
                        if (!PreferenceUtil.getBoolean(context, "install_hide_after_download_complete",
                                false)
                                && !PreferenceUtil.getBoolean(context,
                                        "checkbox_download_complete_auto_install", true)) {
                            packageInfos.setState(PackageState.INSTALL_WAIT);// 手动安装
                            packageInfos.commitChange(cr);
                        }
                        // Notifies observers of the ignored-packages URI so lists that show update
                        // state redraw.
                        cr.notifyChange(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, null);

                        installPackageBySystem(context, fileAfterMerge, packageInfos, cr, isAutoInstall, pm);// 继续安装
                        return;
                    }
                }
                // 增量包生成出错
                packageInfos.setState(PackageState.INITIAL);
                // Any failure is handled here: an empty package name, a failed merge or MD5 check,
                // or a missing merged file. The record is reset to INITIAL, then dropped as a
                // parse error, which also deletes its recorded file.
                packageInfos.commitChange(cr);
                cr.notifyChange(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, null);
                downloadProblemProcess(context, INSTALL_FAILED_APK_PARSER_ERROR, packageInfos);
            }
        }.execute();
    }

    /**
     * 预计增量更新时间，毫秒数
     * 
     * @ 更新时间（毫秒）＝(要更新的大小/M/2 + 5) * 1000
     * 
     * @param ipkgName
     * @return 更新时间， 毫秒
     */
    private long getMergeTime(String ipkgName, Context context) {
        // Example estimate: sizes of 30 MB and 10 MB give 40 MB, so (40 / 2 + 5) × 1000 = 25000
        // ms. Integer division means 3 MB gives (1 + 5) × 1000 = 6000 ms, and 0 bytes or no row
        // gives 0.
        long size = 0;
        Cursor _cur = context.getContentResolver().query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, new String[] {
                "size", "increament_update_size"},
                "pkgname=?", new String[] {
                    ipkgName
                }, null);
        if (_cur != null && _cur.getCount() > 0) {
            if (_cur.moveToFirst()) {
                // Column 0 is size and column 1 is increament_update_size; the two are added
                // together.
                size =  _cur.getLong(0);
                size += _cur.getLong(1);
            }
        }
        if (_cur != null) {
            _cur.close();
        }
        return size > 0 ? (size / 1024 / 1024 / 2 + 5) * 1000 : 0;
    }

    /**
     * One counter per package is kept in the application-wide map, ticking every 1000 ms. An
     * existing counter is left running, and a non-positive duration adds nothing.
     */
    private void addTimeCounter(String packageName, long millisInFuture, int msgId, Context context) {
        if (millisInFuture > 0) {
            HashMap<String, TimeCounter> timeCounters = ((MarketApplication)context.getApplicationContext())
                    .getIncrementUpdateTimeCounters();
            if (!timeCounters.containsKey(packageName)) {
                TimeCounter timeCounter = new TimeCounter(millisInFuture, 1000, context.getString(msgId),
                        packageName);
                timeCounter.start();
                timeCounters.put(packageName, timeCounter);
            }
        }
    }

    /**
     * Removes the package's counter from the shared map and cancels it; does nothing when none is
     * registered.
     */
    private void removeTimeCounter(String packageName, Context context) {
        HashMap<String, TimeCounter> timeCounters = ((MarketApplication)context.getApplicationContext())
                .getIncrementUpdateTimeCounters();
        TimeCounter t = timeCounters.remove(packageName);
        if (t != null) {
            t.cancel();
        }
    }

    /**
     * 检查sd卡剩余空间
     * 
     * @param apkPaths 至少一个路径,若只需要检查sd卡剩余空间，给一个空路径
     * @return 剩余空间是否足够
     */
    protected boolean checkSpace(String[] apkPaths) {
        // Adds up the lengths of the paths that exist, with missing files counting zero. A null or
        // empty array returns false before free space is read.
        long required = 0;
        if (apkPaths != null && apkPaths.length != 0) {
            for (String path : apkPaths) {
                File f = new File(path);
                if (f.exists()) {
                    required += f.length();
                }
            }
        }
        else {
            return false;
        }

        // Passes only when SD card free space is at least the total size of the existing files.
        if (FileUtil.getSDCardFreespace() < required) {
            return false;
        }
        else {
            return true;
        }
    }
}
