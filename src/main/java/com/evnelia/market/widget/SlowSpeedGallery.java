/*
 * Turns each fling into one step of the gallery.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A gallery that moves one picture per fling, whatever the fling's speed.
 */
@SuppressWarnings("deprecation")
public class SlowSpeedGallery extends Gallery {

	public SlowSpeedGallery(Context context) {
		super(context);
	}

	public SlowSpeedGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling to the right moves to the previous item, any other fling to the next, and the
		// speed is ignored.
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, null);
		// Returning true stops the gallery's own fling from scrolling further.
		return true;
	}
}
