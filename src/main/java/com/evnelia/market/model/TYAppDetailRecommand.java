/*
 * Holds a page total and a list of recommended assets, which starts empty.
 */
package com.evnelia.market.model;

import java.util.ArrayList;

public class TYAppDetailRecommand {
	
	/**
	 * 总的页数
	 */
	public int total;
	public ArrayList<Asset> list = new ArrayList<Asset>();

}
