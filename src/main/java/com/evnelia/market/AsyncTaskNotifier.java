/*
 * Posts and removes the app's status-bar notifications through one NotificationManager, held by a
 * singleton that is created lazily. getInstance must be called first, and the Context from that
 * first call is kept for every later call. Each show method builds an Intent, wraps it in a
 * PendingIntent that either launches an activity or sends a broadcast, and posts it under a fixed
 * ID, so a repeat call replaces the earlier entry with the same ID. The update-count, push-message
 * and WLAN-download methods all go through postNotification. postNotification uses a custom
 * RemoteViews layout and a broadcast carrying "msg.notification.id" and "msg.notification.mode"
 * extras for a receiver to act on.
 */
package com.evnelia.market;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.activity.comment.ActivityReplyMe;
import com.evnelia.market.activity.feature.ActivityListNews;
import com.evnelia.market.activity.feature.ActivityMiniSpirit;
import com.evnelia.market.activity.manage.ActivityDownloadHistory;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.News;
import com.evnelia.market.model.PushTask;

import java.io.File;
import java.util.List;

public class AsyncTaskNotifier {
    // 可更新应用数量通知
    public static final int NOTIFY_ID_UPDATE_NUM = 10000000;
    // 强制升级通知
    public static final int NOTIFY_ID_DUMB_FORCED_MSG = 10000001;
    // 最新可更新应用通知
    public static final int NOTIFY_ID_DUMB_UPDATABLE = 10000002;
    // 最新新闻
    private final int NOTIFY_ID_LATEST_NEWS = 10000004;
    // 推送消息
    private final int NOTIFY_ID_PUSH_MSG = 10000005;

    /**
     * Offset added to the caller's notifyId in showDownloadCompleteNotification, so each download
     * gets its own ID in this range; for example, notifyId 0 gives 10000006.
     */
    private final int NOTIFY_ID_DOWN_COMPLETE_BASE = 10000006;

    // 新回复
    public static final int NOTIFY_ID_UNREAD_REPLYME = 10000007;

    // 开启推送MiniService
    public static final int NOTIFY_ID_MINI_SERVICE_START = 10000008;

    /** 网络改变提示通知 */
    public static final int NOTIFY_ID_NETWORK_CHANGED = 10000009;

    // 设置wlan环境下闲置下载
    public static final int NOTIFY_ID_WLAN_LEISURE = 10000010;

    /**
     * Log tag, the simple class name, used only by showPushMessageNotification.
     */
    private static final String TAG = AsyncTaskNotifier.class.getSimpleName();

    /**
     * Shared instance, set on the first getInstance call and never replaced afterwards.
     */
    private static AsyncTaskNotifier instance = null;

    /**
     * Looked up once in the constructor; every show and cancel method posts or removes entries
     * through it.
     */
    private NotificationManager mNotificationMgr;

    /**
     * Context from the first getInstance call; a later call with another Context does not replace
     * it, and it supplies strings, intents and PendingIntents everywhere.
     */
    private Context mContext;

    /**
     * Source tag built once with the value "Notification"; its getPage() value becomes the
     * from_page query parameter of the latest-news link.
     */
    private Page mPage;

    /** 高优先 */
    public static final int FLAG_TOP_PRIORITY = 0x00000100;

    // ========== 实例和初始化 ==========

    private AsyncTaskNotifier(Context ctx) {
        mContext = ctx;
        mNotificationMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mPage = setPage();
    }

    public static AsyncTaskNotifier getInstance(Context context) {
        // Locking on the class lets only one thread create the instance when several call at once;
        // the value is returned after the lock is released.
        synchronized (AsyncTaskNotifier.class) {
            if (instance == null)
                instance = new AsyncTaskNotifier(context);
        }
        return instance;
    }

