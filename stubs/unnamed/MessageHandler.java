/*
 * Stand-in for the push service SDK's message handler interface, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public interface MessageHandler {

    boolean onException(ExceptionMessage message, MessageContext context);

    boolean onMessage(IoMessage message, MessageContext context);

    boolean isAsync();

    long getPriority();
}
