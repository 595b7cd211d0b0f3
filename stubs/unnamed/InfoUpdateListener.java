/*
 * Stand-in for the push service SDK's download progress listener, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

import java.util.Collection;

public interface InfoUpdateListener {

    void updateInfos(Collection infos);
}
