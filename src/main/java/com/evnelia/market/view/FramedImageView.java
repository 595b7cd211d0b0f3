/*
 * Wraps each drawable passed to setImageDrawable in an InsetDrawable with 8 pixels at top and
 * bottom and none at the sides, so the image sits inside a vertical margin.
 */
package com.evnelia.market.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FramedImageView extends ImageView {
	private static final int INSET = 0;

	public FramedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageDrawable(Drawable drawable) {
		InsetDrawable insetDrawable = new InsetDrawable(drawable, INSET, 8, INSET, 8);
		super.setImageDrawable(insetDrawable);
	}
}
