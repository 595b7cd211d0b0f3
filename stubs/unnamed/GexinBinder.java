/*
 * Stand-in for the push service SDK's service binder base class, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

import android.os.Binder;

public class GexinBinder extends Binder {
}
