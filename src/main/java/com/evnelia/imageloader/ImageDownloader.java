/*
 * Loads remote images into ImageViews or a Handler through the shared VolleyTool queue and
 * ImageLoader. It also shows app icons taken from installed packages or APK files. Every network
 * path first asks isAllowImage. The ImageView variants tag the view with the requested URL and set
 * a result only while that tag still matches. A recycled view that has since asked for a newer URL
 * therefore keeps the newer image.
 */
package com.evnelia.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.PreferenceUtil;

public class ImageDownloader {

	/**
	 * These type codes choose the placeholder and the decode bounds in download(String, ImageView,
	 * int). SNAPSHOT, NEWS and OTHER match no branch, so they keep the 200x200 default and set no
	 * placeholder.
	 */
	public static final int IMAGE_TYPE_ICON = 0;
	public static final int IMAGE_TYPE_BANNER = 1;
	public static final int IMAGE_TYPE_SNAPSHOT = 2;
	public static final int IMAGE_TYPE_NEWS = 3;
	public static final int IMAGE_TYPE_PORTRAIT = 4;
	public static final int IMAGE_TYPE_ICON_BIG = 5;
	public static final int IMAGE_TYPE_TOPIC = 6;
	public static final int IMAGE_TYPE_LABEL = 7;
	public static final int IMAGE_TYPE_ACTIVITY = 11;
	public static final int IMAGE_TYPE_OTHER = 10;

	public static final int CACHED_ID_IMAGE = 99;
	public Context context;

