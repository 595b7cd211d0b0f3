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
   * Returns the stored "msgextra" blob for the row whose "key" equals the message id, or null when
   * either id is null or no row matches. Only the first matching row is read.
   */
  public static byte[] getIGexinMsg(String paramString1, String paramString2, Context paramContext)
  {
    if ((paramString1 == null) || (paramString2 == null))
      return null;
    byte[] arrayOfByte = null;
    GexinLogger.log("GexinMsgService", "appid=" + paramString1 + "   msgid=" + paramString2);
    // The helper is created once on first use and kept in a static field, so later calls reuse it
    // whatever context they pass.
    if (sMessageDb == null)
      sMessageDb = new MessageDbHelper(paramContext);
    Cursor localCursor = sMessageDb.query("table_message", new String[] { "key" }, new String[] { paramString2 }, null, null);
    localCursor.moveToFirst();
    if (localCursor.getCount() > 0)
    {
      localCursor.moveToFirst();
      arrayOfByte = localCursor.getBlob(localCursor.getColumnIndex("msgextra"));
    }
    sMessageDb.close();
    localCursor.close();
    return arrayOfByte;
  }

  public IBinder onBind(Intent paramIntent)
  {
    return this.binder;
  }

  public void onDestroy()
  {
    super.onDestroy();
  }
}
