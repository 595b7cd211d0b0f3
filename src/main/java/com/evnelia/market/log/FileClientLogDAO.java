/*
 * Keeps client log lines in app-private files named "log.<millis>" and starts a new file once an
 * append would reach MAX_SIZE bytes. writeLog gets its target from getLogForWrite. That method
 * reuses the name cached in currentLog, or else the newest existing log, or else a fresh
 * timestamp. When the current file is full, it posts a CompressAsyncTask on the handler for the
 * logs up to that one. writeCompressLog stores data under the same suffix with a "compress" prefix
 * and passes that name to GlobalUtil.getBlockLogId. removeCompressLog deletes the file and calls
 * GlobalUtil.removeBlockLogId.
 */
package com.evnelia.market.log;

import android.content.Context;
import android.os.Handler;

import com.evnelia.market.util.GlobalUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FileClientLogDAO implements ClientLogDAO {
    /**
     * Prefix for raw log names; the filters compare a name's first three characters with it and
     * parse the timestamp from index 4, just after the dot.
     */
    static final String LogFile = "log";
    static final String CompressFile = "compress";
    static final int BUFFER_SIZE = 1024;
    /**
     * Limit on a raw log file's size and the size of the read buffer. For example, an 8000-byte
     * file plus a 200-byte line gives 8200, which is not below 8192, so writing moves to a new
     * file.
     */
    static final int MAX_SIZE = 8192;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * object; compression tasks start there.
     */
    private Handler handler = new Handler();

    private static String[] emptyFileList = new String[] {};

    /**
     * Name of the log being appended to; empty until getLogName first resolves it.
     */
    private String currentLog = "";

    @Override
    public byte[] readLog(Context context, String filename) {
        BufferedInputStream bis = null;
        // Returns the full MAX_SIZE array. Bytes past what one read() filled stay zero. On
        // failure null is returned.
        byte[] buf = new byte[MAX_SIZE];
        try {
            FileInputStream fis = context.openFileInput(filename);
            bis = new BufferedInputStream(fis);
            // One read fills at most MAX_SIZE bytes, and the count it returns is not used.
            bis.read(buf);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buf;
    }

    @Override
    public int writeLog(Context context, String log) {
        int size = 0;
        FileOutputStream fos = null;
        BufferedOutputStream fbos = null;
        try {
            // Each call ends with a newline, so the returned size counts the line's encoded bytes
            // plus that newline.
            log += "\n";
            byte[] buf = log.getBytes();
            // The byte count goes in so the rollover check covers this line before it is written.
            String internalLogFile = getLogForWrite(context, buf.length);
            fos = context.openFileOutput(internalLogFile , Context.MODE_PRIVATE | Context.MODE_APPEND);
            fbos = new BufferedOutputStream(fos, BUFFER_SIZE);
            size += buf.length;
            fbos.write(buf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.flush();
                fbos.flush();
                fbos.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Stays 0 if an exception occurs before the length is added.
        return size;
    }

    @Override
    public boolean removeLog(Context context, String name) {
        boolean result = true;
        try {
            // The boolean from deleteFile is ignored, so the result is false only when an
            // exception is thrown.
            context.deleteFile(name);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Resolution order: the cached name, then the newest existing log, then a new "log.<millis>"
     * name. The result is cached either way.
     */
    private String getLogName(Context context){
        String internalLogFile;
        if(currentLog.length() > 0){
            internalLogFile = currentLog;
        }else{
            internalLogFile = getLastLog(context);
            if(internalLogFile.length()== 0){
                internalLogFile = LogFile + "." + System.currentTimeMillis();
            }
            currentLog = internalLogFile;
        }
        return internalLogFile;
    }

    private String getLogForWrite(final Context context, int size){
        String internalLogFile = getLogName(context);
        File f = context.getFileStreamPath(internalLogFile);
        // The current file is kept only if it exists and the new size stays below MAX_SIZE. A file
        // that does not exist yet also gets a fresh timestamped name.
        if(f.exists() && f.length() + size < MAX_SIZE){

        }else{
            if(f.exists()){
                // compress every log up to the full one
                final ArrayList<String> logs = new ArrayList<String>();
                // Parses the full file's timestamp from the text after "log."; for example,
                // "log.500" gives 500.
                long ts = Long.parseLong(internalLogFile.substring(LogFile.length() + 1));
                String[] fileList = safeGetFileList(context);
                for(String s : fileList){
                    if(s.substring(0, 3).equals(LogFile)){
                        long tempts = Long.parseLong(s.substring(4).trim());
                        // Picks every log with a positive timestamp at or below the full file's,
                        // so the full file is included.
                        if(tempts <= ts && tempts > 0){
                            logs.add(s);
                        }
                    }
                }
                // The task runs later on the handler's thread; logs is final so the runnable can
                // capture it.
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        new CompressAsyncTask().execute(context, logs);
                    }
                };
                handler.post(run);
            }
            // The new file is created only when openFileOutput opens it in append mode.
            currentLog = LogFile + "." + System.currentTimeMillis();
            internalLogFile = currentLog;
        }
        return internalLogFile;
    }

    @Override
    public ArrayList<String> getLogList(Context context) {
        ArrayList<String> logs = new ArrayList<String>();
        String[] fileList = safeGetFileList(context);
        for(String s : fileList){
            if(s.length() >= 3 && s.substring(0, 3).equals(LogFile)){
                logs.add(s);
            }
        }
        return logs;
    }

    @Override
    public ArrayList<String> getCompressLogList(Context context) {
        ArrayList<String> logs = new ArrayList<String>();
        String[] fileList = safeGetFileList(context);
        for(String s : fileList){
            // "compress" has eight characters, so this length check guards the substring.
            if(s.length() >= 8 && s.substring(0, 8).equals(CompressFile)){
                logs.add(s);
            }
        }
        return logs;
    }

    @Override
    public boolean writeCompressLog(Context context, byte[] data, String logFile) {
        FileOutputStream fos = null;
        BufferedOutputStream fbos = null;
        boolean result = false;
        try{
            // Maps "log.500" to "compress.500"; replace changes every occurrence of "log" in the
            // name.
            String internalCompressFile = logFile.replace(LogFile, CompressFile);
            fos = context.openFileOutput(internalCompressFile , Context.MODE_PRIVATE);
            fbos = new BufferedOutputStream(fos, BUFFER_SIZE);
            fbos.write(data);

            //update blockLogIds
            GlobalUtil.getBlockLogId(context, internalCompressFile);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.flush();
                fbos.flush();
                fbos.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the log with the smallest positive timestamp, or "" when none matches.
     */
    public String getFirstLog(Context context) {
        String log = "";
        long ts = Long.MAX_VALUE;
        String[] fileList = safeGetFileList(context);
        for(String s : fileList){
            if(s.substring(0, 3).equals(LogFile)){
                long tempts = Long.parseLong(s.substring(4).trim());
                if(tempts < ts && tempts > 0){
                    ts = tempts;
                }
            }
        }
        if(ts < Long.MAX_VALUE){
            log = LogFile + "." + ts;
        }
        return log;
    }

    /**
     * Because ts starts at 0, only positive timestamps count; getLogName treats the "" returned
     * when none is found as having no log yet.
     */
    public String getLastLog(Context context) {
        String log = "";
        long ts = 0;
        String[] fileList = safeGetFileList(context);
        for(String s : fileList){
            if(s.substring(0, 3).equals(LogFile)){
                long tempts = Long.parseLong(s.substring(4).trim());
                if(tempts > ts){
                    ts = tempts;
                }
            }
        }
        if(ts > 0){
            log = LogFile + "." + ts;
        }
        return log;
    }

    /**
     * Returns the compressed log with the smallest positive timestamp, parsed after "compress.",
     * or "" when none matches.
     */
    public String getFirstCompressLog(Context context) {
        String log = "";
        long ts = Long.MAX_VALUE;
        String[] fileList = safeGetFileList(context);
        for(String s : fileList){
            if(s.substring(0, 8).equals(CompressFile)){
                long tempts = Long.parseLong(s.substring(9).trim());
                if(tempts < ts && tempts > 0){
                    ts = tempts;
                }
            }
        }
        if(ts < Long.MAX_VALUE){
            log = CompressFile + "." + ts;
        }
        return log;
    }

    @Override
    public byte[] readCompressLog(Context context, String filename) {
        BufferedInputStream bis = null;
        byte[] buf = new byte[MAX_SIZE];
        byte[] bufN = null;
        try {
            FileInputStream fis = context.openFileInput(filename);
            bis = new BufferedInputStream(fis);
            // Trims the result to the bytes actually read; for example, a 300-byte file gives a
            // 300-byte array. An empty file makes read return -1, so the allocation throws and
            // null is returned.
            int size = bis.read(buf);
            if(size < MAX_SIZE){
                bufN = new byte[size];
                System.arraycopy(buf, 0, bufN, 0, size);
            }else{
                bufN = buf;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bufN;
    }

    @Override
    public boolean removeCompressLog(Context context, String name) {
        boolean result = true;
        try {
            context.deleteFile(name);
            // Drops the file's block log id along with the file.
            GlobalUtil.removeBlockLogId(context, name);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns an empty array if listing fails, so the callers' loops then run zero times.
     */
    private String[] safeGetFileList(Context context){
        String[] fileList = emptyFileList;
        try {
            fileList = context.fileList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }
}
