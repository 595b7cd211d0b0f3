/*
 * String constants naming the sources of notification-driven entries; the class holds only fixed
 * literals and no behavior.
 */
package com.evnelia.market.log;

public class Notification {
	
	public static final String UPDATE_NOTIFICATION_SHOW = "update_notification_show"; // 自升级提醒弹出
	public static final String UPDATE_LIST = "updateList"; // 来自升级列表推荐
	public static final String LATEST_NEWS = "latestNews"; // 来自最新资讯推荐
	public static final String SELF_UPGRADE = "selfUpgrade"; // 来自市场自升级
	public static final String PUSH_MESSAGE = "pushMessage"; // 来自推送消息
}
