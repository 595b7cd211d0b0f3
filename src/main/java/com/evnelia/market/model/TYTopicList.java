/*
 * Holds a list of topics, their total and an app id; construction sets total 0, id -1 and an empty
 * list, so the list starts non-null.
 */
package com.evnelia.market.model;

import java.util.ArrayList;
import java.util.List;

public class TYTopicList {

	public int total;
	
	//客推appId
	public int cushotAppsId;
	
	//专题列表
	public List<TYTopic> topicList;
	
	public TYTopicList() {
		total = 0;
		cushotAppsId = -1;
		topicList = new ArrayList<TYTopic>();
	}
}
