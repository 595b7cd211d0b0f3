/*
 * Schedules package-update and WLAN idle-time download work and runs the app's own update check
 * through the Umeng update agent. Start decisions combine a daily hour window, a per-day
 * preference record and a memory-based default for the WLAN idle switch. WLAN idle tasks live in
 * rows reached through WlanLeisureInfo: each package's completion marks its row, and when every
 * row is marked the rows are deleted, a notification may be shown and the download service is
 * stopped. Umeng results are kept in process-wide static fields or sent to a caller's Handler, and
 * a boolean preference marks a check or download in progress.
 */
package com.evnelia.market.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.AsyncTaskNotifier;
import com.evnelia.market.iu.util.InstallUtil;
import com.evnelia.market.model.Asset;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.provider.WlanLeisureInfo;
import com.evnelia.market.service.UpdatePackagesServices;
import com.evnelia.market.service.WlanLeisureDownloadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class UpdateUtil {

	private static final String TAG = UpdateUtil.class.getSimpleName();

	// 升级时间段(小时)
	static final int START_TIME = 8;
	/**
	 * Together with START_TIME, bounds the daily window 08:00 to 22:00 in local time; both ends
	 * count as inside, because only strictly earlier or strictly later times are rejected.
	 */
	static final int END_TIME = 22;
	/**
	 * Preference key holding the day of month on which startUpdatePackageService last started the
	 * update service.
	 */
	private static final String TY_DUMB_UPDATE_NOTIFY_DAY_OF_MONTH = "ty_dumb_update_notify_day_of_month";
	
	/**
	 * Stays -1 until a Umeng check without a Handler returns or umengUpdateReturned runs; static,
	 * so every caller in the process sees the same value.
	 */
	private static int updateStatus = -1;
	
	/**
	 * Null until set by the same paths as updateStatus.
	 */
	private static UpdateResponse updateInfo;

	// 记录友盟升级提示日期的键
	public static final String TY_DUMB_UPDATE_UMENG = "ty_dumb_update_umeng";

	public static int getUpdateStatus() {
		return updateStatus;
	}

	public static void setUpdateStatus(int updateStatus) {
		UpdateUtil.updateStatus = updateStatus;
	}

	public static UpdateResponse getUpdateInfo() {
		return updateInfo;
	}

	public static void setUpdateInfo(UpdateResponse updateInfo) {
		UpdateUtil.updateInfo = updateInfo;
	}

	/**
	 * 当前时间是否在 START_TIME 与 END_TIME 之间
	 * 
	 * @param context
	 * @return true(是) false(否)
	 */
	public static boolean isInTimeAreaAboutUpdatePackage(Context context) {

		boolean result = false;
		Calendar now = Calendar.getInstance();
		// Both bounds take today's date from now with minutes, seconds and milliseconds at zero,
		// so 22:00:30 is after gc2 and falls outside, while 07:59 is before gc and also falls
		// outside.
		GregorianCalendar gc = new GregorianCalendar(
				now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), START_TIME, 0);
		GregorianCalendar gc2 = new GregorianCalendar(
				now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), END_TIME, 0);
		boolean isBefore = now.getTime().before(gc.getTime());
		boolean isAfter = now.getTime().after(gc2.getTime());
		Log.i(TAG, "isInTimeAreaAboutUpdatePackage isBefore=" + isBefore
				+ " isAfter=" + isAfter);
		if (isBefore || isAfter) {
			result = false;
		} else {
			result = true;
		}

		Log.d(TAG, "isInTimeAreaAboutUpdatePackage " + result);

		return result;
	}

	/**
	 * 是否可以通知升级弹窗(防止每天频繁检查升级而频繁弹出升级的提示窗口)
	 * 
	 * @param context
	 */
	public static boolean canNotifyUpdateAvailableToday(Context context, String key) {

		// 获取最近判断可以升级包的时间(天), 该值没有存储过为: -1
		int lastCheckUpdateDay = PreferenceUtil.getInt(context, key, -1);
		// Only the day of month is compared; with nothing stored the -1 default never equals a
		// real day, so the first call returns true. Stored 15 and today 15 gives false; today 16
		// gives true.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		Log.i(TAG, "today=" + today + " lastCheckUpdateDay="+lastCheckUpdateDay);
		return lastCheckUpdateDay != today;
	}

	/**
	 * 保存检测到可以升级包的时间(天)
	 * 
	 */
	public static void storeNotifyUpdateAvailableDay(Context context, String key) {
		Log.i(TAG, "storeNotifyUpdateAvailableDay/// day=" +
				Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		// Writes the value that canNotifyUpdateAvailableToday reads back under the same key.
		PreferenceUtil.putInt(context, key,
				Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 启动升级服务
	 * 
	 * @param context
	 */
	public static boolean startUpdatePackageService(Context context, boolean update_notification_show) {

		boolean result = false;

        // The day is stored only after the service starts, so a second call on the same day
        // returns false and starts nothing.
        if (isInTimeAreaAboutUpdatePackage(context) && canNotifyUpdateAvailableToday(context,
				TY_DUMB_UPDATE_NOTIFY_DAY_OF_MONTH)) {

            Intent intent_update = new Intent(context, UpdatePackagesServices.class);
            // The flag is passed through unchanged for UpdatePackagesServices to read.
            intent_update.putExtra("update_notification_show",update_notification_show);
            context.startService(intent_update);
			storeNotifyUpdateAvailableDay(context, TY_DUMB_UPDATE_NOTIFY_DAY_OF_MONTH);

			result = true;

        }

		return result;
    }

	/**
	 * 规则： 1.非从app市场进入 2.WLAN闲时下载开关已打开
	 */

	public static boolean isInWlanLeisureDownloadMode(Context context) {

		boolean result = false;

		 if (!GlobalUtil.isStartFromActivity()
				 && isWlanLeisureSwitchOpen(context)) {
		 result = true;
		 }
		Log.d(TAG, "isInWlanLeisureDownloadMode " + result);
		return result;
	}

	/**
	 * 启动WLAN闲时下载服务
	 * 
	 * @param context
	 */
	public static void startWlanLeisureDownloadService(Context context) {

		Intent intent_update = new Intent(context,
				WlanLeisureDownloadService.class);
		context.startService(intent_update);

	}
	/**
	 * Log tag used only by the WLAN completion check below.
	 */
	private static final String LOG_TAG = "CDY";

    /**
	 * 检查WLAN下载的任务是否都已成功
	 * 
	 * @param context
	 * @param pkgName
	 */
	public static void checkWlanLeisureDownloadsSucessful(Context context,
			String pkgName, boolean installed) {
		// Returns before any query, so a null package changes no row.
		if (pkgName == null) {
			Log.d(LOG_TAG, "checkWlanLeisureDownloadsSucessful pkgName==null");
			return;
		}
		try {

			// Uses the same query flag as stopAllWlanLeisureAppDownload.
			List<Asset> list = queryWlanLeisureObject(context);
			if (list != null && list.size() > 0) {
				Log.d(LOG_TAG,
						"checkWlanLeisureDownloadsSucessful list size="
								+ list.size());
				int iSucessfulSize = 0;
				int forecSize = 0;
				
				for (int i = 0; i < list.size(); i++) {
					Asset asset = list.get(i);
					Log.d(LOG_TAG, "" + asset.name);
					if (!TextUtils.isEmpty(asset.pkgName)
							&& pkgName.equals(asset.pkgName)) {
						// The flag is set on the in-memory asset as well as in its row, so the
						// count below includes it in this same pass.
						asset.isWlanLeisureDownloadSucessful = true;
						WlanLeisureInfo.updateOneWlanLeisureObject(
								context.getContentResolver(), true, asset);

						if(installed){
							// The event is sent only when the caller reports the package installed
							// and the asset id is -500; a failure is printed and the loop goes on.
							if(asset.id == -500) {
								try {
									HashMap<String, String> paramMap = new HashMap<String, String>();
									paramMap.put("pkgName", asset.pkgName);
									CountUtils.onEvent(context, "KEY_FORCE_INSTALLED", paramMap);
									Log.i("chendy","强更安装成功给友盟发消息");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Counts rows already marked in earlier calls as well as the one matched now.
					if (asset.isWlanLeisureDownloadSucessful) {
						iSucessfulSize++;
					}
					if(asset.id == -500) {
						forecSize++;
					}
				}
				
				Log.d(LOG_TAG, "iSucessfulSize=" + iSucessfulSize);

				// The follow-up runs only when every row is marked. With three rows and two
				// marked, nothing further happens and the service keeps running.
				if (iSucessfulSize == list.size()) {

					if (InstallUtil.isTYSilentInstallServiceExists(context)) {
						// With two marked rows that both have id -500, iSucessfulSize equals
						// forecSize and no notification is shown.
						if(iSucessfulSize > forecSize){
							showNotification(context, list);
						}
					}
					// 删除已成功的任务
					delete(context.getContentResolver(),
							"update_sucessful_flg=?",
							new String[] { String.valueOf(1) });
					// Stopped only after the marked rows are deleted.
					Intent intent_update = new Intent(context,
							WlanLeisureDownloadService.class);
					context.stopService(intent_update);
				}

			} else {
				Log.d(LOG_TAG, "checkWlanLeisureDownloadsSucessful list null");
			}



		} catch (Exception e) {
			// Any failure is only printed; rows and the service are left as they were.
			e.printStackTrace();
		}
	}


    /**
     * Receives the whole queried list, not only the package just completed.
     */
    private static void showNotification(Context context, List<Asset> list) {
    	// 发送WLAN闲时下载完成的通知
		AsyncTaskNotifier.getInstance(context).showWlanLeisureDownloadsSucessfulNotification(
				context, list);
    }


    /**
	 * 插入某个应用的升级数据
	 * 
	 * @param contentResolver
	 * @param asset
	 *            需要更新的app资源信息
	 */
	public static void insertOneWlanLeisureObject(
			ContentResolver contentResolver, Asset asset) {

		// 插入数据
		WlanLeisureInfo.insertOneWlanLeisureObject(contentResolver, asset);

	}


	/**
	 * 插入某个应用强更的数据
	 * @param contentResolver
	 * @param asset
	 */
	public static void forceInsertOneWlanLeisureObject(
			ContentResolver contentResolver, Asset asset) {
		// 插入数据
		WlanLeisureInfo.insertOneWlanLeisureObject(contentResolver, asset);
	}
	/**
	 * @param contentResolver
	 * @param asset
	 */
	public static void forceUpdateOneWlanLeisureObject(ContentResolver contentResolver, Asset asset) {
		// Passes straight through to WlanLeisureInfo, which decides what is written.
		WlanLeisureInfo.forceUpdateOneWlanLeisureObject(contentResolver,asset);
	}
	/**
	 * @param context
	 */
	public static List<Asset> getForceAsset(Context context) {
		// Returns whatever WlanLeisureInfo.queryForceObject yields for this context.
		return WlanLeisureInfo.queryForceObject(context);
	}

	
	/**
	 * 
	 * @param contentResolver
	 * @param id
	 *            资源对应的ID号
	 */
	public static void deleteOneWlanLeisureObject(
			ContentResolver contentResolver, int id) {
		WlanLeisureInfo.deleteOneWlanLeisureObject(contentResolver, id);
	}
	
	
	public static void deleteOneWlanLeisureObject(
			ContentResolver contentResolver, String pkgName) {
		 // Deletes every row whose pkgname column equals the argument, not just one.
		 String whereStr = "pkgname = ?";
	        String[] whereArg = new String[] {pkgName};
		delete(contentResolver, whereStr, whereArg);
	}
	
	
	/**
	 * 清除升级列表否、成功的任务flg的指定任务
	 * 
	 * @param cr
	 * @return 被删除的任务数目
	 */
	public static int delete(ContentResolver cr, String where,
			String[] selectionArgs) {
		// The count is whatever WlanLeisureInfo.delete returns for this where clause.
		return WlanLeisureInfo.delete(cr, where, selectionArgs);

	}

	/**
	 * 清空数据库
	 * @param cr
     */
	public static int clear(ContentResolver cr){
		return WlanLeisureInfo.clear(cr);
	}

	/**
	 * @param context
	 */
	private static List<Asset> queryWlanLeisureObject(Context context) {
		// The true flag matches the query used when stopping all downloads.
		return WlanLeisureInfo.queryWlanLeisureObject(context, true);
	}

	public static void umengUpdate(final Context context, final Handler iHandler) {

		// This preference is the in-progress flag: set before a check, cleared when the check
		// answers or a download ends, and set again on download progress.
		boolean mUpdatenIng = PreferenceUtil.getBoolean(context,
				"umeng_update_ing", false);

		// A call with a Handler always runs, even while the flag is set; a call without one is
		// skipped while the flag is set.
		if (mUpdatenIng == false || iHandler != null) {

			PreferenceUtil.putBoolean(context, "umeng_update_ing", true);

			if (iHandler == null) {
				UmengUpdateAgent.setUpdateAutoPopup(false);
			}

			// Auto popup is switched off on both paths before the listener is registered.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.setUpdateAutoPopup(false);

			// Each call registers a new listener that replaces any earlier one.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {

					// The flag is cleared first, so a later call can check again even if the rest
					// of this callback fails.
					PreferenceUtil.putBoolean(context, "umeng_update_ing",
							false);

					Log.d(TAG, " onUpdateReturned [[[" + "updateStatus="
							+ updateStatus);
					if (updateInfo != null) {
						Log.d(TAG, " onUpdateReturned size="
								+ updateInfo.size + " "
								+ updateInfo.version + " "
								+ updateInfo.hasUpdate + " "
								+ updateInfo.origin + updateInfo.updateLog
								+ updateInfo.target_size + updateInfo.delta
								+ "  isIgnore="
								+  UmengUpdateAgent.isIgnore(context, updateInfo));
					}


					// A Handler receives 4 unless the status is 0 and the update is not ignored,
					// in which case it receives 5.
					int result = 4;

					switch (updateStatus) {
					case 0: // 有新的版本更新
						if (iHandler == null) {
							// Without a Handler, an already downloaded file means nothing more
							// happens here; otherwise popup is enabled, this listener is removed
							// and a silent update is started.
							File file =  UmengUpdateAgent
									.downloadedFile(context, updateInfo);

							if (file != null && file.exists()) {
								Log.d(TAG, "exists");
							} else {
								Log.d(TAG, "not exists");
								UmengUpdateAgent.setUpdateAutoPopup(true);
								UmengUpdateAgent.setUpdateListener(null);
								UmengUpdateAgent.silentUpdate(context);
							}
						} else {
							if (UmengUpdateAgent.isIgnore(context, updateInfo)) {
								result = 4;
							} else {
								result = 5;
							}
						}
						break;
					default:
						break;
					}

					if (iHandler == null) {
						// Keeps the raw status and response for later reads through the static
						// getters.
						setUpdateStatus(updateStatus);
						setUpdateInfo(updateInfo);
					} else {
						Message msg = new Message();
						// The response travels as msg.obj with the 4 or 5 code as msg.what.
						msg.obj = updateInfo;
						msg.what = result;
						iHandler.sendMessage(msg);
						// After this, canNotifyUpdateAvailableToday with TY_DUMB_UPDATE_UMENG
						// returns false for the rest of the day.
						storeNotifyUpdateAvailableDay(context,
								TY_DUMB_UPDATE_UMENG);

					}

				}
			});

			UmengUpdateAgent.update(context);

			UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
				@Override
				public void OnDownloadStart() {

					Log.d(TAG, "OnDownloadStart");
					// Progress callbacks keep the in-progress flag set for the whole download.
					PreferenceUtil.putBoolean(context, "umeng_update_ing", true);

				}

				@Override
				public void OnDownloadUpdate(int progress) {

					Log.d(TAG, "OnDownloadUpdate progress=" + progress);
					PreferenceUtil.putBoolean(context, "umeng_update_ing", true);
				}

				@Override
				public void OnDownloadEnd(int result, String filePath) {

					Log.d(TAG, "OnDownloadEnd result=" + result
							+ " filePath=" + filePath + "");
					PreferenceUtil.putBoolean(context, "umeng_update_ing",
							false);

					// Only result 1 with a non-null path is checked; a file that PackageManager
					// cannot parse as an archive is deleted.
					if (result != 0) {
						if (result == 1) {

							if (filePath != null) {

								try {

									File file = new File(filePath);
									if (file != null && file.exists()) {
										PackageManager pm = context
												.getPackageManager();
										PackageInfo info = pm
												.getPackageArchiveInfo(
														file.getAbsolutePath(),
														0);
										// 无法解析的安装包直接删除
										if (info == null) {
											file.delete();

											Log.d(TAG,
													"INSTALL_FAILED_APK_PARSER_ERROR");
										} else {
											Log.d(TAG, "[[KO//");
										}
									}

								} catch (Exception e) {
									e.printStackTrace();
								}

							}

						}

					}
				}
			});
		}
	}




	/**
	 * 修改已下载应用是否可以升级的状态
	 * 
	 * @param context
	 */
	public static void updateIgnoredSuperscript(Context context, boolean ignoredFlg) {
		
		try {
			ContentResolver contentResolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			// Sets the same value on every row whose _id is above 0.
			values.put("spare_data_2", ignoredFlg);//修改标记
			contentResolver.update(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, values, "_id>0", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		   


	public static boolean isWlanLeisureApp(Context context, String packageName){

		boolean result = false;

		// The cursor is closed on every path; the result is true when at least one row matches.
		Cursor c =
				WlanLeisureInfo.queryWlanLeisureObjectByPackageName(context, packageName);

		if(c != null
				&& c.getCount() > 0){
			result = true;
		}

		if(c != null){
			c.close();
		}

		return result;
	}


	/**
	 * 停止所有WLAN闲时任务的下载
	 * @param context
     */
	public static void stopAllWlanLeisureAppDownload(Context context) {

		try {
			List<Asset> assetList =
					WlanLeisureInfo.queryWlanLeisureObject(context, true);

			DownloadManager downloadManager = DownloadManager.getInstance(context);

			// If the stored start count is above 0 each task is paused, otherwise it is cancelled.
			int mAppStartNumber = PreferenceUtil.getInt(context, "start_app_times", 0);

			for(Asset asset: assetList){

				if(mAppStartNumber > 0) {
					downloadManager.pause(asset.pkgName, true);
				}else{
					downloadManager.cancel(asset.pkgName);
				}

			}

		}catch (Exception exp){
		}
	}

	private static long gettotalMem(){

		try {
			// Keeps only the digits of the first line and converts kB to bytes: "MemTotal: 1024000
			// kB" gives 1024000 * 1024 = 1048576000. Returns 0 on any failure.
			File file = new File("/proc/meminfo");

			FileInputStream fis = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));

			// 第一行为 MemTotal, 单位 kB
			String line = br.readLine();
			StringBuilder sb = new StringBuilder();
			for (char o : line.toCharArray()) {
				if (o >= '0' && o <= '9') {
					sb.append(o);
				}
			}
			return Long.parseLong(sb.toString()) * 1024;

		}catch (Exception exp){
			exp.printStackTrace();
		}

		return 0L;
	}


	public static boolean isWlanLeisureSwitchOpen(Context context) {
		// Stays true only if an exception is thrown before any assignment.
		boolean result = true;

		try {
			// At API 11 or below the stored choice is used with a default of false.
			if (Build.VERSION.SDK_INT <= 11) {

				result = PreferenceUtil.getBoolean(context,
						"checkbox_wlan_leisure", false);

			} else {

				long  totalMem = 0;

				// API 14 and 15 read /proc/meminfo; other levels above 11 read
				// ActivityManager.MemoryInfo.totalMem.
				if (Build.VERSION.SDK_INT == 14
						|| Build.VERSION.SDK_INT == 15) {
					totalMem = gettotalMem();
					Log.d(TAG, "4.0 totalMem="+totalMem);
				}else{

					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(mi);
					totalMem = mi.totalMem;
					Log.d(TAG, "4.0 else totalMem="+totalMem);
				}

				// 内存大于512M时默认打开
				if(totalMem - 512 * 1024 * 1024 > 0) {
					result = PreferenceUtil.getBoolean(context,
							"checkbox_wlan_leisure", true);
				}else{

					result = PreferenceUtil.getBoolean(context,
							"checkbox_wlan_leisure", false);
				}
			}
		}catch (Exception exp){
		}


		return result;
	}


	/**
	 * 发送广播供更新Fragment
	 * @param context
	 */
	public static void umengUpdateReturned(int updateStatus, UpdateResponse updateInfo, Context context) {
		// The broadcast carries no extras, so receivers must read getUpdateStatus and
		// getUpdateInfo, which is why both are set first.
		setUpdateStatus(updateStatus);
		setUpdateInfo(updateInfo);

		Intent intent = new Intent();
		intent.setAction("umeng_update_check_msg_action");
		context.sendBroadcast(intent);
	}
}
