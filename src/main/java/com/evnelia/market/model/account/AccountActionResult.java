/*
 * Result of an account action: result and uid default to -1 until set, alongside avatar, Weibo id,
 * name, ticket and message.
 */
package com.evnelia.market.model.account;

public class AccountActionResult {
    public int result = -1;
    public String avatarUrl;
    public long weiboId;
    public int uid = -1;
    public String nickName;
    public String ticket;
    public String message;
}
