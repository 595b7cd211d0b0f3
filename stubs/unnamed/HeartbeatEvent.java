/*
 * Stand-in for the push service SDK's heartbeat event, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public enum HeartbeatEvent {
    HEARTBEAT_OK, HEARTBEAT_TIMEOUT, NETWORK_ERROR, NETWORK_SWITCH
}
