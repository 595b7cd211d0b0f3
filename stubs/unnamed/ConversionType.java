/*
 * Stand-in for the push service SDK's codec direction type, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public class ConversionType {
}
