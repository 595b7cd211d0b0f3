/*
 * Singleton writer that buffers log lines in a ConcurrentLinkedQueue. write only enqueues, and
 * flush drains the queue to the file through FileClientLogDAO until poll returns null. run calls
 * flush every 5 s until interrupted, and LogService.flush can also drain it on the caller's
 * thread.
 */
package com.evnelia.market.log;

import android.content.Context;

import com.evnelia.market.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 写Log的线程
 * 
 */
public class WriteLogThread extends Thread {

	private boolean run = true;

	private Context mContext;

	private ClientLogDAO clientLogDao;

	private ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<String>();
	
	private static  WriteLogThread instance = null;

	private WriteLogThread(Context context){
		super.setName("WriteLogThread");
		mContext = context;
		clientLogDao = new FileClientLogDAO();
	}
	
	public static WriteLogThread getInstance(Context context){
		if(instance == null){
			synchronized (WriteLogThread.class) {
				if(instance == null){
					instance = new WriteLogThread(context);
				}
			}
			
		}
		return instance;
	}

	public void write(String log) {
		logQueue.add(log);
	}

	/**
	 * 写入日志文件
	 */
	public void flush() {
		// Lines added during the drain are written in the same call, since the loop stops only on
		// an empty queue.
		while(true){
			String log = logQueue.poll();
			if(log == null){
				return;
			}
			Log.e("Service", "write log");
			clientLogDao.writeLog(mContext,log);
		}
	}
	

	/**
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		while (run) {
			flush();
			try {
				sleep(5000);
			} catch (InterruptedException e) {
				run = false;
			}
		}
	}
}
