/*
 * Keeps one shared SQLite handle for the process, opened lazily in private mode under dbName and
 * handed to every caller until closeDatabase drops it.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {

	private static SQLiteDatabase instance;
	public static String dbName = "gxsdkdb.db";
	
	public static SQLiteDatabase getDatabase(Context context) {
		// The handle is reopened when it was closed by an earlier close call, not only on first
		// use, so callers get an open database.
		if(instance == null || !instance.isOpen()) {
			SdkLogger.info("GexinSdk", "_______________________ db open.");
			SdkLogger.info("GexinSdk", "_______________________ " + dbName);
			instance = context.openOrCreateDatabase(
				dbName, Context.MODE_PRIVATE, null);
		}
		return instance;
	}
	
	public static void closeDatabase() {
		if (instance != null) {
			SdkLogger.info("GexinSdk", "_______________________ db close.");
			SdkLogger.info("GexinSdk", "_______________________ " + dbName);
			instance.close();
			instance = null;
		}
	}
}
