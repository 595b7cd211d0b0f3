/*
 * Stand-in for the push service SDK's typed wire value, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; keeps the payload.
 */
package unnamed;

public class TypedValue2 {

    public byte typeId;
    public byte[] payload;

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
