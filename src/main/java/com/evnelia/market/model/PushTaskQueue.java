/*
 * Holds a result code and a first-in first-out queue of follow-up push tasks, each with id, type,
 * notification id, frequency and quotas.
 */
package com.evnelia.market.model;

import java.util.LinkedList;
import java.util.Queue;

public class PushTaskQueue {
	public Queue<NextTask> nextTasks = new LinkedList<NextTask>();
	public int result;
	
	//对应的实体
	public static class NextTask{
		public int id;
		public int type;
		public int notifyid;
		public int frequency;
		public int quotas;
	}
}
