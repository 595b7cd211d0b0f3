/*
 * Stand-in for the push service SDK's login and fail-over state, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; the setters only store the time.
 */
package unnamed;

public class BasicDataManager {

    public static boolean loginInProgress;
    public static long timestamp;
    public static long lastOfflineTime;
    public static long lastChange2BackupTime;

    public static void setLastOfflineTime(long time) {
        lastOfflineTime = time;
    }

    public static void setLastChange2BackupTime(long time) {
        lastChange2BackupTime = time;
    }
}
