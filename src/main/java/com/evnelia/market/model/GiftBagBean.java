/*
 * Plain record of a gift bag: id, name, description, code, counts, draw state and validity.
 */
package com.evnelia.market.model;

public class GiftBagBean {
	public String id;
	public int total;
	public int drawstate;
	public String name;
	public String desc;
	public String code;
	/** -1不限 ，0就是永久 */
	public String endtime;
	public String duration;
	public int num;
}
