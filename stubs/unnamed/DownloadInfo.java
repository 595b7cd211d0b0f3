/*
 * Stand-in for the push service SDK's download row, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public class DownloadInfo {

    public int id;
    public int status;
    public int retryTime;
    public int flags;
    public boolean notified;
    public String title;
    public String localPath;

    public void refresh() {
    }
}
