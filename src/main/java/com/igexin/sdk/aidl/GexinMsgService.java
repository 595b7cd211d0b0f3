/*
 * Provides a bound service that hands out a MsgBinder, plus a static lookup that reads a stored
 * message's extra bytes by message id from a database helper. The helper is kept in a static field
 * and created on first lookup.
 */
package com.igexin.sdk.aidl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import java.util.HashMap;

import unnamed.GexinBinder;
import unnamed.GexinLogger;
import unnamed.MessageDbHelper;
import unnamed.MsgBinder;

public class GexinMsgService extends Service
{
  public GexinBinder binder = new MsgBinder(this);
  public static MessageDbHelper sMessageDb = null;
  public static int count = 0;
  public static HashMap pushMessageMap = new HashMap();

  /**
   * Returns null when either id is null or no row matches; appId is only logged, and only msgId is
   * passed to the query.
   */
  public static byte[] getIGexinMsg(String appId, String msgId, Context context)
  {
    if ((appId == null) || (msgId == null))
      return null;
    byte[] msgExtra = null;
    GexinLogger.log("GexinMsgService", "appid=" + appId + "   msgid=" + msgId);
    if (sMessageDb == null)
      sMessageDb = new MessageDbHelper(context);
    Cursor cursor = sMessageDb.query("table_message", new String[] { "key" }, new String[] { msgId }, null, null);
    cursor.moveToFirst();
    // Guards getBlob so an empty result yields null.
    if (cursor.getCount() > 0)
    {
      cursor.moveToFirst();
      msgExtra = cursor.getBlob(cursor.getColumnIndex("msgextra"));
    }
    sMessageDb.close();
    cursor.close();
    return msgExtra;
  }

  public IBinder onBind(Intent intent)
  {
    // The same binder instance is returned for every bind.
    return this.binder;
  }

  public void onDestroy()
  {
    super.onDestroy();
  }
}
