/*
 * Stand-in for the push service SDK's protocol value of type 48, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public class NativeValueType48 extends NativeValue {
}
