/*
 * Plain record of an app entry with package, download URL, icon, size, category, like time and a
 * both-like flag.
 */
package com.evnelia.market.model;

public class FavorateApp {

	public int uId;
	/** 用来作图片的id 代表asset的id*/
	public int appId;
	public int blockId;
	public long apkSize;
	public String appCategory;
	public String packageName;
	public String apkUrl;
	public String appName;
	public String appIconUrl;
	public String likeTime;
	public boolean bothLike;

}
