package com.evnelia.market.model;

import java.util.ArrayList;

/**
 * assetList has no initializer here, so it stays null until assigned.
 */
public class TYTopic {

	//专题名称
	public String name;

	//专题描述
	public String desc;

	public String imgUrl;

	//新专题的 imgicon 地址
	public String newimgiconUrl;

	//专题id
	public int id;

	//专题实际app数量
	public int total;

	//新图片地址
	public String newimgUrl;

	public String imgUrl3;
	
	//客推app ID
	public int cushotAppsId;

	//专题中的app列表
	public ArrayList<Asset> assetList;
}
