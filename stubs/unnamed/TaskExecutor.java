/*
 * Stand-in for the push service SDK's task thread pool, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; runs nothing.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class TaskExecutor {

    public MessageContext messageContext;
    public long idleTimeout;
    public ReentrantLock lock;
    public Map workers;

    public TaskExecutor(MessageContext messageContext) {
        this.messageContext = messageContext;
    }

    public void execute(ExceptionMessage task) {
    }

    public ExceptionMessage nextTask() {
        return null;
    }

    public boolean keepRunning(TaskWorker worker) {
        return false;
    }
}