    public synchronized void cancelNotification(int id) {
        try {
            // Removes whatever is posted under that ID; any Throwable is printed and swallowed, so
            // callers never see a failure.
            mNotificationMgr.cancel(id);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public synchronized void cancelAllNotification() {
        try {
            // Clears every notification this app has posted, including the ongoing mini-service
            // one that otherwise stays until cancelled.
            mNotificationMgr.cancelAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public synchronized void showFeedBackNotification() {
    }

    /**
     * 设置Page来源信息.
     */
    private Page setPage() {
        Page page = new Page("Notification");
        return page;
    }

    private Page getPage() {
        return mPage;
    }

    /**
     * 下载完成，点击安装
     * @param notifyId
     * @param notifyTitle
     * @param nofifyDes
     * @param downloadedfile
     */
    public synchronized void showDownloadCompleteNotification(int notifyId,
            String notifyTitle, String nofifyDes, File downloadedfile) {
        // The summed ID is used both as the notification ID and as the PendingIntent request code,
        // so each download keeps its own entry and tap intent.
        int downId = notifyId + NOTIFY_ID_DOWN_COMPLETE_BASE;
        try {
            Notification notify = new Notification(
                    android.R.drawable.stat_sys_download_done, nofifyDes,
                    System.currentTimeMillis());

            // A view intent on the file URI with the APK MIME type hands the tap to the package
            // installer; NEW_TASK is set because the launch comes from outside any activity.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(downloadedfile),
                    "application/vnd.android.package-archive");
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    downId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // AUTO_CANCEL removes the entry as soon as the user taps it.
            notify.flags = Notification.FLAG_AUTO_CANCEL;

            notify.contentIntent = contentIntent;
            // The description is used both as the ticker text given to the constructor and as the
            // body text here.
            notify.setLatestEventInfo(mContext, notifyTitle, nofifyDes,
                    contentIntent);

            mNotificationMgr.notify(downId, notify);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示老的通知消息
     * @param notifyId
     * @param task
     */
    public synchronized void showOldTaskNotification(int notifyId,
            PushTask task) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            // task.uriData is parsed and opened as it is, so whichever activity handles that URI
            // opens on tap; notifyId from the caller is both request code and notification ID.
            intent.setData(Uri.parse(task.uriData));

            PendingIntent contentIntent = PendingIntent.getActivity(mContext, notifyId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notify = new Notification(R.drawable.notification_logo,
                    task.notifyDescription, System.currentTimeMillis());
            notify.flags = Notification.FLAG_AUTO_CANCEL;
            // 点击后通知选项消失
            notify.contentIntent = contentIntent;
            notify.setLatestEventInfo(mContext, task.notifyTitle, task.notifyDescription, contentIntent);
            mNotificationMgr.notify(notifyId, notify);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示最新新闻通知
     * @param model
     */
    public synchronized void showLatestNewsNotification(News model) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            // Uri.encode percent-encodes model.url, so characters such as & or = inside it cannot
            // split the query and cut off from_page.
            intent.setData(Uri.parse("appchina://newsdetail?news_url=" + Uri.encode(model.url) + "&from_page=" + getPage().getPage()));
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The news title is both ticker and title, while the body is a fixed string resource.
            Notification notify = new Notification(R.drawable.notification_logo, model.title,
                    System.currentTimeMillis());
            notify.flags = Notification.FLAG_AUTO_CANCEL;
            notify.contentIntent = contentIntent;

            notify.setLatestEventInfo(mContext, model.title, mContext
                    .getString(R.string.latest_news_coming), contentIntent);
            // Fixed ID, so a newer news item replaces the previous news notification instead of
            // stacking.
            mNotificationMgr.notify(NOTIFY_ID_LATEST_NEWS, notify);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示评论推送通知
     * @param title
     * @param text
     */
    public void showPushCommentNotification(String title, String text) {
        try {
            Notification notifycation = new Notification(R.drawable.notification_logo, text,
                    System.currentTimeMillis());
            Intent contentIntent = new Intent();
            contentIntent.setClass(mContext, ActivityReplyMe.class);
            contentIntent.putExtra("from_page", "Notification");
            PendingIntent contentPendingIntent = PendingIntent.getActivity(mContext, 0, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notifycation.flags = Notification.FLAG_AUTO_CANCEL;
            // Null is passed as the intent here, but contentIntent is assigned on the next line,
            // so a tap still opens ActivityReplyMe.
            notifycation.setLatestEventInfo(mContext, title, text, null);
            notifycation.contentIntent = contentPendingIntent;
            // NOTIFY_ID_PUSH_MSG is shared with showPushNewsNotification and
            // showPushMessageNotification, so whichever of the three posts last replaces the
            // others.
            mNotificationMgr.notify(NOTIFY_ID_PUSH_MSG, notifycation);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPushNewsNotification(String title, String text) {

        try {
            Notification notifycation = new Notification(R.drawable.notification_logo, text,
                    System.currentTimeMillis());
            Intent contentIntent = new Intent();
            contentIntent.setClass(mContext, ActivityListNews.class);
            contentIntent.putExtra("from_page", "Notification");
            // Besides from_page, ActivityListNews receives the list_type value
            // "news.get.subscribe.news".
            contentIntent.putExtra("list_type", "news.get.subscribe.news");
            PendingIntent contentPendingIntent = PendingIntent.getActivity(mContext, 0, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notifycation.flags = Notification.FLAG_AUTO_CANCEL;
            notifycation.setLatestEventInfo(mContext, title, text, null);
            notifycation.contentIntent = contentPendingIntent;
            mNotificationMgr.notify(NOTIFY_ID_PUSH_MSG, notifycation);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showUnreadReplyMeCountNotification(int unreadCount) {
        // A count of zero or below posts nothing and leaves any existing reply notification in
        // place.
        if (unreadCount > 0) {
            try {
                Intent intent = new Intent();
                intent.setClass(mContext, ActivityReplyMe.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                String title = mContext.getString(R.string.unread_reply_title);
                // The count is passed as the format argument of the content string; for example, 3
                // is substituted into the message text.
                String message = mContext.getString(R.string.unread_reply_content, unreadCount);
                Notification notify = new Notification(R.drawable.notification_logo, message,
                        System.currentTimeMillis());
                notify.flags = Notification.FLAG_AUTO_CANCEL;
                notify.contentIntent = contentIntent;
                notify.setLatestEventInfo(mContext, title, message, contentIntent);
                mNotificationMgr.notify(NOTIFY_ID_UNREAD_REPLYME, notify);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showMiniServiceStartNotification() {
        try {
            Intent intent = new Intent(mContext, ActivityMiniSpirit.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            String title = mContext.getString(R.string.mini_notification_title);
            String message = mContext.getString(R.string.mini_notification_content);
            Notification notify = new Notification(R.drawable.notification_logo, message, System.currentTimeMillis());
            // Stays while the helper runs; MiniSpiritService and ActivityMiniSpirit cancel it.
            notify.flags = Notification.FLAG_ONGOING_EVENT;
            notify.contentIntent = contentIntent;
            notify.setLatestEventInfo(mContext, title, message, contentIntent);
            mNotificationMgr.notify(NOTIFY_ID_MINI_SERVICE_START, notify);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示网络改变通知
     */
    public synchronized void showNetworkChangedNotification() {
        try {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDownloadHistory.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The tap opens the download history screen with list_type "downloadingList".
            intent.putExtra("list_type", "downloadingList");
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            String title = mContext.getString(R.string.download_warning_dialog_title);
            String message = mContext.getString(R.string.download_warning_dialog_message);
            Notification notify = new Notification(R.drawable.notification_logo, message, System.currentTimeMillis());
            notify.flags = Notification.FLAG_AUTO_CANCEL;
            notify.contentIntent = contentIntent;
            notify.setLatestEventInfo(mContext, title, message, contentIntent);
            mNotificationMgr.notify(NOTIFY_ID_NETWORK_CHANGED, notify);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // ============= 通知管理中心的 通知栏通知 ===============

    /**
     * 显示可升级应用数量通知，数量不大于0时取消
     * @param number
     */
    public synchronized void sendUpdateNumNotification(int number) {
        int motificationId = AsyncTaskNotifier.NOTIFY_ID_UPDATE_NUM;
        try {
            // A count of zero or below cancels the entry instead of posting; for example, 0
            // removes it and 3 posts "3" in the text.
            if (number <= 0) {
                mNotificationMgr.cancel(motificationId);

            } else {
                String title = mContext.getString(R.string.update_notification_title);
                String description = mContext.getString(R.string.update_notification_description);
                String appName = mContext.getString(R.string.label);

                // The description resource takes the app label as its first argument and the count
                // as its second, in that order.
                description = String.format(description, appName, number);

                Intent intent = new Intent();
                intent.setAction("action.ty.notification.update");
                // Mode 4 marks update-count taps for the broadcast receiver; this class uses 2 and
                // 3 for the WLAN notification and passes the push mode through for push messages.
                intent.putExtra("msg.notification.id", motificationId);
                intent.putExtra("msg.notification.mode", 4);
                // With request code 0 and the same action, a later call reuses the PendingIntent,
                // and FLAG_UPDATE_CURRENT replaces its extras with the newest ones.
                PendingIntent pendingIntentBroadcast = PendingIntent.getBroadcast(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                postNotification(motificationId, pendingIntentBroadcast, title, description);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /***
     * 单纯显示推送消息
     */
    public void showPushMessageNotification(PushTask task) {
        try {
            int motificationId = NOTIFY_ID_PUSH_MSG;
            Intent intent = new Intent();
            intent.setAction("action.ty.notification.push");
            intent.putExtra("msg.notification.id", motificationId);
            // Push mode 0 adds package and title, and mode 1 adds topic id and name; any other
            // mode sends only ID, mode and tracking extras.
            if (task.pushMode == 0) {
                intent.putExtra("package_name", task.pkg);
                intent.putExtra("asset_title", task.notifyTitle);
            } else if (task.pushMode == 1) {
                intent.putExtra("topic_id", task.topicId);
                intent.putExtra("topic_name", task.topicName);
            }
            intent.putExtra("msg.notification.mode", task.pushMode);
            // The task's tracking value is forwarded under "msg.push.track" for the receiver.
            intent.putExtra("msg.push.track", task.msgUmeng);

            // 点击通知时发送广播
            Log.d(TAG, "showPushMessageNotification title=" + task.notifyTitle);
            PendingIntent pendingIntentBroadcast = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            postNotification(motificationId, pendingIntentBroadcast, task.notifyTitle, task.notifyDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /***
     * 发送wlan环境下闲置下载通知
     * @param context
     * @param assets
     */
    public void showWlanLeisureDownloadsSucessfulNotification(Context context, List<Asset> assets) {
        // A null or empty list posts nothing.
        if (assets != null && assets.size() > 0) {
            int motificationId = AsyncTaskNotifier.NOTIFY_ID_WLAN_LEISURE;
            Intent intent = new Intent();
            intent.setAction("action.ty.notification.wlan.leisure");
            intent.putExtra("msg.notification.id", motificationId);

            String description = "";
            // One asset: mode 2, with its package name and name passed, so the receiver can open
            // that asset.
            if (assets.size() == 1) {
                description += assets.get(0).name + ",点击查看详情";
                intent.putExtra("package_name", assets.get(0).pkgName);
                intent.putExtra("asset_title", assets.get(0).name);
                intent.putExtra("msg.notification.mode", 2);
            } else if (assets.size() > 1) {
                // Picks the first asset whose id is not -500; if every asset has id -500, index
                // stays 0 and the first asset is named.
                int index = 0;
                for (int i = 0; i < assets.size(); i++) {
                    if (assets.get(i).id != -500) {
                        index = i;
                        break;
                    }
                }
                // Several assets: mode 3 with no package extras; the text names one asset followed
                // by a suffix meaning "and others".
                description += assets.get(index).name + "等,点击查看详情";
                intent.putExtra("msg.notification.mode", 3);
            }
            // The PendingIntent is built from mContext, not from the context parameter.
            PendingIntent pendingIntentBroadcast = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The title counts every asset in the list, including any skipped when choosing the
            // name; for example, 3 assets give a title with 3.
            String title = "更新了" + assets.size() + "个应用";
            postNotification(motificationId, pendingIntentBroadcast, title, description);
        }
    }

    // ================== PRIVATES ====================

    @SuppressWarnings("deprecation")
    private void postNotification(int motificationId, PendingIntent pendingIntentBroadcast, String title,
            String description) {
        // Reuses the progress-bar layout with the bar hidden, so only the title and description
        // views show; the layout is loaded from MarketConstants.PACKAGE_NAME_PNAME.
        RemoteViews contentView = new RemoteViews(MarketConstants.PACKAGE_NAME_PNAME,
                R.layout.status_bar_ongoing_event_progress_bar);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.id_size_text, description);
        contentView.setViewVisibility(R.id.progress_bar, View.GONE);
        Notification notification = new Notification();
        notification.contentView = contentView;
        notification.icon = R.drawable.notification_logo;
        // FLAG_TOP_PRIORITY (0x100) is OR'ed into the flags together with AUTO_CANCEL.
        notification.flags = Notification.FLAG_AUTO_CANCEL | FLAG_TOP_PRIORITY;
        notification.when = System.currentTimeMillis();
        notification.contentIntent = pendingIntentBroadcast;
        // This method has no try block, so failures here reach the caller; the update-count and
        // push callers catch them.
        mNotificationMgr.notify(motificationId, notification);
    }

}