	public ImageDownloader(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Images are always allowed on Wi-Fi. Off Wi-Fi they are blocked only when
	 * "checkbox_display_icons" is true, and it defaults to false.
	 */
	public boolean isAllowImage() {
		boolean isForbid = false;
		if (!NetworkUtil.isWifiNetworkAvailable(context)) {

			/* off wifi, a preference controls whether images are downloaded */
			isForbid = PreferenceUtil.getBoolean(context,
					"checkbox_display_icons", false);

		}
		return !isForbid;
	}

	public void download(final ImageView im, final String imgUrl,
			ImageView.ScaleType scaleType) {
		try {

			if (isAllowImage() && !TextUtils.isEmpty(imgUrl)) {
				im.setScaleType(scaleType);
				// The tag is keyed by the view's own id, and the listener reads it back with the
				// same key.
				im.setTag(im.getId(), imgUrl);
				// Max width and height of 0 ask ImageRequest to decode at full size, in RGB_565.
				ImageRequest bitmapRequest = (ImageRequest) VolleyTool.getInstance(context)
						.getmRequestQueue()
						.add(new ImageRequest(imgUrl, new Response.Listener<Bitmap>() {

							@Override
							public void onResponse(Bitmap response) {
								// A later download call on the same view replaces the tag, so a
								// response for the older URL is discarded here.
								if (response != null
										&& im.getTag(im.getId()).equals(imgUrl)) {
									im.setImageBitmap(response);
								}
							}
						}, 0, 0, Bitmap.Config.RGB_565, null));
			}
		
		} catch (Exception e) {
			// Any exception, such as one from a null view, is printed and swallowed, and the
			// caller gets no signal.
			e.printStackTrace();
		}
	}

	public void download(ImageView im, String imgUrl) {
		this.download(im, imgUrl, ImageView.ScaleType.FIT_XY);
	}

	public void download(final String imgUrl, final ImageView imageView,
			int imageType) {
		try {
			int width = 200;
			int height = 200;
			// The placeholder is set before the permission and URL checks, so it stays visible
			// when the image is blocked or the URL is empty.
			if (imageType == IMAGE_TYPE_ICON) {
				imageView.setImageResource(R.drawable.thumb_def);
				width = 200;
				height = 200;
			} else if (imageType == IMAGE_TYPE_ICON_BIG) {
				imageView.setImageResource(R.drawable.category_def);
				width = 200;
				height = 200;
			} else if (imageType == IMAGE_TYPE_BANNER) {
				// Banner and topic use 0x0, which selects the unbounded ImageLoader.get further
				// down.
				width = 0;
				height = 0;
				imageView.setImageResource(R.drawable.ic_banner);
			} else if (imageType == IMAGE_TYPE_PORTRAIT) {
				imageView.setImageResource(R.drawable.ic_photo);
				width = 200;
				height = 200;
			} else if (imageType == IMAGE_TYPE_LABEL) {
				width = 200;
				height = 200;
				imageView.setImageDrawable(null);
			} else if (imageType == IMAGE_TYPE_TOPIC) {
				width = 0;
				height = 0;
				imageView.setImageResource(R.drawable.loading3_bg);
			} else if (imageType == IMAGE_TYPE_ACTIVITY) {
				width = 200;
				height = 200;
				imageView.setImageResource(R.drawable.ic_spoil);
			}
			
			if (isAllowImage() && !TextUtils.isEmpty(imgUrl)) {

				// This is the plain tag, not the keyed tag used by the first overload.
				imageView.setTag(imgUrl);
				ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

					// Errors are ignored, so the placeholder remains.
					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer response,
							boolean isImmediate) {
						// Volley's ImageLoader calls this once immediately, with isImmediate true
						// and a null bitmap, when the image is not cached. The null check skips
						// that call, and a second call brings the bitmap.
						String imageUrl = response.getRequestUrl();
						if (imageView != null) {
							Bitmap tbm = response.getBitmap();
							if (tbm != null && imageView.getTag().equals(
									imageUrl))
								imageView.setImageBitmap(tbm);
						}
					}
				};
				// For example, an icon request asks for at most 200x200, while banner and topic
				// fall to the else branch.
				if (width > 0 && height > 0) {
					VolleyTool.getInstance(context).getmImageLoader()
							.get(imgUrl, listener, width, height);
				} else {
					VolleyTool.getInstance(context).getmImageLoader()
							.get(imgUrl, listener);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void download(final String imgUrl, final Handler handler,
			final int notifyId, final int appId) {
		try {
	
			// Only isAllowImage gates this request, and imgUrl is passed on unchecked.
			if (isAllowImage()) {
				ImageRequest bitmapRequest = (ImageRequest) VolleyTool.getInstance(context)
						.getmRequestQueue()
						.add(new ImageRequest(imgUrl, new Response.Listener<Bitmap>() {

							@Override
							public void onResponse(Bitmap response) {
								// The handler receives what=notifyId with an ImageResponse(appId,
								// bitmap). When images are blocked, no message is sent at all.
								Message msg = new Message();
								msg.what = notifyId;
								msg.obj = new ImageResponse(appId, response);
								handler.sendMessage(msg);

							}
						}, 0, 0, Bitmap.Config.RGB_565, null));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void load(String packageName, ImageView imageView) {
		// The default icon shows first. It is replaced only when the package icon is a
		// BitmapDrawable, so other drawable kinds leave the default in place.
		imageView.setImageBitmap(BitmapCache.sDefaultIcon);
		Drawable drawable = PackageInfoUtil.getIconFromPackage(context,
				packageName);
		if (drawable != null && drawable instanceof BitmapDrawable)
			imageView.setImageDrawable(drawable);
	}

	public void load(String apkFilePath, String packageName,
			ImageView imageView) {
		// The cache is searched by package name rather than URL. On a miss the APK icon is read
		// but not stored, and a non-BitmapDrawable icon leaves the view unchanged.
		Bitmap bitmap = BitmapCache.getInstance(context)
				.getBitmap(packageName);
		if (bitmap == null) {
			Drawable drawable = PackageInfoUtil.getIconFromApkFile(context,
					apkFilePath);
			if (drawable != null && drawable instanceof BitmapDrawable)
				imageView.setImageDrawable(drawable);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Carries the app id with the bitmap as the obj of the Handler message.
	 */
	public static class ImageResponse {
		public ImageResponse(int id, Bitmap bitmap) {
			super();
			this.id = id;
			this.bitmap = bitmap;
		}

		public int id;
		public Bitmap bitmap;
	}
}
