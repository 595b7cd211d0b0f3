package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

/**
 * Replacement for the Umeng feedback agent (FeedbackAgent): gives the one conversation this device
 * keeps (see Conversation).
 */
public class FeedbackAgent {

    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context.getApplicationContext();
    }

    public Conversation getDefaultConversation() {
        return new Conversation(mContext);
    }
}
