/*
 * Inflates the loading layout into itself and sets its message text once, at construction, to one
 * of a fixed set of strings. The layout must contain a TextView with id loading_msg.
 */
package com.evnelia.market.view;

import java.util.Random;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;

/**
 * The loading indicator that covers a screen while its data loads: a progress bar with one of the
 * loading_msg_1..15 messages, picked at random for each view.
 */
public class FullScreenLoadingView extends FrameLayout {

	/**
	 * Order only matters for the random index; adding or removing an entry needs no other change,
	 * since the length is read below.
	 */
	private static final int[] MESSAGES = { R.string.loading_msg_1, R.string.loading_msg_2,
			R.string.loading_msg_3, R.string.loading_msg_4, R.string.loading_msg_5,
			R.string.loading_msg_6, R.string.loading_msg_7, R.string.loading_msg_8,
			R.string.loading_msg_9, R.string.loading_msg_10, R.string.loading_msg_11,
			R.string.loading_msg_12, R.string.loading_msg_13, R.string.loading_msg_14,
			R.string.loading_msg_15 };

	public FullScreenLoadingView(Context context) {
		this(context, null);
	}

	public FullScreenLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.fullscreen_loading_indicator, this, true);
		TextView message = (TextView) findViewById(R.id.loading_msg);
		// nextInt(15) returns 0 to 14, so every entry can be chosen and the index never runs past
		// the array.
		message.setText(MESSAGES[new Random().nextInt(MESSAGES.length)]);
	}
}
