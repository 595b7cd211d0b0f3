/*
 * Stand-in for the push service SDK's address and directory settings, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; the server addresses point at this host only.
 */
package unnamed;

public class ApiConfig {

    public static String serverAddress;
    public static String apiUrl;
    public static String pushUrl;
    public static String logUrl;
    public static String popupImageDir;
    public static String downloadDir;
    public static String[] normalServerAddresses = { "socket://127.0.0.1:5224" };
    public static String[] backupServerAddresses = { "socket://127.0.0.1:5224" };
}
