/*
 * Stand-in for the push service SDK's database upgrade step interface, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public interface DatabaseCallback {

    void prepare(SQLiteDatabase database);

    void rebuild(SQLiteDatabase database);

    void migrate(SQLiteDatabase database, Cursor cursor);
}
