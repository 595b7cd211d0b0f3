package com.evnelia.market.service;

import org.json.JSONObject;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evnelia.market.util.Log;
import com.umeng.message.UmengBaseIntentService;
import com.weldarix.tycushotapps.R;

/**
 * Umeng push 的消息服务：每条消息显示为一个通知，点击后由 ActivitySplash 按 mode 打开详情、专题或其他页面。
 * 消息 JSON 在 intent 的 "body" 中：title、text，以及 extra 中的 mode、package_name、asset_title、topic_id、topic_name。
 */
public class TYPushIntentService extends UmengBaseIntentService {
    private static final String TAG = "TYPushIntentService";
    private static final int NOTIFY_ID_BASE = 20000000;

    @Override
    protected void onMessage(Context context, Intent intent) {
        try {
            String body = intent.getStringExtra("body");
            JSONObject msg = new JSONObject(body);
            JSONObject extra = msg.optJSONObject("extra");
            if (extra == null) {
                // An absent extra still yields defaults: mode and topic_id are 0 and the strings
                // are empty.
                extra = new JSONObject();
            }
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("tycushotapps://splash"));
            view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.putExtra("msg.notification.mode", extra.optInt("mode", 0));
            view.putExtra("msg.push.track", body);
            view.putExtra("package_name", extra.optString("package_name"));
            view.putExtra("asset_title", extra.optString("asset_title"));
            view.putExtra("topic_id", extra.optInt("topic_id"));
            view.putExtra("topic_name", extra.optString("topic_name"));
            // Ids run from 20000000 to 20099999; a time ending in 12345 ms gives 20012345. The
            // same id is the request code, so each message keeps its own PendingIntent unless two
            // ids collide. In that case FLAG_UPDATE_CURRENT replaces the older extras and notify
            // replaces the older notification.
            int id = NOTIFY_ID_BASE + (int) (System.currentTimeMillis() % 100000);
            PendingIntent pi = PendingIntent.getActivity(context, id, view,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
                    .setContentTitle(msg.optString("title")).setContentText(msg.optString("text"))
                    .setContentIntent(pi).setAutoCancel(true).build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
        } catch (Exception e) {
            Log.e(TAG, "onMessage", e);
        }
    }
}
