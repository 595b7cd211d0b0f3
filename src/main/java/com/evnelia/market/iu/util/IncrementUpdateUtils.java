/*
 * Builds and tracks incremental-update requests for installed apps, keeping per-package state in
 * the IgnoredPkgsInfo content provider table. CheckIUPackageList gathers batches of "md5,appid,"
 * pairs from rows not marked skipped, and uses two static lists so a package is sent at most once
 * per process. getSendEntryMD5 loads rows whose send flag is 0 into a static map on its first
 * call, then hands out one IUInfo per call carrying per-entry digests of the installed APK, and
 * tells IncrementUpdateService once the map is drained. updateIUInfo and updateIUInfoByAppId write
 * server results back and raise the send flag. checkApkMD5 verifies a merged APK against the
 * stored target md5 and clears the row on mismatch.
 */
package com.evnelia.market.iu.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.evnelia.market.iu.model.IUInfo;
import com.evnelia.market.model.Asset;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.service.IncrementUpdateService;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.PreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IncrementUpdateUtils {
	public static final int REQUEST_IU_SIZE = 10;
	/**
	 * Packages that must be requested again whatever their stored patch size; callers add to it
	 * through getUpdateChangedList, and CheckIUPackageList removes each one once it has been put
	 * in a batch.
	 */
	private static List<String> UpdateChangedList = new ArrayList<String>();
	/**
	 * Packages already placed in a batch by CheckIUPackageList. Nothing in this class clears it,
	 * so later calls skip these rows for the rest of the process.
	 */
	private static List<String> hasCheckedList = new ArrayList<String>();
	private static final String ENTRY_MD5_SPLIT_CHAR = "|^|";
	private static final String MD5_TO_ENTRYMD5_SPLIT_CHAR = "^v^";
	public static final int ACTION_CHECK_INCREMENT_UPDATE = 0;
	public static final int ACTION_SEND_ENTRY_MD5 = 1;
	public static final int ACTION_REPORT_MERGE_FAILED = 2;
	/**
	 * Keyed by package name, so if two rows share a package only the last one read is kept.
	 */
	private static HashMap<String, IUInfo> sendEntryMD5List = new HashMap<String, IUInfo>();
	/**
	 * Reads every row whose send flag is 0. When the stored md5 is empty it hashes the installed
	 * APK instead, and it drops rows whose apkid converts to -1 or that still lack an md5. The
	 * loaded flag is set even when the query returns null, so the table is read only once per
	 * process.
	 */
	private static void getSendEntryMD5List(Context context) {
		Cursor c = context
				.getContentResolver()
				.query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
						new String[] {"apkid",
								"pkgname",
								"current_md5"
						},
						"increment_update_send_crc=?",
						new String[] { "0" }, null);

		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				String to_idStr;
				int to_id;
				String pkgName, from_md5;
				IUInfo item;
				// Walks the rows by count and advances with moveToNext at the end of each pass, so
				// a skipped row still moves the cursor forward.
				for (int i = 0, count = c.getCount(); i < count; i++) {
					to_idStr = c.getString(c
							.getColumnIndex("apkid"));
					to_id = NumberUtil.toInt(to_idStr);
					pkgName = c.getString(c
							.getColumnIndex("pkgname"));
					from_md5 = c.getString(c
							.getColumnIndex("current_md5"));
					if(TextUtils.isEmpty(from_md5)){
						from_md5 = getMD5ByPkgName(context, pkgName);
					}
					if (to_id != -1 && from_md5 != null && pkgName != null) {
						item = new IUInfo();
						item.to_id = to_id;
						item.from_md5 = from_md5;
						sendEntryMD5List.put(pkgName, item);
					}
					c.moveToNext();
				}
			}
		}
		if (c != null) {
			c.close();
		}
		checkSendEntryMD5 = true;
	}
	
	private static boolean checkSendEntryMD5 = false;
	/**
	 * Takes the first key, removes it from the map and builds that package's entry digests. If the
	 * digests fail it recurses to the next package, so with map {a, b} and a failing zip read for
	 * a, the call returns b's item. A NameNotFoundException returns null at once, and the end flag
	 * stays unset while entries remain.
	 */
	public static IUInfo getSendEntryMD5(Context context) {
		if (!checkSendEntryMD5) {
			getSendEntryMD5List(context);
		}
		IUInfo item = null;
		if (sendEntryMD5List.size() > 0) {
			List<String> keySet = new ArrayList<String>(sendEntryMD5List.keySet());
			String pkgName = null;
			Iterator<String> iter = keySet.iterator();
			if (!iter.hasNext()) {
				return null;
			}
			pkgName = iter.next();
			// Removed before any lookup, so a package that fails here is never offered again.
			item = sendEntryMD5List.remove(pkgName);
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
				if (TextUtils.isEmpty(item.from_md5)) {
					item.from_md5 = getMD5ByPkgName(context, pkgName);
				}
				String entryMd5 = getFileMD5s(info.sourceDir);
				if (entryMd5 != null) {
					item.entryMd5 = entryMd5;
					return item;
				} else {
					if (sendEntryMD5List.size() > 0) {
						return getSendEntryMD5(context);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// Set only when the map is empty, which is how the service learns that every pending
		// package has been handed out.
		if (sendEntryMD5List.size() == 0) {
			IncrementUpdateService.sendEntryMD5End = true;
		}
		return null;
	}

	/**
	 * Joins each zip entry as name, separator, digest, separator in the map's iteration order; for
	 * entries a→x and b→y this gives "a|^|x|^|b|^|y|^|". An exception from the zip read returns
	 * null, while an APK with no entries gives "".
	 */
	private static String getFileMD5s(String filePath) {
		String result = null;
		Map<String, String> map = null;
		try {
			map = ZipUtils.getEntryMd5(filePath);
		} catch (Exception e) {
			return result;
		}
		StringBuffer ret = new StringBuffer();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			ret.append(entry.getKey());
			ret.append(ENTRY_MD5_SPLIT_CHAR);
			ret.append(entry.getValue());
			ret.append(ENTRY_MD5_SPLIT_CHAR);
		}
		result = ret.toString();
		return result;
	}

	/**
	 * Copies the stored patch size and URL into the asset only when the offered versionCode is
	 * higher than the installed one. A missing package throws, leaves canUpdate false and returns
	 * the asset unchanged. A size of 0 or an empty URL also leaves it untouched.
	 */
	public static Asset checkIUAsset(Asset asset, Context cxt) {
		boolean canUpdate = false;
		try {
			PackageManager pm = cxt.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(asset.pkgName, 0);
			canUpdate = asset.versionCode > pi.versionCode;
		} catch (Exception e) {
		}
		if (!canUpdate) {
			return asset;
		}	
		try {
			Cursor c = cxt
					.getContentResolver()
					.query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
							new String[] {
									"increament_update_size",
									"increment_update_download_url" },
							"pkgname=?",
							new String[] { asset.pkgName }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					int iuSize = c.getInt(c
							.getColumnIndex("increament_update_size"));
					String downloadUrl = c
							.getString(c
									.getColumnIndex("increment_update_download_url"));
					if (iuSize > 0 && !TextUtils.isEmpty(downloadUrl)) {
						asset.incrementUpdateSize = iuSize;
						asset.incrementUpdateDownloadUrl = downloadUrl;
					}
				}
				c.close();
			}
		} catch (Exception e) {
		}
		return asset;
	}

	/**
	 * 返回md5list形如 md5,appid,md5,appid,
	 */
	public static String CheckIUPackageList(Context cxt) {
		StringBuffer ret = new StringBuffer();
		Cursor c = cxt
				.getContentResolver()
				.query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
						new String[] {"apkid",
								"pkgname",
								"increament_update_size",
								"current_md5" },
						"skip_increment_update=?",
						new String[] { "0" }, null);
		if (c != null && c.moveToFirst()) {
			String md5;
			int to_appId, i = 0, iuSize;
			String pkgName;
			MessageDigest md5instance = MD5Util.getMd5Instance();
			do {				
				// Positional indices follow the projection order: apkid, pkgname, size, md5.
				to_appId = c.getInt(0);
				pkgName = c.getString(1);
				iuSize = c.getInt(2);
				md5 = c.getString(3);
				// Inside do-while, continue jumps to the moveToNext condition, so skipped rows
				// still advance.
				if (pkgName == null || (hasCheckedList.contains(pkgName))) {
					continue;
				}
				// A row qualifies when it is flagged as changed or has no patch size yet, for
				// example a size of 0 after clearIUInfo.
				if (UpdateChangedList.contains(pkgName) || iuSize <= 0) {
					// The check runs before appending, so with 11 eligible rows the first 10 are
					// appended and the 11th breaks. The cursor is then not past the end, so
					// reachEnd stays false.
					if (i >= REQUEST_IU_SIZE) {
						break; // a further package waits for the next batch
					}
					if (TextUtils.isEmpty(md5)) {
						// The computed md5 is written back by apkid so later batches read it from
						// the table instead of hashing the APK again.
						md5 = getMD5ByPkgName(cxt, pkgName, md5instance);
						updateMD5(cxt, md5, to_appId);
					}
					if (md5 != null) {// 生成了md5
						// Rows with appid -1 are neither counted nor marked as checked, so they
						// are looked at again on the next call.
						if (to_appId != -1) { // 成功获取到appid
							ret.append(md5);
							ret.append(",");
							ret.append(to_appId);
							ret.append(",");
							
							UpdateChangedList.remove(pkgName);
							hasCheckedList.add(pkgName);
							i++;
						}
					}
				}
			} while (c.moveToNext());
			// reachEnd is set only when no further package is left to request.
			if (c.isAfterLast() && UpdateChangedList.size() == 0) {
				IncrementUpdateService.reachEnd = true;
			}
			c.close();
		}
		return ret.toString();
	}
	
	private static void updateMD5(Context cxt, String md5, int to_appId) {
		ContentValues value = new ContentValues();
		value.put("current_md5", md5);
		cxt.getContentResolver().update(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, value, "apkid=?",
				new String[]{String.valueOf(to_appId)});
	}

	/**
	 * Stores the server's patch details and raises the send flag, which keeps the row out of
	 * getSendEntryMD5List's query from then on.
	 */
	public static void updateIUInfo(ContentResolver mContentResolver,
			IUInfo value, String pkgName) {
		ContentValues v = new ContentValues();
		v.put("increament_update_size", value.size);
		v.put("increment_update_download_url",
				value.downloadUrl);
		v.put("increment_update_new_apk_md5",
				value.to_md5);
		v.put("increment_update_send_crc", true);
		mContentResolver.update(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, v,
				"pkgname=?", new String[] { pkgName });
	}
	
	/**
	 * Only raises the send flag, matching rows by apkid instead of by package name.
	 */
	public static void updateIUInfoByAppId(IUInfo value, Context context) {
		ContentResolver mContentResolver = context.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("increment_update_send_crc", true);
		mContentResolver.update(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, v,
				"apkid=?", new String[] { String.valueOf(value.to_id) });
	}

	/**
	 * 比较安装文件的md5是否为增量更新记录中的目标md5，不是则上报合并失败并清除增量更新信息
	 */
	public static boolean checkApkMD5(File apk, Context cxt, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		String needMd5 = "";
		String downloadUrl = "";
		Cursor c = cxt
				.getContentResolver()
				.query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
						new String[] {
								"increment_update_new_apk_md5",
								"increment_update_download_url" },
						"pkgname=?",
						new String[] { packageName }, null);
		if (c != null && c.moveToFirst()) {
			needMd5 = c.getString(0);
			downloadUrl = c.getString(1);
			c.close();
		}
		// For the market's own package with no target md5 in the table, the target is read from
		// preferences.
		String key = "self_increment_update_new_apk_md5";
		if (TextUtils.isEmpty(needMd5)// 还没有从服务器通过db向服务端请求过增量更新
				&& packageName.equals(cxt.getPackageName())) {
			needMd5 = PreferenceUtil.getString(cxt, key, "");
		}
		// An empty computed md5 counts as a mismatch, and so does an empty target. On mismatch, a
		// failure broadcast carrying the download URL is sent when one exists, and the row is then
		// cleared.
		String now_md5 = MD5Util.getMD5String(apk);
		if (!TextUtils.isEmpty(now_md5) && now_md5.equals(needMd5)) {
			return true;
		} else {
			if (!TextUtils.isEmpty(downloadUrl)) {
				Intent intent = new Intent(
						"report_increment_update_error");
				intent.putExtra("Extra",
						downloadUrl);
				cxt.sendBroadcast(intent);
			}
			clearIUInfo(packageName, cxt);
			return false;
		}
	}

	/**
	 * Empties the patch fields and current md5 and sets skip, which removes the package from
	 * CheckIUPackageList's query.
	 */
	public static void clearIUInfo(String pkgName, Context cxt) {
		ContentResolver mContentResolver = cxt.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("increment_update_download_url", "");
		v.put("increament_update_size", 0);
		v.put("increment_update_new_apk_md5", "");
		v.put("current_md5", "");
		v.put("skip_increment_update", true); // 跳过此应用，不再向服务器请求
		mContentResolver.update(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, v,
				"pkgname=?", new String[] { pkgName });
	}

	public static String getMD5ByPkgName(Context cxt, String pkgName) {
		return getMD5ByPkgName(cxt, pkgName, MD5Util.getMd5Instance());
	}
	
	/** 通过已安装的apk文件计算md5 */
	public static String getMD5ByPkgName(Context cxt, String pkgName, MessageDigest messagedigest) {
		// Returns null when the package is not installed, its APK file is missing, or hashing
		// throws.
		try {
			ApplicationInfo info = cxt.getPackageManager().getApplicationInfo(pkgName, 0);
			File file = new File(info.sourceDir);
			if (file.exists()) {
				return MD5Util.getMD5String(file, messagedigest);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Produces from_md5, to_id and entryMd5, each followed by "^v^"; a null value gives "".
	 */
	public static String toParseParams(IUInfo value) {
		if (value == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(value.from_md5);
		sb.append(MD5_TO_ENTRYMD5_SPLIT_CHAR);
		sb.append(value.to_id);
		sb.append(MD5_TO_ENTRYMD5_SPLIT_CHAR);
		sb.append(value.entryMd5);
		sb.append(MD5_TO_ENTRYMD5_SPLIT_CHAR);
		return sb.toString();
	}
	/**
	 * Returns the live static list, so changes made by the caller affect later batches.
	 */
	public static List<String> getUpdateChangedList(){
		return UpdateChangedList;
	}

	/**
	 * Resets the in-memory asset as well as the stored row, so the caller's object and the table
	 * agree.
	 */
	public static void clearIncrementUpdateSize(Asset mAsset, Context cxt) {
		mAsset.incrementUpdateDownloadUrl = "";
		mAsset.incrementUpdateSize = 0;
		clearIUInfo(mAsset.pkgName, cxt);
	}
}
