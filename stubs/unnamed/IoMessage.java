/*
 * Stand-in for the push service SDK's message interface, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public interface IoMessage {

    int getType();
}
