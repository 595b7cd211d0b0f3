/*
 * Carries a list of banners together with a total count and a list size.
 */
package com.evnelia.market.model;

import java.util.ArrayList;

public class TYBannerList {
	public ArrayList<TYBanner> bannerList;
	public int total;
	public int listSize;
}
