/*
 * Stand-in for the push service SDK's web page resource download task, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; downloads nothing; its type is the one the managers switch on.
 */
package unnamed;

public class ResDownloadTask extends TaskBase {

    public String url;
    public String filePath;
    public String taskId;
    public int retryTimes;

    public ResDownloadTask(String url, String filePath, String taskId, int retryTimes) {
        super(url);
        this.url = url;
        this.filePath = filePath;
        this.taskId = taskId;
        this.retryTimes = retryTimes;
    }

    public int getMessageType() {
        return 559106;
    }

    public void handleResponse(byte[] data) {
    }
}
