/*
 * Shows a remote image as an ImageView's background using an AsyncTask. The task reads from the
 * YYHImageCache disk file if present. Otherwise it makes up to three HTTP GET attempts and queues
 * a separate task that writes the bitmap to disk. When images are blocked off Wi-Fi, the view
 * instead gets an ic_banner default through setImageBitmap rather than as its background. The
 * stored context and default bitmap are static and shared by every call.
 */
package com.evnelia.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class YYHImageDownloader {
	
	static HttpClient mClient = null;
	
	static Context mContext = null;
	
	/**
	 * Decoded from ic_banner on the first blocked load and reused after that.
	 */
	static Bitmap mDefaultBitmap = null;
	/**
	 * Carries the url and view into the task, and the decoded bitmap back out to onPostExecute.
	 */
	static class TaskHolder {
		Bitmap bitmap;
		ImageView imgView;
		String url;
	}
	
	/**
	 * Same rule as ImageDownloader.isAllowImage; the log prints the forbid flag, not the result.
	 */
	private static boolean isAllowImage() {
		boolean isForbidImage = false;
		
		if(!NetworkUtil.isWifiNetworkAvailable(mContext)) {
			/* off wifi, a preference controls whether images are downloaded */
			isForbidImage = PreferenceUtil.getBoolean(
					mContext,
					"checkbox_display_icons",
					false);
			Log.d("YYHImageDownloader", "isAllowImage result="+isForbidImage);
		}
		return !isForbidImage;
	}
	
	public static void downloadImage(String url, ImageView imgView,
			Context context) {
		// Only the application context of the first call is kept, and it is reused for every
		// later call and for the default bitmap.
		if(null == mContext) {
			mContext = context.getApplicationContext();
		}
		TaskHolder taskHolder = new TaskHolder();
		taskHolder.imgView = imgView;
		taskHolder.url = url;
		
		if(!isAllowImage()) {
			taskHolder.imgView.setImageBitmap(getDefaultBitmap());
		} else {
			DownloadImageTask downloadImageTask = new DownloadImageTask();
			downloadImageTask.execute(taskHolder);
		}
	}
	
	private static Bitmap getDefaultBitmap() {
		if(null == mDefaultBitmap) {
			mDefaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_banner);
		}
		return mDefaultBitmap;
	}
	
	private static InputStream downloadUrl(String url) {
		// Each call builds a new client with 10-second connect and read timeouts.
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		client.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
				10000);
		InputStream is = null;

		try {
			HttpResponse response = client.execute(request);

			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			// Any status other than 200, or any exception, returns null, which the caller counts
			// as a failed attempt.
			if (statusCode == 200) { // 200 ok
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return is;
	}

	static class DownloadImageTask extends AsyncTask<TaskHolder, Void, TaskHolder> {

		@Override
		protected TaskHolder doInBackground(TaskHolder... params) {
			Log.v("liushan", "doInBackground_params[0]=" + params[0].url);
			// With the pre-decrement, the loop runs for 2, 1 and 0, which is three attempts. It
			// sleeps 1 s after each failure, including the last one.
			int try_time = 3;
			TaskHolder taskHolder = params[0];
			
			if (taskHolder.url != null) {
				// try to get local
				InputStream is = YYHImageCache.getInputStreamForUrl(taskHolder.url);
				if (is == null) {
						Log.i("tag", "http download is in");
						while (--try_time >= 0) {
							Log.i("tag1", "try time is " + try_time);
							is = downloadUrl(taskHolder.url);
							Log.i("tag", "down load url is " + taskHolder.url);
							if (is != null) {
								break;
							}

							Thread.currentThread();
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						// if down load success, save it
						if (is != null) {
							// decodeStream returns null for data it cannot decode. A null bitmap
							// is still passed on, and the writer skips it.
							taskHolder.bitmap = BitmapFactory.decodeStream(is);
							closeQuietly(is);
							// The disk write runs in its own task, so this task returns without
							// waiting for the PNG encoding.
							asyncPersis(taskHolder);
						}
						return taskHolder;
				}
				// This is the cache-hit path, decoding straight from the file stream.
				taskHolder.bitmap = BitmapFactory.decodeStream(is);
				closeQuietly(is);
			}
			return taskHolder;
		}

		@Override
		protected void onPostExecute(TaskHolder result) {
			Log.i("tag1", "onPostExecute is in");
			// The result is never null, since doInBackground always returns the holder. A failed
			// decode leaves the view's background untouched.
			if (result != null && result.bitmap != null) 
				result.imgView.setBackgroundDrawable(new BitmapDrawable(result.bitmap));
		}
	}

	/**
	 * A stream whose skip keeps going when the wrapped stream skips 0 bytes, by reading a single
	 * byte instead. For example, with n=5, where in.skip returns 3 and then 0, one byte is read
	 * and the total becomes 4. It stops early at end of stream.
	 */
	static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;

			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break;
					} else {
						bytesSkipped = 1;
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
	
	/**
	 * Close errors are printed and ignored; the stream must not be null.
	 */
	private static void closeQuietly(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * holder.bitmap may be null here, in which case putInputStreamToFile writes nothing.
	 */
	private static void asyncPersis(TaskHolder taskHolder) {
		new AsyncTask<TaskHolder, Void, Void>() {

			@Override
			protected Void doInBackground(TaskHolder... params) {
				TaskHolder holder = params[0];
				YYHImageCache.putInputStreamToFile(holder.url, holder.bitmap);
				return null;
			}
			
		}.execute(taskHolder);
	}

}
