/*
 * Runs a small HTTP server inside an Android service so a client can read device and app details
 * and change the wallpaper while the phone stays powered or connected over USB. onCreate starts
 * the server and registers one receiver. The receiver caches the battery extras that the
 * device-info handler reads, and it stops the service when power or USB is disconnected or the
 * private shutdown action arrives. Each request URI maps to a MiniNanoAction in actionMap, and
 * serve dispatches to it. onDestroy unregisters the receiver, stops the server and broadcasts
 * ACTION_SHUT_DOWN_MINI_ACTIVITY.
 */
package com.evnelia.market.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.evnelia.market.AsyncTaskNotifier;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.model.Asset;
import com.evnelia.market.online.NanoHTTPD;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.StorageOptions;
import com.evnelia.market.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniSpiritService extends Service {
	/**
	 * Sent from onDestroy. It is public so a receiver outside this class can filter on it.
	 */
	public final static String ACTION_SHUT_DOWN_MINI_ACTIVITY = "ACTION_SHUT_DOWN_MINI_ACTIVITY";
	/**
	 * The KEY_SHUT_DOWN handler broadcasts this action and the service's own receiver answers with
	 * destorySpirit, so an HTTP request stops the service by the same path as a power disconnect.
	 */
	private final static String ACTION_SHUT_DOWN_SERVICE = "ACTION_SHUT_DOWN_SERVICE";

	private final static String TAG = "MiniSpiritService";

	/**
	 * Null until initNanoHttpServer succeeds, and null again after stopNanoHttpServer. It stays
	 * null if the constructor throws, and then the service keeps running but serves nothing.
	 */
	private MiniNanoHTTPD server = null;
	private Context mContext;

	/**
	 * The receiver writes these on ACTION_BATTERY_CHANGED and the device-info handler reads them.
	 * Missing extras and the time before the first battery broadcast both leave them at 0.
	 */
	private int batteryLevel;
	private int batteryScale;
	private int batteryStatus;
	
	/**
	 * Replaced from the GPU_INFO_KEY extra on every start command. The device-info handler uses it
	 * only when it holds exactly four entries.
	 */
	private String[] gpuInfoArray;

	/**
	 * Reported as "guid" in the device summary.
	 */
	private String guid = null;
	@Override
	public void onCreate() {
		mContext = this;
		initSpirit();
		// The server is already listening by now, because initSpirit ran above.
		guid=GlobalUtil.getUUIDString(this.getBaseContext());
		super.onCreate();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public int onStartCommand(Intent intent, int flags, int startId){//开始服务
		Log.d(TAG, "onStartCommand");
		// destorySpirit cancels this notification later, using NOTIFY_ID_MINI_SERVICE_START.
		AsyncTaskNotifier.getInstance(this).showMiniServiceStartNotification();
		gpuInfoArray = intent.getStringArrayExtra("GPU_INFO_KEY");
		if(gpuInfoArray != null)
			Log.d(TAG, gpuInfoArray.toString());

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy(){//终止服务
		// The receiver is removed first, so no later broadcast calls destorySpirit during
		// teardown. Then the server socket is closed, and only then is the activity told.
		unregisterReceiver();
		stopNanoHttpServer();
		notifyActivityMiniSpiritShutDown();
		super.onDestroy();
	}

	// 关闭掉Mini Spirit的Activity
	private void notifyActivityMiniSpiritShutDown() {
		Intent i = new Intent(ACTION_SHUT_DOWN_MINI_ACTIVITY);
		sendBroadcast(i);
	}

	/**
	 * Returns null, so clients can only start the service, not bind to it.
	 */
	public IBinder onBind(Intent intent){
		return null;
	}

	private void initSpirit() {
		initNanoHttpServer();
		registerReceiver();
	}

	private void initNanoHttpServer(){
		// The guard makes repeat calls do nothing while a server exists. An IOException from the
		// constructor, such as the port already being taken, is only printed.
		if (server == null) {
			try {
				server = new MiniNanoHTTPD();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void stopNanoHttpServer(){
		if (server != null) {
			// server is cleared after stopping, so a second call does nothing.
			server.stop();
			server = null;
		}
	}

	/**
	 * Cancels the start notification and asks the system to stop the service. The real teardown
	 * then happens in onDestroy. onLowMemory and the receiver both use this.
	 */
	private void destorySpirit() {
		AsyncTaskNotifier.getInstance(this).cancelNotification(AsyncTaskNotifier.NOTIFY_ID_MINI_SERVICE_START);
		stopSelf();
	}

	/**
	 * Low memory stops the whole service, including the HTTP server.
	 */
	public void onLowMemory() {
		destorySpirit();
		super.onLowMemory();
	}

	private void registerReceiver() {
		try {
			// One filter covers both disconnect actions, the private shutdown action and battery
			// updates. If registration fails, the error is only logged, and the service then never
			// stops on its own and its battery fields stay 0.
			IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
			filter.addAction(Intent.ACTION_UMS_DISCONNECTED);
			filter.addAction(ACTION_SHUT_DOWN_SERVICE);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(receiver, filter);
		} catch (Exception ex) {
			com.evnelia.market.util.Log.i(TAG, "registerReceiver", ex);
		}
	}

	private void unregisterReceiver() {
		try {
			// Throws if registration had failed. The exception is logged, and onDestroy still goes
			// on to stop the server.
			unregisterReceiver(receiver);
		} catch (Exception ex) {
			com.evnelia.market.util.Log.i(TAG, "unregisterReceiver", ex);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any of these three actions ends the service.
			if(Intent.ACTION_POWER_DISCONNECTED.equals(action) || Intent.ACTION_UMS_DISCONNECTED.equals(action) ||
					ACTION_SHUT_DOWN_SERVICE.equals(action)){//断开电源或usb
				destorySpirit();
			}else if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
				batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				// The level is read against the scale. For example, level 45 with scale 100 means
				// 45%. A scale of 0 means no battery data was received.
				batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private class MiniNanoHTTPD extends NanoHTTPD {
		
		/**
		 * Request URIs are looked up as exact keys, so a trailing slash or any other path gets the
		 * 404 page.
		 */
		private final static String KEY_GET_WALLPAPER =  "/wallpaper/get";
		private final static String KEY_SET_WALLPAPER = "/wallpaper/set";
		private final static String KEY_SET_LIVE_WALLPAPER = "/livewallpaper/set";
		private final static String KEY_GET_APP_LIST = "/app/list";
		private final static String KEY_GET_APP_INFO = "/app/detail";
		private final static String KEY_GET_APP_ICON = "/app/geticon";
		private final static String KEY_GET_DEVICE_INFO = "/device/summary";
		private final static String KEY_SHUT_DOWN = "/api/shutdown";
		private final static String KEY_PING = "/api/ping";
		private final static String OK = "ok";
		private final static String FAILED = "failed";
		/**
		 * Values of the "type" parameter of /app/list. A missing parameter means "0".
		 */
		private final static String TYPE_APP_LIST_FOR_NORMAL = "0";
		private final static String TYPE_APP_LIST_FOR_CHECK_UPDATE = "1";
		private final static int PORT = 45038;
		
		/**
		 * Written only in the constructor and read in serve. It is also the lock that serializes
		 * app-list requests.
		 */
		private Map<String, MiniNanoAction> actionMap = new HashMap<String, MiniNanoAction>();
		/**
		 * True while an app-list request holds the lock. serve checks it first, so a second
		 * app-list request arriving meanwhile gets "[]" at once instead of waiting.
		 */
		private boolean isExecutingGetAppList;
		
		public MiniNanoHTTPD() throws IOException {
			super(PORT, null);
			actionMap.put(KEY_GET_APP_LIST, new MiniNanoAction() {
				@Override
				public Response execute(String uri, String method,
						Properties header, Properties parms, Properties files) {
					synchronized(actionMap){
						Response result = null;
						String type = parms.getProperty("type", TYPE_APP_LIST_FOR_NORMAL);
						isExecutingGetAppList = true;
						try {
							ArrayList<Asset> installedApps;
							// "1" selects the packages for the update check. Any other value gets
							// the normal installed-app list.
							if (TYPE_APP_LIST_FOR_CHECK_UPDATE.equals(type))
								installedApps = PackageInfoUtil.getPackagesForMiniCheckUpdate(MiniSpiritService.this, true);
							else
								installedApps = PackageInfoUtil.getInstalledApps(MiniSpiritService.this, false, true);
							JSONArray array = new JSONArray();
							for(Asset asset: installedApps){
								JSONObject jsonObj = getAssetJson(asset);
								array.put(jsonObj);
							}
							// Every element is built by getAssetJson, so list entries and
							// /app/detail share one JSON shape.
							result = new Response(HTTP_OK, "application/json;charset=utf-8", array.toString());
						} catch (Exception e) {
							result = new Response(HTTP_OK, "application/json;charset=utf-8", "[]");
							com.evnelia.market.util.Log.i(TAG, "========get app list failed=====", e);
						}
						// Reached after both the success path and the caught-exception path, so
						// the next request is not refused.
						isExecutingGetAppList = false;
						return result;
					}
				}
			});
			// Takes the "path" parameter and answers {"result":1,"msg":"ok"} on success or result
			// 0 with "failed" otherwise. An unexpected exception yields "{}".
			actionMap.put(KEY_SET_WALLPAPER, new MiniNanoAction() {
				@Override
				public Response execute(String uri, String method,
						Properties header, Properties parms, Properties files) {
					Response response = null;
					try {
						String filePath = parms.getProperty("path");
						boolean success = setWallpaper(filePath);
						JSONObject json = new JSONObject();
						try {
							if(success){
								json.put("result", 1);
								json.put("msg", OK);
							}else{
								json.put("result", 0);
								json.put("msg", FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							com.evnelia.market.util.Log.i(TAG, "========set wallpaper failed=====", e);
						}
						response = new Response(HTTP_OK, "application/json;charset=utf-8",
								json.toString());
					} catch (Exception e) {
						response = new Response(HTTP_OK, "application/json;charset=utf-8",
								"{}");
					}
					return response;
				}

			});
			// Writes the current wallpaper to a new PNG and returns its path. saveImageToFile
			// returns the path even when the write failed.
			actionMap.put(KEY_GET_WALLPAPER, new MiniNanoAction() {
				@Override
				public Response execute(String uri, String method,
						Properties header, Properties parms, Properties files) {
					String filePath = saveCurrentWallpaperToFile();
					JSONObject json = new JSONObject();
					try {
						json.put("path", filePath);
					} catch (JSONException e) {
						e.printStackTrace();
						com.evnelia.market.util.Log.i(TAG, "========get wallpaper failed=====", e);
					}
					return new Response(HTTP_OK, "application/json;charset=utf-8", json.toString());
				}
			});
			actionMap.put(KEY_SET_LIVE_WALLPAPER, new MiniNanoAction() {
				@Override
				public Response execute(String uri, String method,
						Properties header, Properties parms, Properties files) {
					boolean success = setLiveWallpaper();
					JSONObject json = new JSONObject();
					try {
						// The failure values are written first and then overwritten on success.
						// Success only means the chooser activity was launched.
						json.put("result", 0);
						json.put("msg", FAILED);
						if(success){
							json.put("result", 1);
							json.put("msg", OK);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						com.evnelia.market.util.Log.i(TAG, "========set live wallpaper failed=====", e);
					}
					return new Response(HTTP_OK, "application/json;charset=utf-8", json.toString());
				}	
			});
			actionMap.put(KEY_GET_DEVICE_INFO, new MiniNanoAction() {
				@Override
				public Response execute(String uri, String method,
						Properties header, Properties parms, Properties files) {
					Response response = null;
					try {
						long sdcardFree = FileUtil.getSDCardFreespace();
						long sdcardTotal = FileUtil.getSDCardTotalSpace();
						long memoryFree = FileUtil.getSystemFreespace();
						long memoryTotal = FileUtil.getSystemTotalSpace();
						String abi = DeviceUtil.getABI();
						String abi2 = DeviceUtil.getABI2();
						String resolution = DeviceUtil
								.getResolution(MiniSpiritService.this);
						int sdkversion = DeviceUtil.getSDKVersionInt();
						String hardware = DeviceUtil.getHardware();
						String deviceMode = DeviceUtil.getDeviceModel();
						String deviceName = DeviceUtil.getDeviceName();
						long externalSdcardFree = 0;
						long externalSdcardTotal = 0;
						String externalSdcardPath = "";
						
						StorageOptions.determineStorageOptions();
						// The second storage path counts as an external card only if it differs
						// from the first path and from the primary external storage directory. For
						// example, paths ["/mnt/sdcard","/mnt/extSdCard"] with primary
						// "/mnt/sdcard" yield "/mnt/extSdCard".
						if(StorageOptions.paths != null && StorageOptions.paths.length > 1
								&& !StorageOptions.paths[0].equals(StorageOptions.paths[1]) 
								&& !Environment.getExternalStorageDirectory().getAbsolutePath().equals(StorageOptions.paths[1])){
							externalSdcardPath = StorageOptions.paths[1];
							File externalSdcardFile = new File(externalSdcardPath);
							// File.getTotalSpace and getFreeSpace only exist from API 9. On SDK 8
							// or lower the sizes stay 0, but the path is still reported.
							if(DeviceUtil.getSDKVersionInt() > 8){
								externalSdcardTotal = externalSdcardFile.getTotalSpace();
								externalSdcardFree = externalSdcardFile.getFreeSpace();
							}
						}
						
						JSONObject json = new JSONObject();
						try {
							json.put("sdcardFree", sdcardFree);
							json.put("sdcardTotal", sdcardTotal);
							json.put("memoryFree", memoryFree);
							json.put("memoryTotal", memoryTotal);
							json.put("abi", abi);
							json.put("abi2", abi2);
							json.put("resolution", resolution);
							json.put("sdkversion", sdkversion);
							json.put("hardware", hardware);
							json.put("deviceMode", deviceMode);
							json.put("deviceName", deviceName);
							json.put("guid", guid);
							json.put("storageState", Environment.getExternalStorageState());
							json.put("storagePath", Environment.getExternalStorageDirectory());
							json.put("externalSdcardFree", externalSdcardFree);
							json.put("externalSdcardTotal", externalSdcardTotal);
							json.put("externalSdcardPath", externalSdcardPath);
							json.put("batteryLevel",batteryLevel);
							json.put("batteryScale", batteryScale);
							json.put("batteryStatus", batteryStatus);
							
							// With exactly four entries they are read as vendor, version, renderer
							// and extensions. Otherwise empty strings keep all four keys present.
							if(gpuInfoArray != null && gpuInfoArray.length == 4){
								json.put("glVendor", StringUtil.makeSafe(gpuInfoArray[0]));
								json.put("glVersion", StringUtil.makeSafe(gpuInfoArray[1]));
								json.put("glRenderer", StringUtil.makeSafe(gpuInfoArray[2]));
								json.put("glExtensions", StringUtil.makeSafe(gpuInfoArray[3]));
							}else{
								json.put("glVendor", "");
								json.put("glVersion", "");
								json.put("glRenderer", "");
								json.put("glExtensions", "");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A JSON failure returns an empty object right away, bypassing the
							// outer response assignment.
							return new Response(HTTP_OK, "application/json;charset=utf-8", "{}");
						}
						response = new Response(HTTP_OK, "application/json;charset=utf-8",
								json.toString());

					} catch (Exception e) {
						com.evnelia.market.util.Log.i(TAG, "get device info error", e);
						response = new Response(HTTP_OK, "application/json;charset=utf-8", "{}");
					}

					return response;
				}

			});
			// Reuses a cached PNG named after the package, or else extracts the app icon and saves
			// it, then streams the file as image/png. A missing package, icon or file gives 404
			// with "{}".
			actionMap.put(KEY_GET_APP_ICON, new MiniNanoAction() {
				@Override
				public Response execute(String uri, String method,
						Properties header, Properties parms, Properties files) {
					try {
						String packageName = parms.getProperty("package");
						if (!TextUtils.isEmpty(packageName)) {
							String iconPath = getAppIconFilePath(packageName);
							if (iconPath == null) {
								Drawable thumb = PackageInfoUtil
										.getIconFromPackage(
												MiniSpiritService.this,
												packageName);
								if (thumb != null)
									iconPath = saveIconToStorage(packageName,
											thumb);
							}

							if (iconPath != null) {
								FileInputStream fis = getFileInputStream(iconPath);
								if (fis != null)
									return new Response(HTTP_OK,
											"image/png", fis);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return new Response(HTTP_NOTFOUND, "application/json;charset=utf-8",
							"{}");
				}
			});
			// Returns "{}" with status OK when the package is missing, unknown or throws. The
			// exception is discarded.
			actionMap.put(KEY_GET_APP_INFO, new MiniNanoAction() {

				@Override
				public Response execute(String uri, String method,
						Properties header, Properties parms, Properties files) {
					try {
						String packageName = parms.getProperty("package");
						if (!TextUtils.isEmpty(packageName)) {
							Asset asset = PackageInfoUtil
									.getAssetFromPackageName(MiniSpiritService.this,
											packageName);
							if (asset != null) {
								JSONObject json = getAssetJson(asset);
								return new Response(HTTP_OK, "application/json;charset=utf-8",
										json.toString());
							}
						}
					} catch (Exception e) {
					}
					return new Response(HTTP_OK, "application/json;charset=utf-8", "{}");
				}

			});
			// Only broadcasts the private action. The service's receiver then stops the service,
			// and onDestroy closes this server.
			actionMap.put(KEY_SHUT_DOWN, new MiniNanoAction() {
				@Override
				public Response execute(String uri, String method,
						Properties header, Properties parms, Properties files) {
					try {
						Intent i = new Intent(ACTION_SHUT_DOWN_SERVICE);
						mContext.sendBroadcast(i);
					} catch (Exception e) {
					}

					return null;

				}

			});
			// Returns a fixed body, so a client can check that the server is reachable.
			actionMap.put(KEY_PING, new MiniNanoAction() {
				@Override
				public Response execute(String uri, String method,
						Properties header, Properties parms, Properties files) {
					return new Response(HTTP_OK, "application/json;charset=utf-8", "{\"result\":1}");
				}

			});
		}

		/**
		 * A zero-length file is deleted and treated as missing, so an icon whose earlier write
		 * failed is regenerated on the next request.
		 */
		private String getAppIconFilePath(String pkgName) {
			String filePath = createIconPath(pkgName);
			if (filePath == null)
				return null;
			File icon = new File(filePath);
			if (icon.exists()) {
				if (icon.length() != 0)
					return filePath;
				icon.delete();
			}
			return null;
		}

		private String saveIconToStorage(String pkgName, Drawable drawable) {
			String filePath = createIconPath(pkgName);
			if (filePath == null)
				return null;
			return saveImageToFile(new File(filePath), drawable);
		}

		/**
		 * Returns null if the file cannot be opened, and the icon handler then falls through to
		 * the 404 response.
		 */
		private FileInputStream getFileInputStream(String iconPath) {
			FileInputStream fis = null;
			if (iconPath != null) {
				try {
					fis = new FileInputStream(iconPath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			return fis;
		}

		/**
		 * Uses MINI_SPIRIT_DIR when the SD card is mounted, else the app cache directory. The
		 * direct-child check returns null for package names that leave that directory. For
		 * example, "../x" resolves outside dirPath, and "a/b" resolves to a subfolder.
		 */
		private String createIconPath(String pkgName) {
			String fileSubfix = "/" + pkgName + ".png";
			String dirPath;
			if (FileUtil.isSDCardMounted()) {
				dirPath = MarketConstants.MINI_SPIRIT_DIR;
			} else {
				dirPath = String.valueOf(getCacheDir());
			}
			String filePath = dirPath + fileSubfix;
			if (!isDirectChild(new File(dirPath), new File(filePath)))
				return null;
			return filePath;
		}

		/**
		 * Canonical forms resolve ".." and symbolic links before comparing. An IOException counts
		 * as not a child.
		 */
		private boolean isDirectChild(File dir, File file) {
			try {
				File parent = file.getCanonicalFile().getParentFile();
				return parent != null && parent.equals(dir.getCanonicalFile());
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * If a put fails, the object is returned with only the fields added before the failure.
		 */
		private JSONObject getAssetJson(Asset asset) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("name", asset.name);
				jsonObj.put("package", asset.pkgName);
				jsonObj.put("versionName", asset.version);
				jsonObj.put("versionCode", asset.versionCode);
				jsonObj.put("fileSize", asset.size);
				jsonObj.put("location", asset.stored);
				jsonObj.put("lastUpdateTime", asset.lastUpdateTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObj;
		}
		
		/**
		 * The app-list busy check runs before dispatch. Unknown URIs get an HTML 404 page.
		 */
		@Override
		public Response serve(String uri, String method, Properties header,
				Properties parms, Properties files) {
			MiniNanoAction action = actionMap.get(uri);
			//正在获取应用列表，直接返回空
			if(KEY_GET_APP_LIST.equals(uri) && isExecutingGetAppList)
				return new Response(HTTP_OK, "application/json;charset=utf-8", "[]");
			else if(action != null)
				return action.execute(uri, method, header, parms, files);
			else
				return new Response(HTTP_NOTFOUND, MIME_HTML, "<h1>404</h1>");
		}
	
		/**
		 * Returns false for a null or empty name, for a file BitmapFactory cannot decode, or when
		 * setBitmap throws.
		 */
		private boolean setWallpaper(String filename){
			boolean success = false;
			if(!TextUtils.isEmpty(filename)){
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(MiniSpiritService.this);
				Bitmap bitmap = BitmapFactory.decodeFile(filename);
				if(bitmap != null){
					try {
						wallpaperManager.setBitmap(bitmap);
						success = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return success;
		}
		
		private String saveCurrentWallpaperToFile() {
			WallpaperManager wallpaperManager = WallpaperManager
					.getInstance(MiniSpiritService.this);
			// The timestamp in the name makes each call write a new file.
			String label = "wallpaper" + System.currentTimeMillis();
			Drawable drawable = wallpaperManager.getDrawable();
			String path;
			if (FileUtil.isSDCardMounted()) {
				path = MarketConstants.MINI_SPIRIT_DIR;
			} else {
				path = getCacheDir().getAbsolutePath();
			}
			File file = new File(path + "/" + label + ".png");
			return saveImageToFile(file, drawable);
		}

		/**
		 * The drawable must be a BitmapDrawable, because other types throw ClassCastException to
		 * the caller. The absolute path is returned even if createFile or the write failed.
		 */
		private String saveImageToFile(File newFile, Drawable drawable) {
			try {
				if (FileUtil.createFile(newFile)) {
					FileOutputStream fos = new FileOutputStream(newFile);
					Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return newFile.getAbsolutePath();
		}
		
	    /**
	     * Launches the system live wallpaper chooser. FLAG_ACTIVITY_NEW_TASK is needed because it
	     * starts from a Service context. Returns false when no activity handles the action.
	     */
	    private boolean setLiveWallpaper(){
			boolean success = false;
			try {
				Intent i = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				success = true;
			}catch (ActivityNotFoundException e) {
				success = false;
			}
			return success;
		}
	}

	/**
	 * One implementation per URI in actionMap. serve returns whatever execute produces.
	 */
	public interface MiniNanoAction {
		public NanoHTTPD.Response execute(String uri, String method, Properties header,
				Properties parms, Properties files);
	}
}
