/*
 * Stand-in for the push service SDK's download notification builder, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; builds no notification; the id is the download id.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

public class NotificationFactory {

    public static Notification buildStatusNotification(Context context, String title) {
        return null;
    }

    public static Notification buildCompleted(Context context, DownloadInfo info, Intent intent) {
        return null;
    }

    public static Notification buildProgress(Context context, Notification current, DownloadInfo info, long progress, long total) {
        return null;
    }

    public static int notificationIdOf(int id) {
        return id;
    }
}
