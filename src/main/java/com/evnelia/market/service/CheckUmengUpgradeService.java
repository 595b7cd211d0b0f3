/*
 * Asks the Umeng update agent whether a newer version of this app exists and tells the rest of the
 * app the result. Each start reads two launch flags from the intent and runs the check. The update
 * listener stores the status in UpdateUtil and a preference flag, then broadcasts the response
 * inside the app's own package. A separate download listener reacts when the agent finishes
 * downloading an APK: it shows a toast on failure, and deletes any file the package manager cannot
 * parse.
 */
package com.evnelia.market.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.weldarix.tycushotapps.R;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.iu.model.IUInfo;
import com.evnelia.market.iu.util.IncrementUpdateUtils;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.DateUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.UpdateUtil;

import java.io.File;

public class CheckUmengUpgradeService extends Service {

	private final String TAG = CheckUmengUpgradeService.class.getSimpleName();
	private HttpService mHttpService;
	private Context mContext;
	private Handler mHttpHandler;
	private boolean isFirst;
	private boolean isManulCheck;
	/**
	 * Intent extra keys read in onStart; a missing key reads as false.
	 */
	public static final String EXTRA_FIRST_LAUNCH_AFTER_INSTALL = "firstTimeAfterInstalled";
	public static final String EXTRA_MANUL_CHECK = "manul_check";

	private boolean mSelfUpdate;
	private boolean mSelfUpdateMust;
	private String mSelfUpdateMessage;
	private String mSelfUpdateUrl;
	private long updateVersionCode;
	private ImageDownloader mImagedownloader;
	private String imgUrl;
	private long endTime;
	private String feedbackNotificationText;
	private boolean mAllowedLead;
	private final int CACHE_ID_SESSION = 1;
	private final int CACHE_ID_LOG_FEEDBACK = 2;
	private final int CACHE_ID_OEM_ASSET = 3;

	private long mFirstRequestTime = 0;
	private long mResponseTime = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent leaves both flags at their previous values, which start as false.
		if (intent != null) {
			isFirst = intent.getBooleanExtra(EXTRA_FIRST_LAUNCH_AFTER_INSTALL,
					false);
			isManulCheck = intent.getBooleanExtra(EXTRA_MANUL_CHECK, false);
		}
		// Every start, including repeated ones, issues a fresh update check.
		activateUser();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void informFinished() {
		((MarketApplication) getApplication()).setUpgradeFinish(true);
	}

	private int sessionRequestCounter = 0;

	/**
	 * setPackage limits delivery to receivers in this app. The response travels as a serializable
	 * extra and may be null when the agent returned no info.
	 */
	private void notifyUpgradeAvailable(UpdateResponse updateInfo) {

		Log.d(TAG, "notifyUpgradeAvailable");
		Intent intent = new Intent();
		intent.setAction("pop_upgrade_dialog");
		intent.setPackage(mContext.getPackageName());
		Bundle bundle = new Bundle();
		bundle.putSerializable("updateInfo", updateInfo);
		intent.putExtras(bundle);
		mContext.sendBroadcast(intent);
	}

