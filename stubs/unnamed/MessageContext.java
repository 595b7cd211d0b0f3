/*
 * Stand-in for the push service SDK's task service state, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

import android.os.PowerManager;
import java.util.Queue;

public class MessageContext {

    public boolean enabled;
    public String logTag;
    public TaskDelayQueue delayQueue;
    public Queue failedTasks;
    public PowerManager powerManager;

    public void onNextTrigger(long time) {
    }

    public void recycle() {
    }

    public void failTask(ExceptionMessage task) {
    }

    public void flush() {
    }
}
