/*
 * Holds one page of comments with the total, start position, page size and the app's average
 * score; the list stays null until a caller assigns it.
 */
package com.evnelia.market.model;

import java.util.ArrayList;

public class TYCommentResult {
	
	public TYCommentResult() {
		super();
		commentList = null;
	}

	public ArrayList<TYCommentItem> commentList;
	
	//评论总数
	public int total;
	
	//每次返回的大小
	public int size;
	
	//开始位置
	public int start;
	
	//该 app 的平均得分
	public int score;
}
