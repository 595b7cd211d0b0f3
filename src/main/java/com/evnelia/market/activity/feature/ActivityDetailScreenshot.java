/*
 * Shows an app's screenshots full screen in a swipeable gallery with one indicator dot per image.
 * launch packs the app id, start position, count and URLs into the intent; initView builds the
 * views and starts one download per URL, tagging each with message code 99 plus its index.
 * processImageResponse stores each decoded image in mScreenShots, which backs the adapter, and the
 * loading indicator stays until the image at the requested position arrives. Downloads are
 * requested again on a later onStart or from the retry button.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.widget.SlowSpeedGallery;

/**
 * 单个应用详情中，显示截图列表的activity
 */
public class ActivityDetailScreenshot extends Activity {

	protected static final String EXTRA_POSITION = "position";// 启动时需要带上position
	protected static final String EXTRA_COUNT = "count";// 截图的数量，由于大于这个数量的截图是不显示的
	protected static final String EXTRA_SNAPSHOT_URLS = "snapshot_urls";// 截图的地址
	
	/**
	 * A display of exactly this size gets a taller minimum gallery height in initView.
	 */
	private static final int SCREEN_WIDTH = 1080;
	private static final int SCREEN_HEIGHT = 1920;

	private int mPosition;// 需要显示那一个screenshot，指定的position，也是选中的position
	private int mId;
	private int mCount;
	private String[] mSnapshotUrls;
	private Handler mHttpHandler;
	private Drawable posFocused;
	private Drawable posNormal;
	private ScreenImageAdapter mScreenAdapter;
	private SlowSpeedGallery mGallery;
	private View mLoadingIndicator;
	private View mRetryView;
	private Button mRetryButton;
	private RelativeLayout mBackButton;
	/**
	 * One slot per screenshot, filled as downloads finish; slots still null show no image.
	 */
	private Drawable[] mScreenShots;
	private TextView mTitle;
	private LinearLayout mGalleryIndicator;
	private ImageDownloader mImageDownloader;
	/**
	 * False until the first onStart, so that start does not repeat the downloads initView has just
	 * begun.
	 */
	private boolean mIsInited;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalUtil.setStartFromActivity();// 标记为独立启动的activity
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Image results arrive with what = 99 + screenshot index, for every index below
				// mCount.
				if (msg.what >= 99 && msg.what < 99 + mCount) {
					processImageResponse(msg);
					return;
				}
				switch (msg.what) {

				// 截图下载结果
				case 99:
				case 100:
				case 101:
				case 102:
				case 103:
					processImageResponse(msg);
					break;
					
				default:
					break;
				}
			}
		};
		mImageDownloader = ((MarketApplication)getApplication()).getImageDownloader();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail_screenshot);
		Intent intent = getIntent();
		mPosition = intent.getIntExtra(EXTRA_POSITION, 0);
		mId = intent.getIntExtra("app_id", -1);
		mCount = intent.getIntExtra(EXTRA_COUNT, 0);
		mSnapshotUrls = intent.getStringArrayExtra(EXTRA_SNAPSHOT_URLS);
		// finish() only schedules closing; the rest of onCreate still runs.
		if (mId == -1 || mCount < 1) {
			finish();
		}
		mScreenShots = new Drawable[mCount];
		initView();
		changeLoadingState(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On each later start every image is requested again, provided the URL array covers mCount
		// entries.
		if (mIsInited) {
			if (mSnapshotUrls != null && mSnapshotUrls.length >= mCount) {
				retryGetSnapshots();
			}
		} else {
			mIsInited = true;
		}
	}
	
	@Override
	protected void onResume() {
		GlobalUtil.setScreenOrientationPortrait(this);
		super.onResume();
		CountUtils.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drop the references to the decoded drawables when the screen is destroyed.
		if (mScreenShots != null) {
			for (int i = 0; i < mScreenShots.length; i++) {
				mScreenShots[i] = null;
			}
			mScreenShots = null;
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * The id travels under the key "app_id"; onCreate closes the screen when it is absent (-1).
	 */
	public static final void launch(Context context, int id, int position, int count,String[] snapshots) {
		Intent intent = new Intent(context, ActivityDetailScreenshot.class);
		intent.putExtra(EXTRA_POSITION, position);
		intent.putExtra("app_id", id);
		intent.putExtra(EXTRA_COUNT, count);
		intent.putExtra(EXTRA_SNAPSHOT_URLS, snapshots);
		context.startActivity(intent);
	}

	protected void initView() {
		posFocused = getResources().getDrawable(R.drawable.ty_round2);
		posNormal = getResources().getDrawable(R.drawable.ty_round);
		mGallery = (SlowSpeedGallery) findViewById(R.id.screen_gallery);
		mLoadingIndicator = findViewById(R.id.asset_info_screenshort_fullscreen_loading_indicator);
		mScreenAdapter = new ScreenImageAdapter(this);
		mGallery.setAdapter(mScreenAdapter);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mPosition = position;
				// 改指示器的选中状态
				for (int i = 0; i < mCount; i++) {
					ImageView iv = (ImageView) mGalleryIndicator.getChildAt(i);
					if (i == mPosition) {
						iv.setBackgroundDrawable(posFocused);
					} else {
						iv.setBackgroundDrawable(posNormal);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		// On a 1080x1920 display the minimum height becomes 1920 * 4 / 5 = 1536 pixels; other
		// sizes keep the layout's height.
		if (SCREEN_WIDTH == screenWidth
				&& metrics.heightPixels == SCREEN_HEIGHT) {
			mGallery.setMinimumHeight(metrics.heightPixels * 4 / 5);
		}

		// 根据图片的数量添加相应数量的指示器
		mGalleryIndicator = (LinearLayout) findViewById(R.id.gallery_indicator);
		for (int i = 0; i < mCount; i++) {
			// Each download reports back with what = 99 + i, so index 2 arrives as 101, and
			// processImageResponse subtracts 99 to recover the index.
			mImageDownloader.download(mSnapshotUrls[i], mHttpHandler,99+i,mId);
			ImageView iv = new ImageView(this);
			if (i == mPosition) {
				iv.setBackgroundDrawable(posFocused);
			} else {
				iv.setBackgroundDrawable(posNormal);
			}
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(5, 0, 5, 0);
			iv.setLayoutParams(layoutParam);
			mGalleryIndicator.addView(iv);
		}
		mRetryView = findViewById(R.id.retry_layout);
		mRetryButton = (Button) findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.retry_button:
					// Show the spinner again and hide the retry panel before requesting every
					// image anew.
					mLoadingIndicator.setVisibility(View.VISIBLE);
					mRetryView.setVisibility(View.GONE);
					retryGetSnapshots();
					break;

				default:
					break;
				}
			}
		});

		mBackButton = (RelativeLayout) findViewById(R.id.header_left_btn);
		mTitle = (TextView) findViewById(R.id.header_title_tv);
		mTitle.setText(R.string.screenshorts);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void retryGetSnapshots() {
		for (int i = 0; i < mCount; i++) {
			mImageDownloader.download(mSnapshotUrls[i], mHttpHandler,99+i,mId);
		}
	}
	
	protected void changeLoadingState(boolean state) {
		// true shows only the spinner; false shows only the gallery and its dots.
		if (state) {
			if (mLoadingIndicator != null) {
				mLoadingIndicator.setVisibility(View.VISIBLE);
			}
			if (mGallery != null) {
				mGallery.setVisibility(View.GONE);
			}
			if (mGalleryIndicator != null) {
				mGalleryIndicator.setVisibility(View.GONE);
			}
		} else {
			if (mLoadingIndicator != null) {
				mLoadingIndicator.setVisibility(View.GONE);
			}
			if (mGallery != null) {
				mGallery.setVisibility(View.VISIBLE);
			}
			if (mGalleryIndicator != null) {
				mGalleryIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void processImageResponse(Message msg) {
		if (msg.obj == null) {
			return;
		}
		// Undo the 99 offset added when the download was requested.
		int id = msg.what - 99;
		ImageDownloader.ImageResponse response = (ImageDownloader.ImageResponse) msg.obj;
		if (response.bitmap != null) {
			// Landscape images are turned 90 degrees to fit the portrait screen, so a 1280x720
			// bitmap becomes 720x1280.
			if (response.bitmap.getWidth() > response.bitmap.getHeight()) {
				Matrix matrix = new Matrix();
				matrix.setRotate(90);
				response.bitmap = Bitmap.createBitmap(response.bitmap, 0, 0, response.bitmap.getWidth(), response.bitmap.getHeight(),
						matrix, true);
			}
			Log.d("screenShort", "bitmap: " + response.bitmap);
			BitmapDrawable icon = new BitmapDrawable(response.bitmap);
			// Images that arrive after onDestroy cleared the array are dropped.
			if (mScreenShots == null || mScreenShots.length < mCount) {
				return;
			}
			mScreenShots[id] = icon;
			// The loading indicator lifts only when the image at the requested position lands;
			// images for other positions that arrive earlier just wait in the array.
			if (id == mPosition) {// 设置指定的position
				mGallery.setSelection(mPosition);
				changeLoadingState(false);
			}
			// Right after the requested image reveals the gallery this also runs, so every image
			// stored so far appears at once.
			if (mGallery.getVisibility() == View.VISIBLE) {// 显示时，通知改变了
				mScreenAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Set from the display metrics in initView and used by the adapter for item width.
	 */
	private int screenWidth;

	protected void processHttpError(Message msg) {
    	// Swaps the spinner for the retry panel, but only while the spinner is showing.
    	if (mLoadingIndicator.getVisibility() == View.VISIBLE) {
    		mLoadingIndicator.setVisibility(View.GONE);
    		mRetryView.setVisibility(View.VISIBLE);
    	}
	}

	private class ScreenImageAdapter extends BaseAdapter {

		private Context mContext;

		public ScreenImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			// Counts every slot, loaded or not, so the gallery has mCount items from the start.
			return mScreenShots == null ? 0 : mScreenShots.length;
		}

		@Override
		public Object getItem(int position) {
			return mScreenShots == null ? null : mScreenShots[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = null;
			// Reuse the recycled view when the gallery supplies one instead of creating another.
			if (convertView != null) {
				i = (ImageView) convertView;
			} else {
				i = new ImageView(mContext);
			}
			Object obj = getItem(position);
			if (obj != null) {
				Drawable draw = (Drawable) obj;
				if (draw != null) {
					i.setBackgroundDrawable(draw);
				}
			}
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			// Each item is 90% of the screen width, rounded: a 1080-pixel width gives (int)(972 +
			// 0.5) = 972, and the height fills the gallery.
			i.setLayoutParams(new Gallery.LayoutParams(
					(int) (screenWidth * 0.9f + 0.5f),
					Gallery.LayoutParams.FILL_PARENT));
			return i;
		}

	}
}
