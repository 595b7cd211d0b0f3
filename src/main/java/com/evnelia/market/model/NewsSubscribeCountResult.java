package com.evnelia.market.model;

/**
 * Every field stays zero or null until it is filled from a response.
 */
public class NewsSubscribeCountResult {
	/**错误类型**/
	public int resultId;
	/** 错误说明**/
	public String message;
	/**订阅数量**/
	public int subscribeSize;
	/**新闻频道所要更新新闻数量**/
	public int updateSize;
	/** 自己的uid**/
	public int uid;
}
