/*
 * Stand-in for the push service SDK's timer task base class, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; schedules nothing.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public abstract class TimedTask {

    public boolean reusable;
    public boolean cancelled;

    public TimedTask(long delay) {
    }

    protected abstract void execute();

    public void onSessionEnd() {
    }

    public void schedule(long delay, TimeUnit unit) {
    }

    public int getType() {
        return 0;
    }
}
