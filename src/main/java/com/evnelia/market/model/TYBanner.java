package com.evnelia.market.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the computed one changes whenever the fields change.
 */
public class TYBanner implements Serializable {

	/**
	 * id  
	 */
	public int id;
	/**
	 * 广告 的名字
	 */
	public String name;
	/**
	 *  应用的包名
	 */
	public String pkgeName;
	/**
	 * 1 是 本地活动    
	 * 2 是应用活动
	 */
	public int type;
	
	/**
	 * 标识礼包
	 */
	public boolean hasGiftBag;
	
	
	/**
	 * 活动地址
	 */
	public String imgUrl;
	/**
	 * iconUrl
	 */
	public String bigiconUrl;
	/**
	 * 下载地址
	 */
	public String apkUrl;
}
