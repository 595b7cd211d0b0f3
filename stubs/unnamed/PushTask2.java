/*
 * Stand-in for the push service SDK's pushed message, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; answers empty values.
 */
package unnamed;

import java.util.List;

public class PushTask2 {

    public String getMessageId() {
        return null;
    }

    public String getTaskId() {
        return null;
    }

    public String getAppId() {
        return null;
    }

    public String getAppKey() {
        return null;
    }

    public String getMsgAddress() {
        return null;
    }

    public List getPopupActions() {
        return null;
    }
}
