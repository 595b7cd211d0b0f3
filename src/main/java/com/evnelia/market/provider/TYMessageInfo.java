/*
 * Defines the ty_message table and reads and writes its rows through a ContentResolver at a URI
 * under PackageInfoProvider.CONTENT_URI. createTable supplies the column definitions for the table
 * that the resolver calls address. insert and update take the sub-news list of a MessageContent
 * and write one row per item, keyed in _ID by the item's id, so update and updateIsSeen find rows
 * that insert made under that same id. insert and update catch and log their own exceptions, while
 * updateIsSeen and delete let resolver exceptions reach the caller.
 */
package com.evnelia.market.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.evnelia.market.model.account.MessageContent;
import com.evnelia.market.util.SQLUtil;

import java.util.ArrayList;

/**
 * ty_message 表结构
 *
 */
public class TYMessageInfo {
	public final static String WHERE_PACKAGE_NAME = null;

	/**
	 * The column for common info entry in the database table
	 */
	public static class MessageColumns implements BaseColumns {
        // id
        public static final String COLUMN_ID = "ty_id";
        // 标题
		public static final String COLUMN_TITLE = "title";
		// 详情
		public static final String COLUMN_DETAILS = "details";
		// s消息开始时间
		public static final String COLUMN_START = "start";
        // s消息结束时间
        public static final String COLUMN_END = "end";
        // 是否被读取
        public static final String COLUMN_IS_SEEN = "is_seen";
        // 消息的type
        public static final String COLUMN_TYPE = "type";
        /**
         * The name for table
         */
        public static final String TABLE_NAME = "ty_message";

		/**
		 * The URI to access the required information in the table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				PackageInfoProvider.CONTENT_URI, TABLE_NAME);
		/**
		 * The mimeType the Uri returns for a list of targets
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.evnelia.market.ty_message";
		/**
		 * The mimeType the Uri returns for single target
		 */
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/com.evnelia.market.ty_message";

		/**
		 * a default projection
		 */
		public static final String[] PROJECTION = new String[] { _ID,
				COLUMN_TITLE};

		/**
		 * Prevent instantiate
		 */
		private MessageColumns() {
		}
	}

	/**
	 * 创建app的数据库表
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		// Builds only the comma-separated column definitions, with no comma after the last one;
		// SQLUtil.createTable receives them with the table name. _ID autoincrements only for a row
		// that arrives without one, but insert always supplies it from the message id.
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder
		//id
				.append(MessageColumns._ID.toString() + " INTEGER PRIMARY KEY AUTOINCREMENT, ")
				//tittle
				.append(MessageColumns.COLUMN_TITLE.toString() + " TEXT, ")
                //details
                .append(MessageColumns.COLUMN_DETAILS.toString() + " TEXT, ")
                //开始
                .append(MessageColumns.COLUMN_START.toString() + " TEXT, ")
                //结束
                .append(MessageColumns.COLUMN_END.toString() + " TEXT, ")
                //是否被读取
                .append(MessageColumns.COLUMN_IS_SEEN.toString() + " BOOLEAN, ")
                // msg id
                .append(MessageColumns.COLUMN_ID.toString() + " INTEGER, ")
                //类型
                .append(MessageColumns.COLUMN_TYPE.toString() + " INTEGER ");

            Log.i("CDY", "createTable :" + messageBuilder.toString());

		SQLUtil.createTable(db, MessageColumns.TABLE_NAME, messageBuilder.toString());
	}

    /**
     *
     * @param contentResolver
     * @param type
     * @param content
     */
    public static void insert(ContentResolver contentResolver,int type,MessageContent content) {
        Log.i("CDY", "insert:" );
        // One ContentValues is reused for every item; this works across passes because each pass
        // puts all eight keys again, so no field from the previous message carries over.
        ContentValues values = new ContentValues();
        // Any exception, such as from a null content, is logged and ends the loop; rows already
        // inserted for earlier items stay in the table.
        try {
            //获取消息的列表
            ArrayList<MessageContent.SubInboxMessageContent> InboxMessageList = content.getSubNewsList();
            // A null or empty list inserts nothing.
            if(InboxMessageList != null && InboxMessageList.size() > 0) {
                for(int i=0; i<InboxMessageList.size(); i++) {
                    // ty_id and _ID both hold the message id, so the row key equals the id that
                    // update and updateIsSeen match on; inserting an id already in the table
                    // collides with the primary key.
                    values.put(MessageColumns.COLUMN_ID, InboxMessageList.get(i).id);
                    values.put(MessageColumns._ID, InboxMessageList.get(i).id);

                    values.put(MessageColumns.COLUMN_TITLE, InboxMessageList.get(i).title);
                    values.put(MessageColumns.COLUMN_DETAILS, InboxMessageList.get(i).details);
                    values.put(MessageColumns.COLUMN_START, InboxMessageList.get(i).start);
                    values.put(MessageColumns.COLUMN_END, InboxMessageList.get(i).end);
                    // Every row from one call gets the same type, taken from the parameter rather
                    // than from the item.
                    values.put(MessageColumns.COLUMN_TYPE, type);
                    // New rows always start unread; among these methods only updateIsSeen changes
                    // this column.
                    values.put(MessageColumns.COLUMN_IS_SEEN, false);
                    Log.i("CDY", "title:" + InboxMessageList.get(i).title);
                    contentResolver.insert(MessageColumns.CONTENT_URI, values);
                }
            }
        } catch (Exception e) {
            Log.i("CDY", "e:" + e.getMessage());
            e.printStackTrace();
        }

    }

