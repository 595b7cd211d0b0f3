package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the TalkingData analytics agent (TCAgent). Accepts every call and reports nothing.
 */
public class TCAgent {

    /**
     * Empty, unlike TalkingData's agent, which records and uploads events.
     */
    public static void init(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, ?> map) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
