/*
 * Callback used by the gift bag adapter's reLoad to refresh page content before the pager is told
 * its data changed.
 */
package com.evnelia.market.activity.gift;

public interface OnReloadListener {
	public void onReload();
}
