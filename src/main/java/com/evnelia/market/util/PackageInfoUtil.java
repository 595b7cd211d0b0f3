/*
 * Wraps Android PackageManager queries to describe installed apps and APK archives: version
 * lookups, install and update status, icons, system-app checks, and Asset records holding label,
 * version, size and storage location. The Asset builders share one path: fetch PackageInfo, copy
 * its fields, stat the APK at sourceDir for size and modification time, then call
 * getAppStoredInfo, which reads the app's flags and, unless in mini mode, parses the app's
 * compiled manifest for installLocation. The update-check lists walk every installed application,
 * optionally drop system apps, and drop vendor-prefixed packages that are not in IGNORED_PKGS.
 * getCheckUpdatePackages pairs each package with a version code, which can be replaced by an
 * ignored version read from a content provider. The class also detects the first launch after an
 * install or upgrade through preferences, and reconciles a download record's state with whether
 * its APK file still exists.
 */
package com.evnelia.market.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.evnelia.market.MarketConstants;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.provider.PackageInfos;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class PackageInfoUtil {
	private static final String TAG = PackageInfoUtil.class.getSimpleName();

	/**
	 * Install-location preference codes written to Asset.storePref. Values 0, 1 and 2 line up with
	 * the numeric manifest installLocation values (auto, internalOnly, preferExternal), so a
	 * parsed integer can be stored directly. -1 means getAppStoredInfo could not read a
	 * preference.
	 */
	public static final int PKG_STOREPREF_UNSPECIFIED = -1;
	public static final int PKG_STOREPREF_AUTO = 0;
	public static final int PKG_STOREPREF_INT = 1;
	public static final int PKG_STOREPREF_EXT = 2;
	
	/**
	 * Values for Asset.stored, taken from the FLAG_EXTERNAL_STORAGE bit in getAppStoredInfo.
	 */
	public static final int PKG_STORED_INTERNAL = 0;
	public static final int PKG_STORED_EXTERNAL = 1;

	public static final int INSTALL_SUCCESS = 1;
	public static final int INSTALL_PARSER_FAILED = -2;
	public static final int INSTALL_NO_ENOUGH_STORAGE = -4;
	public static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = -104;
	public static final int MOBILE_APPLICATION_ID = 9999;

		/**
		 * Status codes from getPackageInstalledStatus, which builds them by addition: 0 when
		 * absent, +1 when found, and +1 more when the local version is older, giving 2.
		 */
		public static final int PACKAGE_NOT_INSTALLED = 0;
		public static final int PACKAGE_INSTALLED = 1;
		public static final int PACKAGE_UPDATE_AVAILABLE = 2;
		public static final int PACKAGE_INSTALLED_LOW = 3;
		public static final int PACKAGE_UPDATED = 4;
		public static final int PACKAGE_INSTALLING = 4;
		public static final int PACKAGE_UNAVAILABLE = -1;
		
	 /**
	  * Flags 0 fill only the basic fields. An unknown package gives null instead of an exception,
	  * and every caller below checks for that.
	  */
	 public static PackageInfo getPackageInfo(PackageManager pm, String packageName) {
		    PackageInfo ret = null;
		    try {
		      ret = pm.getPackageInfo(packageName, 0);
		    } catch (PackageManager.NameNotFoundException e) { }
		    return ret;
	}

	/**
	 * Returns -1 for a null or empty name or an unknown package, otherwise the installed
	 * versionCode.
	 */
	public static int getVersionCode(PackageManager pm, String packageName) {
		int i = -1;
		if (!TextUtils.isEmpty(packageName)) {
			PackageInfo packageInfo = getPackageInfo(pm, packageName);
			if (packageInfo != null) {
				return packageInfo.versionCode;
			}
		}
		return i;
	}
	
	/**
	 * Reads the package named by MarketConstants.PACKAGE_NAME_PNAME, not necessarily the running
	 * one, and returns an empty name when it is not installed.
	 */
	static public String getSelfVersionName(Context context) {
		String tagName="";
		PackageInfo packageInfo = getPackageInfo(context.getPackageManager(),
				MarketConstants.PACKAGE_NAME_PNAME);
		if (packageInfo != null) {
			tagName = packageInfo.versionName;
		}
		return tagName;
	}
	
	/**
	 * Returns 0 when that package is not found, which checkIsSelfFirstStart would store as its
	 * saved code.
	 */
	static public int getSelfVersionCode(Context context) {
		int tagName=0;
		PackageInfo packageInfo = getPackageInfo(context.getPackageManager(),
				MarketConstants.PACKAGE_NAME_PNAME);
		if (packageInfo != null) {
			tagName = packageInfo.versionCode;
		}
		return tagName;
	}

	/**
	 * Compares the saved version code with the current one. Stored 0 means a first run; stored 5
	 * with current 6 means an upgrade; either returns true. Stored 6 with current 6, or a higher
	 * stored code, returns false.
	 */
	static public boolean checkIsSelfFirstStart(Context context) {
		boolean isFirstStart = false;
		
		// 读取以前保存的版本信息
		int versionCode_SP = PreferenceUtil.getIntFromOldSettingPrefs(context,
				"appchina_versioncode", 0);
		// 读取当前版本信息
		int versionCode_CurrentAPP = getSelfVersionCode(context.getApplicationContext());
		
		// The first-run and upgrade branches make the same three writes: save the current code,
		// set first_started, and reset the guide flag so the guide shows again.
		if (versionCode_SP == 0) {
			isFirstStart = true;// 第一次启动
			PreferenceUtil.putInt(context, "appchina_versioncode", versionCode_CurrentAPP);
			PreferenceUtil.putBoolean(context, "first_started", true);
			GlobalUtil.setShowedGuide(context, false);
		} else if (versionCode_SP < versionCode_CurrentAPP) {
			// 程序被更新了
			isFirstStart = true;
			PreferenceUtil.putInt(context, "appchina_versioncode", versionCode_CurrentAPP);
			PreferenceUtil.putBoolean(context, "first_started", true);
			GlobalUtil.setShowedGuide(context, false);
		} else {
			// Same or newer saved code counts as an ordinary start; only first_started is
			// rewritten.
			PreferenceUtil.putBoolean(context, "first_started", false);
		}

		// The API cache is deleted only when a first start was detected, so cached API data does
		// not outlive an install or upgrade.
		if (isFirstStart) {
			// 清除apicache目录
			FileUtil.deleteApiCache(context);
		}

		return isFirstStart;
	}

	// 判断是否为可更新类型
	static public boolean isTypeUpdate(int type) {
		if (type == PACKAGE_UPDATE_AVAILABLE) {
			return true;
		} else {
			return false;
		}
	}

	static public boolean isSystemApp(ApplicationInfo appInfo) {
		// FLAG_SYSTEM has the bit value 1, so comparing the masked flags with 1 tests that bit.
		return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
	}

	/**
	 * Returns false when the package is unknown or has no ApplicationInfo.
	 */
	static public boolean isSystemApp(PackageManager pm, String packageName) {
		boolean isSystemApp = false;
		PackageInfo pi = getPackageInfo(pm, packageName);
		if (pi != null && pi.applicationInfo != null) {
			isSystemApp = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
		}
		return isSystemApp;
	}

	static public boolean checkPackageIsInstall(Context c, String packagename) {
		boolean flag = false;

		PackageManager pm = c.getPackageManager();

		// Loads the full installed list and matches names ignoring case, stopping at the first
		// hit.
		List<PackageInfo> pkList = pm.getInstalledPackages(0);
		for (int i = 0; i < pkList.size(); i++) {
			PackageInfo pI = pkList.get(i);
			if (pI.packageName.equalsIgnoreCase(packagename)) {
				flag = true;
				break;
			}
		}

		return flag;
	}
		
	/**
	 * 获取包的安装状态
	 * @param uContext  上下文环境
	 * @param pkgName  包名
	 * @param versionCode   versionCode
	 * @param appId
	 * @return 安装类型
	 */
	public static int getPackageInstalledStatus(Context uContext,
			String  pkgName, int versionCode,int appId) { 
		// Example: a normal app installed at version 10 checked against 12 gives 1 + 1 = 2,
		// PACKAGE_UPDATE_AVAILABLE; installed at 12 gives 1. A missing package throws
		// NameNotFoundException, which is caught, leaving 0.
		int status = 0;//NULL
		try {
			// GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, so
			// those count as installed here.
			PackageInfo info = uContext.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);			 
			status += (info != null) ? PACKAGE_INSTALLED: 0;
			
			
			if (info!=null) {
				int localCode=info.versionCode;
				Log.d("CDY", "localCode="+localCode+" versionCode="+versionCode+" pkgName="+pkgName);
				
				// 已安装时再加1即为可更新
				if (pkgName.equals(MarketConstants.PACKAGE_NAME_PNAME)) {
					if ((appId == MOBILE_APPLICATION_ID)) {
						status += (localCode >= versionCode) ? 0: 1;
					}
				}else{
					ApplicationInfo appInfo = info.applicationInfo;
					// Apps whose APK lies under /system/app stay at 1 even when older. A null
					// ApplicationInfo or sourceDir is treated as updatable.
					if (appInfo==null||appInfo.sourceDir==null||!appInfo.sourceDir.startsWith("/system/app")) {
						status += (localCode >= versionCode) ? 0: 1;
						Log.d("CDY", "----=");
					}			
				}
			}else {
				Log.d("CDY", "getPackageInstalledStatus info null");
			}
			Log.d("CDY","getPackageInstalledStatus status="+status);
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return (status);
	}
	
	/**
	 * 判断是否安装在ROM.<br>
	 * 通过应用程序的ApplicationInfo的sourceDir是否以/system/app开头，<br>
	 * 来判断程序是否安装在ROM.
	 * @param context
	 * @return 安装在ROM返回true,其他false
	 */
	public static boolean isInstalledOnROM(Context context)
	{
		// Tests this app's own sourceDir with the same /system/app prefix used in
		// getPackageInstalledStatus. A lookup failure prints the trace and returns false.
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			
			if(appInfo != null && appInfo.sourceDir!=null && appInfo.sourceDir.startsWith("/system/app"))
				return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Returns null, after printing the stack trace, when the package is unknown.
	 */
	static public Drawable getIconFromPackage(Context c, String pkgname){
		PackageManager pm = c.getPackageManager();

		Drawable dable = null;
		try {
			ApplicationInfo applicationInfo =  pm.getApplicationInfo(pkgname, 0);
			dable = applicationInfo.loadIcon(pm);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return dable;
	}
	
	static public Drawable getIconFromApkFile(final Context context, final String apkFilePath) {
	    Drawable drawable = null;	    
	    final PackageManager pm = context.getPackageManager();
	    try{	        
	        // Paths are set on the parsed archive's ApplicationInfo so that loadIcon reads the
	        // icon resource from the APK file itself. Any exception, including a failed parse,
	        // yields null.
	        final PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_META_DATA);
	        if (packageInfo != null) {
	            final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
	            applicationInfo.sourceDir   = apkFilePath;
	            applicationInfo.publicSourceDir = apkFilePath;
	            drawable = applicationInfo.loadIcon(pm);
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	   
	    return drawable;
	}
	
	
	/**
	 * Returns null when the archive cannot be parsed or when any field read fails after parsing.
	 * sourceDir points at the file, not an installed location.
	 */
	public static Asset getApkFileInfo(Context context,  File file){
		Asset ret=null;
		
		PackageManager pm = context.getPackageManager();
		
		//获取apk文件信息
		String filePath= file.getAbsolutePath();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_META_DATA);		
		if (packageInfo != null) {			
			final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			applicationInfo.sourceDir = filePath;
			applicationInfo.publicSourceDir = filePath;
			try{
				ret=new Asset();
				ret.sourceDir=filePath;
				ret.name=pm.getApplicationLabel(applicationInfo).toString();
				ret.pkgName=applicationInfo.packageName;
				ret.versionCode=packageInfo.versionCode;
				ret.version=packageInfo.versionName;
				ret.size=(int) file.length();
				ret.sizeStr=Formatter.formatFileSize(context, ret.size);					
			}catch (Exception e){e.printStackTrace();ret=null;}    
		}
		
		return ret;
	}
	
	/**
	 * 判断应用是否已经安装
	 * @param context
	 * @param pkgName
	 * @return
	 */
	public static boolean isInstalled(Context context,String pkgName){
		boolean ret=false;
		if (!TextUtils.isEmpty(pkgName)) {
			try {
				context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
				ret=true;
			} catch (PackageManager.NameNotFoundException e) {}
		}
		return ret;
	}
	
	/**
	 * Returns null when the package cannot be looked up. lastUpdateTime is the APK file's
	 * modification time, not a package manager field.
	 */
	public static Asset getApkFileInfoFromApplicationInfo(Context context,
			ApplicationInfo applicationInfo) {
		Asset ret = null;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(applicationInfo.packageName, 0);
			ret = new Asset();
			ret.sourceDir = applicationInfo.sourceDir;
			ret.versionCode = pi.versionCode;
			ret.version = pi.versionName;
			ret.pkgName = applicationInfo.packageName;
			ret.name = applicationInfo.loadLabel(pm).toString();

			File file = new File(applicationInfo.sourceDir);
			ret.size = (int) file.length();
			ret.lastUpdateTime = file.lastModified();
			ret.sizeStr = Formatter.formatFileSize(context, ret.size);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			ret = null;
		}

		return ret;
	}

	/**
	 * Always returns an Asset, never null. If the lookup or a field read throws, the exception is
	 * caught and the Asset keeps whatever fields were already set.
	 */
	public static Asset getAssetFromPackageName(Context context, String packageName) {
		PackageManager pm =null;
		Asset ret =new Asset();
		PackageInfo pi=null;
		ApplicationInfo applicationInfo=null;
		
		try{				
			pm = context.getPackageManager();				
			pi=pm.getPackageInfo(packageName, 0);
			
			if (pi!=null) {
				applicationInfo = pi.applicationInfo;
				ret.sourceDir = applicationInfo.sourceDir;
				ret.name=pm.getApplicationLabel(applicationInfo).toString();
				ret.pkgName=applicationInfo.packageName;
				ret.versionCode=pi.versionCode;
				ret.version=pi.versionName;
				
			    File f=new File(applicationInfo.sourceDir);
				ret.size=(int) f.length();
				ret.lastUpdateTime = f.lastModified();
				ret.sizeStr=Formatter.formatFileSize(context, ret.size);
				// shortDescription holds Cn2py.cn2pyf applied to the label.
				ret.shortDescription = Cn2py.cn2pyf(ret.name);
			}
			
		}catch(Exception ex){ex.printStackTrace();}

		// Storage info is read only when the lookup succeeded, because it needs pi's flags and the
		// package name copied above.
		if (applicationInfo != null && pm != null && pi != null) {
			try {
				int[] storedInfo = getAppStoredInfo(context, ret.pkgName,
						pi.applicationInfo.flags, false);
				ret.stored = storedInfo[0];
				ret.storePref = storedInfo[1];
			} catch (Exception e) {
				// 解析其他应用的清单可能抛出任意异常，这里全部捕获
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}
		
		return ret;
	}

	/**
	 * Returns null when the package is not found. Unlike getAssetFromPackageName, it leaves
	 * lastUpdateTime and shortDescription unset and always parses the manifest.
	 */
	public static Asset getAssetFromApplicationInfo(Context context,
			ApplicationInfo applicationInfo) {
		PackageManager pm = context.getPackageManager();
		
		Asset ret = new Asset();
		try {
			PackageInfo pi = pm.getPackageInfo(applicationInfo.packageName, 0);
						
			ret.sourceDir = applicationInfo.sourceDir;
			ret.versionCode=pi.versionCode;
			ret.version=pi.versionName;
			ret.pkgName = applicationInfo.packageName;
			ret.name = applicationInfo.loadLabel(pm).toString();

			File f = new File(applicationInfo.sourceDir);
			ret.size = (int) f.length();
			ret.sizeStr = Formatter.formatFileSize(context, ret.size);
			int[] storedInfo = getAppStoredInfo(context, ret.pkgName,
					pi.applicationInfo.flags, false);
			ret.stored = storedInfo[0];
			ret.storePref = storedInfo[1];
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			ret = null;
		}
		return ret;
	}

	/**
	 * When callForMini is true, each Asset skips shortDescription, sizeStr and manifest parsing.
	 * Packages that fail lookup are left out of the list.
	 */
	public static ArrayList<Asset> getInstalledApps(Context context, boolean getSystemApp,
			boolean callForMini) {
		PackageManager pm = context.getPackageManager();		
		ArrayList<Asset> ret = new ArrayList<Asset>();		
		Asset item;
		
		List<ApplicationInfo> allApps = pm.getInstalledApplications(0);
		if (allApps != null) {
			final int count = allApps.size();
			
			for (int i = 0; i < count; i++) {
				ApplicationInfo applicationInfo = allApps.get(i);
				if (!getSystemApp && isSystemApp(applicationInfo)) {
					continue;
				}

				 item=initAssetByApplicationInfo(context,pm,applicationInfo,callForMini);
				 
				if (item!=null) {
					ret.add(item);
				}
			}
		}
		return ret;
	}

	/**
	 * Shared builder for the installed-app lists. It returns null when the package can no longer
	 * be found by name, for example after it is removed between listing and lookup.
	 */
	private static Asset initAssetByApplicationInfo(Context context,PackageManager pm,
			ApplicationInfo applicationInfo, boolean callForMini) {
		Asset item=null;
		PackageInfo pi;
		File apkFile;
		
		try{
			pi = pm.getPackageInfo(applicationInfo.packageName, 0);
			item = new Asset();
			item.sourceDir = applicationInfo.sourceDir;
			item.versionCode=pi.versionCode;
			item.version=pi.versionName;
			item.pkgName = applicationInfo.packageName;
			item.name = applicationInfo.loadLabel(pm).toString();
			
			apkFile = new File(applicationInfo.sourceDir);
			item.size = (int) apkFile.length();
			item.lastUpdateTime = apkFile.lastModified();
			// Mini mode leaves shortDescription and sizeStr unset; size and lastUpdateTime are
			// still filled.
			if (!callForMini) {
				item.shortDescription = Cn2py.cn2pyf(item.name);
				item.sizeStr = Formatter.formatFileSize(context, item.size);
			}
			
			int[] storedInfo = getAppStoredInfo(context, item.pkgName,
					pi.applicationInfo.flags, callForMini);
			item.stored = storedInfo[0];
			item.storePref = storedInfo[1];
		}catch(PackageManager.NameNotFoundException e){
			item=null;
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		
		return item;
	}

	/**
	 * 获取应用程序是储存的位置
	 * @param context  上下文环境
	 * @param packageName  包名称
	 * @param flag  应用程序信息  第二个参数
	 * @param callForMini  是否是For morefunmini
	 * @return  返回数组   第一个元素是存储的位置: 默认是0,1 表示sdcard; 第二个元素是安装位置：默认是-1 
	 */
	public static int[] getAppStoredInfo(Context context, String packageName,
			int appInfoFlags, boolean callForMini) {
		// Element 0 is the storage location and element 1 the install preference. Both start at -1
		// and stay there below API level 8 (FROYO). A missing package or unreadable manifest
		// leaves element 1 at -1.
		int[] ret = { -1, -1 };
		int sdkVer = DeviceUtil.getSDKVersionInt();

		try {
			if (sdkVer >= Build.VERSION_CODES.FROYO) {
				ret[0] = (appInfoFlags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0 ? PackageInfoUtil.PKG_STORED_INTERNAL
						: PackageInfoUtil.PKG_STORED_EXTERNAL;
				if (!callForMini) {
					// A package context for the other app gives access to its assets, so its
					// compiled AndroidManifest.xml can be opened.
					Context pkgContext = context.createPackageContext(
							packageName, 0);
					AssetManager am = pkgContext.getAssets();
					XmlResourceParser xml = am
							.openXmlResourceParser("AndroidManifest.xml");
					try {
						int eventType = xml.getEventType();
						loop: while (eventType != XmlResourceParser.END_DOCUMENT) {
							switch (eventType) {
							case XmlResourceParser.START_TAG:
								// String.matches needs the whole name to equal "manifest", so
								// every other start tag is skipped. If the manifest tag has no
								// installLocation, the walk runs to the end of the document and
								// element 1 stays -1.
								if (!xml.getName().matches("manifest")) {
									break;
								}
								for (int i = 0; i < xml.getAttributeCount(); i++) {
									if (xml.getAttributeName(i).matches(
											"installLocation")) {
										String temp = xml.getAttributeValue(i);
										try {
											// Example: "2" gives 2 (PKG_STOREPREF_EXT),
											// "preferExternal" also gives 2, "internalOnly" gives
											// 1, and any other text gives 0 (PKG_STOREPREF_AUTO).
											ret[1] = Integer.parseInt(temp);
											break loop;
										} catch (NumberFormatException ex) {
											if (StringUtil.equals(temp,
													"internalOnly")) {
												ret[1] = PackageInfoUtil.PKG_STOREPREF_INT;
											}else if (StringUtil.equals(temp, "preferExternal")) {
												ret[1] = PackageInfoUtil.PKG_STOREPREF_EXT;
											}else {
												ret[1] = PackageInfoUtil.PKG_STOREPREF_AUTO;
											}
										}
										break loop;
									}
								}
								break;
							case XmlResourceParser.END_TAG:
								break;
							default:
								break;
							}
							// nextToken also returns comment and whitespace events; the default
							// case passes over them.
							eventType = xml.nextToken();
						}
					} catch (IOException ioe) {
						Log.e("PkgListItem", "Reading XML", ioe);
					} catch (XmlPullParserException xppe) {
						Log.e("PkgListItem", "Parsing XML", xppe);
					} finally {
						// The finally block closes the parser on every exit, including the
						// labelled break and the caught parse errors.
						xml.close();
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (IOException e) {
		}
		return ret;
	}
	
	/**
	 * Returns name and version pairs for the update check. A package whose lookup fails is still
	 * added, with version -1. With needIgnoreInfo, a matching ignored-package row supplies the
	 * version instead of the installed code.
	 */
	public static ArrayList<Pair<String, Integer>> getCheckUpdatePackages(Context context,
			boolean getSystemApp, boolean needIgnoreInfo) {
		PackageManager pm = context.getPackageManager();
		ContentResolver cr=null;
		if (needIgnoreInfo) {
			cr= context.getContentResolver(); 
		}
		
		List<ApplicationInfo> allApps = pm.getInstalledApplications(0);
		ArrayList<Pair<String, Integer>> ret = new ArrayList<Pair<String, Integer>>();
		if (allApps != null) {
			Cursor c=null;
			// Packages on this list are kept even when they match a skipped vendor prefix.
			List<String> tempList = Arrays.asList(IGNORED_PKGS);
			int count = allApps.size();
			for (int i = 0; i < count; i++) {
				ApplicationInfo applicationInfo = allApps.get(i);
				if (!getSystemApp && isSystemApp(applicationInfo)) {
					//不读取系统应用，是系统应用，直接跳过
					continue;
				}
				
				if (appNeedBeIgnored(applicationInfo,tempList)) {
					continue;// 跳过需要忽略的包
				}

				int versionCode = -1;
				try {
					PackageInfo pi = pm.getPackageInfo(
							applicationInfo.packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
					
					if (needIgnoreInfo) {
						//读取被忽略的应用列表，获全安装应用列表
						c = cr.query(
								IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
								new String[] { "version_code" },
								SQLUtil.getSelectionAnd(new String[] { "pkgname", "flg" }),
								new String[] { applicationInfo.packageName, "1" },
								null);
						// Requires a matching row with flg "1". Its version_code string, converted
						// by NumberUtil.toInt, replaces the installed versionCode.
						if (c != null && c.getCount() > 0 && c.moveToFirst()) {
							// 使用被忽略的版本号
							versionCode = NumberUtil.toInt(c.getString(c
									.getColumnIndex("version_code")));
						} else {
							versionCode = pi.versionCode;
						}
						// The cursor is closed in each pass, so at most one is open at a time.
						if (c != null) {
							c.close();
						}
					}else {
						versionCode = pi.versionCode;
						if (c != null) {
							c.close();
						}
					}
					
					
				} catch (PackageManager.NameNotFoundException e) {
				}
				ret.add(new Pair<String, Integer>(applicationInfo.packageName,
						versionCode));
			}
		}
		// Any exception here is swallowed, so the pairs collected in the loop are still returned.
		try {
			// The PACKAGE_NAME_PNAME entry carries the version of the running app, read through
			// the private getVersionCode(Context).
			ret.add(new Pair<String, Integer>(
					MarketConstants.PACKAGE_NAME_PNAME,getVersionCode(context)));
			// The second fixed package is reported only when it is a system app. A missing package
			// makes isSystemApp false, so nothing is added.
			if (isSystemApp(pm, "com.inveno.tianyu")) {
				PackageInfo mpackageInfo = pm.getPackageInfo(
						"com.inveno.tianyu", PackageManager.GET_UNINSTALLED_PACKAGES);
				ret.add(new Pair<String, Integer>(
						"com.inveno.tianyu", mpackageInfo.versionCode));
				Log.i("zzw", "self= com.inveno.tianyu /" + mpackageInfo.versionCode);
			}
		} catch (Exception e) {}
		return ret;
	}
	
	
	
	/**
	 * Reads the running app's own package through getPackageName. It returns 0 on failure, unlike
	 * the public overload, which returns -1.
	 */
	private static int getVersionCode(Context ctx) {
        int versionCode=0;
        PackageManager pm =ctx.getPackageManager();
        try {
                PackageInfo packInfo =pm.getPackageInfo(ctx.getPackageName(),0);

                versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

                e.printStackTrace();
        }

        return versionCode;
}	
	
	

	/**
	 * 获取应用名称
	 * @param context
	 * @param appInfo
	 * @return
	 */
	static CharSequence  getLabelNameForApp(Context context, ApplicationInfo appInfo){
		PackageManager pm = context.getPackageManager();
		return pm.getApplicationLabel(appInfo);
	}
	
	/**
	 * Each name here matches one of the skipped prefixes in appNeedBeIgnored, so listing it keeps
	 * that package in the update lists.
	 */
	private static String[] IGNORED_PKGS = { "com.motorola.dlight",
		"com.android.providers.calendar", "com.samsung.swift.app.kiesair",
		"com.htc.android.teeter", "com.htc.rosiewidgets.note" ,  };

	static String[] names = { "\u5929\u8bed\u95e8\u6237", "\u88c5\u673a\u5fc5\u5907", "\u5929\u8bed\u901a",
		"\u767e\u5ea6\u641c\u7d22", "\u641c\u72d7\u8f93\u5165\u6cd5", "\u89e6\u5b9d\u8f93\u5165\u6cd5",
		"\u767e\u5ea6\u8f93\u5165\u6cd5", "QQ", "\u5fae\u4fe1", "\u65b0\u6d6a\u5fae\u8584", "\u5929\u6c14\u901a",
		"UC\u6d4f\u89c8\u5668", "\u767e\u5ea6\u6d4f\u89c8\u5668", "\u767e\u5ea6\u97f3\u4e50",
		"\u54aa\u5495\u97f3\u4e50", "\u641c\u72d0\u89c6\u9891", "\u4e50\u89c6\u89c6\u9891",
		"\u5947\u827a\u89c6\u9891", "\u641c\u72d0\u65b0\u95fb", "\u7f51\u6613\u4e91\u9605\u8bfb",
		"\u65b0\u6d6a\u65b0\u95fb", "\u767e\u5ea6\u5730\u56fe", "\u9ad8\u5fb7\u5730\u56fe", "\u53bb\u54ea\u513f",
		"\u827a\u9f99", "\u822a\u73ed\u7ba1\u5bb6", "\u4e2d\u624b\u6e38", "\u68a6\u574a\u56fd\u9645",
		"\u5929\u8bed\u5546\u57ce", "\u68a6\u574a", "\u5929\u8bed\u901a" };
	

	/**
	 * Uses the same filters as getCheckUpdatePackages, but builds mini Assets, so no manifest is
	 * parsed.
	 */
	public static ArrayList<Asset> getPackagesForMiniCheckUpdate(
			Context context, boolean getSystemApp) {
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> allApps = pm.getInstalledApplications(0);
		ArrayList<Asset> ret = new ArrayList<Asset>();
		if (allApps != null) {
			List<String> tempList = Arrays.asList(IGNORED_PKGS);
			int count = allApps.size();
			for (int i = 0; i < count; i++) {
				ApplicationInfo applicationInfo = allApps.get(i);
				if (!getSystemApp && isSystemApp(applicationInfo)) {
					continue;
				}
				if (appNeedBeIgnored(applicationInfo, tempList)) {
					continue;// 跳过需要忽略的包
				}
				Asset item=initAssetByApplicationInfo(context, pm, applicationInfo, true);
				if (item!=null) {
					ret.add(item);
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * contains matches a prefix anywhere in the name, not only at the start. For example,
	 * "com.android.providers.calendar" matches a prefix but is kept because it is in specialList.
	 */
	private static boolean appNeedBeIgnored(ApplicationInfo info,List<String> specialList){
		return ((info.packageName.contains("com.android.providers.") 
				|| info.packageName.contains("com.htc.")
				|| info.packageName.contains("com.samsung.")
				|| info.packageName.contains("com.sec.android.")
				|| info.packageName.contains("com.motorola.")
				))
				&& !specialList.contains(info.packageName);
	}
	
	/**
	 * Returns true only when a record exists, its downloaded APK is present, and its state is
	 * waiting after download. A missing APK marks the record failed, commits the change, and
	 * returns false; no record also returns false.
	 */
	public static boolean checkPackageInfos(Context context, String pkgname) {
		ContentResolver cr = context.getContentResolver();
		PackageInfos pk = PackageInfos.getPackageInfo(cr, pkgname);
		if (pk != null) {
			PackageState state = pk.getState();
			File apkFile = pk.getDownloadedApk(cr);
			if (apkFile == null || !apkFile.exists()) {
				// A record caught in an update wait or download becomes UPDATE_FAILED; any other
				// state becomes INSTALL_FAILED.
				if (state == PackageState.UPDATE_WAIT
						|| state == PackageState.UPDATE_DOWNLOADING) {
					pk.setState(PackageState.UPDATE_FAILED);
				} else {
					pk.setState(PackageState.INSTALL_FAILED);
				}
				pk.commitChange(cr);
				return false;
			}
			// This uses the state read before any setState above. A record just marked failed here
			// has already returned false.
			if (state.isDownloadedWaiting()) {
				return true;
			}
		}
		return false;
	}
}
