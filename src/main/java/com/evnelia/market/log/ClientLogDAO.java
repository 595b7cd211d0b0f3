/*
 * Declares the storage contract for client logs, kept as separate plain and compressed sets
 * addressed by file name, with an Android Context passed to each call.
 */
package com.evnelia.market.log;

import android.content.Context;

import java.util.ArrayList;

/**
 * 此interface封装客户端日志的Data Operation。
 */
public interface ClientLogDAO {
    public ArrayList<String> getLogList(Context context);
    public ArrayList<String> getCompressLogList(Context context);
    public int writeLog(Context context, String itemContent);
    public byte[] readLog(Context context, String fileName);
    public byte[] readCompressLog(Context context, String fileName);
    public boolean removeLog(Context context, String fileName);
    /**
     * CompressAsyncTask deletes the plain log only when this returns true.
     */
    public boolean writeCompressLog(Context context, byte[] byteArray, String fileName);
    public boolean removeCompressLog(Context context, String fileName);
}
