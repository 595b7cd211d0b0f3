/*
 * An image button that opens the download management screen on click. It shows one of two
 * backgrounds depending on whether SQLUtil's unignored count is above zero. The background is set
 * at construction and again whenever the content observer reports a change under the
 * ignored-packages URI. The observer is registered while the view is attached to a window and
 * unregistered on detach.
 */
package com.evnelia.market.view;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.activity.manage.ActivityManageTools;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.SQLUtil;

public class ManagementImageButton extends ImageButton implements
		View.OnClickListener {
	private Context mContext;
	
	public ManagementImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ManagementImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ManagementImageButton(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * All three constructors funnel here, so the click listener and the initial background are set
	 * the same way however the view is created.
	 */
	private void init(Context context) {
		mContext = context;
		// 当用户点击这个图片时，就可以激活
		this.setOnClickListener(this);
		updateManagementImageButton();
	}

	private void updateManagementImageButton() {
		// Example: a count of 3 selects the downloading background; a count of 0 or less selects
		// the plain one.
		int nums = SQLUtil.getUnIgoredCount(mContext);
		Log.v("chendy", "updateManagementImageButton count=" + nums);
		if (nums > 0) {
			this.setBackgroundResource(R.drawable.downloading_selector); // 设置这个图片的背影
		} else {
			this.setBackgroundResource(R.drawable.download_selector); // 设置这个图片的背影
		}
	}

	/**
	 * Handles no messages; it only fixes the thread that receives the observer's onChange calls,
	 * which is the thread that built the view.
	 */
	private Handler mAppHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			default:
				break;
			}
		}
	};
	// When clicked, open the Activity of manage
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(mContext, ActivityManageTools.class);
		mContext.startActivity(intent);
		CountUtils.onEvent(mContext, "KEY_DOWNLOAD_MANAGE");
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.i(ManagementImageButton.class.getSimpleName(), "onAttachedToWindow");
		// Passing true means changes to any URI beneath the content URI also trigger onChange.
		mContext.getContentResolver().registerContentObserver(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, true, observer);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.i(ManagementImageButton.class.getSimpleName(), "onDetachedFromWindow");
		mContext.getContentResolver().unregisterContentObserver(observer);
	}
	
	private ContentObserver observer = new ContentObserver(mAppHandler) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i(ManagementImageButton.class.getSimpleName(), "onChange");
			updateManagementImageButton();
		}
	};
}
