/*
 * Supplies tab hosts with blank placeholder views.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty view of no size: the tabs only switch the pages shown elsewhere.
 */
public class DummyTabFactory implements TabHost.TabContentFactory {
	private final Context mContext;

	public DummyTabFactory(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		// A fresh view is made for every tag, with no size floor, so it takes no space in the tab
		// host.
		View v = new View(mContext);
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
}
