/*
 * Turns the current row of a database Cursor into an Asset for one of four lists: pending updates,
 * active downloads, finished downloads or recently installed apps. Each static builder reads its
 * own set of column names, fills the matching Asset fields and stamps a fixed type string, a fixed
 * installed value or both. The builders share no state and read only the row the caller has
 * already moved the cursor to.
 */
package com.evnelia.market.util;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Formatter;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.Downloads;
import com.evnelia.market.model.Asset;

public class BuildAssetUtil {

    /**
     * Builds an update entry with isUpdate, isLoaded and installed = 2 fixed, and with sizeStr
     * formatted from the integer size through the given context.
     */
    public static Asset buildUpdateAsset(Context context, Cursor cursor) {
        Asset pAsset = new Asset();

        // 提取相应的信息。
        pAsset.pkgName = cursor.getString(cursor
                .getColumnIndex("pkgname"));
        pAsset.id = cursor.getInt(cursor.getColumnIndex("apkid"));
        pAsset.pubkeyHash = cursor.getString(cursor.getColumnIndex("pubkey_hash"));
        pAsset.name = cursor.getString(cursor.getColumnIndex("apkname"));
        pAsset.apkUrl = cursor.getString(cursor.getColumnIndex("apk_url"));
        pAsset.isUpdate = true;
        pAsset.size = cursor.getInt(cursor.getColumnIndex("size"));
        pAsset.sizeStr = Formatter.formatFileSize(
                context, pAsset.size);
        pAsset.ignoredFlg = cursor
                .getString(cursor.getColumnIndex("flg"));
        pAsset.isUpdate = true;
        pAsset.isLoaded = true;
        pAsset.installed = 2;
        int iversioncode = cursor.getColumnIndex("version_code");
        // version_code is read as a string and parsed, so a null or non-numeric value throws
        // NumberFormatException out of this method, since nothing here catches it.
        pAsset.versionCode = Integer.parseInt(cursor.getString(iversioncode));
        pAsset.version = cursor
                .getString(cursor.getColumnIndex("version_name"));
    	pAsset.versionNew = cursor
                .getString(cursor.getColumnIndex("version_name_new"));
        return pAsset;
    }

	/**
	 * Builds an active-download entry. Any exception while reading is caught and printed, so the
	 * caller gets the Asset with only the fields set before the failure, or null only if the Asset
	 * constructor itself threw.
	 */
	public static Asset buildDownloadingAsset(Context context, Cursor cursor) {
		Asset asset = null;
		try {
			asset = new Asset();
			asset.name = cursor.getString(cursor.getColumnIndex("title"));
			asset.downState = cursor.getInt(cursor
	                .getColumnIndex("status"));
			Log.d("CDY", "buildDownloadingAsset downState=" + asset.downState + " /" + asset.name);
			asset.downCurrentBytes = cursor.getInt(cursor
	                .getColumnIndex("current_bytes"));
			asset.size = cursor.getInt(cursor
	                .getColumnIndex("total_bytes"));
			asset.apkUrl = cursor.getString(cursor.getColumnIndex("uri"));
			// The package name and icon URL are read from the notificationextras and description
			// columns of the download row.
			asset.pkgName = cursor.getString(cursor.getColumnIndex("notificationextras"));
			asset.iconUrl = cursor.getString(cursor.getColumnIndex("description"));
			asset.isUpdate = true;
			asset.type = "downloadingList";
			asset.installed = 1;
			asset.control = cursor.getInt(cursor.getColumnIndex("control"));

	        // sizeStr holds a status label instead of a size for the listed states. The error
	        // check runs first, so an error status wins over the specific codes below; for
	        // example, status 197 that is not an error yields the download_status_paused string.
	        // The size is formatted only when no status matches.
	        if (Downloads.Impl.isStatusError(asset.downState)) {
	        	 asset.sizeStr =context.getString(R.string.download_status_failed);
	        }else if (asset.downState == 197) {
	        	 asset.sizeStr =context.getString(R.string.download_status_paused);
	        }else if (asset.downState == 195 || asset.downState == 196) {
	        	 asset.sizeStr =context.getString(R.string.download_status_waiting_network);
	        }else if (asset.downState == 198) {
	        	 asset.sizeStr =context.getString(R.string.download_status_waiting_limit);
	        }else if (asset.downState == 199) {
	        	 asset.sizeStr =context.getString(R.string.download_status_waiting_limit_ignore);
	        }else if (asset.downState == 194){
	    		asset.sizeStr = context.getString(R.string.download_status_retry);
	    	}else if (asset.size == -1){
				asset.sizeStr = "";
			}else{
	        	asset.sizeStr =Formatter.formatFileSize(context, asset.size);
	    	}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return asset;
    }
	
	/**
	 * Builds a finished-download entry. It needs no Context, takes installed straight from the
	 * install_status column and leaves sizeStr unset. Column indices are looked up once, before
	 * any value is read.
	 */
	public static Asset buildDownloadedAsset(Cursor cursor) {

		final int nameColumn = cursor
		.getColumnIndex("app_name");
		final int apkFilePathColumn = cursor
		.getColumnIndex("filepath");
		final int installStatusColumn = cursor
		.getColumnIndex("install_status");
		final int pkgNameColumn = cursor
		.getColumnIndex("packagename");
		final int versionCodeColumn = cursor
		.getColumnIndex("version_code");
		final int versionNameColumn = cursor
		        .getColumnIndex("version_name");
		final int sizeColumn = cursor
		        .getColumnIndex("size");
		
		Asset asset = new Asset();
		asset.name = cursor.getString(nameColumn);
		asset.apkFilePath = cursor.getString(apkFilePathColumn);
		asset.installed =  cursor.getInt(installStatusColumn);
		asset.pkgName = cursor.getString(pkgNameColumn);
		asset.versionCode = cursor.getInt(versionCodeColumn);
		asset.version = cursor.getString(versionNameColumn);
		asset.size = cursor.getInt(sizeColumn);
		asset.type = "downloadedList";

		return asset;
	}

	    /**
	     * Builds a recently-installed entry. sizeStr is copied already formatted from the size_str
	     * column, while size, versionCode and installed are not set here.
	     */
	    public static Asset buildRecnetInstalledAsset(Context mContext, Cursor mCursor) {
	        Asset asset = new Asset();
	        asset.name = mCursor.getString(mCursor
	                .getColumnIndex("title"));
	        asset.sizeStr = mCursor.getString(mCursor
	                .getColumnIndex("size_str"));
	        asset.version = mCursor.getString(mCursor
	                .getColumnIndex("version_name"));
	        asset.pkgName = mCursor.getString(mCursor
	                .getColumnIndex("package_name"));
	        asset.type = "recentInstalledList";
	        return asset;
	    }
}
