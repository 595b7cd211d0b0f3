/*
 * Stand-in for the push service SDK's task scheduler, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; it takes every task and request and runs or sends none.
 */
package unnamed;

public class TaskScheduler {

    private static TaskScheduler instance;

    public static TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public void submit(BaseMessage message) {
    }

    public void submit(BaseMessage message, boolean urgent, boolean async) {
    }

    public void runPending() {
    }

    public void sendRequest(String address, int kind, Object client, HeartbeatRequest request, boolean urgent, int timeoutSeconds, RequestHandler handler) {
    }

    public void send(String address, int kind, Object client, HeartbeatRequest request, boolean urgent, int timeoutSeconds, RequestHandler handler) {
    }

    public void addHandler(MessageHandler handler) {
    }
}
