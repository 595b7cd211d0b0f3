/*
 * Stand-in for the push service SDK's SDK logger, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; logs nothing.
 */
package unnamed;

public class SdkLogger {

    public static void info(String tag, String msg) {
    }

    public static void debug(String tag, String msg) {
    }

    public static void report(String msg) {
    }
}
