/*
 * Plain record of a recommend-comment count response: result id, message, total size, update size
 * and user id.
 */
package com.evnelia.market.model;

/**
 * 
 * {"resultId":7,"message":"有推荐但是没有更新",
 *{"resultId":8,"message":"无更新推荐应用评论"
 *{"resultId":"1","message":"3条普通评论","size":13,"updateSize":3} uid
 */
public class RecommendCommentCountResult {
	public int resultId;
	public String message;
	public int size;
	public int updateSize;
	public int userId;
}
