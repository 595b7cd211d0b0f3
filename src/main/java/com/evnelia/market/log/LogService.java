/*
 * Runs log housekeeping as an Android service. onCreate either starts a timer thread plus the
 * shared writer and sender threads, or, when GlobalUtil.isStartFromActivity() is false, hands off
 * to a looper thread and stops the service. Both the timer and that looper thread run
 * compressAndSendLog, which compresses plain logs through ClientLogDAO and CompressManager and
 * then queues every compressed log name on SendLogThread. Thread fields are static and are reused
 * while their thread is alive. When nothing is left to compress or send and the activity flag is
 * false, the process kills itself.
 */
package com.evnelia.market.log;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.evnelia.market.util.CompressManager;
import com.evnelia.market.util.GlobalUtil;

import java.util.ArrayList;

/**
 * @deprecated 使用LogUtil工具类来使用日志系统，具体方法参加{@link LogUtil}
 */
@Deprecated
public class LogService extends Service {

	/**
	 * 压缩并发送日志的时间间隔
	 */
	private final static long TIME_INTERVAL = 7* 1000 * 60 * 60;

	private final static long TIME_MINUTE = 1 * 1000 ;

	private static SendLogThread sendLogThread = null;

	private static TimerThread timerThread = null;

	ClientLogDAO clientLogDao ;

	@SuppressWarnings("unused")
	private FakeUIThread fakeUIThread;

	private static Context mContext;

	private static WriteLogThread writeLogThread = null;

	/**
	 * Reference time in millis for TimerThread: a pass runs once TIME_INTERVAL has passed since
	 * it. onCreate sets it to the creation time.
	 */
	private static long lastLogTime = 0 ;

