package com.umeng.fb.model;

/**
 * Replacement for the Umeng feedback developer reply (DevReply): a reply from the app's makers.
 * There is no feedback service, so none ever arrives.
 */
public class DevReply extends Reply {

    public DevReply(String content, long createdAt) {
        super(content, createdAt, true);
    }
}
