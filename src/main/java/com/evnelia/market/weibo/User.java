/*
 * Builds a user from a JSON reply; missing fields become empty strings.
 */
package com.evnelia.market.weibo;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Weibo user as the users/show reply gives it; only the fields the login reads.
 */
public class User {
    public String id;
    public String screen_name;
    public String profile_image_url;

    /**
     * null when the reply is empty or not a JSON object.
     */
    public static User parse(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            User user = new User();
            // optString with a default turns an absent key into "" instead of null, and a numeric
            // id into its text form.
            user.id = json.optString("id", "");
            user.screen_name = json.optString("screen_name", "");
            user.profile_image_url = json.optString("profile_image_url", "");
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}
