/*
 * Base for one-off database jobs that run as messages. execute fetches the shared database, runs
 * the subclass's executeDb, and, if executeDb set resultMessage, queues it on the task scheduler
 * and runs pending work at once. Subclasses may fill values through the constructor and store a
 * cursor, which release closes. releaseDatabase closes the shared handle, not a per-task one.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

public abstract class DatabaseTask extends ExceptionMessage {

    Context context;

    protected ContentValues values;
    protected SQLiteDatabase database;

    protected Cursor cursor;

    public ResultMessage resultMessage;

    public abstract void executeDb();
    
    public DatabaseTask(Context context) {
        super(1);
        this.context = context;
    }

    public DatabaseTask(Context context, ContentValues values) {
        super(1);
        this.context = context;
        this.values = values;
    }

    /**
     * 消息处理函数
     * 
     * @throws IOException
     */
    @Override
    public void execute() throws IOException, InterruptedException {
        super.execute();

        // The database is fetched after super.execute and before executeDb, so subclasses can rely
        // on the database field only inside executeDb.
        database = DatabaseManager.getDatabase(context);
        executeDb();
        SdkLogger.info("GexinSdk", "db task ok!");
        // resultMessage stays null unless executeDb assigns it, in which case it is submitted and
        // the scheduler's pending work runs immediately.
        if (resultMessage != null) {
            TaskScheduler.getInstance().submit(resultMessage);
            TaskScheduler.getInstance().runPending();
        }
    }

    /**
     * 返回消息类型
     * 
     * @return 消息类型
     */
    @Override
    public final int getMessageType() {
        return -2147483641;
    }

    @Override
    public void release() {
        super.release();
        if (cursor != null && !cursor.isClosed())  {
            try {
                cursor.close();
            } catch (Exception e) {
                SdkLogger.info("GexinSdk", "@@@ close cursor exception.");
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onFinish() {
        finished = true;
        notified = true;
    }

    @Override
    protected void releaseDatabase() {
        DatabaseManager.closeDatabase();
    }
}
