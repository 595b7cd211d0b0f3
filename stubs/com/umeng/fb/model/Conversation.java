package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the Umeng feedback conversation (Conversation). Keeps what the user writes in the
 * SharedPreferences file "umeng_feedback" (key "conversation", a JSON array of
 * {"content", "created_at", "sent"}), so it outlives the screen and the process. sync() marks the
 * unsent replies as sent and reports them through SyncListener.onSendUserReply (there is no
 * feedback service, so no developer reply ever comes: onReceiveDevReply gets an empty list).
 * Listeners are called on the main looper.
 */
public class Conversation {

    private static final String PREFS = "umeng_feedback";
    private static final String KEY = "conversation";

    private final SharedPreferences mPrefs;
    private final List<Reply> mReplies = new ArrayList<Reply>();

    public interface SyncListener {
        void onSendUserReply(List<Reply> replyList);

        void onReceiveDevReply(List<DevReply> replyList);
    }

    public Conversation(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(mPrefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                mReplies.add(new Reply(o.getString("content"), o.getLong("created_at"), o.getBoolean("sent")));
            }
        } catch (JSONException e) {
            mReplies.clear();
        }
    }

    public synchronized void addUserReply(String content) {
        mReplies.add(new Reply(content, System.currentTimeMillis(), false));
        save();
    }

    /**
     * Unlike the Umeng SDK, which sends replies to its feedback service and fetches developer
     * replies, this only marks them sent locally, and the listener is told of replies that went
     * nowhere.
     */
    public void sync(final SyncListener listener) {
        final List<Reply> sent = new ArrayList<Reply>();
        synchronized (this) {
            for (Reply r : mReplies) {
                if (!r.sent) {
                    r.sent = true;
                    sent.add(r);
                }
            }
            save();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveDevReply(new ArrayList<DevReply>());
                listener.onSendUserReply(sent);
            }
        });
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Reply r : mReplies) {
                array.put(new JSONObject().put("content", r.content).put("created_at", r.createdAt)
                        .put("sent", r.sent));
            }
        } catch (JSONException e) {
            return;
        }
        mPrefs.edit().putString(KEY, array.toString()).commit();
    }
}
