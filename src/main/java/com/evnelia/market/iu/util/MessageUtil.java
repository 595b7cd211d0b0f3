/*
 * Keeps inbox messages from the server in a content provider and reads them back. insert adds only
 * messages whose server id is above the highest one already known for that type, a value that
 * getCursorMaxId takes from both a preference and the stored rows and that setMaxId persists. The
 * two query methods delete messages whose end time has passed as they read, except type 3, and
 * either fill a MessageContent or count unseen rows. Most failures are logged or swallowed, so
 * callers get an empty result, 0 or no change rather than an exception.
 */
package com.evnelia.market.iu.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.evnelia.market.model.account.MessageContent;
import com.evnelia.market.model.account.MessageContent.SubInboxMessageContent;
import com.evnelia.market.provider.TYMessageInfo.MessageColumns;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.TimeUtil;

import java.util.ArrayList;

public class MessageUtil {


	/**
	 * Only messages with an id above curMaxId are added, so a repeated list inserts nothing; for
	 * example, with curMaxId 40, ids 38, 41 and 45 insert 41 and 45. Any exception, including from
	 * a null entry in the list, is swallowed.
	 */
	public static void insert(Context context, int type, MessageContent messageContent) {
		if(messageContent != null){
			try {
				ArrayList<SubInboxMessageContent> list = messageContent.getSubNewsList();
				int  curMaxId = getCursorMaxId(context, type);
				Log.e("CDY", "insert message curMaxId=" + curMaxId);
				if(list != null){
					for(int i=0;i<list.size();i++){
						Log.e("CDY", "insert message ID=" + list.get(i).id);
						if(list.get(i).id > curMaxId){
							insertOneMessage(context.getContentResolver(), type, list.get(i));
						}
					}
				}

			}catch (Exception e) {

			}
		}
	}

