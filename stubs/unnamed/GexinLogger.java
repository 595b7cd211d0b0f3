/*
 * Stand-in for the push service SDK's service logger, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; logs nothing.
 */
package unnamed;

public class GexinLogger {

    public static void debug(String tag, String msg) {
    }

    public static void info(String tag, String msg) {
    }

    public static void error(String tag, String msg) {
    }

    public static void log(String tag, String msg) {
    }

    public static void trace(String msg) {
    }
}
