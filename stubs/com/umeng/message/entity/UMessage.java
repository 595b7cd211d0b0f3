package com.umeng.message.entity;

import org.json.JSONObject;

/**
 * Stand-in for the Umeng push message (UMessage). Keeps the JSON it was made from.
 */
public class UMessage {

    private final JSONObject mRaw;

    public UMessage(JSONObject raw) {
        mRaw = raw;
    }
}
