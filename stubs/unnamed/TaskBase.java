/*
 * Stand-in for the push service SDK's base class of response-handling tasks, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; the name is the one given.
 */
package unnamed;

import java.io.IOException;

public abstract class TaskBase extends BaseMessage {

    public boolean parsed;
    private String name;

    public TaskBase(String name) {
        this.name = name;
    }

    public abstract void handleResponse(byte[] data) throws IOException;

    public String getName() {
        return name;
    }
}
