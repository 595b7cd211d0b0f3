/*
 * Plain record of one recommended app's name, icon URL and package.
 */
package com.evnelia.market.model;

public class TYAppDetailRecommandList {
	
	/**
	 * 应用名称
	 */
	public String name;
	/**
	 * iconURL
	 */
	public String iconURL;
	/**
	 * 包名
	 */
	public String pakgName;

}
