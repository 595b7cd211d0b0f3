/*
 * Stand-in for the push service SDK's web page download result, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public enum ResultType {
    OK, OK_SOME_RES_FAILED, ERROR_FILE, ERROR_HTTP
}
