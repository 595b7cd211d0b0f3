/*
 * Stand-in for the push service SDK's server domain kind, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public enum DomainType {
    NORMAL, BACKUP, TRY_NORMAL
}
