/*
 * A ViewPager adapter whose pages are the View objects in mViews, held in a fixed list.
 * instantiateItem attaches a page's view to the pager and destroyItem detaches it. Up to five
 * per-page "initialized" flags are read and written by index. Setting a flag to true calls
 * notifyDataSetChanged, which makes the pager call getItemPosition for each live page; any page
 * whose view is no longer in mViews is then removed and rebuilt. needInit is only stored and
 * returned here.
 */
package com.evnelia.market.activity;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.List;

public class CustomPagerAdapter extends PagerAdapter {
	public List<View> mViews;
	private ViewPager mPager;
	private boolean needInit = true;
	
	/* 对应每个View是否初始化过的标记 */
	private boolean hasInited1View;
	private boolean hasInited2View;
	private boolean hasInited3View;
	private boolean hasInited4View;
	private boolean hasInited5View;
	
	public CustomPagerAdapter(ViewPager vp, List<View> views) {
		mPager = vp;
		mViews = views;
	}

	public boolean isNeedInit() {
		return needInit;
	}

	public void setNeedInit(boolean needInit) {
		this.needInit = needInit;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Only acts on this adapter's own pager. When object is null and the position is valid,
		// the view is looked up in mViews by position instead.
		if ((ViewPager) container == mPager) {
			if (position != -1 && object == null) {
				mPager.removeView(mViews.get(position));
			} else {
				mPager.removeView((View) object);
			}
		}
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages, so the pager shows nothing and every flag index fails
		// the bounds check.
		return mViews == null ? 0 : mViews.size();
	}

	@Override
	public Object instantiateItem(View container, final int position) {
		View view = mViews.get(position);
		// A null entry is returned without being added, so isViewFromObject never matches it to a
		// child view.
		if (view != null) {
			// 防止添加报already have a parent的错
			ViewParent parent = view.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(view);
			}
			mPager.addView(view);
		}
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is its own view, so identity is the whole test.
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// A page swapped out of mViews is dropped from the pager; the others keep their place.
		return mViews.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// No page state is kept, and restoreState ignores whatever it is given.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	public boolean getInitedViewFlag(int index) {
		boolean result = false;
		// Indexes at or past the page count throw here. Negative indexes and 5 or above reach the
		// default case and throw there. For example, with three pages, index 3 fails this check,
		// while index 4 with six pages passes it and reads hasInited5View.
		if (index >= getCount()) {
			throw new IllegalStateException("index out of bounds, the ViewPager has no so many Pagers!!!");
		}
		switch (index) {
		case 0:
			result = hasInited1View;
			break;
		case 1:
			result = hasInited2View;
			break;
		case 2:
			result = hasInited3View;
			break;
		case 3:
			result = hasInited4View;
			break;
		case 4:
			result = hasInited5View;
			break;
		default:
			throw new IllegalStateException("index out of bounds...");
		}
		return result;
	}

	/**
	 * 设置指定view的初始化标记
	 * 
	 * @param index view的位置
	 * @param inited 是否已初始化
	 */
	public void setInitedViewFlag(int index, boolean inited) {
		// Same bounds as getInitedViewFlag: only 0 to 4, and below getCount().
		if (index >= getCount()) {
			throw new IllegalStateException("index out of bounds, the ViewPager has no so many Pagers!!!");
		}
		switch (index) {
		case 0:
			hasInited1View = inited;
			break;
		case 1:
			hasInited2View = inited;
			break;
		case 2:
			hasInited3View = inited;
			break;
		case 3:
			hasInited4View = inited;
			break;
		case 4:
			hasInited5View = inited;
			break;
		default:
			throw new IllegalStateException("index out of bounds...");
		}
		// Set after a swap: the pager drops the placeholder's item and lays the new page out where it shows.
		if (inited) {
			notifyDataSetChanged();
		}
	}
}
