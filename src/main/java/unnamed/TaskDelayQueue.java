package unnamed;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Delay queue of ExceptionMessage tasks, kept in comparator order. take() blocks until the head
 * task is due, cancelled or expired, then removes and returns it.
 */
public class TaskDelayQueue {
	
	public String tag = getClass().getSimpleName();
	
    /*
     * This lock protects access to queue.
     */
    final transient ReentrantLock lock;
    
    /**
     * Ordered only by the comparator. Two tasks that compare as 0 count as the same element, so
     * the second add is rejected.
     */
    final TreeSet queue;

    /*
     * Condition signalled when a newly added task is at head of queue.
     */
    final transient Condition available;
    
    /*
     * Set to 1 once take() has waited on an empty queue.
     */
    final AtomicInteger takeWaiting;
    
    /**
     * Holds the head's triggerTime while take() is waiting for it, and -1 when no timed wait is
     * pending.
     */
    public final AtomicLong nextTriggerTime = new AtomicLong(-1L);
    
    MessageContext service;
    
    /**
     * Sequence number given to each accepted task. take() resets it to 0 whenever it finds the
     * queue empty.
     */
    int sequence;
    
    /**
     * @param comparator   orders the tasks in the queue
     */
    public TaskDelayQueue(Comparator comparator, MessageContext service) {
        this.lock = new ReentrantLock();
        this.available = lock.newCondition();
        this.takeWaiting = new AtomicInteger(0);
        this.queue = new TreeSet(comparator);
        this.service = service;
    }
    
    /**
     * Retrieves, but does not remove, the first element of the queue.
     * 
     * @return  the first element or null if the queue is empty
     */
    ExceptionMessage peekTask() {
    	ExceptionMessage firstOne = null;
        TreeSet set = this.queue;
        // first() throws on an empty set instead of returning null, so an empty queue is mapped to
        // null here.
        try {
        	firstOne = (ExceptionMessage) set.first();
        } catch (NoSuchElementException ignore) {
        	
        }
        return firstOne;
    }
    
    /**
     * @return the first element if removed successfully; or null when the queue is empty or removal failed
     */
    private ExceptionMessage pollTask() {
    	
    	ExceptionMessage task = null;
        ExceptionMessage head = peekTask();
        if (head != null) {
		if (queue.remove(head)) {
			LogUtil.debug(tag, head.toString());
			task = head;
		} else LogUtil.error(tag, "Queue Poll Error@");
        }
        return task;
    }
    
    /**
     * Re-inserts a queued task with its trigger time set to now plus the given delay.
     * 
     * @param task
     * @param delay
     * @param unit
     * @return 1, success; -1, specific element not exist in queue; -2, re-inserting the element failed
     */
    public final int setDelay(ExceptionMessage task, long delay, TimeUnit unit) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // contains() uses the comparator, so any task that compares equal counts as present.
            if (!queue.contains(task)) {
            	return -1;
            } else {
			// The task is removed before triggerTime changes. If ordering depends on triggerTime,
			// a TreeSet entry whose key changes in place can no longer be found by remove or
			// contains.
			queue.remove(task);
			// Example: delay 5 with SECONDS sets triggerTime to now plus 5000 ms.
			task.triggerTime = System.currentTimeMillis()
					+ TimeUnit.MILLISECONDS.convert(delay, unit);
			LogUtil.info(tag, "SetDelay->"
					+ task.getClass().getSimpleName() + "@"
					+ task.hashCode() + " toDelay: "
					+ task.getDelay(TimeUnit.SECONDS));
            	// offer() takes the same lock again; ReentrantLock lets the holding thread
            	// re-enter.
            	return offer(task) ? 1 : -2;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Inserts the specified task into this queue.
     *
     * @param task the task to add
     * @return true if the task was added; false if it is null or already queued
     */
	public final boolean offer(ExceptionMessage task) {
		boolean availible = false; 
		if (task != null) {
			final ReentrantLock lock = this.lock;
			lock.lock();
			try {
				LogUtil.info(tag, "Offer Lock! " + task.getClass().getSimpleName() + "@"
						+ task.hashCode());
				// The head is read before adding, so the new task is compared with the previous
				// head.
				ExceptionMessage first = peekTask();
				// The number is pre-incremented and undone if add rejects a duplicate, so accepted
				// tasks get consecutive numbers.
				task.sequenceNumber = ++ sequence;
				if (!queue.add(task)) {
					task.sequenceNumber --;
					LogUtil.warn(tag, "Offer failed: <Contain E>");
				} else {
					task.onEnqueued();
					// Waiters are woken only when the new task becomes the head, since only then
					// can take()'s wait deadline get earlier.
					if (first == null || queue.comparator().compare(task, first) < 0) {
						available.signalAll();
					}
					LogUtil.warn(tag, "Offer Complete: first; "+ (null == first) + (null == first ? "-" : " -- " + queue.comparator().compare(task, first)));
					availible = true; 
				}
			} finally {
				lock.unlock();
			}
		}
		return availible;
	}

	/**
	 * Returns {@code true} if this queue contains no elements.
	 *
	 * @return {@code true} if this queue contains no elements
	 */
	final boolean isEmpty() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return queue.isEmpty();
		} finally {
			lock.unlock();
		}
	}
	
    /**
     * Retrieves and removes the first task in this queue, waiting if necessary until 
     * the first task is due or cancelled.
     * 
     * @return the head of this queue
     * @throws InterruptedException
     */
	public final ExceptionMessage take() throws InterruptedException {
        final ReentrantLock lock = this.lock;
        // An interrupt while waiting for the lock throws InterruptedException.
        lock.lockInterruptibly();
        try {
			LogUtil.info(tag, "Take Lock");
            for (;;) {
				ExceptionMessage first = peekTask();
                if (first == null) {
                	LogUtil.info(tag, "Nofirst: await-> forever");
                	takeWaiting.set(1);;		// No element present, wait for an offer.
            		sequence = 0;
                	available.await();
                	LogUtil.info(tag, "Await finished 1");
                } else {
			long delay = first.getDelay(TimeUnit.NANOSECONDS);
			// Cancelled or expired tasks are returned at once, whatever their delay, so the caller
			// can drop them.
			boolean cancelled = first.cancelled || first.expired;
                	if (cancelled || delay <= 0) {
						break;
					}
					nextTriggerTime.set(first.triggerTime);
			if (service.enabled) {
				service.onNextTrigger(first.triggerTime);
			}
					// Wakes early when offer() signals a new head; the loop then re-reads the head
					// and its delay.
					available.awaitNanos(delay);
                	LogUtil.info(tag, " AwaitNano Finished 3");
                }
		}
		ExceptionMessage x = pollTask();
		assert x != null;
		if (!isEmpty())
			// wake up waiters for the new head of the queue
				available.signalAll();
			nextTriggerTime.set(-1L);
                return x;
        } finally {
            lock.unlock();
        }
    }
	
	public final void clear() {
		this.queue.clear();
	}
}
