/*
 * Draws the image inside a clip path rebuilt on each draw from the view's current size. The shape
 * is chosen once from XML at construction; every type value other than 1 gives the rounded
 * rectangle.
 */
package com.evnelia.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.weldarix.tycushotapps.R;

/**
 * An image clipped to a rounded rectangle (iamgeType 0, corner_radius) or to a circle (iamgeType 1),
 * from the CircleImageAttrs attributes.
 */
public class CornerImageView extends ImageView {
	private static final int TYPE_CIRCLE = 1;

	private int mType;
	private float mRadius;
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public CornerImageView(Context context) {
		this(context, null);
	}

	public CornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageAttrs);
		mType = a.getInt(R.styleable.CircleImageAttrs_iamgeType, 0);
		// The fallback is 8 dp converted to pixels, for example 16 px at density 2.0.
		mRadius = a.getDimension(R.styleable.CircleImageAttrs_corner_radius,
				8 * context.getResources().getDisplayMetrics().density);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(0, 0, getWidth(), getHeight());
		mPath.reset();
		if (mType == TYPE_CIRCLE) {
			// The circle's diameter is the shorter side, centred, so a 200x100 view shows a 100 px
			// circle in its middle.
			mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
					Path.Direction.CW);
		} else {
			mPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
		}
		// Saving and restoring to that count keeps the clip on the image drawing alone, so later
		// drawing on the same canvas is not clipped.
		int save = canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
