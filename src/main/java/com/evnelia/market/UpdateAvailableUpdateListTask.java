/*
 * Prepares a list of available updates in the background: assets that are not installed or not
 * newer than the installed version are dropped, and the rest are reconciled with the rows of the
 * IgnoredPkgsInfo provider. Rows for listed packages are updated when the offered version is newer
 * than the stored one, rows whose package is no longer installed are deleted, and newer assets
 * without a row are inserted. Changed package names are added to
 * IncrementUpdateUtils.getUpdateChangedList(). The passed list is modified in place, version
 * fields included, so the caller sees the filtered result.
 */
package com.evnelia.market;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.evnelia.market.iu.util.IncrementUpdateUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class UpdateAvailableUpdateListTask extends AsyncTask<Void, Void, Void> {

	private ContentResolver mContentResolver;
	private PackageManager mPackageManager;
	private ArrayList<Asset> mList;
	

	public UpdateAvailableUpdateListTask(Context context,
			ArrayList<Asset> list) {
		mContentResolver = context.getContentResolver();
		mPackageManager = context.getPackageManager();
		mList = list;
	}
	
	
	@Override
	protected Void doInBackground(Void... params) {
		if (mList != null) {
			// drop assets that are not installed or are not newer than the installed version
			for (Iterator<Asset> iter = mList.iterator(); iter.hasNext();) {
				Asset tmpAsset = iter.next();
				PackageInfo packageInfo = PackageInfoUtil.getPackageInfo(mPackageManager, tmpAsset.pkgName);
				if(packageInfo == null || packageInfo.applicationInfo == null){
					iter.remove();
				} else {
					// For example, an offered versionCode of 20 against an installed 20 is
					// dropped, while 21 is kept.
					if (tmpAsset.versionCode <= packageInfo.versionCode) {
						iter.remove();
					}
				}
			}
		
			// Reads every stored row, since the selection is null.
			Cursor calcuCursor = mContentResolver.query(
					IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
					new String[] { "_id",
							"pkgname",
							"version_code",
							"version_name" }, null, null,
					null);
			if(calcuCursor != null) {
				try{
					// On an empty cursor, moveToFirst leaves it after the last row, so the loop
					// body never runs.
					calcuCursor.moveToFirst();
					while(!calcuCursor.isAfterLast()) {
						// Set when some listed asset has this row's package name.
						boolean isStoredExist = false;
						int id = calcuCursor.getInt(
								calcuCursor.getColumnIndex("_id"));
						String appPkgName = calcuCursor.getString(
								calcuCursor.getColumnIndex("pkgname"));
						String appVersion = calcuCursor.getString(
								calcuCursor.getColumnIndex("version_code"));
						for (Asset asset : mList) {
							if (StringUtil.equals(appPkgName, asset.pkgName)) {
								// isChecked marks the asset as already having a row, which keeps
								// it out of the insert pass below.
								asset.isChecked = true;
								isStoredExist = true;
								// version_code is stored as text; for example, a stored "20" with
								// an offered 21 updates the row, while a stored "21" leaves it
								// unchanged.
								if(asset.versionCode > NumberUtil.toInt(appVersion)) {
									PackageInfo packageInfo = PackageInfoUtil.getPackageInfo(mPackageManager, asset.pkgName);
									// After this swap, version holds the installed version name
									// and versionNew the offered one, and both are written to the
									// row.
									asset.versionNew = asset.version;
									asset.version = packageInfo.versionName;
									IncrementUpdateUtils.getUpdateChangedList().add(asset.pkgName);
									updateIgnoredData(asset);
								}
							}
							
						}
						// A row that matches no listed asset is deleted only when its package is
						// no longer installed; rows for installed packages stay.
						if(!isStoredExist) {
							PackageInfo packageInfo = PackageInfoUtil.getPackageInfo(mPackageManager, appPkgName);
							if(packageInfo == null || packageInfo.applicationInfo == null){								
								final Uri insertCommentUri = ContentUris.withAppendedId(
										IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, 
										id);
								mContentResolver.delete(insertCommentUri, null, null);
							}
							
						}
						calcuCursor.moveToNext();
					}
					// Runs after the whole cursor has been read, so isChecked is settled for every
					// asset.
					for (Asset asset : mList) {
						if(!asset.isChecked){
							PackageInfo packageInfo = PackageInfoUtil.getPackageInfo(mPackageManager, asset.pkgName);
							// Install state and version are checked again here, because the first
							// filter ran before the rows were read.
							if(packageInfo != null && packageInfo.applicationInfo != null && asset.versionCode > packageInfo.versionCode) {
								asset.versionNew = asset.version;
								asset.version = packageInfo.versionName;	
								// The download-button cache entry is dropped only when
								// GlobalUtil.isStartFromActivity() is true.
								if(GlobalUtil.isStartFromActivity()){									
									NormalDownloadBtnInfoCache.getInstance().remove(asset.pkgName);
								}
								IncrementUpdateUtils.getUpdateChangedList().add(asset.pkgName);
								insertIgnoredData(asset);
							}
						}
					}
				} catch(Exception e) {
					Log.e("updatelist", "cursor iterator error");
				} finally{
					calcuCursor.close();
				}
			}
					
			// Second pass over the rows for the package com.evnelia.market only.
			calcuCursor = mContentResolver.query(
					IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
					new String[] { "_id",
							"pkgname",
							"version_code",
							"version_name" },
					"pkgname=?",
					new String[]{"com.evnelia.market"}, null);
			if(calcuCursor != null) {
				try{
					calcuCursor.moveToFirst();
					while(!calcuCursor.isAfterLast()) {
						int id  = calcuCursor.getInt(
								calcuCursor.getColumnIndex("_id"));
						String appPkgName = calcuCursor.getString(
								calcuCursor.getColumnIndex("pkgname"));
						String appVersion = calcuCursor.getString(
								calcuCursor.getColumnIndex("version_code"));
						PackageInfo packageInfo = PackageInfoUtil.getPackageInfo(mPackageManager, appPkgName);
						// A row is deleted once the installed version reaches the stored one; for
						// example, a stored "30" is removed when the installed version is 30 or
						// 31.
						if(packageInfo.versionCode >=  
									NumberUtil.toInt(appVersion)) {
							final Uri insertCommentUri = ContentUris.withAppendedId(
									IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, 
									id);
							mContentResolver.delete(insertCommentUri, null, null);
						}
						calcuCursor.moveToNext();
					}
				} catch(Exception e) {
					
				} finally{
					calcuCursor.close();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Writes a new row from the asset, with the increment-update columns reset to empty strings,
	 * false and 0; only a NullPointerException from the insert is caught.
	 */
	private void insertIgnoredData(Asset asset) {
		final ContentValues cv = new ContentValues();
		cv.put("apkid", asset.id);
		cv.put("apkname", asset.name);
		cv.put("lastmodifiedtime", asset.lastUpdate);
		cv.put("pkgname", asset.pkgName);
		String permission = buildPermissionsStr(asset);
		cv.put("permission", permission);
		cv.put("pubkey_hash", asset.pubkeyHash);
		cv.put("rating", asset.rating);
		cv.put("rating_count", asset.ratingCount);
		cv.put("size",asset.size);
		cv.put("version_code", asset.versionCode);
		cv.put("version_name", asset.version);
		cv.put("version_name_new", asset.versionNew);
		cv.put("apk_url", asset.apkUrl);
		cv.put("flg", false);
		cv.put("xpk", asset.isXpk);
		cv.put("increment_update_download_url", "");
		cv.put("current_md5","");
		cv.put("increment_update_new_apk_md5","");
		cv.put("increment_update_send_crc",false);
		cv.put("increament_update_size",0);
		cv.put("skip_increment_update",false);
		try {
			mContentResolver.insert(
					IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, 
					cv);
			
		} catch(NullPointerException e) {
			Log.e("updatelist", "db insert error");
		}
	}
	
	private String buildPermissionsStr(Asset asset) {
		return "";
	}
	
		/**
		 * Writes the same columns as insertIgnoredData except current_md5, which keeps its stored
		 * value; rows are matched by pkgname, so every row with that name is rewritten, and any
		 * exception reaches the catch in doInBackground.
		 */
		private void updateIgnoredData(Asset asset) {
		final ContentValues cv = new ContentValues();
		cv.put("apkid", asset.id);
		cv.put("apkname", asset.name);
		cv.put("lastmodifiedtime", asset.lastUpdate);
		cv.put("pkgname", asset.pkgName);
		String permission = buildPermissionsStr(asset);
		cv.put("permission", permission);
		cv.put("pubkey_hash", asset.pubkeyHash);
		cv.put("rating", asset.rating);
		cv.put("rating_count", asset.ratingCount);
		cv.put("size",asset.size);
		cv.put("version_code", asset.versionCode);
		cv.put("version_name", asset.version);
		cv.put("version_name_new", asset.versionNew);
		cv.put("apk_url", asset.apkUrl);
		cv.put("flg", false);
		cv.put("xpk", asset.isXpk);
		cv.put("increment_update_download_url", "");
		cv.put("increment_update_new_apk_md5","");
		cv.put("increment_update_send_crc",false);
		cv.put("increament_update_size",0);
		cv.put("skip_increment_update",false);
		mContentResolver.update(
				IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
				cv, 
				"pkgname=?", 
				new String[]{asset.pkgName});
	}
	



}
