/*
 * Plain record of a news item with title, images, link, visit count and update, subscription and
 * like flags.
 */
package com.evnelia.market.model;

public class News {
	/**标题**/
	public String title;
	public String thumb_url;
	public String big_img_url;
	/**新闻的地址**/
	public String url;
	/**访问量**/
	public int visits;
	/**是否更新**/
	public boolean isUpdate;
	/** Server下发的用户是否订阅的属性，默认是true**/
	public boolean isSubscribe = true;
	public boolean bothLike;
}
