/*
 * Stand-in for the push service SDK's task base class, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; every step does nothing.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public abstract class ExceptionMessage extends BaseMessage {

    public boolean finished;
    public boolean notified;
    public boolean cancelled;
    public boolean expired;
    public boolean failed;
    public boolean oneShot;
    public boolean needsWakeLock;
    public boolean repeating;
    public long triggerTime;
    public int sequenceNumber;
    public int priority;
    public int retryCount;
    public Exception error;

    public ExceptionMessage(int kind) {
    }

    public void execute() throws IOException, InterruptedException {
    }

    public void init() {
    }

    public boolean shouldRequeue() {
        return false;
    }

    public void prepare() {
    }

    public void complete() {
    }

    public void release() {
    }

    public void onFinish() {
    }

    public void onFailed() {
    }

    public void onError() {
    }

    public void onEnqueued() {
    }

    public void detach() {
    }

    public long getDelay(TimeUnit unit) {
        return 0;
    }

    protected void releaseDatabase() {
    }
}
