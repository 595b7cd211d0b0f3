/*
 * Stand-in for the push service SDK's push request, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public class PushRequest implements IoMessage {

    public int getType() {
        return 0;
    }
}
