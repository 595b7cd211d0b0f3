/*
 * Runs a chain of incremental-update requests, where each server response that arrives on a
 * main-thread Handler picks the next request. On creation it sends the package check list. Each
 * check-list response is parsed, stored in the ignored-package table, and followed by another
 * check list until reachEnd is true. After that, a parsed result with code 0 and sendCrc true
 * starts sending entry MD5 records, one per response, until sendEntryMD5End is set or Wi-Fi is
 * lost. Neither static flag is assigned in this class.
 */
package com.evnelia.market.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.evnelia.market.iu.model.CheckIUResult;
import com.evnelia.market.iu.model.IUInfo;
import com.evnelia.market.iu.util.IncrementUpdateUtils;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.provider.PackageInfoProvider;
import com.evnelia.market.util.NetworkUtil;

import java.util.concurrent.ExecutionException;

public class IncrementUpdateService extends Service {
    public static boolean reachEnd;
    public static boolean sendEntryMD5End;

    /**
     * Both ids come back as QueuedRequest.requestId, which is how processHttpResponse tells the
     * two kinds of response apart.
     */
    private static final int SEND_ENTRY_MD5_LIST_ACTION = 101;//发送MD5列表
    private static final int SEND_UPDATE_CHECK_LIST = 102;

    private HttpService mHttpService;

    private Handler mHttpHandler;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // With no network the service stops before mHttpService and mHttpHandler are assigned, so
        // no request is ever sent.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            stopSelf();
            return;
        }
        mHttpService = HttpService.getInstance(this);
        // The Handler is created in onCreate, so it runs on the main thread; msg.what 0 is routed
        // to the error path and 1 to the response path.
        mHttpHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        processHttpError(msg);
                        break;

                    case 1:
                        processHttpResponse(msg);
                        break;

                    default:
                        break;
                }
            }
        };

        sendData();

    }

    private void sendData() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {

                String checkIUPackages = IncrementUpdateUtils.CheckIUPackageList(IncrementUpdateService.this);
                // TextUtils.isEmpty also covers null; when nothing is sent, no response arrives to
                // continue the chain.
                if (!TextUtils.isEmpty(checkIUPackages)) {
                    mHttpService.sendIUMessages(checkIUPackages, 0, SEND_UPDATE_CHECK_LIST, mHttpHandler);
                }

                return null;
            }
        }.execute();
    }

      private void sendEntryMD5() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                IUInfo sendEntryMD5 = IncrementUpdateUtils.getSendEntryMD5(IncrementUpdateService.this);
                if (sendEntryMD5 != null) {
                    String m = IncrementUpdateUtils.toParseParams(sendEntryMD5);
                    // Passes 1 as the second argument where sendData passes 0.
                    mHttpService.sendIUMessages(m, 1, SEND_ENTRY_MD5_LIST_ACTION, mHttpHandler);

                    // Runs as soon as sendIUMessages returns, before its response reaches the
                    // handler.
                    IncrementUpdateUtils.updateIUInfoByAppId(sendEntryMD5, IncrementUpdateService.this);
                }

                // Otherwise the service stays alive, and the response to id 101 calls sendEntryMD5
                // again for the next record.
                if (sendEntryMD5End || !NetworkUtil.isWifiNetworkAvailable(IncrementUpdateService.this)) {
                    stopSelf();
                    return null;
                }

                return null;
            }

          
        }.execute();
    }

    protected void processHttpError(Message msg) {
    }

    protected void processHttpResponse(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        switch (qr.requestId) {
        case SEND_ENTRY_MD5_LIST_ACTION:
            sendEntryMD5();
            break;
        case SEND_UPDATE_CHECK_LIST:
            // Waits until the parse and the table update have finished, so reachEnd is read only
            // after that work is done.
            CheckIUResult updateIUInfoList = updateIUInfoList(qr, this);
            if (!reachEnd) {
                sendData();
            } else {
                 // Only a parsed result with resultCode 0 and sendCrc true moves on to MD5
                 // sending; a null result or any other outcome stops the service.
                 if(updateIUInfoList!=null&&updateIUInfoList.resultCode==0&&updateIUInfoList.sendCrc){
                     sendEntryMD5();
                 }else{
                     stopSelf();
                 }
            }

            break;
        default:
            break;
        }
    }

    private static CheckIUResult updateIUInfoList(final HttpManager.QueuedRequest qr, final Context context) {
        AsyncTask<Void, Void, CheckIUResult> task = new AsyncTask<Void, Void, CheckIUResult>() {

            protected CheckIUResult doInBackground(Void... params) {
                CheckIUResult checkIUResult = JsonUtils.getIUCheckResult((String) qr.result);
                // Only results that carry data write to the provider table, but the result is
                // returned either way.
                if (checkIUResult.hasData()) {
                    PackageInfoProvider.bulkUpdateIngoredTable(checkIUResult.list, context);
                }

                return checkIUResult;

            };
        };
        task.execute();
        CheckIUResult result=null;
        try {
           // get() blocks until doInBackground returns; an InterruptedException or
           // ExecutionException leaves result null.
           result=task.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
        
        return result;
    }
}
