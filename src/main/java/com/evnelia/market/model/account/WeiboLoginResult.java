/*
 * Weibo login outcome: result defaults to -1, with id, screen name, both avatar URLs, ticket and
 * message.
 */
package com.evnelia.market.model.account;

public class WeiboLoginResult {
    public int result = -1;
    public long weiboId;
    public String screenName;
    public String avatarUrl;
    public String avatarUrlLarge;
    public String ticket;
    public String message;
}
