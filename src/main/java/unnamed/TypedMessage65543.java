/*
 * Message with the fixed type code 65543 and no payload.
 */
package unnamed;

public class TypedMessage65543 extends BaseMessage {

    @Override
    public final int getMessageType() {
        return 65543;
    }

}
