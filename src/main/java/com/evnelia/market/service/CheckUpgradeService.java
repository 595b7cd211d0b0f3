/*
 * Runs the app's server-side upgrade and startup check as a started service. Each start sends a
 * session request from a background task, and a main-thread Handler routes replies by message
 * code: response, error, or downloaded splash image. The session reply fills the self-update,
 * feedback, lead and splash fields, and several of these are persisted to preferences. It can also
 * start a Wi-Fi-only splash download and record incremental patch info. The service then either
 * hands update details to MarketApplication and broadcasts an upgrade prompt, or launches the lead
 * activity, or reports no upgrade. Failed session requests are retried through a counter shared by
 * parse errors and HTTP errors.
 */
package com.evnelia.market.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.ActivityLead;
import com.evnelia.market.activity.ActivitySplash;
import com.evnelia.market.iu.model.IUInfo;
import com.evnelia.market.iu.util.IncrementUpdateUtils;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.model.Asset;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.DateUtil;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class CheckUpgradeService extends Service {

	private HttpService mHttpService;
	private Context mContext;
	private Handler mHttpHandler;
	private boolean isFirst;
	private boolean isManulCheck;
	/**
	 * Intent extra keys; a missing key reads as false.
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
	/**
	 * Request ids used to tell replies apart in processHttpResponse. Replies carrying
	 * CACHE_ID_LOG_FEEDBACK match no case there and are dropped.
	 */
	private final int CACHE_ID_SESSION = 1;
	private final int CACHE_ID_LOG_FEEDBACK = 2;
	private final int CACHE_ID_OEM_ASSET = 3;

	/**
	 * Both times are in milliseconds and measure one session round trip.
	 */
	private long mFirstRequestTime = 0;
	private long mResponseTime = 0;
	/**
	 * Shared by parse and HTTP failures and never reset, so one service instance gets three
	 * retries in total.
	 */
	private int sessionRequestCounter = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;

		mHttpService = HttpService.getInstance(this);
		// The Handler is built in onCreate without a Looper, so it binds to the main thread. All
		// replies are therefore processed there.
		mHttpHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Message codes with no case here are ignored.
				switch (msg.what) {
				case 1: // http response
					processHttpResponse(msg);
					break;
				case 0: // http error
					processHttpError(msg);
					break;
				case 99: // splash image downloaded
					processImageResponse(msg);
					break;
				}
			}
		};
		mImagedownloader = ((MarketApplication) getApplication())
				.getImageDownloader();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			isFirst = intent.getBooleanExtra(EXTRA_FIRST_LAUNCH_AFTER_INSTALL,
					false);
			isManulCheck = intent.getBooleanExtra(EXTRA_MANUL_CHECK, false);
		}
		// Each start sends a new session request, even if an earlier one is still pending.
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

	protected void processHttpResponse(Message msg) {
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;

		switch (qr.requestId) {
		case CACHE_ID_SESSION: {
			try {
				Log.i("responed", (String) qr.result);

				// For example, a request sent at 1000 and handled at 1450 gives 450 ms.
				mResponseTime = System.currentTimeMillis() - mFirstRequestTime;

				JSONObject jsonObject = new JSONObject((String) qr.result);

				// getString and getBoolean throw when their key is missing, which jumps to the
				// retry path. Keys read through has or opt are optional.
				mSelfUpdateMessage = jsonObject.getString("selfUpdateMessage");

				mSelfUpdate = jsonObject.getBoolean("selfUpdate");
				// If the key is absent, the value from an earlier reply is kept.
				if (jsonObject.has("selfUpdateMust")) {
					mSelfUpdateMust = jsonObject
							.getBoolean("selfUpdateMust");
				}

				mSelfUpdateUrl = jsonObject.getString("selfUpdateUrl");

				// An empty text is not saved, so the previously stored text remains.
				if (jsonObject.has("feedbackNotificationText")) {
					if (!jsonObject.getString("feedbackNotificationText")
							.equals("")) {
						feedbackNotificationText = jsonObject
								.getString("feedbackNotificationText");
						PreferenceUtil.putString(mContext,
								"feedbackNotificationText",
								feedbackNotificationText);
					}
				}
				// Only the exact string "yes" allows the lead. A missing key yields an empty
				// string, which gives false.
				mAllowedLead = StringUtil.equals(
						jsonObject.optString("allowedLead"), "yes");

				if (jsonObject.has("versionCode")) {

					updateVersionCode = jsonObject.getLong("versionCode");
					// A newer version replaces the stored one and resets update_time to 0, which
					// reopens the prompt gate further down. For example, with 40 stored and 41
					// received, 41 is stored and update_time becomes 0. Receiving 40 again changes
					// nothing.
					if (updateVersionCode > PreferenceUtil.getLong(mContext,
							"update_version", 0)) {
						PreferenceUtil
								.putLong(mContext,
										"update_version",
										updateVersionCode);
						PreferenceUtil.putInt(mContext,
								"update_time", 0);
					}
				}

				imgUrl = jsonObject.getString("imgUrl");

				// An empty value keeps the previous endTime. A non-numeric value throws and takes
				// the retry path.
				String endTimeStr = jsonObject.getString("endTime");
				if (!TextUtils.isEmpty(endTimeStr)) {
					endTime = Long.parseLong(endTimeStr);
				}
				android.util.Log.d("CheckUpgradeService", "timeDelta:"
						+ (endTime - System.currentTimeMillis()) + " imgUrl:"
						+ imgUrl);
				// A download is requested only for a campaign that ends later than the last saved
				// one, is still running, and has an image URL. For example, with splashEnd 500,
				// endTime 900 and now 700, the download is requested.
				if ((endTime > PreferenceUtil.getLong(mContext,
						"splashEnd", 0))
						&& (endTime > System.currentTimeMillis())
						&& !TextUtils.isEmpty(imgUrl)) {
					getSplashBg(imgUrl, mHttpHandler);
				}

				if (mSelfUpdate) {
					final long last_modify_time = jsonObject
							.optLong("last_modify_time");
					final String version_name = jsonObject
							.optString("version_name");

					mSelfUpdateMessage = appendSelfUpdateMessage(
							last_modify_time, version_name, mSelfUpdateMessage);

					// A missing size is stored as 0.
					final int apk_size = jsonObject
							.optInt("apk_size");
					PreferenceUtil.putInt(mContext,
							"self_complete_update_size",
							apk_size);

					final int iu_size = jsonObject
							.optInt("patch_size");
					// Patch details are saved only when the server reports a positive patch size.
					if (iu_size > 0) {
						IUInfo iuInfo = new IUInfo();
						iuInfo.size = iu_size;
						iuInfo.downloadUrl = jsonObject
								.optString("patch_url");
						iuInfo.to_md5 = jsonObject
								.optString("to_md5");
						PreferenceUtil.putString(mContext,
								"self_increment_update_url",
								iuInfo.downloadUrl);
						PreferenceUtil.putInt(mContext,
								"self_increment_update_size",
								iu_size);
						PreferenceUtil.putString(mContext,
								"self_increment_update_new_apk_md5",
								iuInfo.to_md5);

						saveSelfIncrementUpdateInfo(iuInfo);
					}
				}
				if (jsonObject.has("enableTrace1") && jsonObject.getBoolean("enableTrace1") == true) {
					GlobalUtil.startNetworkTraceTimer(mContext);
				}
				// Logged with the measured round trip and the server's time, which is 0 if absent.
				ClientLogger.addInfoAPIResponseTimeLog(
						getApplicationContext(),
						mResponseTime,
						jsonObject.optLong("servertime"));

			} catch (Exception e) {
				e.printStackTrace();
				// Counter values 0, 1 and 2 trigger a retry. The break skips the decision code and
				// stopSelf, so the service stays alive for the next reply. On the fourth failure,
				// execution falls through and decides using whatever fields were set before the
				// exception.
				if (sessionRequestCounter++ < 3) {
					activateUser();
					break;
				}
			}

			if (mSelfUpdate) { // 有自升级时，不播放引导动画
				// A reported self-update that is not newer than the installed version counts as no
				// upgrade. For example, installed 42 and reply 42 sends a feedback log request
				// instead.
				if (updateVersionCode <= PackageInfoUtil
						.getSelfVersionCode(mContext)) {
					mHttpService.getFeedbackLog(mSelfUpdate, updateVersionCode,
							CACHE_ID_LOG_FEEDBACK, mHttpHandler);
					notifyNoUpgrade();
				} else {
					final MarketApplication application = (MarketApplication) this
							.getApplication();
					application.setSelfUpdate(mSelfUpdate);
					application.setSelfUpdateMust(mSelfUpdateMust);
					application.setSelfUpdateMessage(mSelfUpdateMessage);
					application.setSelfUpdateUrl(mSelfUpdateUrl);
					// A mandatory update is persisted together with the installed version code, in
					// addition to being held in the application object.
					if (mSelfUpdateMust) {
						// activate self mandatory update when start
						PreferenceUtil.putBoolean(mContext,
								"forceUpgrade",
								mSelfUpdateMust);
						PreferenceUtil.putString(mContext,
								"forceUpgradeURl",
								mSelfUpdateUrl);
						PreferenceUtil.putString(mContext,
								"UpgradeMessage",
								mSelfUpdateMessage);
						PreferenceUtil.putInt(mContext,
								"oldVersion",
								PackageInfoUtil.getSelfVersionCode(mContext));
					}

					// In this branch the lead is only flagged on the application and no activity
					// is started here.
					int showedCount = PreferenceUtil.getInt(mContext,
							"showed_count", 0);
					final boolean is_show_lead = showedCount == 0
							&& mAllowedLead;
					if (is_show_lead) {
						application.setLeadUser(true);
					}

					// The prompt is broadcast for manual checks, or while update_time is below 3.
					// update_time is reset to 0 above whenever a newer version arrives.
					if (isManulCheck
							|| PreferenceUtil
									.getInt(mContext,
											"update_time", 0) < 3) {
						notifyUpgradeAvailable();
					}
				}
			} else {
				// Without a self-update, a first-time user who is allowed the lead gets
				// ActivityLead. Only the other branch calls informFinished.
				int showedCount = PreferenceUtil.getInt(mContext,
						"showed_count", 0);
				final boolean is_show_lead = showedCount == 0 && mAllowedLead;
				if (is_show_lead) {
					android.util.Log.e("checkUpgradeservice",
							"show_lead_no_update");
					Intent intent = new Intent();
					// NEW_TASK is needed because the activity is started from a service context
					// rather than an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(mContext, ActivityLead.class);
					((MarketApplication) getApplication()).setLeadUser(true);
					startActivity(intent);
				} else {
					informFinished();
					notifyNoUpgrade();
				}
			}
			// Reached after every session reply unless a retry was issued.
			stopSelf();
			break;
		}

		case CACHE_ID_OEM_ASSET: {
			// Stores the asset's name and package under the splash screen's preference keys.
			Asset asset = JsonUtils.getDetailedAsset(mContext,
					(String) qr.result, "");
			PreferenceUtil.putString(mContext, ActivitySplash.OEM_TITLE,
					asset.name);
			PreferenceUtil.putString(mContext,
					ActivitySplash.OEM_PACKAGE_NAME, asset.pkgName);
			break;
		}
		}
	}

	/**
	 * The broadcast is package-scoped and carries no extras, because the details were already
	 * stored in MarketApplication.
	 */
	private void notifyUpgradeAvailable() {
		Intent intent = new Intent();
		intent.setAction("pop_upgrade_dialog");
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	private void notifyNoUpgrade() {
		// Automatic checks stay silent; only a manual check gets an explicit "no upgrade"
		// broadcast.
		if (isManulCheck) {
			Intent intent = new Intent();
			intent.setAction("no_upgrade");
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
		}
	}

	protected void processImageResponse(Message msg) {
		// A null result resets splashEnd to 0. Any later reply with a future endTime then passes
		// the splash check again and retries the download.
		if (msg.obj == null) {
			PreferenceUtil.putLong(mContext, "splashEnd",
					0);
			return;
		} else {

			final ImageDownloader.ImageResponse response = (ImageDownloader.ImageResponse) msg.obj;
			if (null != response.bitmap) {
				// JPEG compression and file writing run off the main thread.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						saveSplashBg(response.bitmap);
						return null;
					}
				}.execute();
			}
		}
	}

	protected void processHttpError(Message msg) {

		// Errors for other requests are ignored. A session error is retried up to three times,
		// after which the check finishes.
		if (msg.obj instanceof HttpManager.QueuedRequest
				&& ((HttpManager.QueuedRequest) msg.obj).requestId != CACHE_ID_SESSION) {
			return;
		}
		// A non-QueuedRequest error object also reaches this point and counts as a session
		// failure.
		if (sessionRequestCounter++ < 3) {
			activateUser();
			return;
		}
		informFinished();
		notifyNoUpgrade();
		stopSelf();
	}

	/**
	 * The request is sent from a background task. mFirstRequestTime is set just before it, so the
	 * measured time covers only the network round trip.
	 */
	private void activateUser() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				mFirstRequestTime = System.currentTimeMillis();

				mHttpService.getCreateTYSession(CACHE_ID_SESSION,
						mHttpHandler);
				return null;
			}
		}.execute();

	}

	private void getSplashBg(String imgUrl, Handler handler) {
		final boolean isWifiOpen = NetworkUtil.isWifiNetworkAvailable(mContext);
		if (isWifiOpen) {
			mImagedownloader.download(imgUrl, handler, 99,
					0);
			Log.d("CheckUpgradeService", "requestSplash");
		}
	}

	/**
	 * splashEnd is updated before the image file is written.
	 */
	private void saveSplashBg(Bitmap bitmap) {

		PreferenceUtil.putLong(mContext, "splashEnd",
				endTime);
		File splashBgDir = FileUtil.getSplashCacheDir(mContext);
		Log.d("CheckUpgradeService", "splashBgDir: " + splashBgDir);
		// Uses one fixed file name, so each new splash overwrites the previous one.
		final File splashBg = new File(splashBgDir.getAbsoluteFile()
				+ "/splash_bg");
		try {
			// The image is written only when createFile reports success.
			if (FileUtil.createFile(splashBg)) {
				Log.d("CheckUpgradeService", splashBg.getPath()
						+ "  name:" + splashBg.getName());
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(splashBg);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepends formatted version and date lines to the server message only when the time is
	 * positive and the name is non-null. Otherwise the message is returned unchanged.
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
	 * Persists the incremental patch info through the content resolver on a background thread.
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