	/**
	 * Multiplier for TimerThread's sleep, doubled after each wait, so the waits run 1 s, 2 s, 4 s,
	 * 8 s and onward.
	 */
	private int sleepDelay = 1;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		Log.e("th","service step1");
		if (mContext == null) {
			stopSelf();
		} else {
			Log.e("th","service step2");
			setLastLogTime(System.currentTimeMillis());
			clientLogDao = new FileClientLogDAO();
			// When the activity flag is false, FakeUIThread takes over the work and the service
			// stops. A started Java thread keeps running after stopSelf.
			if(!GlobalUtil.isStartFromActivity()){
				fakeUIThread = new FakeUIThread();
				fakeUIThread.start();
				stopSelf();
				Log.e("th","service step3 stopSelf");
			}else{
				if(fakeUIThread!= null ){
					try {
						fakeUIThread.interrupt();
					} catch (SecurityException e) {

					}
					fakeUIThread = null;
				}
				safeStartThread();
				Log.e("th","service step4");
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		com.evnelia.market.util.Log.e("Service", "Service bound");;
		return mBinder;
	}

	/**
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		com.evnelia.market.util.Log.d("Service", "onDestroy...");
		super.onDestroy();
		return;
	}

	private void safeStartThread() {
		safeGetTimerThread();
		safeGetWriteLogThread(mContext);
		safeGetSendLogThread(mContext);
	}

	/**
	 * A thread that has already finished is also not alive, and calling start on it throws
	 * IllegalThreadStateException, which is caught and logged rather than propagated.
	 */
	private static void safeStartThread(Thread thread) {
		if (!thread.isAlive()) {
			try {
				thread.start();
			} catch (IllegalThreadStateException e) {
				com.evnelia.market.util.Log.e("thread", "IllegalThreadStateException:Thread is running");;
			}
		}
	}

	/**
	 * Null fields are skipped. The timer, writer and sender loops end at their next sleep, which
	 * throws InterruptedException once the interrupt flag is set.
	 */
	private void stopLogThread() {
		safeStopThread(timerThread);
		safeStopThread(sendLogThread);
		safeStopThread(writeLogThread);
		safeStopThread(fakeUIThread);;
	}

	private void safeStopThread(Thread thread) {
		if (thread != null) {
			thread.interrupt();
		}
	}

	private TimerThread safeGetTimerThread() {
		if (timerThread == null || !timerThread.isAlive()) {
			timerThread = new TimerThread();
			safeStartThread(timerThread);
		}
		return timerThread;
	}

	private static WriteLogThread safeGetWriteLogThread(Context context) {
		if (writeLogThread == null || !writeLogThread.isAlive()) {
			writeLogThread = WriteLogThread.getInstance(context);
			safeStartThread(writeLogThread);
		}
		return writeLogThread;
	}

	private static SendLogThread safeGetSendLogThread(Context context) {
		if (sendLogThread == null || !sendLogThread.isAlive()) {
			sendLogThread = SendLogThread.getInstance(context);
			safeStartThread(sendLogThread);
		}
		return sendLogThread;
	}

	public static void write(Context context, String message) {
	}

	public static void singleWrite(Context context, String message) {
		ClientLogDAO clientLogDao = new FileClientLogDAO();
		clientLogDao.writeLog(context, message);
	}

	/**
	 * Only queues the name, starting the sender first if needed; the sender handles it on its next
	 * pass.
	 */
	public static void send(Context context, String message) {
		com.evnelia.market.util.Log.e("Service", "LogService send log:"+message);
		SendLogThread sendThread = safeGetSendLogThread(context);
		sendThread.send(message);
		com.evnelia.market.util.Log.e("Service", "LogService send log:"+message+"finish");
	}

	public static void flush(Context context) {
		WriteLogThread writeThread = safeGetWriteLogThread(context);
		writeThread.flush();
	}

	private void compressAndSendLog() {
		compressLog();
		sendLog();
	}


	/**
	 * Example: with files a and b, each is read, compressed and written as a compressed log. The
	 * plain file is removed only when writeCompressLog returns true, so a failed write leaves it
	 * for a later pass. Any exception stops the loop and leaves the remaining files as well.
	 */
	private void compressLog() {
		com.evnelia.market.util.Log.e("Service", "Start get log list");
		ArrayList<String> logList = clientLogDao.getLogList(mContext);
		com.evnelia.market.util.Log.e("Service", "Successfully got log list");
		// With nothing to compress or send and no activity start, the process is killed.
		if(logList.size() == 0){
			if(!GlobalUtil.isStartFromActivity() && clientLogDao.getCompressLogList(mContext).size() == 0){
				com.evnelia.market.util.Log.e("Service", "Log list is empty, and app is dead. Will stop process.");
				Process.killProcess(Process.myPid());
			}
		}else{
			com.evnelia.market.util.Log.e("Service", "Start Compress log");
			try{
				for(String logName: logList){
					byte[] content = clientLogDao.readLog(mContext, logName);
					byte[] compressContent = CompressManager.compress(content);
					if(clientLogDao.writeCompressLog(mContext, compressContent, logName)){
						clientLogDao.removeLog(mContext, logName);
					}
				} 
			}catch(Exception e){
				e.printStackTrace();
			}
			com.evnelia.market.util.Log.e("Service", "Finish Compress log");
		}
	}

	/**
	 * Hands each compressed name to SendLogThread; an IllegalStateException for one name is logged
	 * and the remaining names are still queued.
	 */
	private void sendLog() {
		com.evnelia.market.util.Log.e("Service", "Send log start");
		ArrayList<String> compressLogList = clientLogDao.getCompressLogList(mContext);
		if(compressLogList.size() != 0){
			for(String compressLogName: compressLogList){
				try{
					send(mContext, compressLogName);
				}catch(IllegalStateException e){
					com.evnelia.market.util.Log.e("Log",e.getMessage() );
				}
			} 
			com.evnelia.market.util.Log.e("Service", "Send log finish");
		}else{
			if(!GlobalUtil.isStartFromActivity()){
				com.evnelia.market.util.Log.e("Service", "Log list is empty, and app is dead. Will stop process.");
				Process.killProcess(Process.myPid());
			}
		}
	}

	public static void setLastLogTime(long lastLogTime) {
		LogService.lastLogTime = lastLogTime;
	}

	public static long getLastLogTime(){
		return LogService.lastLogTime;
	}

	public class LogBinder extends Binder {
		LogService getService() {
			return LogService.this;
		}
	}

	private final IBinder mBinder = new LogBinder();

	private class FakeUIThread extends Thread{
		public FakeUIThread() {
			super.setName("FakeUIThread");;
		}

		@Override
		public void run() {
			// 准备一个当前线程的消息队列  
			Looper.prepare();
			com.evnelia.market.util.Log.e("Service", "Fake UI start");;
			stopLogThread();
			// Runs after Looper.prepare, so a SendLogThread first built here gets a Handler tied
			// to this thread's Looper; new Handler() on a thread without a Looper throws.
			safeStartThread();
			compressAndSendLog();
			// 启动消息循环，这两个方法都是成对出现的，
			Looper.loop();
		}
	}

	private class TimerThread extends Thread {

		public TimerThread() {
			super.setName("TimerThread");
		}

		@Override
		public void run() {
			boolean run = true;
			while (run) {
				if(GlobalUtil.isStartFromActivity()){
					try {
						// Example: with lastLogTime left at the creation time, the first pass runs
						// at the first check at least 25,200,000 ms (7 hours) after onCreate.
						if (System.currentTimeMillis() - getLastLogTime() >= TIME_INTERVAL) {
							compressAndSendLog();
						}
						sleep(TIME_MINUTE * sleepDelay);
						sleepDelay = sleepDelay * 2;
					} catch (InterruptedException e) {
						run = false;
					}

				} else{
					try {
						sleep(TIME_MINUTE * 10);
					} catch (InterruptedException e) {
						run = false;
					}
					// Runs even when the sleep was interrupted, so an interrupt still gives one
					// last pass before the loop exits.
					compressAndSendLog();
				}
			}
		}
	}

}
