/*
 * Runs the database upgrade as one message. If the stored version is below 4, four old tables are
 * dropped first. Then prepare runs on every registered callback, the version is stamped as 4, and
 * each callback gets either rebuild or migrate in the order it was added. Callbacks must be added
 * with addTask, and forceUpgrade set, before execute runs. After the chain a ResultMessage is
 * queued and pending scheduler work runs.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 升级数据库版本消息
 * 本消息维持了一个任务链，每个任务实现了DatabaseCallback接口，实现具体的数据库升级处理工作。
 * 通过addTask方法添加新的任务，任务按添加顺序执行。
 */
public class DatabaseUpgradeTask extends ExceptionMessage {

    public static int taskCounter = 0;

    Context context;
    protected SQLiteDatabase database;
    protected Cursor cursor;

    /**
     * 任务链
     */
    List tasks;
    boolean forceUpgrade;

    /**
     * 升级数据库，依次执行任务链中的任务
     * 
     * @throws IOException
     */
	@Override
	public void execute() throws IOException, InterruptedException {
		super.execute();

		// 版本低于4时删除旧表
		database = DatabaseManager.getDatabase(context);
		// getVersion is read before setVersion(4) below, so a database already at version 4 or
		// higher keeps its tables; a newly created database reports 0 and takes this branch.
		if (database.getVersion() < 4) {
			database.execSQL("DROP TABLE IF EXISTS config");
			database.execSQL("DROP TABLE IF EXISTS configimsi");
			database.execSQL("DROP TABLE IF EXISTS unSendData");
			database.execSQL("DROP TABLE IF EXISTS tempSendData");
		}

		for (Iterator it = tasks.iterator(); it.hasNext();) {
			DatabaseCallback cb = (DatabaseCallback) it.next();
			cb.prepare(database);
		}

		// The version is set between the two passes, so every prepare call sees the old version
		// and every rebuild or migrate sees 4.
		database.setVersion(4);
		for (Iterator it = tasks.iterator(); it.hasNext();) {
			DatabaseCallback cb = (DatabaseCallback) it.next();
			// forceUpgrade, set through setForceUpgrade, chooses rebuild for every callback in
			// place of migrate.
			if (forceUpgrade) {
				cb.rebuild(database);
			} else {
				cb.migrate(database, cursor);
			}
		}

        SdkLogger.info("GexinSdk","db task chain ok!");
        // 通知数据库完成
		TaskScheduler.getInstance().submit(
				new ResultMessage(-980948));
		TaskScheduler.getInstance().runPending();
	}	    
    
    /**
     * 构造函数
     * @param context  上下文
     */
    public DatabaseUpgradeTask(Context context) {
        super(1);
        this.context = context;
        tasks = new LinkedList();
    }

    public void addTask(DatabaseCallback task) {
        tasks.add(task);
    }

    /**
     * 返回消息类型
     * 
     * @return 消息类型
     */
    @Override
    public final int getMessageType() {
        return -2147483640;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }
   
    @Override
    public void release() {
        super.release();
        if (cursor != null)  {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onFinish() {
        super.onFinish();
        finished = true;
        notified = true;
    }

    @Override
    protected void releaseDatabase() {
        DatabaseManager.closeDatabase();
    }

}
