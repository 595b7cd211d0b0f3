/*
 * Scrolls the whole layout between 0 and the header's height, and decides per gesture whether the
 * drag belongs to it or to the pages. The children are read by index after inflation, so the
 * layout must hold exactly the header, the strip and the pages in that order. Measuring sizes the
 * pages to fill the height below the strip.
 */
package com.evnelia.market.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout of three children: a header, a tab strip and the pages below it. Dragging up
 * scrolls the header away until the tab strip reaches the top, where it stays; the pages then
 * take all the height below it. Dragging down brings the header back once the page shown is at
 * its top.
 */
public class StickyNavLayout extends LinearLayout {
	private View mTop;
	private View mNav;
	private View mContent;
	/**
	 * The scroll limit, taken from the header's measured height whenever this view's size changes.
	 */
	private int mTopHeight;
	private final int mTouchSlop;
	/**
	 * Y of the last event that was consumed; each move scrolls by the difference from it.
	 */
	private float mLastY;
	private boolean mDragging;

	public StickyNavLayout(Context context) {
		this(context, null);
	}

	public StickyNavLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Distance in pixels a finger must move before a drag starts, scaled for the screen.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Read here, not in the constructor, because the children exist only after inflation.
		mTop = getChildAt(0);
		mNav = getChildAt(1);
		mContent = getChildAt(2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mContent != null && mNav != null) {
			ViewGroup.LayoutParams params = mContent.getLayoutParams();
			// A second pass with the pages' height fixed: in a 1000 px view with a 100 px strip
			// the pages get 900 px, so with a 300 px header the total is 1300 and the scroll range
			// is exactly 300.
			params.height = getMeasuredHeight() - mNav.getMeasuredHeight();
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Taken from the header's measured height, so it depends on measuring having run first.
		mTopHeight = mTop == null ? 0 : mTop.getMeasuredHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mLastY;
			if (Math.abs(dy) > mTouchSlop) {
				// True while any part of the header is still on screen.
				boolean headerShown = getScrollY() < mTopHeight;
				if ((dy < 0 && headerShown)
						|| (dy > 0 && getScrollY() > 0 && !canScrollUp(mContent, ev))) {
					mDragging = true;
					mLastY = ev.getY();
					// The gesture is stolen from the children here; mDragging is already set, so
					// onTouchEvent scrolls from the next move on.
					return true;
				}
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			// Returning true for down keeps the gesture here when no child took it, so later moves
			// arrive.
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mLastY;
			if (!mDragging && Math.abs(dy) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				// The finger's delta is negated because dragging up must raise scrollY; scrollTo
				// clamps the result.
				scrollBy(0, (int) -dy);
				mLastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return true;
	}

	@Override
	public void scrollTo(int x, int y) {
		// All scrolling, scrollBy included, ends here: with a 300 px header, scrollY 280 plus a 50
		// px drag is held at 300.
		if (y < 0) {
			y = 0;
		}
		if (y > mTopHeight) {
			y = mTopHeight;
		}
		super.scrollTo(x, y);
	}

	/** Whether a shown view under the touch can still scroll its content down. */
	private boolean canScrollUp(View view, MotionEvent ev) {
		if (view == null || view.getVisibility() != VISIBLE) {
			return false;
		}
		// -1 asks whether the view can scroll toward its top.
		if (view.canScrollVertically(-1)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			Rect rect = new Rect();
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				// Only children under the finger's screen position are searched, recursively, so a
				// page whose list is not at its top keeps the downward drag.
				if (child.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY())
						&& canScrollUp(child, ev)) {
					return true;
				}
			}
		}
		return false;
	}
}
