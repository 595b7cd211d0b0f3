/*
 * Reacts to three broadcasts: connectivity changes, a custom download wake-up action and Wi-Fi
 * state changes. On a connectivity change it picks one branch by network type. On mobile data it
 * stops Wi-Fi-leisure downloads, then pauses what remains and shows a warning activity. On Wi-Fi
 * it restarts leisure and paused downloads and runs an update check. With neither it pauses
 * everything. It then starts the package-update service when any network is up. Pausing and
 * resuming are followed by an "update_all_download_btn" broadcast, except where the warning
 * activity is shown instead.
 */
package com.evnelia.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.evnelia.market.activity.warning.ActivityWarning3GTip;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.UpdateTrigerUtil;
import com.evnelia.market.util.UpdateUtil;

public class DownloadReceiver extends BroadcastReceiver {
	/**
	 * Built lazily from the first Context passed to onReceive.
	 */
	SystemFacade mSystemFacade = null;
	private static final String TAG = "DownloadReceiver";


	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (mSystemFacade == null) {
			mSystemFacade = new RealSystemFacade(context);
		}

		Log.d(TAG, "onReceive action=" + action);

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Used only later, to require a connected network before the download service is
			// started.
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// Mobile is tested before Wi-Fi, so if NetworkUtil reports both, the mobile branch
			// wins.
			if (NetworkUtil.isMobileNetworkAvaliable(context)) {
				// The count is read before and after stopping leisure downloads so the warning
				// appears only for downloads left running; e.g. 3 downloading with 2 leisure gives
				// count2 = 1, so the user is warned.
				int count = GlobalUtil.getDownloadingListCount(context);
				Log.d(TAG, "MobileNetworkAvaliable count=" + count);
				if (count > 0) {
					UpdateUtil.stopAllWlanLeisureAppDownload(context);
					int count2 = GlobalUtil
							.getDownloadingListCount(context);
					Log.i(TAG, "Stop wlanleisure 剩余 " + count2);
					if (count2 > 0) {
						// Defaults to true, so an unset preference pauses downloads and warns.
						boolean isRemindNetwork = PreferenceUtil.getBoolean(context,
								"checkbox_download_only_wifi", true);
						if (isRemindNetwork) {
							DownloadManager.getInstance(context).pauseAllDownloads(false);
							Intent intent_m = new Intent(context,
									ActivityWarning3GTip.class);
							// Needed because a receiver's Context is not an Activity.
							intent_m.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent_m.putExtra("mode",
									ActivityWarning3GTip.WLAN_STOP_MODE);
							context.startActivity(intent_m);
						} else {
							Log.d(TAG,
									"MobileNetworkAvaliable background 可下载"
											+ count);
						}
					}
				}

			} else if (NetworkUtil.isWifiNetworkAvailable(context)) {
				Log.d(TAG, "isWifiNetworkAvailable");
				if (UpdateUtil.isInWlanLeisureDownloadMode(context)) {
					UpdateUtil.startWlanLeisureDownloadService(context);
				}
				if (GlobalUtil.isStartFromActivity()) {
					// Resuming runs off the main thread, where onReceive is called; the
					// button-refresh broadcast is sent only after resuming finishes.
					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... params) {
							DownloadManager.getInstance(context).resumeAllDownloads(false);
							Intent resumeIntent = new Intent(
									"update_all_download_btn");
							context.sendBroadcast(resumeIntent);
							return null;
						}
					}
		            .execute();
				}

				umengUpdate(context);
			} else {
				// With no network, downloads are paused without checking the Wi-Fi-only
				// preference.
				int count = GlobalUtil.getDownloadingListCount(context);
				Log.d(TAG, "is Wifi Network all unAvailable count=" + count);
				if (count > 0) {
					DownloadManager.getInstance(context).pauseAllDownloads(false);

					Intent intentStop = new Intent(
							"update_all_download_btn");
					context.sendBroadcast(intentStop);
				}
			}

			// Runs after whichever branch above was taken, for any available network.
			if (NetworkUtil.isNetworkAvailable(context)) {
				boolean showNotification = PreferenceUtil.getBoolean(context,
						"checkbox_push_update_available", true);
				Log.i(TAG, "isNetworkAvailable showNotification="
						+ showNotification);

				UpdateTrigerUtil.startUpdatePackageService(context,
						showNotification);
			}
			if (GlobalUtil.isStartFromActivity() && networkInfo != null && networkInfo.isConnected()) {
				GlobalUtil.startDownloadService(context);
			}
			// Logged for every connectivity broadcast, whichever branch ran.
			ClientLogger.addInfoNetworkChangeLog(context);
		} else if (action.equals("android.intent.action.DOWNLOAD_WAKEUP")) {
			// Starts the service if launched from an activity, or if background downloading is
			// allowed (default true).
			if (GlobalUtil.isStartFromActivity()
					|| PreferenceUtil.getBoolean(context, "checkbox_download_in_background", true)) {
				GlobalUtil.startDownloadService(context);
			}
		} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			int wifiState = wm.getWifiState();
			Log.i(TAG, "wifiState=" + wifiState);
			// 0 and 1 are WifiManager.WIFI_STATE_DISABLING and WIFI_STATE_DISABLED.
			if (wifiState == 0 || wifiState == 1) {// disable wifi stop download
				boolean isRemindNetwork = PreferenceUtil.getBoolean(context,
						"checkbox_download_only_wifi", true);
				Log.i(TAG, "isRemindNetwork=" + isRemindNetwork);
				if (isRemindNetwork) {
					// With mobile data up, this mirrors the mobile branch above; otherwise
					// downloads are paused silently with only a button refresh.
					if (NetworkUtil.isWifiDisconnectedAndMobileConnect(context)) {// disable
																					// wifi
																					// and
																					// open
																					// 2g
																					// or
																					// 3g
						int count0 = GlobalUtil
								.getDownloadingListCount(context);
						if (count0 > 0) {
							UpdateUtil.stopAllWlanLeisureAppDownload(context);
							int count = GlobalUtil
									.getDownloadingListCount(context);
							Log.d(TAG, "2g 3gcount=" + count);
							if (count > 0) {
								DownloadManager.getInstance(context).pauseAllDownloads(false);
								Intent intent_m = new Intent(context,
										ActivityWarning3GTip.class);
								intent_m.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent_m.putExtra("mode",
										ActivityWarning3GTip.WLAN_STOP_MODE);
								context.startActivity(intent_m);
							}
						}
					} else {
						Log.d(TAG, "not 2 3");
						int count = GlobalUtil.getDownloadingListCount(context);
						Log.d(TAG, "is Wifi Network all unAvailable count="
								+ count);
						if (count > 0) {

							DownloadManager.getInstance(context).pauseAllDownloads(false);
							Intent intentStop = new Intent(
									"update_all_download_btn");
							context.sendBroadcast(intentStop);
						}
					}
				}
			}
		}

	}

	private void umengUpdate(Context context) {
		// The second argument is passed as null.
		UpdateUtil.umengUpdate(context, null);
	}

}
