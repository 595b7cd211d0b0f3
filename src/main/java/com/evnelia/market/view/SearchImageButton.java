/*
 * An image button that sets itself as its own click listener in each constructor. On click it
 * starts the search activity with an explicit intent and records a "KEY_SEARCH" event through
 * CountUtils.
 */
package com.evnelia.market.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.evnelia.market.activity.ActivityTab4Search;
import com.evnelia.market.util.CountUtils;

public class SearchImageButton extends ImageButton implements
		View.OnClickListener {
	Context mContext;

	public SearchImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The context is kept for starting the activity and for counting the event on click.
		mContext = context;
		// 当用户点击这个图片时，就可以激活
		this.setOnClickListener(this);
	}

	public SearchImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// 当用户点击这个图片时，就可以激活
		this.setOnClickListener(this);
	}

	public SearchImageButton(Context context) {
		super(context);
		mContext = context;
		// 当用户点击这个图片时，就可以激活
		this.setOnClickListener(this);
	}

	// When clicked, open the search Activity
	public void onClick(View v) {

		Intent intent = new Intent();
		Log.i("search", "My SearchImage");
		intent.setClass(mContext, ActivityTab4Search.class);
		mContext.startActivity(intent);
		CountUtils.onEvent(mContext, "KEY_SEARCH");
	}

}
