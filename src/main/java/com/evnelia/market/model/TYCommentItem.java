/*
 * Data holder for one comment: its id, text, time, the device name and the account name.
 */
package com.evnelia.market.model;

public class TYCommentItem {
	
	public TYCommentItem() {
		super();
	}

	//评论ID
	public int id;

	//评论内容
	public String commentcontent;

	//评论时间
	public long time;

	//评论设备名称
	public String deviceName;

	//评论用户名称
	public String account_name;
}
