/*
 * Builds one request queue and one image loader on the first getInstance call and hands the same
 * pair to every later caller. The loader sends its requests through that queue and keeps its
 * bitmaps in the BitmapCache instance.
 */
package com.evnelia.imageloader;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Singleton that holds the application's one Volley RequestQueue and the ImageLoader over it,
 * which caches through BitmapCache.
 */
public class VolleyTool {

	private static VolleyTool mInstance;

	private RequestQueue mRequestQueue;

	private ImageLoader mImageLoader;

	private VolleyTool(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
		mImageLoader = new ImageLoader(mRequestQueue, BitmapCache.getInstance(context));
	}

	/**
	 * synchronized so that concurrent first calls create only one instance. Only the application
	 * context is kept, not the caller's context.
	 */
	public static synchronized VolleyTool getInstance(Context context) {
		if (null == mInstance)
			mInstance = new VolleyTool(context.getApplicationContext());
		return mInstance;
	}

	public RequestQueue getmRequestQueue() {
		return mRequestQueue;
	}

	public ImageLoader getmImageLoader() {
		return mImageLoader;
	}
}
