/*
 * Builds a set of common request parameters that describe the device and the app, and appends them
 * to a URL. A single lazily created instance gathers the values once, in init: OS release, IMEI,
 * manufacturer and model, the app id from manifest meta-data, and a device identifier called the
 * cuid. The cuid comes from the app's SharedPreferences cache when present; otherwise createCuid
 * checks system settings, then an encrypted file on external storage, and finally hashes the IMEI,
 * Android id and a random UUID. appendParams URL-encodes these values and encrypts the client id
 * with the cuid through Crypto.encryptText.
 */
package com.zendalia.data.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * 公共参数生成类
 */
public class CommonInfoProducer {

	final static private Logger logger = Logger.getLogger("CommonInfoProducer");

	private Context context = null;
	private String appId = "";
	private String channelId = "20006a"; // 渠道号
	private String systemVersion = ""; // 系统版本
	private String sdkVersion = "1.0.6"; // sdk版本号
	private String clientId = ""; // 设备的IMEI或者平台标识
	private String deviceInfo = ""; // 设置信息：可由(model)和(manufacturer)拼成
	private String cuid = ""; // 获取到的cuid就存储和获取

	private static CommonInfoProducer instance = null;
	
	private String model;
	private String manufacturer;
	private CommonInfoProducer(Context context) {
		this.context = context;
		init();
	}

	/**
	 * 获得单实例类
	 */
	public synchronized static CommonInfoProducer getInstance(Context context) {
		// The context from the first call is kept for the life of the process; contexts passed in
		// later calls are ignored.
		if (instance == null) {
			instance = new CommonInfoProducer(context);
		}
		return instance;
	}

	/**
	 * This throws instead of returning false. createCuid therefore aborts with a SecurityException
	 * when a permission is missing, and init, which calls it whenever the cache is empty, does not
	 * catch that exception.
	 */
	private static void requirePermission(Context context, String permission) {
		if (!hasPermission(context, permission)) {
			throw new SecurityException("Permission Denial: requires permission " + permission);
		}
	}

	private void saveSetting(final String key, final String value) {
		// Without WRITE_SETTINGS the write is skipped silently, so the cuid is then kept only in
		// the preferences cache and the external file.
		if (hasPermission(context, "android.permission.WRITE_SETTINGS")) {
			try {
				Settings.System.putString(context.getContentResolver(), key, value);
			} catch (Exception e) {
				logger.debug("Settings.System.getString or putString failed", e);
			}
		}
	}

