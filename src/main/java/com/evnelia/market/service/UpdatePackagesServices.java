/*
 * onStartCommand collects the packages to check, optionally narrowed to one name, and queues an
 * update request with HttpManager, which answers through mHandler. The handler parses the reply
 * and lets UpdateAvailableUpdateListTask store it. Only after that task finishes does it count the
 * update rows, set the badge and possibly notify. Every path ends in stopSelf with the start id of
 * the latest start, so the service stays alive while a newer start is still pending.
 */
package com.evnelia.market.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.evnelia.market.AsyncTaskNotifier;
import com.evnelia.market.UpdateAvailableUpdateListTask;
import com.evnelia.market.json.JsonParams;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.Pair;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.SQLUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Checks the installed packages for updates: sends their versions to the server (client.currentApk),
 * keeps the newer versions of the reply in ignoredtable (UpdateAvailableUpdateListTask), sets the
 * shortcut badge to the number of updates and, when the extra "update_notification_show" and the
 * setting allow it, shows the update-count notification.
 * Extra "EXTRA_UPDATE_PACKAGE_NAME" limits the check to that one (just installed) package.
 */
public class UpdatePackagesServices extends Service {

    private static final int REQUEST_ID_CHECK_UPDATE = 1;

    /**
     * Taken from the latest start; a response to an earlier start uses this newer value.
     */
    private boolean mShowNotification;
    /**
     * stopSelf(int) stops the service only when this equals the most recent start id, so
     * overlapping starts end it once the last one has stopped.
     */
    private int mStartId;

    /**
     * The handler is created together with the service, so HttpManager's response messages are
     * handled on the thread that created the service.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HttpManager.MSGCODE_HTTP_RESPONSE) {
                HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
                // result[1] holds the asset list. A null result, like any other message code, goes
                // straight to stopSelf.
                Object[] result = JsonUtils.getAssetList(UpdatePackagesServices.this, (String) qr.result);
                if (result != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Asset> list = (ArrayList<Asset>) result[1];
                    new UpdateAvailableUpdateListTask(UpdatePackagesServices.this, list) {
                        @Override
                        protected void onPostExecute(Void v) {
                            showUpdateCount();
                            // Stopping waits for the task, so the count reads the rows the task
                            // has written.
                            stopSelf(mStartId);
                        }
                    }.execute();
                    return;
                }
            }
            stopSelf(mStartId);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;
        // A null intent means no notification and no single-package filter.
        mShowNotification = intent != null && intent.getBooleanExtra("update_notification_show", false);
        String pkgName = intent != null ? intent.getStringExtra("EXTRA_UPDATE_PACKAGE_NAME") : null;

        ArrayList<Pair<String, Integer>> pairs = PackageInfoUtil.getCheckUpdatePackages(this, false, true);
        // Keeps only pairs whose first equals pkgName; if that package is not among them, the
        // request still goes out with an empty list.
        if (pkgName != null) {
            for (Iterator<Pair<String, Integer>> iter = pairs.iterator(); iter.hasNext();) {
                if (!pkgName.equals(iter.next().first)) {
                    iter.remove();
                }
            }
        }
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("json", JsonParams.getInstalledAppDetailParams(this, pairs)));
        HttpManager.getInstance(this).addTYUpdateApiRequest(nameValuePairs, REQUEST_ID_CHECK_UPDATE, mHandler);
        return START_NOT_STICKY;
    }

    /** The number of updates is the number of rows that are neither ignored nor xpk. */
    private void showUpdateCount() {
        int count = 0;
        // Counts rows with flg = 0 and xpk = 0. A null cursor leaves the count at 0, which still
        // resets the badge.
        Cursor cursor = getContentResolver().query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI,
                new String[] { "_id" }, SQLUtil.getSelectionAnd(new String[] { "flg", "xpk" }),
                new String[] { "0", "0" }, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        GlobalUtil.updateCanUpdateAppsRel(this, count);
        // The setting counts as true when it has never been saved.
        if (mShowNotification && PreferenceUtil.getBoolean(this, "checkbox_push_update_available", true)) {
            AsyncTaskNotifier.getInstance(this).sendUpdateNumNotification(count);
        }
    }
}
