/*
 * Holds the extra key and request codes shared by the comment screens, and the server result codes
 * that ActivityReplyMe treats as an expired login, broadcasting a logout when a reply send returns
 * either of them.
 */
package com.evnelia.market.activity.comment;

/**
 * Constant Variables for comment
 *
 */
public class CommentContant {
    protected static final String EXTRA_COMMENT_ITEM = "comment_item";
    protected static final int REQUEST_CODE_REPLY_COMMENT = 402;
    protected static final int REQUEST_CODE_LOGIN = 405;
    protected static final int REQUEST_CODE_ADD_COMMENT = 401;
    protected static final int REQUEST_CODE_ADDCOMMENT_ACCOUNT_CHOICE = 403;
    protected static final int REQUEST_CODE_ADDREPLY_ACCOUNT_CHOICE = 404;

    public static final int YYH_TICKET_EXPIRED = -1002;
    public static final int WEIBO_TOKEN_EXPIRED = -801;

}
