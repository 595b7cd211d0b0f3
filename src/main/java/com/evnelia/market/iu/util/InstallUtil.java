/*
 * Chooses how to install a downloaded APK and offers helpers to schedule downloads and test
 * whether an app is in the foreground. When the package probed by isTYSilentInstallServiceExists
 * is present, installs go through doSilentInstall, which marks the PackageInfos row
 * SILENT_INSTALLING and starts SilentInstallService with the APK path. Otherwise the system
 * installer is opened with a VIEW intent, unless installs from outside the market are disallowed
 * (a warning dialog is shown if the preference allows it) or the wlan_leisure_notification
 * preference is set. startInstall also sends already-installed packages through the signature
 * checker, while realStartInsatll does not.
 */
package com.evnelia.market.iu.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.SignatureCheckerNew;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.service.SilentInstallService;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.UpdateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InstallUtil {
	
	/**
	 * 检测泰宇的静默安装sevice是否存在。
	 * @param mContext
	 * @return 泰宇的静默安装sevice存在，返回true;不存在，返回false.
	 */
	public static boolean isTYSilentInstallServiceExists(Context mContext) {
		// Any failure, including the package being absent, gives false.
		try {
			ApplicationInfo info = mContext.getPackageManager()
					.getApplicationInfo(
							"cn.weldarix.silentinstall",
							PackageManager.GET_SERVICES);
			if(info!=null){
				return true;
			}else{
				return false;
			}
			
		}catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Opens the system package installer for the file in a new task, or only warns when installs
	 * from outside the market are disallowed.
	 */
	public static void doNormalInstall(Context context, File file){
		if (! GlobalUtil.allowInstallNonMarketApps(context)) {
			if (PreferenceUtil.getBoolean(context,
					"check_market_not_allow_install",
					true)) {
				GlobalUtil.secureDialogWarning(context);
			}
			return;
		}
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}


	/**
	 * Returns false for an empty name or on any exception.
	 */
	public static boolean isRunningApp(Context context, String mPkgName) {
		boolean result = false;
		try {
			if (TextUtils.isEmpty(mPkgName)) {
				return result;
			}
			ActivityManager am = (ActivityManager)
					context.getSystemService(Context.ACTIVITY_SERVICE);
			// On SDK 21 and above, collects the packages of every process with foreground
			// importance. Below that, it compares against the top activity of the single most
			// recent task.
			if (Build.VERSION.SDK_INT > 20) {
				ArrayList<String> activePackages = new ArrayList<String>();
				List<ActivityManager.RunningAppProcessInfo> processInfos = am
						.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo processInfo :
						processInfos) {
					if (processInfo.importance == ActivityManager
							.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						activePackages.addAll(Arrays.asList
								(processInfo.pkgList));
					}
				}
				if (activePackages != null) {
					for (String activePackage : activePackages) {
						Log.i("zzw", "isRunningApp activePackage " +
								activePackage);
						if (activePackage.equals(mPkgName)) {
							result = true;
							break;
						}
					}
				}
			} else {
				List<ActivityManager.RunningTaskInfo> runningTasks = am
						.getRunningTasks(1);
				ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks
						.get(0);
				ComponentName cn = runningTaskInfo.topActivity;
				String pkg = cn.getPackageName();
				if (TextUtils.isEmpty(pkg)) {
					return result;
				}
				// Both names are trimmed before comparing.
				result = TextUtils.equals(pkg.trim(), mPkgName.trim());
				Log.i("chendy", "isRunningApp pkg:" + pkg + " nip:" +
						mPkgName + " result=" + result);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * An auto-install of the market itself is dropped when it was started from an activity. If the
	 * target app is in the foreground, the install is skipped; in WLAN leisure mode with
	 * notifications on, its pending update row is also deleted and reported as not successful. An
	 * exception during these checks falls through to the install.
	 */
	private static void doSilentInstall(Context context, String title, String 
			packageName, File file, boolean isAutoInstall) {
        try {
        	if(MarketConstants.PACKAGE_NAME_PNAME.equals(packageName) && GlobalUtil.isStartFromActivity()){
        		Log.d("chendy", "doSilentInstall packageName equals self isAutoInstall=" + isAutoInstall);
        		if(isAutoInstall){
        			return;
        		}
        	}
        	boolean isRunning = isRunningApp(context, packageName);
			if (isRunning) {
				if(UpdateUtil.isInWlanLeisureDownloadMode(context) && PreferenceUtil.getBoolean(context, "wlan_leisure_notification", false)){
					String where = "pkgname = ?";
	    			String[] whereArg = new String[] {packageName};
					UpdateUtil.delete(context.getContentResolver(), where, whereArg);
					UpdateUtil.checkWlanLeisureDownloadsSucessful(context, packageName, false);
				}
				return;
			}
		} catch (Exception e) {
			Log.d("chendy", "doSilentInstall update self e:" + e.getMessage());
		}
		// The state is committed before the service starts, so observers of the row see
		// SILENT_INSTALLING first.
		PackageInfos packageInfos = PackageInfos.getPackageInfo(context.getContentResolver(),packageName);
		if(packageInfos!=null){
        	Log.d("chendy", "doSilentInstall packageInfos commitChange");
			packageInfos.setState(PackageState.SILENT_INSTALLING);
			packageInfos.commitChange(context.getContentResolver());
		}else{
			Log.d("chendy", "doSilentInstall packageInfos null");
		}
		
		Intent intent = new Intent(context,SilentInstallService.class);
		if(title!=null){
			intent.putExtra("installing_apk_title", title);
		}
		intent.putExtra("com.evnelia.market", packageName);
		intent.putExtra("installing_apk_path", file.getAbsolutePath());
		Log.d("CDY", "title=" + title + " path=" + file.getAbsolutePath());
		context.startService(intent);
	}
	/**
	 * Schedules without the user toast that the overload below shows.
	 */
	public static void addDownloadAndInstallRequest(Context mInnerContext, Asset asset) {
		DownloadManager.getInstance(mInnerContext).scheduleDownload(asset);
	}
	/**
	 * The toast appears only when started from an activity.
	 */
	public static void addDownloadAndInstallRequest(Context mInnerContext, Asset asset, boolean noNetworkRemind) {
		if(GlobalUtil.isStartFromActivity()){
			GlobalUtil.shortToast(mInnerContext,new StringBuilder(String.valueOf(asset.name))
					.append(mInnerContext.getString(R.string.download_scheduled)).toString());
		}
		DownloadManager.getInstance(mInnerContext).scheduleDownload(asset, noNetworkRemind);
	}
	
	/**
	 * For an already-installed package, a signature check runs first and reports its result to
	 * mInnerHandler. A package that is not installed goes straight to the system installer.
	 */
	public static void startInstall(Context context, String title, String packageName, File file,boolean isAutoInstall, Handler mInnerHandler) {
		if (Uri.fromFile(file) != null) {
			if(!isTYSilentInstallServiceExists(context)){
				boolean isShow = PreferenceUtil.getBoolean(context, "wlan_leisure_notification", false);
				if(!isShow){
					if (!GlobalUtil.allowInstallNonMarketApps(context)) {
						if (PreferenceUtil.getBoolean(context,
								"check_market_not_allow_install",
								true)) {
							GlobalUtil.secureDialogWarning(context);
						}
					}else{
						if(PackageInfoUtil.isInstalled(context, packageName)){
							Asset verifyAsset = new Asset();
							verifyAsset.name = title;
							verifyAsset.pkgName = packageName;
							verifyAsset.signatureChecked = false;
							// The file length is passed to the checker as an int size.
							verifyAsset.size = (int)file.length();
							Toast.makeText(context, new StringBuilder(String.valueOf(title)).append(context.getString(R.string.signature_checking)).toString(), Toast.LENGTH_SHORT).show();
							SignatureCheckerNew signatureChecker = ((MarketApplication)context.getApplicationContext()).getSignatureChecker();
							signatureChecker.checkSignature(context, verifyAsset, file.getAbsolutePath(), mInnerHandler);
						}else{
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							intent.addCategory("android.intent.category.DEFAULT");
							intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}
				}
			}else{
				doSilentInstall(context, title, packageName, file, isAutoInstall);
			}
		}
	}
	/**
	 * Routes like startInstall but skips the signature check and uses doNormalInstall.
	 */
	public static void realStartInsatll(Context context, String title, String
			packageName, File file,boolean isAutoInstall){
		Log.d("zzw", "startInstall title=" + title + " packageName="
				+ packageName + " isAutoInstall " + isAutoInstall);
		if (Uri.fromFile(file) != null) {
			if(!isTYSilentInstallServiceExists(context)){
				boolean isShow = PreferenceUtil.getBoolean(context,
						"wlan_leisure_notification", false);
				if(!isShow) {
					doNormalInstall(context, file);
				}
			}else{
				doSilentInstall(context, title, packageName, file, isAutoInstall);
			}
		}
	}
	
	/** 检查空间是否足够 */
	private static boolean isSpaceAvailable(File file) {
		// Requires the file length plus 3145728 bytes (3 MiB) of free space, taken from the SD
		// card when it is mounted. A 1,000,000-byte file needs 4,145,728 free. A null or missing
		// file gives false.
		if (file != null && file.exists()) {
			long freeSize = 0L;
			if (FileUtil.isSDCardMounted()) {
				freeSize = FileUtil.getSDCardFreespace();
			} else {
				freeSize = FileUtil.getSystemFreespace();
			}
			long needSize = file.length() + 3145728L;
			Log.d("CDY", "isSpaceAvailable needSize=" + needSize + " freeSize=" + freeSize);
			if (needSize <= freeSize) {
				return true;
			}
		}
		return false;
	}
}
