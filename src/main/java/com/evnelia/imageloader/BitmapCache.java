/*
 * Serves as Volley's image cache, backed by an LruCache that it takes from the MarketApplication,
 * and hands out a single shared instance. The first construction also decodes four placeholder
 * bitmaps from raw resources into public static fields, which other classes read, for example
 * ImageDownloader.load with sDefaultIcon. These statics are filled by the first getInstance call.
 */
package com.evnelia.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.toolbox.ImageLoader;
import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;

public class BitmapCache implements ImageLoader.ImageCache {

	private LruCache<String, Bitmap> mCache;

	private static BitmapCache imageCacheInstance;

	public static Bitmap sDefaultIcon;

	public static Bitmap sDefaultIconBig;

	public static Bitmap sDefaultBanner;

	public static Bitmap sDefaultPortrait;

	public static BitmapCache getInstance(Context context) {
		// Locking on the interface's class object means concurrent first calls create only one
		// instance. Later calls return that instance and ignore the context they pass.
		synchronized (ImageLoader.ImageCache.class) {
			if (null == imageCacheInstance)
				imageCacheInstance = new BitmapCache(context);
		}
		return imageCacheInstance;
	}

	private BitmapCache(Context context) {
		// RGB_565 stores 2 bytes per pixel and drops alpha, so the placeholders take half the
		// memory of ARGB_8888.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		if (null == sDefaultIcon) {
			sDefaultIcon = BitmapFactory.decodeStream(context.getResources()
					.openRawResource(R.drawable.thumb_def), null, opt);
		}
		if (null == sDefaultIconBig) {
			sDefaultIconBig = BitmapFactory.decodeStream(context.getResources()
					.openRawResource(R.drawable.category_def), null, opt);
		}
		if (null == sDefaultBanner) {
			sDefaultBanner = BitmapFactory.decodeStream(context.getResources()
					.openRawResource(R.drawable.ic_banner), null, opt);

		}
		if (null == sDefaultPortrait) {
			sDefaultPortrait = BitmapFactory.decodeStream(context.getResources()
					.openRawResource(R.drawable.ic_photo), null, opt);
		}
		// The cache belongs to the application object, so the application context must be a
		// MarketApplication or this cast throws ClassCastException.
		if (null == mCache)
			mCache = ((MarketApplication) context.getApplicationContext())
					.getBitmapCache();
	}

	@Override
	public Bitmap getBitmap(String url) {
		// A null or empty url returns null without touching the cache, which Volley treats as a
		// miss.
		Bitmap ret = null;
		if (!TextUtils.isEmpty(url)) {
			synchronized (url) {
				ret = mCache.get(url);
			}
		}
		return ret;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		// A null url or bitmap is dropped silently, with nothing stored.
		if (url != null && bitmap != null) {
			synchronized (url) {
				mCache.put(url, bitmap);
			}
		} 

	}

	public void removeBitmapFromCache(String url) {
		removeFromCache(url);
	}

	private void removeFromCache(String url) {
		if (!TextUtils.isEmpty(url)) {
			// Removal locks on the cache object, while get and put lock on the url string.
			synchronized (mCache) {
				mCache.remove(url);
			}
		}
	}

	private void clearCache() {
		mCache.evictAll();
	}

	/**
	 * This evicts every entry from the application-wide LruCache, but the static placeholder
	 * bitmaps remain.
	 */
	public void purgeNow() {
		clearCache();
	}

}
