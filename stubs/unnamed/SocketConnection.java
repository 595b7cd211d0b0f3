/*
 * Stand-in for the push service SDK's socket connection, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; opens nothing.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public class SocketConnection {

    public AtomicBoolean closing = new AtomicBoolean();

    public static SocketConnection obtain(String address, Object attachment) {
        return null;
    }

    public void close() {
    }

    public void disconnect() {
    }
}
