/*
 * Marks every update row whose has_showen is 0 as shown and cancels the update-count notification.
 * IntentService runs this off the main thread and stops itself once its queue is empty.
 */
package com.evnelia.market.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import com.evnelia.market.AsyncTaskNotifier;
import com.evnelia.market.provider.IgnoredPkgsInfo;

/**
 * Started when the user has seen the updates (manage hub, updates list): marks every update row
 * as shown, which the launcher query of PackageInfoProvider reads, and removes the update-count
 * notification. It stops itself when done.
 */
public class ClearUpdateTipService extends IntentService {

    public ClearUpdateTipService() {
        super("ClearUpdateTipService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContentValues cv = new ContentValues();
        cv.put(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.HAS_SHOWEN, 1);
        // Only rows still at 0 are touched, so rows already marked as shown are not rewritten.
        getContentResolver().update(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, cv,
                "has_showen=?", new String[] { "0" });
        AsyncTaskNotifier.getInstance(this).cancelNotification(AsyncTaskNotifier.NOTIFY_ID_UPDATE_NUM);
    }
}
