/*
 * Runs as a background service that fetches a list of pending push tasks and works through them
 * one at a time, showing update, forced-message, news and push notifications. It makes the first
 * request only if the network is available when the service is created. Each HTTP reply comes back
 * to the handler, which routes it to processHttpResponse or processHttpError by msg.what. Each
 * branch there polls the next task and passes it to doTask, which either skips the task by
 * recursing or sends a new request whose reply re-enters the handler. The shared tasks queue and
 * frequency are set from the first reply, and mIsCheckUpdateOnly is set from the starting intent.
 * An empty queue makes doTask receive null and stop the service.
 */
package com.evnelia.market.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.evnelia.market.AsyncTaskNotifier;
import com.evnelia.market.UpdateAvailableUpdateListTask;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.model.News;
import com.evnelia.market.model.PushTask;
import com.evnelia.market.model.PushTaskQueue;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.DumbCounter;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Queue;

public class PushMessageService extends Service {
	public static final String EXTRA_CHECK_UPDATE_ONLY = "check_update_only";

	/**
	 * Request ids are passed with each HTTP call and come back as QueuedRequest.requestId, which
	 * is how processHttpResponse tells which reply arrived.
	 */
	private final int CACHE_ID_DUMB = 2001;
	private final int CACHE_ID_CHECK_UPDATABLE = 2002;
	private final int CACHE_ID_CHECK_FORCED_MSG = 2003;
	private final int CACHE_ID_LATEST_NEWS = 2004;
	private final int CACHE_ID_PUSH_MESSAGE = 2005;

	/**
	 * These codes are compared with NextTask.type and passed to getTask and DumbCounter. Type 2
	 * has no constant, so such tasks reach the default branch of doTask and are skipped.
	 */
	private final int TASK_TYPE_FORCE_MSG = 0;
	private final int TASK_TYPE_UPDATABLE = 1;
	private final int TASK_TYPE_LATEST_NEWS = 3;
	private final int TASK_TYPE_PUSH_MESSAGE = 4;

	/**
	 * The day interval given to canNotifyUpdateAvailableToday defaults to 3. It is replaced by the
	 * first task's frequency only when that value is positive.
	 */
	private int frequency = 3;

