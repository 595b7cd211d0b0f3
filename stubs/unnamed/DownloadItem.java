/*
 * Stand-in for the push service SDK's part of a pushed multimedia message, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; keeps no data.
 */
package unnamed;

public class DownloadItem {

    public String id;
    public String type;

    public void setData(byte[] data, int offset, int length) {
    }
}
