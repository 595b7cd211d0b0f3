/*
 * Shows and updates the ongoing status bar progress notification for one extraction item through a
 * SystemFacade. updateNotification posts a notification while an item is extracting, and cancels
 * the one with the item's id once it is finished or waiting. A missing title falls back to a
 * string resource.
 */
package com.evnelia.downloads;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.log.Page;

class XpkDecompressionNotification {

	public static final int STATUS_UNZIP = 0;
	public static final int STATUS_FINISH = 1;
	public static final int STATUS_WAITING = 2;

	final String LOGTAG = "XpiInstallNotification";
	Context mContext;
	private XpkDecompressionNotificationInfo info;
	private SystemFacade mSystemFacade;
	
	private Page mPage;

	XpkDecompressionNotification(Context ctx, SystemFacade systemFacade) {
		mContext = ctx;
		mSystemFacade = systemFacade;
		mPage = setPage();
	}
	
	private Page setPage() {
		return new Page("Notification");
	}

	public void updateNotification(XpkDecompressionNotificationInfo info) {
		updateActiveNotification(info);
	}

	private void updateActiveNotification(XpkDecompressionNotificationInfo info) {

		if (info.mTitle == null || info.mTitle.length() == 0) {
			info.mTitle = mContext.getResources().getString(R.string.status_download_unknown_title);
		}
		this.info = info;
		// Only STATUS_UNZIP passes both checks; the finished and waiting states cancel.
		if (!isComplete(info) && isActive(info)) {
			createXpkInstallNotification(info);
		} else {
			mSystemFacade.cancelNotification(this.info.mId);
		}
	}

	private void createXpkInstallNotification(XpkDecompressionNotificationInfo info) {
		Notification n = new Notification();
		n.icon = R.drawable.icon;
		n.flags |= Notification.FLAG_ONGOING_EVENT;

		RemoteViews expandedView = new RemoteViews(mContext.getPackageName(),R.layout.status_bar_ongoing_event_progress_bar);
		if (info.mStatus == STATUS_UNZIP)
			info.mDescription = "解压中";

		// Current bytes are clamped to the total, and both are passed in KiB so large files fit
		// the int progress values.
		if (info.mCurrentBytes > info.mTotalBytes) info.mCurrentBytes = info.mTotalBytes;
		expandedView.setTextViewText(R.id.description, info.mDescription);
		expandedView.setTextViewText(R.id.title, info.mTitle);
		expandedView.setProgressBar(R.id.progress_bar,
				(int) (info.mTotalBytes / 1024),
				(int) (info.mCurrentBytes / 1024), false);
		expandedView.setTextViewText(R.id.progress_text,
				getInstallingText(info.mTotalBytes, info.mCurrentBytes, info.mStatus));
		n.contentView = expandedView;
		// Uses the item id instead of a time as the notification's timestamp.
		n.when = info.mId;
		mSystemFacade.postNotification(info.mId, n);
	}

	private boolean isComplete(XpkDecompressionNotificationInfo info) {
		return (info.mStatus == STATUS_FINISH);
	}

	private boolean isActive(XpkDecompressionNotificationInfo info) {
		return (info.mStatus != STATUS_FINISH) && (info.mStatus != STATUS_WAITING);
	}

	/**
	 * Integer percentage, e.g. 300 of 1200 bytes gives "25%"; a total of zero or less gives an
	 * empty string.
	 */
	private String getInstallingText(long totalBytes, long curBytes, int status) {
		String value = "";

		if (totalBytes <= 0) return value;
		if (curBytes > totalBytes) curBytes = totalBytes;
		long progress = curBytes * 100 / totalBytes;
		value = progress + "%";

		return value;
	}

}
