/*
 * Posts and cancels the download progress notifications through the platform NotificationManager,
 * keyed by the download row id.
 */
package com.evnelia.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * SystemFacade over the NotificationManager.
 */
class RealSystemFacade implements SystemFacade {
    private NotificationManager mNotificationManager;

    public RealSystemFacade(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void postNotification(long id, Notification notification) {
        // The long row id is narrowed to int the same way in both methods, so a cancel always
        // reaches the notification that was posted for the same id.
        mNotificationManager.notify((int) id, notification);
    }

    public void cancelNotification(long id) {
        mNotificationManager.cancel((int) id);
    }
}
