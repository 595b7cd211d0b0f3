/*
 * Stand-in for the push service SDK's download record store, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; stores nothing.
 */
package unnamed;

import android.content.Context;

public class DownloadRecordStore {

    private static DownloadRecordStore instance;

    public static DownloadRecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadRecordStore();
        }
        return instance;
    }

    public void removeRecord(int id) {
    }
}
