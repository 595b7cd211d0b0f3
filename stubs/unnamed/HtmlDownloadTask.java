/*
 * Stand-in for the push service SDK's web page download task, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; downloads nothing; its type is the one the managers switch on.
 */
package unnamed;

import java.io.File;
import java.util.Queue;

public class HtmlDownloadTask extends ExceptionMessage {

    public String taskId;
    public String url;
    public File dir;
    public Queue<ResBean> resources;
    public Exception exception;

    public HtmlDownloadTask(String taskId, String url, int mode, File dir) {
        super(1);
        this.taskId = taskId;
        this.url = url;
        this.dir = dir;
    }

    public int getMessageType() {
        return -559105;
    }
}