	private void umengUpdate() {
		String device_token = UmengRegistrar.getRegistrationId(this);
		Log.d(TAG, "token=" + device_token);
		// Checks run on any network and the agent's own dialog is suppressed, so the broadcast
		// below is the only prompt path.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(false);

		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				Log.d(TAG, " onUpdateReturned [[[" + "updateStatus="
						+ updateStatus);
				if (null != updateInfo) {
					Log.d(TAG, " onUpdateReturned " + "size=" + updateInfo.size
							+ " " + updateInfo.version + " "
							+ updateInfo.hasUpdate + " " + updateInfo.origin
							+ updateInfo.updateLog + updateInfo.target_size
							+ updateInfo.delta + "  isIgnore="
							+ UmengUpdateAgent.isIgnore(mContext, updateInfo));
				}
				// The status is recorded before the switch so every outcome, including unknown
				// codes, reaches UpdateUtil.
				UpdateUtil.setUpdateStatus(updateStatus);
				switch (updateStatus) {
				// Status 0 sets the preference to true and keeps the response, and status 1 sets
				// it to false. Any other code leaves the stored preference unchanged.
				case 0: // has update
					PreferenceUtil.putBoolean(mContext,
							"umeng_update_key", true);
					UmengUpdateAgent.isIgnore(mContext, updateInfo);
					UpdateUtil.setUpdateInfo(updateInfo);
					break;
				case 1: // has no update
					PreferenceUtil.putBoolean(mContext,
							"umeng_update_key", false);
					break;

				default:
					break;

				}

				// The broadcast is sent for every status, not only when an update exists.
				notifyUpgradeAvailable(updateInfo);
			}
		});
		UmengUpdateAgent.update(this);
		// The download listener is registered after update() has been called. It only matters once
		// the agent starts a download.
		UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {

			@Override
			public void OnDownloadStart() {
				Log.d("jdoe", "OnDownloadStart");
			}

			@Override
			public void OnDownloadUpdate(int progress) {
				// 当更新下载时触发
				Log.d("jdoe", "OnDownloadUpdate progress=" + progress);

			}

			@Override
			public void OnDownloadEnd(int result, String filePath) {
				Log.d("jdoe", "OnDownloadEnd result=" + result + " filePath="
						+ filePath);
				try {
					// Result 0 shows a failure toast and result 1 means a file was written. Any
					// other result is ignored.
					if (result == 0) {

						GlobalUtil.shortToast(mContext, R.string.update_fail);
					} else if (result == 1) {
						if (null != filePath) {
							File file = new File(filePath);
							if (null != file && file.exists()) {
								PackageManager manager = getPackageManager();
								// getPackageArchiveInfo returns null when the file is not a
								// readable APK. In that case the file is deleted and a parse-error
								// toast is shown.
								PackageInfo info = manager
										.getPackageArchiveInfo(
												file.getAbsolutePath(),
												0);

								if (null == info) {

									file.delete();
									GlobalUtil.shortToast(mContext,
											R.string.umeng_apk_parser_error);
									Log.d("jdoe",
											"INSTALL_FAILED_APK_PARSER_ERROR");
								} else {
									Log.d("jdoe", "[[KO//");
								}
							}
						}

					}

				} catch (Exception e) {
					// Any exception while checking the downloaded file is only printed, so the
					// listener never throws back into the agent.
					e.printStackTrace();
				}
			}

		});
	}

	private void activateUser() {

		umengUpdate();
	}

	/**
	 * The download starts only on Wi-Fi, and the result is delivered to the handler with message
	 * code 99. Without Wi-Fi nothing happens.
	 */
	private void getSplashBg(String imgUrl, Handler handler) {
		final boolean isWifiOpen = NetworkUtil.isWifiNetworkAvailable(mContext);
		if (isWifiOpen) {
			mImagedownloader.download(imgUrl, handler, 99,
					0);
			Log.d("CheckUpgradeService", "requestSplash");
		}
	}

	/**
	 * The update text gets a version line and a date line prepended only when the time is positive
	 * and the name is non-null. For example, a name "2.1" with a valid time gives the version
	 * line, newline, date line, newline, message, newline. Otherwise the message is returned
	 * unchanged.
	 */
	private String appendSelfUpdateMessage(long last_modify_time,
			String version_name, String message) {

		if (last_modify_time > 0 && version_name != null) {
			StringBuilder builder = new StringBuilder();
			String time = String.format(
					mContext.getString(R.string.update_time),
					DateUtil.format(last_modify_time, "yyyy-MM-dd"));
			String version = String.format(
					mContext.getString(R.string.update_version_name),
					version_name);
			builder.append(version);
			builder.append("\n");
			builder.append(time);
			builder.append("\n");
			builder.append(message);
			builder.append("\n");
			message = builder.toString();
		}

		return message;
	}

	/**
	 * Writes the patch info through the content resolver on a background thread, so the caller
	 * returns immediately.
	 */
	private void saveSelfIncrementUpdateInfo(final IUInfo info) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				IncrementUpdateUtils.updateIUInfo(mContext.getContentResolver(),
						info, getPackageName());
				return null;
			}
		}.execute();
	}
}
