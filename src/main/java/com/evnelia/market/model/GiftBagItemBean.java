/*
 * Groups one app listing with its gift bags; both fields start non-null.
 */
package com.evnelia.market.model;

import java.util.ArrayList;

public class GiftBagItemBean {
	public Asset mAsset = new Asset();
	public ArrayList<GiftBagBean> listdata = new ArrayList<GiftBagBean>();
}
