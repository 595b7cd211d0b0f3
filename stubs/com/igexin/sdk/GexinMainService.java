/*
 * Stand-in for the push service SDK's main push service, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; it is never running, so getInstance() answers null.
 */
package com.igexin.sdk;

import unnamed.MessageDbHelper;
import unnamed.PushTask2;
import unnamed.SocketConnection;
import unnamed.TaskScheduler;

public class GexinMainService {

    public static SocketConnection connectionManager;

    public SocketConnection connection;
    public TaskScheduler a;
    public MessageDbHelper messageDao;

    public static GexinMainService getInstance() {
        return null;
    }

    public static Object getClient() {
        return null;
    }

    public static Object a() {
        return null;
    }

    public void p() {
    }

    public void sendFeedback(PushTask2 task, String code) {
    }
}
