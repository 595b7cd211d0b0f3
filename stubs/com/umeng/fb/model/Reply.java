package com.umeng.fb.model;

/**
 * Replacement for the Umeng feedback reply (Reply): one message of the conversation.
 */
public class Reply {

    public final String content;
    public final long createdAt;
    public boolean sent;

    public Reply(String content, long createdAt, boolean sent) {
        this.content = content;
        this.createdAt = createdAt;
        this.sent = sent;
    }
}
