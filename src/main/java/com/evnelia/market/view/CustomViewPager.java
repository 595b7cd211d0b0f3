/*
 * A ViewPager that lets one registered child view per page keep its own touches. Views are
 * registered by page index through setInterceptTouchView, and each intercept check looks up the
 * view for getCurrentItem(). A touch inside that view's hit rectangle is never intercepted, so the
 * view can scroll or be tapped without the pager swiping.
 */
package com.evnelia.market.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;
import java.util.HashMap;

public class CustomViewPager extends ViewPager implements Serializable {

	private int currentItemId = 0;
	private int width = 0;
	private int height = 0;
	private int start[] = new int[2];
	private int end[] = new int[2];
	private HashMap<Integer, View> interceptViews = new HashMap<Integer, View>(5);

	public void setInterceptTouchView(Integer itemId, View mView) {
		// A second registration for the same index replaces the first.
		interceptViews.put(itemId, mView);
	}
	
	public void setCurrentItem(int item){
		super.setCurrentItem(item);
		currentItemId = item;
	}
	
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			// Keyed by the page currently shown; with no view
			// registered for that page, the default paging behavior applies.
			final View mView = interceptViews.get(getCurrentItem());
			if (mView!= null) {
				Rect  frame = new Rect();
				(mView).getHitRect(frame);
				if (frame.contains((int)event.getX(), (int)event.getY())) {
					// Returning false leaves the gesture to the child under the touch instead of
					// paging.
					return false;
				}
			}
			return super.onInterceptTouchEvent(event);
		} catch (Exception e) {
			// Any exception from the check or the superclass is printed, and the pager then does
			// not intercept.
			e.printStackTrace();
		}
		return false;
	}

	private static final long serialVersionUID = -948548713358963996L;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
