/*
 * Stand-in for the push service SDK's request timeout handler base class, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public abstract class RequestHandler {

    public boolean keepAlive;

    public void resetTimeout() {
    }

    public abstract void onSocketTimeout(ExceptionMessage ex);

    public abstract void onRequestDone(ExceptionMessage ex);
}
