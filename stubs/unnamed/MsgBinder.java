/*
 * Stand-in for the push service SDK's message service binder, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

import com.igexin.sdk.aidl.GexinMsgService;

public class MsgBinder extends GexinBinder {

    public MsgBinder(GexinMsgService service) {
    }
}
