/*
 * Stand-in for the push service SDK's reconnect setting, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public class DefaultNotifyAction {

    public static long reloginDelay;
}
