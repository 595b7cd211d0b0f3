/*
 * Runs a foreground-priority loop that takes due tasks from the service's TaskDelayQueue and runs
 * them. The state variable toState drives the loop: 1 takes a task, -1 initialises it, 0 runs it
 * on this thread, and 2 hands it to a TaskExecutor. After an inline run, a task that is neither
 * cancelled nor one-shot is offered back to the queue, and a failed task goes to
 * service.failedTasks. When running turns false, the loop ends and the queue is cleared.
 */
package unnamed;

final class TaskProcessorThread extends Thread {
    /**
     * The loop checks this flag only between steps, so a take() that is blocked must return first.
     */
    volatile boolean running = true;
    TaskExecutor executor;

    final MessageContext service;

    public TaskProcessorThread(MessageContext context) {
        super();
        this.service = context;
        this.setName("taskService-processor");
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        int toState = 1;
        final TaskDelayQueue queue = service.delayQueue;
        ExceptionMessage task = null;
        while (running) {
            switch (toState) {
            case 1:
                try {
                	// task is always null when state 1 starts, so an interrupt leads to recycle()
                	// and another take.
                	task = queue.take();
                } catch (InterruptedException e) {
                    LogUtil.info(service.logTag, "Take task interrupted!");
                }
                if (task != null) {
                    LogUtil.info(service.logTag, "CurTask : " + task.toString());
                } else {
                    service.recycle();
                    break;
                }
                if (task.cancelled || task.expired) {
                    task = null;
                    break;
                }
                // Has no break, so control falls through into case -1 at once.
                toState = -1;

            case -1:
                task.init();
                toState = task.shouldRequeue() ? 2 : 0;
                break;
            case 0: 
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
        			service.failedTasks.offer(task);
        		} finally {
        			service.recycle();
        			if (!task.failed)
        				task.release();
                	// The retry count is reset and the task is queued again with its current
                	// trigger time.
                	if (!task.cancelled && !task.oneShot) {
                		task.retryCount = 0;
                		queue.offer(task);
                	}
        		}
                toState = 1;
                task = null;
                break;
            case 2: 
            	// The executor is created the first time a task needs it, then reused.
            	if (executor == null) executor = new TaskExecutor(service);
            	executor.execute(task);
                toState = 1;
                task = null;
                break;
            }
        }
        queue.clear();
    }

}
