/*
 * Compresses each named plain log off the main thread, storing the bytes under the same name and
 * removing the plain file only after that write succeeds.
 */
package com.evnelia.market.log;

import android.content.Context;
import android.os.AsyncTask;

import com.evnelia.market.util.CompressManager;
import com.evnelia.market.util.Log;

import java.util.ArrayList;

/**
 *
 * 日志压缩异步任务，负责将日志压缩保存，压缩保存成功后删除原日志。
 *
 */
public class CompressAsyncTask extends AsyncTask<Object, Void, Boolean>{
    private Context context;
    private ClientLogDAO clientLogDAO = new FileClientLogDAO();
    private ArrayList<String> logList;
    @Override
    protected Boolean doInBackground(Object... params) {
        Log.e("Service","CompressTask start");
        boolean result = false;
        // Expects params[0] as the Context and params[1] as the name list. A failed cast leaves
        // logList null, so the loop throws and false is returned.
        try {
            context = (Context)params[0];
            logList = (ArrayList<String>)params[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try{
            for(String name:logList){
                byte[] data = clientLogDAO.readLog(context, name);
                byte[] out = CompressManager.compress(data);
                // result is overwritten for each file, so the returned value is the last write's
                // outcome, and it is false when the list is empty.
                result = clientLogDAO.writeCompressLog(context, out, name);
                if(result){
                    clientLogDAO.removeLog(context, name);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        Log.e("Service","CompressTask finish");
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        //nothing to do here.
    }
}
