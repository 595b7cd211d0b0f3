/*
 * Makes a grid measure to the full height of its content instead of scrolling inside a bounded
 * window.
 */
package com.evnelia.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that does not scroll: it takes the height of all its rows, so it can sit inside a list.
 */
public class CategoryGridView extends GridView {

	public CategoryGridView(Context context) {
		super(context);
	}

	public CategoryGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MAX_VALUE >> 2 is the largest size that fits a MeasureSpec's size bits, so AT_MOST with
		// it lets the grid grow as tall as its rows.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
