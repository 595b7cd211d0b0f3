/*
 * Turns the download snapshots passed to updateInfos into status-bar notifications, toasts,
 * message rows and install intents. Entries registered with addDownloadTask are matched to infos
 * by id, and infos without an entry are skipped. Unfinished downloads get a start stamp, and a
 * timer running every 5 seconds drops any whose stamp is older than expireTimeMs, posting a status
 * notification in their place. The public methods and the timer body synchronize on this object
 * because the maps are shared with the timer thread.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.Toast;

import com.igexin.sdk.GexinMainService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadNotificationManager implements InfoUpdateListener {
	
	private Context context;
	private GexinMainService service;
    
	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	long expireTimeMs = 1000 * 60 * 5;
	Map downloadTasks = new HashMap();
	private Map notifications = new HashMap();
	
	Map startTimes = new HashMap();
	List expiredIds = new ArrayList();
	
	
	Timer cleanupTimer = null;
	
	private Collection currentInfos = null;
	
	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param service
	 *            服务
	 */
	public DownloadNotificationManager(Context context, GexinMainService service) {
		this.context = context;
		this.service = service;
	}
	
	
	/**
	 * Marks the info as notified, deletes its stored download record, cancels its progress
	 * notification and returns a status notification for the caller to post.
	 */
	private Notification buildNotification(NotificationManager nm, DownloadInfo info) {
		info.notified = true;
		Notification notification = NotificationFactory.buildStatusNotification(context, info.title);
		DownloadRecordStore.getInstance(context).removeRecord(info.id);
		nm.cancel(NotificationFactory.notificationIdOf(info.id));
		return notification;
	}
	
	/**
	 * Acts at most once per info because of the notified flag. It stores a table_message row,
	 * cancels the progress notification and sends feedback. A silent entry gets the install intent
	 * broadcast directly; otherwise a completed notification carrying the intent is returned. The
	 * result is null when nothing is to be posted.
	 */
	private Notification handleCompletedDownload(DownloadInfo info, DownloadEntry entry, NotificationManager nm) {
		Notification notification = null;
		if (!info.notified) {
			info.notified = true;
			PushTask2 pushTask = entry.getPushTask();
			
			ContentValues values = new ContentValues();
			values.put("messageid", pushTask.getMessageId());
			values.put("taskid", pushTask.getTaskId());
			values.put("appid", pushTask.getAppId());
			values.put("key", entry.getKey());
			values.put("msgextra", entry.getExtra().getBytes());
			
			
			Time now = new Time();
			now.setToNow();
			// format2445 begins with the year, month and day as eight digits, so the substring
			// keeps the date and drops the time part.
			values.put("createtime", now.format2445().substring(0, 8));
			service.messageDao.insert("table_message", values);
			
			Uri uri = Uri.fromFile(new File(info.localPath));
			SdkLogger.debug("DownloadHandler", "tend to install app uri = " + uri.toString());
			Intent updateIntent = new Intent("com.igexin.sdk.action.INSTALL", 
					Uri.parse("package:"));
			Bundle bundle = new Bundle();
			bundle.putString("uri", uri.toString());
			bundle.putString("appId", pushTask.getAppId());
			bundle.putString("appKey", pushTask.getAppKey());
			bundle.putString("messageId", pushTask.getMessageId());
			bundle.putString("taskId", pushTask.getTaskId());
			bundle.putString("msgAddress", pushTask.getMsgAddress());
			
			updateIntent.putExtras(bundle);

			nm.cancel(NotificationFactory.notificationIdOf(info.id));
			notifications.remove(info.id);
			
			service.sendFeedback(pushTask, "10060");
			
			if(entry.isSilent()) {
				context.sendBroadcast(updateIntent);
			}
			else {
				notification = NotificationFactory.buildCompleted(context, info, updateIntent);
			}
		}
		return notification;
	}
	
	/**
	 * Searches only the collection from the latest updateInfos call, so the timer finds an info
	 * only while it is in that snapshot.
	 */
	private DownloadInfo findInfoById(int id) {
		if(currentInfos != null) {
			DownloadInfo info = null;
			for(Iterator it = currentInfos.iterator(); it.hasNext();) {
				info = (DownloadInfo) it.next();
				if(info.id == id) {
					return info;
				}
			}
		}
		return null;
	}
	
	
	public synchronized void addDownloadTask(int taskId, DownloadEntry entry) {
		downloadTasks.put(taskId, entry);

	}
	
	@Override
	public synchronized void updateInfos(Collection infos) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		currentInfos = infos;
		// 遍历所有下载任务
		for (Iterator iter = infos.iterator(); iter.hasNext();) {
			DownloadInfo info = (DownloadInfo) iter.next();
			DownloadEntry entry = (DownloadEntry) downloadTasks.get(info.id);
			if(entry == null) {
				continue;
			}
			info.refresh();
			
			// Finished downloads leave expiry tracking. Any other download is stamped the first
			// time it is seen and restamped whenever retryTime is non-zero, which restarts its
			// five-minute window.
			if(info.status == 200) {//download ok
				startTimes.remove(info.id);
			}
			else {
				if(startTimes.get(info.id) == null){
					startTimes.put(info.id, System.currentTimeMillis());
				}
				if(info.retryTime != 0){
					startTimes.put(info.id, System.currentTimeMillis());
				}
			}
			
			// The timer starts on the first info that has an entry, first running after 100 ms and
			// then every 5 s. It cancels itself once startTimes is empty, and a later updateInfos
			// starts a new one.
			if(cleanupTimer == null) {
				cleanupTimer = new Timer();
				cleanupTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						synchronized (DownloadNotificationManager.this) {
						if(startTimes.size() == 0) {
							cleanupTimer.cancel();
							cleanupTimer = null;
						}
						else {
							for(Iterator it = startTimes.entrySet().iterator(); it.hasNext();) {
								Map.Entry timeEntry = (Map.Entry) it.next();
								int taskId = ((Integer)timeEntry.getKey()).intValue();
								long time = ((Long)timeEntry.getValue()).longValue();
								if(System.currentTimeMillis() - time > expireTimeMs) {
									expiredIds.add(taskId);
								}
							}
							// Ids are collected first and removed afterwards, because removing
							// from startTimes while iterating its entry set would break the
							// iterator.
							if(expiredIds.size() > 0) {
								int expiredId = 0;
								for(Iterator idIt = expiredIds.iterator(); idIt.hasNext();) {
									expiredId = ((Integer)idIt.next()).intValue();
									startTimes.remove(expiredId);
									downloadTasks.remove(expiredId);
									DownloadInfo expiredInfo = findInfoById(expiredId);
									if(expiredInfo != null) {
										Notification n = buildNotification(nm, expiredInfo);
										nm.notify(NotificationFactory.notificationIdOf(expiredId), n);
									}
								}
								expiredIds.clear();
							}
						}
						}
					}
				}, 100, 5000);
			}
			
			// For entries not yet marked notified, the first update only flags the entry as
			// downloading and shows a toast. Later updates act only when status is 200, posting
			// the completed notification.
			if(!entry.isNotified()) {
				if(!entry.isDownloading()) {
					entry.setDownloading(true);
					Toast.makeText(context, "\u6b63\u5728\u4e0b\u8f7d  " + info.title, Toast.LENGTH_SHORT).show();
				}
				else {
					if(info.status == 200) {
						Notification n = handleCompletedDownload(info, entry, nm);
						if(n != null) {
							nm.notify(
								NotificationFactory.notificationIdOf(info.id), n);
						}
					}
				}
			}
			else {
				SdkLogger.debug("GexinSdk", "info.mId = " + info.id + " and info.mStatus = " + info.status);
				
				
				Notification notification = null;
				Notification currentNotification = null; 
				
				// Status 200 completes the download and forgets its entry. 192 updates the
				// progress notification, reusing the stored one. 193 with flags 1 cancels the
				// notification. Any other status posts the status notification once and stops
				// tracking the download.
				switch (info.status) {
				case 200:
					notification = handleCompletedDownload(info, entry, nm);
					downloadTasks.remove(info.id);
					break;
				case 192:
					currentNotification = (Notification) notifications.get(info.id);
					notification = NotificationFactory.buildProgress(context, currentNotification, info, entry.getProgress(), entry.getTotalSize());
					break;
				case 193:
					if(info.flags == 1) {
						nm.cancel(NotificationFactory.notificationIdOf(info.id));
						notifications.remove(info.id);
					}
					break;
				default:
					if(!info.notified) {
						// 删除下载记录
						notification = buildNotification(nm, info);
						downloadTasks.remove(info.id);
						startTimes.remove(info.id);
					}
					break;
				}
				
				
				// Only non-null notifications are stored, so notifications holds the last one
				// posted per id for the next progress update to reuse.
				if(notification != null) {
					notifications.put(info.id, notification);
					nm.notify(
							NotificationFactory.notificationIdOf(info.id), notification);
				}
			}
		}

		
	}

}
