/*
 * Stand-in for the push service SDK's protocol value of type 14, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public class NativeValueType14 extends NativeValue {
}
