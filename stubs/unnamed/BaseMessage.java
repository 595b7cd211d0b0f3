/*
 * Stand-in for the push service SDK's message base class, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; the type is the message type.
 */
package unnamed;

public abstract class BaseMessage implements IoMessage {

    public abstract int getMessageType();

    public int getType() {
        return getMessageType();
    }
}
