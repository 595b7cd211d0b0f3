/*
 * Stand-in for the push service SDK's HTTP download task, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; downloads nothing; its type is the one the managers switch on.
 */
package unnamed;

public class DownloadTask extends ExceptionMessage {

    public TaskBase task;

    public DownloadTask(TaskBase task) {
        super(1);
        this.task = task;
    }

    public int getMessageType() {
        return -2147483639;
    }
}
