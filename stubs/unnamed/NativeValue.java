/*
 * Stand-in for the push service SDK's protocol value, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; its payload is empty.
 */
package unnamed;

public class NativeValue implements IoMessage {

    public int typeId;

    public byte[] writePayload() {
        return null;
    }

    public void readPayload(byte[] payload) {
    }

    public int getType() {
        return typeId;
    }
}
