/*
 * Lets DownloadService post and cancel its notifications without calling NotificationManager
 * directly.
 */
package com.evnelia.downloads;

import android.app.Notification;

/**
 * What the download parts ask of the system: posting and cancelling their notifications.
 */
interface SystemFacade {

    void postNotification(long id, Notification notification);

    void cancelNotification(long id);
}