	/**
	 * 获取android id
	 */
	public static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
		if (TextUtils.isEmpty(androidId)) {
			return "";
		} else {
			return androidId;
		}
	}

	private static boolean hasPermission(Context context, final String permission) {
		// Checks the permission of the current IPC caller, or of this app when no IPC is being
		// handled.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	//URL编码
	private String urlEncode(final String s) {
		String u = s;
		try {
			// If encoding fails, the unencoded string is returned.
			u = URLEncoder.encode(u, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return u;
	}

	//初始化相关信息，版本号，设备厂商信息，应用id等信息
	private synchronized void init() {
		systemVersion = Build.VERSION.RELEASE;
		if (TextUtils.isEmpty(systemVersion)) {
			systemVersion = "0.0";
		} else {
			systemVersion = systemVersion.replace("_", "-");
		}

		clientId = getImei();

		if (TextUtils.isEmpty(clientId)) {
			clientId = "0";
		}

		model = Build.MODEL;
		if (TextUtils.isEmpty(model)) {
			model = "NUL";
		} else {
			// Underscores become hyphens because deviceInfo below joins the parts with an
			// underscore.
			model = model.replace("_", "-");
		}

		 manufacturer = Build.MANUFACTURER;
		if (TextUtils.isEmpty(manufacturer)) {
			manufacturer = "NUL";
		} else {
			manufacturer = manufacturer.replace("_", "-");
		}

		// For manufacturer "Acme" and model "A_1" this gives "Acme_A-1"; an empty part becomes
		// "NUL".
		deviceInfo = manufacturer + "_" + model;

		SharedPreferences sharedPreferences = context.getSharedPreferences("hj_datasdk_settings", Context.MODE_PRIVATE);
		// A cached cuid takes priority, so createCuid and its permission checks run only while
		// this cache is empty.
		String cuidCache = sharedPreferences.getString("hj_cuid_cache", "");
		if (!TextUtils.isEmpty(cuidCache)) {
			cuid = cuidCache;
		} else {
			cuid = createCuid();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("hj_cuid_cache", cuid);
			// commit writes synchronously, so the value is stored before init returns.
			editor.commit();
		}
		
		try {
			//从meta-data读取当前AppId
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(appInfo!=null){
				Bundle metaData = appInfo.metaData;
				if(metaData!=null){
					Object appIdValue = metaData.get("APP_MONITOR_APPID");
					if(appIdValue!=null){
						appId=appIdValue.toString();
					}
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Falls back to "0000" when the meta-data is missing or the package lookup failed.
		if (TextUtils.isEmpty(appId)) {
			appId = "0000";
		}
	}

	private String getImei() {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getDeviceId();
			}
		} catch (Exception e) {
			logger.debug("Read IMEI failed", e);
		}
		// An IMEI that contains ':' is treated as absent.
		imei = filterImei(imei);

		// Null is normalized to "", so callers never receive null.
		if (TextUtils.isEmpty(imei)) {
			return "";
		} else {
			return imei;
		}
	}

	//加密，URL转码
	private String encodeClientId(final String s) {
		String rc = s;
		try {
			rc = encryptChannelId(rc);
			// The encrypted text is then URL-encoded; if encoding fails, the encrypted but
			// unencoded value is returned.
			rc = URLEncoder.encode(rc, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return rc;
	}

	//读取SD卡Cuid值
	private static String readCuidFromSdcard() {
		String cuid = "";

		// The path is the external storage root plus "zendalia/.cuid".
		File cuidFile = new File(Environment.getExternalStorageDirectory(), SDCARD_CUID_DIR + SDCARD_CUID_NAME);
		try {
			BufferedReader br = new BufferedReader(new FileReader(cuidFile));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null)
				sb.append(line);
			br.close();

			String c = sb.toString();
			// Blank file content leaves cuid as "". Otherwise the Base64 text is decoded and
			// passed to Crypto.decrypt, with PRIVATE_KEY given as both of its first two arguments.
			if (!TextUtils.isEmpty(c.trim())) {
				byte[] dec = Crypto.decrypt(PRIVATE_KEY, PRIVATE_KEY, Base64Codec.decode(c.toString().getBytes()));
				cuid = new String(dec);
			}
		} catch (FileNotFoundException fe) {
			logger.debug("No sdcard backup found!");
		} catch (IOException e) {
			logger.debug("Read sdcard backup fail!\r\n", e);
		} catch (Exception e) {
			// Any decoding or decryption error is only logged and yields "", which makes
			// createCuid generate a new value.
			logger.debug("Decode sdcard backup fail!\r\n", e);
		}

		return cuid;
	}

	//过滤imei有“：”的格式值
	private String filterImei(String imei) {
		String rc = imei;
		if (rc != null) {
			if (rc.contains(":")) {
				rc = "";
			}
		}
		return rc;
	}

	//往SD卡写入cuid值
	private static void writeCuidToSdcard(String cuid) {
		if (!TextUtils.isEmpty(cuid)) {
			File cuidFile = new File(Environment.getExternalStorageDirectory(), SDCARD_CUID_DIR + SDCARD_CUID_NAME);
			try {
				// The directory is created first. FileWriter with append set to false replaces any
				// earlier content.
				new File(cuidFile.getParent()).mkdirs();
				FileWriter fw = new FileWriter(cuidFile, false);
				// Mirrors the read path: the value is encrypted with PRIVATE_KEY and then
				// Base64-encoded, so the file holds text.
				String enc = Base64Codec.encodeToString(Crypto.encrypt(PRIVATE_KEY, PRIVATE_KEY, cuid.getBytes()), "utf-8");
				logger.debug(">>> Write encoded ：\r\n" + enc);
				fw.write(enc);
				fw.flush();
				fw.close();
			} catch (IOException ie) {
				logger.debug("Write sdcard backup fail!\r\n", ie);
			} catch (Exception e) {
				logger.debug("Encode sdcard backup fail!\r\n", e);
			}
		}
	}

	final static private String SDCARD_CUID_DIR = "zendalia/";
	final static private String SDCARD_CUID_NAME = ".cuid";
	final static private String SYS_CUID_NAME = "com.zendalia.stub.cuid.20140311.v1";
	final static private String PRIVATE_KEY = "PLACEHOLDER_KEY_";

	/**
	 * 获取应用的ID
	 * 
	 * @return appId 应用ID
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * 拼接公共参数
	 */
	public String appendParams(final String url) {
		StringBuffer params = new StringBuffer();
		params.append("&cuid=").append(urlEncode(cuid)).append("&svr=").append(urlEncode(sdkVersion)).append("&ovr=").append(urlEncode(systemVersion))
				.append("&device=").append(urlEncode(deviceInfo)).append("&app_id=").append(appId).append("&channel_id=")
				.append(urlEncode(channelId)).append("&client_id=").append(encodeClientId(clientId)).append("&sdk=1");
		String rc = url + new String(params);
		return rc;
	}

	
	/**
	 * 产生设备唯一标识，四重保障创建
	 * @return cuid 设备唯一标识
	 */
	public String createCuid() {
		logger.debug("**** createCuid ****");
		// Both checks run before any store is read, so a cuid already present in system settings
		// is still not returned when either permission is missing.
		requirePermission(context, "android.permission.READ_PHONE_STATE");
		requirePermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
		String imei = getImei();
		String androidId = getAndroidId(context);
		logger.debug("imei " + imei);
		logger.debug("android id = " + androidId);

		String cuid = "";// 返回值
		try {
			// A value found in system settings wins and is copied to the external file. Failing
			// that, a value from the file is copied into settings. Only when both are empty is a
			// new value made and written to both.
			cuid = Settings.System.getString(context.getContentResolver(), SYS_CUID_NAME);

			logger.debug("<<< Try to get CUID from sys : " + cuid);
		} catch (Exception e) {
			logger.debug("Settings.System.getString or putString failed", e);
		}

		if (!TextUtils.isEmpty(cuid)) {
			writeCuidToSdcard(cuid);
		} else {
			cuid = readCuidFromSdcard();
			if (!TextUtils.isEmpty(cuid)) {
				logger.debug("<<< Get CUID from ext : " + cuid);
				saveSetting(SYS_CUID_NAME, cuid);
			}

			if (TextUtils.isEmpty(cuid)) {
				String uuid = UUID.randomUUID().toString();
				logger.debug("uuid: " + uuid);
				// If imei is "", the hash depends only on the Android id and the UUID; the random
				// UUID makes each generated value differ.
				cuid = HashUtil.hash(new StringBuilder(imei).append(androidId).append(uuid).toString().getBytes(), true);
				logger.debug("CUID-generated: " + cuid);

				saveSetting(SYS_CUID_NAME, cuid);
				writeCuidToSdcard(cuid);
			}
		}

		return cuid;
	}

	/**
	 * 加密渠道号ID
	 * 
	 * @param str
	 * @return String 加密后的信息
	 */
	public String encryptChannelId(final String str) {
		String rc = str;

		try {
			// Uses the current cuid field as the first argument. On any exception the input is
			// returned unchanged, so appendParams then sends the plain client id, only
			// URL-encoded.
			rc = Crypto.encryptText(cuid, rc);
		} catch (Exception e) {
			logger.debug("encrypt ChannelID error.", e);
		}

		return rc;
	}
}
