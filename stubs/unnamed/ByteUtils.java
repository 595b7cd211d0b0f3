/*
 * Stand-in for the push service SDK's byte and address helpers, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; answers empty values.
 */
package unnamed;

public class ByteUtils {

    public static int bytesToInt(byte[] data, int offset) {
        return 0;
    }

    public static String[] splitAddress(String address) {
        return null;
    }
}
