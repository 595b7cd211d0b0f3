package unnamed;

import android.os.PowerManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs tasks for a TaskExecutor: first the task it was built with, then tasks from its own queue,
 * then pool.nextTask().
 */
final class TaskWorker implements Runnable {

	final TaskExecutor pool;
	/**
	 * Once this is 0, pollNext() returns null without waiting.
	 */
	volatile int priority; // priority of current thread, 0 indicating inactive
	final BlockingQueue queue;
	ExceptionMessage pendingTask;
	ExceptionMessage runningTask;
	PowerManager.WakeLock wakeLock;

	public TaskWorker(TaskExecutor osp, ExceptionMessage firstTask) {

		pool = osp;
		pendingTask = firstTask;
		queue = new LinkedBlockingQueue();
		wakeLock = pool.messageContext.powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, this.toString());
		// Not reference counted, so one release() undoes any number of acquire() calls.
		wakeLock.setReferenceCounted(false);
	}
	
	public final void reset() {
		queue.clear();
		runningTask = null;
		wakeLock = null;
	}

	/**
	 * Main routine for executing a task.
	 * 
	 * @param task the task to run
	 */
	public final void runTask(ExceptionMessage task) {
		boolean should = true;
		int t = priority;
		// An inactive worker takes the priority of the first task it runs.
		if (t == 0)
			priority = t = task.priority;

		while (should) {		
			if (task.needsWakeLock)
				wakeLock.acquire();
			try {
				task.execute();
				task.prepare();
				task.complete();
			} catch (Exception e) {
				e.printStackTrace();
				task.failed = true;
				task.error = e;
				task.onFailed();
				task.onError();
				pool.messageContext.failTask(task);
				pool.messageContext.flush();
			} finally { 
				if (task.needsWakeLock)
					wakeLock.release();
				if (!task.failed)
					task.release();
				// repeating tasks run again right away unless the run failed
				if (!task.cancelled && task.repeating && !task.failed)
					continue;
			}
			should = false;
			task = null;
		}
	}

	/**
	 * Fetches the next task to run from the internal queue.
	 * 
	 * Attempts to fetch a new task from within. If no task
	 * arrives within timeout nanoseconds and there is still
	 * pending tasks in queue, then retry this pollNext operation; other
	 * wise - means we don't have assigned tasks anymore - this worker thread
	 * can be reclaimed.
	 * 
	 * 
	 * @return the next task, or null if this worker is inactive or was reclaimed
	 */
	final ExceptionMessage pollNext() {
		for (;;) {
			int t = priority;
			if (t == 0)
				break;
			try {
				// wait for task
				ExceptionMessage task = (ExceptionMessage) queue.poll(
						pool.idleTimeout, TimeUnit.NANOSECONDS);
				if (task != null) {
					return task;
				} else if (!queue.isEmpty()) {
					// inner loop waiting
					continue;
				} else {
					// reclaim
					final ReentrantLock lock = pool.lock;
					lock.lock();
					// The queue is checked again under the pool lock, so a task added after the
					// timed poll is run rather than dropped with the worker.
					try {
						if (!queue.isEmpty())
							continue;
						pool.workers.remove(Integer.valueOf(priority));
						runningTask.detach();
						priority = 0;
					} finally {
						lock.unlock();
					}
					break;
				}
			} catch (InterruptedException ignore) {
				// retry
			}
		}
		return null;
	}

	@Override
	public final void run() {

		boolean toContinue = true;
		while (toContinue) {
			try {
				ExceptionMessage task = pendingTask;
				pendingTask = null;

				for (;;) {
					if (task == null) {
						task = pollNext();
						if (task == null) {
							task = pool.nextTask();
							if (task == null)
								break;
						}
					}
					runningTask = null;
					runTask(task);
					// runningTask is the last finished task; it is detached when the worker is
					// reclaimed.
					runningTask = task;
					task = null;
				}
			} finally {
				// keepRunning decides whether the outer loop restarts. When it returns false,
				// reset() drops the queue and the wake lock.
				toContinue = pool.keepRunning(this);
				if (!toContinue) {
					reset();
				}; 
			}
		}
	}

}
