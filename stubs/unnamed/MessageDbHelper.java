/*
 * Stand-in for the push service SDK's stored-message table, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; stores nothing and finds no row.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

public class MessageDbHelper {

    public MessageDbHelper(Context context) {
    }

    public Cursor query(String table, String[] columns, String[] values, String groupBy, String orderBy) {
        return new MatrixCursor(new String[] { "key", "msgextra" });
    }

    public void insert(String table, ContentValues values) {
    }

    public void close() {
    }
}
