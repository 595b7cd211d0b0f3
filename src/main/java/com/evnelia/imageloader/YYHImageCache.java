/*
 * Keeps downloaded bitmaps on external storage, one file per URL, named by the hex form of the
 * URL's String.hashCode plus ".bin". YYHImageDownloader reads through getInputStreamForUrl before
 * downloading and writes through putInputStreamToFile afterwards. Two URLs with equal hashes share
 * one file.
 */
package com.evnelia.imageloader;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class YYHImageCache { 
	
	/**
	 * The path is resolved once, when the class loads.
	 */
	public static String mCacheDir = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ "/ktouchstore/cache";
	
	static final String mBinExt = ".bin";
	
	public static void initDir() {
		File url = new File(mCacheDir);
		// mkdir creates only the last path segment, whereas putInputStreamToFile uses mkdirs.
		if(!url.exists()) {
			boolean result = url.mkdir();
			Log.i("tag3", "dir make " + result);
			Log.i("tag3", "url is " + url.getAbsolutePath());
		}
	
	}
	
	static InputStream getInputStreamForUrl(String urlRel) {
		String filePath = mCacheDir + "/" + getFileName(urlRel) + mBinExt;
		Log.i("filepath", "path = " + filePath);
		InputStream ins = null;
		
		File binFile = new File(filePath);
		// A missing or zero-length file counts as a miss and returns null. A non-null stream must
		// be closed by the caller.
		if(!binFile.exists() || 0 >= binFile.length()) {
			return ins;
		}
		
		try {
			ins = new FileInputStream(binFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return ins;
	}
	
	static void putInputStreamToFile(String urlRel, Bitmap bitmap) {
		
		File baseDir = new File(mCacheDir);
		if(!baseDir.exists()) {
			if(!baseDir.mkdirs()) {
				return;
			}
		}
		File bin = new File(mCacheDir + "/" + getFileName(urlRel) + mBinExt);
		// An existing file is never overwritten, so the first bitmap written for a hash stays.
		if(bin.exists() || null == bitmap) {
			return;
		}
		
		try {
			bin.createNewFile();
			ByteArrayOutputStream btmout = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, btmout);
			byte[] buffer = btmout.toByteArray();
			
			OutputStream output = new FileOutputStream(bin);
			output.write(buffer);
			output.close();
			btmout.flush();
			btmout.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static String getFileName(String urlRel) {
		// For example, a hash of -1 gives "ffffffff"; negative hashes become eight hex digits with
		// no sign. A null url throws NullPointerException here.
		int hash = urlRel.hashCode();
		return Integer.toHexString(hash);
	}
}