	/**
	 * Rows come back with the latest start first. Expired rows are deleted while reading and
	 * skipped with continue, which still advances the cursor through the while condition. total
	 * keeps the raw cursor count, so it can exceed the number of messages in the list.
	 */
	public static MessageContent  queryMessageContent(Context context,
													  String where, String[] selectionArgs) {
		Cursor c = null;
		MessageContent messageContent = new MessageContent();
		try{
			String orderBy = "start desc";
			c = context.getContentResolver().query(MessageColumns.CONTENT_URI, null, where, selectionArgs, orderBy);
			if(c != null && c.getCount() > 0 && c.moveToFirst()){
				messageContent.total = c.getCount();
				do{
					SubInboxMessageContent subNewsList = messageContent.createSubNews();
					subNewsList.id = c.getInt(c.getColumnIndex("_id"));
					subNewsList.end = c.getString(c.getColumnIndex("end"));

					subNewsList.type = c.getInt(c.getColumnIndex("type"));
					Log.i("CDY", "queryMessageContent id=" + subNewsList.id);
					// type 3 messages never expire
					if(subNewsList.type != 3){
						if(TimeUtil.isTimeExpired(subNewsList.end)){
							deleteOneMessage(context.getContentResolver(), subNewsList.id);
							continue;
						}
					}
					subNewsList.details = c.getString(c.getColumnIndex("details"));
					subNewsList.start = c.getString(c.getColumnIndex("start"));
					subNewsList.title = c.getString(c.getColumnIndex("title"));
					Log.i("CDY", "queryMessageContent title="+ subNewsList.title);
					// isSeen is set only when the column is 1.
					int isSeen = c.getInt(c.getColumnIndex("is_seen"));
					if(isSeen == 1){
						subNewsList.isSeen = true;
					}
					messageContent.getSubNewsList().add(subNewsList);
				}while (c.moveToNext());
			}


		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return messageContent;
	}


	/**
	 * Counts unseen messages: total starts at the number of is_seen = 0 rows and drops by one for
	 * each expired row, which is also deleted. For example, 5 unseen rows with 2 expired give 3.
	 * Any exception returns 0, and the result is never negative.
	 */
	public static int  queryWarningContent(Context context) {
		Cursor c = null;
		MessageContent messageContent = new MessageContent();
		try{
			String where = "is_seen = ?";
			String[] selectionArgs = { String.valueOf(0) };
			Log.i("CDY", "queryMessageContent ///where "+where);
			c = context.getContentResolver().query(MessageColumns.CONTENT_URI, null, where, selectionArgs, null);
			if(c != null && c.getCount() > 0 && c.moveToFirst()){
				messageContent.total = c.getCount();
				do{
					SubInboxMessageContent subNewsList = messageContent.createSubNews();
					subNewsList.id = c.getInt(c.getColumnIndex("_id"));
					Log.i("CDY", "queryMessageContent id=" + subNewsList.id);
					subNewsList.type = c.getInt(c.getColumnIndex("type"));
					subNewsList.end = c.getString(c.getColumnIndex("end"));

					if(subNewsList.type != 3){
						if(TimeUtil.isTimeExpired(subNewsList.end)){
							deleteOneMessage(context.getContentResolver(), subNewsList.id);
							messageContent.total--;
							continue;
						}
					}
					int isSeen = c.getInt(c.getColumnIndex("is_seen"));
					if(isSeen == 1){
						messageContent.total--;
					}
				}while (c.moveToNext());
			}
			if (c != null) {
				Log.i("CDY", "queryMessageContent ccc= "+ c.getCount());
				c.close();
			}

		}catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return messageContent.total > 0 ? messageContent.total : 0 ;

	}


	/**
	 * The server id goes into ty_id while _id is left to the provider; the type argument, not the
	 * message's own type, is stored, and every new row starts unseen. A failure is logged and the
	 * row is simply not added.
	 */
	public static void insertOneMessage(ContentResolver cr, int type, SubInboxMessageContent subInboxMessageContent) {
		ContentValues cv = new ContentValues();
		try {
			cv.put("ty_id", subInboxMessageContent.id);
			cv.put("title", subInboxMessageContent.title);
			cv.put("details", subInboxMessageContent.details);
			cv.put("start", subInboxMessageContent.start);
			cv.put("end", subInboxMessageContent.end);
			cv.put("type", type);
			cv.put("is_seen", false);
			Log.i("CDY", "insertOneMessage title:" + subInboxMessageContent.title);
			cr.insert(MessageColumns.CONTENT_URI, cv);

		} catch (Exception e) {
			Log.i("CDY", "e:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Matches the provider's _id, not the server id in ty_id, and returns the number of rows
	 * removed, or 0 if the call failed.
	 */
	public static int deleteOneMessage(ContentResolver cr, int id){
		int rowNumber = 0;
		try {
			rowNumber =  cr.delete(MessageColumns.CONTENT_URI,"_id=?",
					new String[]{String.valueOf(id)});
			Log.i("CDY","deleteOneMessage rowNumber:" + rowNumber);
		} catch (Exception e) {
			Log.i("CDY","deleteOneMessage e:" + e.getMessage());
		}
		return rowNumber;
	}

	/**
	 * Passes no where clause, so nothing limits which rows are removed.
	 */
	public static int deleteAllMessage(ContentResolver cr){
		int rowNumber = 0;
		try {
			rowNumber =  cr.delete(MessageColumns.CONTENT_URI, null, null);
			Log.i("CDY","deleteAllMessage rowNumber:" + rowNumber);
		} catch (Exception e) {
			Log.i("CDY","deleteAllMessage e:" + e.getMessage());
		}
		return rowNumber;
	}

	/**
	 * The where string goes through without selection arguments, so any values must already be
	 * written into it.
	 */
	public static int deleteMessage(ContentResolver cr, String where){
		int rowNumber = 0;
		try {
			rowNumber =  cr.delete(MessageColumns.CONTENT_URI, where, null);
			Log.i("CDY","deleteMessage rowNumber:" + rowNumber);
		} catch (Exception e) {
			Log.i("CDY","deleteMessage e:" + e.getMessage());
		}
		return rowNumber;
	}





	/**
	 * Returns the largest id starting from 0, so a null or empty list, or one with only ids at or
	 * below 0, gives 0.
	 */
	public int getMessagesMaxId(ArrayList<SubInboxMessageContent> list){
		if(list != null){
			int[] num = new int[list.size()];
			for(int i=0;i<list.size();i++){
				Log.e("CDY", "getMessagesMaxId ID=" + list.get(i).id);
				num[i] = list.get(i).id;
			}
			int max=0;
			for(int i=0;i<num.length;i++){
				if(num[i]>max)max=num[i];
			}
			Log.e("CDY", "getMessagesMaxId max=" + max);
			return max;
		}
		return 0;
	}


	/**
	 * Returns the larger of the stored preference and the highest ty_id among rows of this type;
	 * because the query sorts ty_id ascending, the last row holds the highest. For example, a
	 * preference of 40 with rows up to 35 gives 40. A failed query leaves the preference value as
	 * the result.
	 */
	public static int  getCursorMaxId(Context context, int type) {
		Log.d("CDY", "getCursorMaxId");
		String key_max_id = "max_type_" + type + "_cursor_id";
		int result = PreferenceUtil.getInt(context, key_max_id, 0);
		Cursor cur = null;
		try{
			String where = "type=" + type;
			cur = context.getContentResolver().query(MessageColumns.CONTENT_URI, new String[]{"ty_id", "type"}, where, null, "ty_id asc");
			if(cur == null){
				Log.d("CDY", "getCursorMaxId cur null");
			}else {
				Log.d("CDY", "getCursorMaxId cur count:" + cur.getCount());
				if(cur.getCount() > 0){
					if(cur.moveToLast()){
						int last_id = cur.getInt(cur.getColumnIndex("ty_id"));
						Log.d("CDY", "getCursorMaxId cur lastId:" + last_id);
						if(result < last_id){
							result = last_id;
						}
					}else{
						Log.d("CDY", "cur not last");
					}
				}
			}

		}catch (Exception e) {
			Log.d("CDY", "getCursorMaxId e:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (cur != null) {
				Log.d("CDY", "getCursorMaxId finally");
				cur.close();
			}
		}
		return result;
	}

	/**
	 * Writes the highest stored ty_id for this type under the same key getCursorMaxId reads, but
	 * only when it is larger, so the value never goes down here. For example, a preference of 40
	 * with rows up to 52 stores 52. Once stored, the value keeps insert from adding ids at or
	 * below it even after their rows are deleted.
	 */
	public static void  setMaxId(Context context, int type) {
		Log.d("CDY", "setMaxId");
		String key_max_id = "max_type_" + type + "_cursor_id";
		int result = PreferenceUtil.getInt(context, key_max_id, 0);
		Cursor cur = null;
		try{
			String where = "type=" + type;
			cur = context.getContentResolver().query(MessageColumns.CONTENT_URI, new String[]{"ty_id", "type"}, where, null, "ty_id asc");
			if(cur == null){
				Log.d("CDY", "setMaxId cur null");
			}else {
				Log.d("CDY", "setMaxId cur count:" + cur.getCount());
				if(cur.getCount() > 0){
					if(cur.moveToLast()){
						int last_id = cur.getInt(cur.getColumnIndex("ty_id"));
						Log.d("CDY", "setMaxId cur result:" + result);
						if(result < last_id){
							PreferenceUtil.putInt(context, key_max_id, last_id);
						}
					}else{
						Log.d("CDY", "setMaxId cur not last");
					}
				}else {
					Log.d("CDY", "setMaxId cur 0 result:" + result);
				}
			}

		}catch (Exception e) {
			Log.d("CDY", "setMaxId e:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (cur != null) {
				Log.d("CDY", "setMaxId finally");
				cur.close();
			}
		}
	}
}