	/**
	 * 更新数据
	 */
	public static int update(ContentResolver contentResolver,MessageContent content) {
        // Rewrites title, details, start and end on existing rows only; type, is_seen and ty_id
        // are not in the values, so a message already marked seen stays seen after a refresh.
        // Example: three items of which two ids exist in the table give a count of 2.
        ContentValues values = new ContentValues();
        int count = 0;
        Log.i("CDY", "TYMessageInfo update:" );
        try {
            //获取消息的列表
            ArrayList<MessageContent.SubInboxMessageContent> InboxMessageList = content.getSubNewsList();
            if(InboxMessageList != null && InboxMessageList.size() > 0) {
                // Each pass overwrites the same keys and updates the row whose _ID matches that item.
                for(int i=0; i<InboxMessageList.size(); i++) {
                    values.put(MessageColumns._ID, InboxMessageList.get(i).id);
                    values.put(MessageColumns.COLUMN_START, InboxMessageList.get(i).start);
                    values.put(MessageColumns.COLUMN_END, InboxMessageList.get(i).end);
                    values.put(MessageColumns.COLUMN_TITLE, InboxMessageList.get(i).title);
                    values.put(MessageColumns.COLUMN_DETAILS, InboxMessageList.get(i).details);
                    count += contentResolver.update(MessageColumns.CONTENT_URI, values,
                            MessageColumns._ID + "=?",
                            new String[] { String.valueOf(InboxMessageList.get(i).id) });
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, and the returned count still includes rows updated
            // before it.
            Log.i("CDY", "e:" + e.getMessage());
            e.printStackTrace();
        }
		// Returns the number of rows updated across all items.
		return count;
	}

	/**
	 * Sets is_seen to action on the row whose _ID equals msgId, and returns the row count the
	 * resolver reports; there is no catch, so resolver exceptions propagate to the caller.
	 */
	public static int updateIsSeen(ContentResolver contentResolver,boolean action,int msgId, int type) {
        ContentValues values = new ContentValues();
        Log.i("CDY", "TYMessageInfo updateIsSeen:" );
        values.put(MessageColumns.COLUMN_IS_SEEN, action);
        // The selection is built by concatenation rather than a bound argument; msgId 42 gives
        // _id=42.
        String where = MessageColumns._ID + "="+msgId;
        return contentResolver.update(MessageColumns.CONTENT_URI, values,
                where, null);
    }

    /**
     * 删除数据
     * @param contentResolver
     * @param packageName
     * @return
     */
    public static int delete(ContentResolver contentResolver,String packageName) {
        // WHERE_PACKAGE_NAME is passed as the selection with packageName as the only selection
        // argument; any exception from the resolver reaches the caller.
        return contentResolver.delete(MessageColumns.CONTENT_URI,
                WHERE_PACKAGE_NAME, new String[] { packageName });
    }

}