	private Handler mHandler;
	private HttpService mHttpService;
	/**
	 * The first reply fills this queue. Each step polls one entry, so at most one task request is
	 * outstanding at a time.
	 */
	private Queue<PushTaskQueue.NextTask> tasks;
	private boolean mIsCheckUpdateOnly;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHttpService = HttpService.getInstance(this);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 1: response received, 0: request failed
				switch (msg.what) {
				case 1:
					processHttpResponse(msg);
					break;
				case 0:
					processHttpError(msg);
					break;
				}

			}
		};
		// Without a network no request is sent here, and the chain never begins.
		if (NetworkUtil.isNetworkAvailable(this)) {
			mHttpService.getPushTasks(CACHE_ID_DUMB, mHandler);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			// A missing extra defaults to false, so every task type runs. A null intent leaves the
			// flag unchanged.
			mIsCheckUpdateOnly = intent.getBooleanExtra(
					EXTRA_CHECK_UPDATE_ONLY, false);
			if (mIsCheckUpdateOnly) {
				DumbCounter.storeCheckUpdateday(this);
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d("jdoe", "PushMessageServicev OnDestroy...");
		super.onDestroy();
	}

	private void processHttpResponse(Message msg) {
		final HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		Log.d("jdoe", "processHttpResponse result=" + qr.result);

		switch (qr.requestId) {
		case CACHE_ID_DUMB: {
			// The send counter grows on every list reply, even an empty one.
			DumbCounter.addDumbSendCounter(this);
			PushTaskQueue nextResult = JsonUtils.getDumbResult((String) qr.result);
			// A null, missing or empty task list leaves nothing to do, so the service stops.
			if (nextResult == null || nextResult.nextTasks == null
					|| nextResult.nextTasks.size() == 0) {
				clearSelf();
				break;
			}
			tasks = nextResult.nextTasks;
			// element() peeks without removing, so the first task's frequency is read before poll
			// hands that same task to doTask.
			PushTaskQueue.NextTask first = tasks.element();
			if(first.frequency > 0) {
				frequency = first.frequency;
			}
			doTask(tasks.poll());

		}
			break;
		case CACHE_ID_CHECK_UPDATABLE: {
			PushTask task = JsonUtils.getTaskResult(this,
					(String) qr.result);
			if (task != null && task.resultCode == 0
					&& DumbCounter.canNotifyUpdateAvailableToday(this, frequency)) {
				final PushTask updateTask = task;
				// The break below means the next task starts only in onPostExecute, after the
				// notification is shown and the counters are stored. A failed check falls through
				// and moves on immediately.
				new UpdateAvailableUpdateListTask(this,
						updateTask.updateList) {
					@Override
					protected void onPostExecute(Void result) {
						AsyncTaskNotifier
								.getInstance(PushMessageService.this)
								.showOldTaskNotification(
										AsyncTaskNotifier.NOTIFY_ID_DUMB_UPDATABLE,
										updateTask);
						DumbCounter.addUsedDumbQuotas(
								PushMessageService.this,
								TASK_TYPE_UPDATABLE);
						DumbCounter.storeNotifyUpdateAvailableDay(PushMessageService.this);
						ClientLogger.addDisplayNotificationLog(
								PushMessageService.this,
								"updateList", String.valueOf(updateTask.id));
						doTask(tasks.poll());
					};
				}.execute();
				break;
			}
			doTask(tasks.poll());
		}
			break;

		case CACHE_ID_CHECK_FORCED_MSG: {
			PushTask task = JsonUtils.getTaskResult(this,
					(String) qr.result);
			if (task != null) {
				Log.d("jdoe", "CACHE_ID_CHECK_FORCED_MSG task.resultCode="
						+ task.resultCode + " task.notifyid="
						+ task.notifyid + " "
						+ DumbCounter
								.getStoragedMessageId(this, TASK_TYPE_FORCE_MSG));
			}

			// The message shows only when its id is above the stored one. For example, with 5
			// stored, id 7 is shown and 7 is stored, and a later id 7 is ignored.
			if (task != null
					&& (task.resultCode == 0)
					&& (task.notifyid > DumbCounter.getStoragedMessageId(this,
							TASK_TYPE_FORCE_MSG))) {

				AsyncTaskNotifier.getInstance(
						getApplicationContext()).showOldTaskNotification(
						task.notifyid, task);
				DumbCounter.storageMessageId(this, TASK_TYPE_FORCE_MSG,
						task.notifyid);
				DumbCounter.addUsedDumbQuotas(this, TASK_TYPE_FORCE_MSG);
				ClientLogger.addDisplayNotificationLog(this, "selfUpgrade",
						String.valueOf(task.id));
			}
			doTask(tasks.poll());
		}
			break;

		case CACHE_ID_LATEST_NEWS: {
			ArrayList<News> remoteNews = JsonUtils.getNewsList((String) qr.result);
			if (remoteNews != null && remoteNews.size() > 0) {
				News recentNews = remoteNews.get(0);
				if (recentNews != null && recentNews.url != null) {
					String currentNews = PreferenceUtil.getString(this,
							"current_news_release_date", null);
					// Newness is decided by case-insensitive string order against the stored
					// value. For example, stored "n/2" and received "n/3" gives a negative
					// comparison, so the notification shows and "n/3" is saved.
					if (currentNews == null
							|| currentNews.compareToIgnoreCase(recentNews.url) < 0) {
						// Display and log.
						AsyncTaskNotifier.getInstance(this)
								.showLatestNewsNotification(recentNews);
						PreferenceUtil.putString(this,
								"current_news_release_date",
								recentNews.url);
						ClientLogger.addDisplayNotificationLog(this,
								"latestNews", recentNews.url);
					}
				}
			}
			doTask(tasks.poll());
		}
			break;
		case CACHE_ID_PUSH_MESSAGE: {
			Log.d("jdoe", "CACHE_ID_PUSH_MESSAGE...");
			PushTask task = JsonUtils.getTaskResult(this,
					(String) qr.result);
			if (task != null) {
				int lastPushId = PreferenceUtil.getInt(this,
						"last_push_id", 0);
				Log.d("jdoe", "id=" + task.id + " "
						+ "lastPushId=" + lastPushId);
				// last_push_id defaults to 0, so the first message with a positive notifyid is
				// shown.
				if (task.notifyid > lastPushId) {
					AsyncTaskNotifier.getInstance(
							this).showPushMessageNotification(task);
					PreferenceUtil.putInt(this,
							"last_push_id", task.notifyid);
					ClientLogger.addDisplayNotificationLog(this,
							"pushMessage", String.valueOf(task.id));
				}
			}
			doTask(tasks.poll());
		}
			break;
		}
	}

	private void processHttpError(Message msg) {
		// A failed request is not retried; the chain moves to the next task. If no queue exists
		// yet, because the first list request failed, the service stops.
		if (tasks == null || tasks.size() == 0) {
			clearSelf();
		} else {
			doTask(tasks.poll());
		}

	}

	private void doTask(PushTaskQueue.NextTask task) {
		// poll returns null on an empty queue, so this is the normal end of every chain.
		if (task == null) {
			Log.d("jdoe", "doTask task == null");
			clearSelf();
			return;
		}
		// In update-only mode every other type is skipped without a request.
		if (mIsCheckUpdateOnly && task.type != TASK_TYPE_UPDATABLE) {
			doTask(tasks.poll());
			Log.d("jdoe", "doTask return");
			return;
		}
		Log.d("jdoe", "doTask task.type=" + task.type);
		switch (task.type) {
		case TASK_TYPE_UPDATABLE: {
			// The task is skipped if its preference is off, if the used quota has reached
			// task.quotas (for example, quotas 2 with 2 used), or if the day rule refuses.
			if (!PreferenceUtil.getBoolean(this,
					"checkbox_push_update_available", true)
					|| task.quotas <= DumbCounter.getUsedDumbQuotas(this,
							TASK_TYPE_UPDATABLE)
					|| !DumbCounter.canNotifyUpdateAvailableToday(this, frequency)) {
				doTask(tasks.poll());
				return;
			}
			mHttpService.getTask(TASK_TYPE_UPDATABLE, task.id, task.notifyid,
					true, CACHE_ID_CHECK_UPDATABLE, mHandler);
		}
			break;
		case TASK_TYPE_FORCE_MSG: {
			Log.d("jdoe", "doTask boolean="
					+ PreferenceUtil.getBoolean(this,
							"checkbox_push_message", true) + " task.notifyid="
							+ task.notifyid
							+ " "
							+ DumbCounter
							.getStoragedMessageId(this, TASK_TYPE_FORCE_MSG));
			// The id test matches the one in the response branch. Running it here avoids fetching
			// a message that was already shown.
			if (!PreferenceUtil.getBoolean(this,
					"checkbox_push_message", true)
					|| task.notifyid <= DumbCounter.getStoragedMessageId(this,
							TASK_TYPE_FORCE_MSG)) {
				// 不显示该消息
				doTask(tasks.poll());
				return;
			}
			mHttpService.getTask(TASK_TYPE_FORCE_MSG, task.id, task.notifyid,
					false, CACHE_ID_CHECK_FORCED_MSG, mHandler);
		}
			break;

		case TASK_TYPE_LATEST_NEWS: {
			if (!PreferenceUtil.getBoolean(this,
					"checkbox_push_message", true)) {
				doTask(tasks.poll());
				return;
			}
			mHttpService
					.getTask(TASK_TYPE_LATEST_NEWS, task.id, task.notifyid,
							false, CACHE_ID_LATEST_NEWS, mHandler);
		}
			break;
		case TASK_TYPE_PUSH_MESSAGE: {
			if (!PreferenceUtil.getBoolean(this,
					"checkbox_push_message", true)) {
				doTask(tasks.poll());
				return;
			}
			int lastPushId = PreferenceUtil.getInt(this,
					"last_push_id", 0);
			// A stored id at or above this notifyid means the message was already displayed, so
			// the task is skipped before any request.
			if (task.notifyid <= lastPushId) {
				doTask(tasks.poll());
				return;
			}
			mHttpService.getTask(TASK_TYPE_PUSH_MESSAGE, task.id,
					task.notifyid, false, CACHE_ID_PUSH_MESSAGE, mHandler);
		}
			break;
		// Unknown types are skipped so the chain continues.
		default: {
			doTask(tasks.poll());
		}
			break;
		}
	}

	private void clearSelf() {
		stopSelf();
		GlobalUtil.isStartFromActivity();
	}
}
