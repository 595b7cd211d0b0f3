/*
 * Keeps one WebPageDownloadTask per query id and routes the scheduler's download replies to it.
 * addTask registers and starts a page task. onMessage and onException find the task by the taskId
 * in the reply, pass the reply to onSuccess or onFailure, and remove the entry once the task
 * reports done. The constructor registers this object as a scheduler handler, and getInstance
 * keeps one shared manager.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * 网页下载器管理
 */
public class WebPageDownloaderManager implements MessageHandler {
    private static WebPageDownloaderManager instance;
    private TaskScheduler dispatcher;
    /**
     * Raw map from query id to WebPageDownloadTask. Entries leave only when a task reports done,
     * so an id cannot be reused while its download is running.
     */
    private Map tasks;

    public WebPageDownloaderManager(TaskScheduler dispatcher) {
        this.dispatcher = dispatcher;
        this.tasks = new HashMap();
        // Registering here means any constructed manager receives scheduler messages, including
        // one created directly rather than through getInstance.
        dispatcher.addHandler(this);
    }

    /**
     * 全局唯一DownloaderManager
     */
    public static synchronized WebPageDownloaderManager getInstance(TaskScheduler dispatcher) {
        // Later calls ignore their dispatcher argument and return the manager bound to the first
        // one.
        if (instance == null) {
            instance = new WebPageDownloaderManager(dispatcher);
        }
        //已存在不会重复创建
        return instance;
    }

    public boolean addTask(String queryId, String url, int mode, DownloadCallback downloadCallback) {
        boolean result = false;

        // Built before the duplicate check and discarded if the id is already taken.
        WebPageDownloadTask webPageDownloadTask = new WebPageDownloadTask(queryId, url, dispatcher, mode, downloadCallback);

        // Starts the task and returns true only when no task is registered under queryId; the map
        // keeps the first task for an id.
        WebPageDownloadTask oldTask = (WebPageDownloadTask) tasks.get(queryId);
        if (oldTask == null) {
            // The entry is stored before start submits any job, so every reply for this id can
            // find the task.
            tasks.put(queryId, webPageDownloadTask);
            webPageDownloadTask.start();
            result = true;
        }

        return result;
    }

    @Override
    public boolean onException(ExceptionMessage exceptionMessage, MessageContext context) {
        GexinLogger.debug("GexinSdk", "WebPageDownloaderManager exceptionCaught, task : " + exceptionMessage);
        boolean result = false;
        WebPageDownloadTask webPageDownloadTask = null;
        // Only HTML failures and wrapped resource failures are routed. Any other exception type
        // leaves the result false.
        switch (exceptionMessage.getType()) {
            case -559105: {
                HtmlDownloadTask htmlDownloadTask = (HtmlDownloadTask) exceptionMessage;
                webPageDownloadTask = (WebPageDownloadTask) tasks.get(htmlDownloadTask.taskId);
                break;
            }
            case -2147483639: {
                DownloadTask downloadTask = (DownloadTask) exceptionMessage;
                TaskBase task = downloadTask.task;
                // A wrapper with no inner task, or with an inner task of another type, is not
                // routed.
                if (task != null) {
                    switch (task.getType()) {
                        case 559106: {
                            ResDownloadTask resDownloadTask = (ResDownloadTask) task;
                            webPageDownloadTask = (WebPageDownloadTask) tasks.get(resDownloadTask.taskId);
                            break;
                        }
                    }
                }
            }
        }

        if (webPageDownloadTask != null) {
            result = webPageDownloadTask.onFailure(exceptionMessage, context);
            // Removing the finished task frees its id, so a later addTask with the same id starts
            // a new download.
            if (webPageDownloadTask.isDone()) {
                tasks.remove(webPageDownloadTask.id);
            }
        }

        return result;
    }

    @Override
    public boolean onMessage(IoMessage ioMessage, MessageContext context) {
        GexinLogger.debug("GexinSdk", "ioHandle, message : " + ioMessage);
        boolean result = false;
        WebPageDownloadTask webPageDownloadTask = null;
        // Resource successes are matched by their own type here, while their failures are matched
        // through the DownloadTask wrapper in onException.
        switch (ioMessage.getType()) {
            case -559105: {
                HtmlDownloadTask htmlDownloadTask = (HtmlDownloadTask) ioMessage;
                webPageDownloadTask = (WebPageDownloadTask) tasks.get(htmlDownloadTask.taskId);
                break;
            }
            case 559106: {
                ResDownloadTask resDownloadTask = (ResDownloadTask) ioMessage;
                webPageDownloadTask = (WebPageDownloadTask) tasks.get(resDownloadTask.taskId);
                break;
            }
        }

        if (webPageDownloadTask != null) {
            result = webPageDownloadTask.onSuccess(ioMessage, context);
            if (webPageDownloadTask.isDone()) {
                tasks.remove(webPageDownloadTask.id);
            }
        }

        return result;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public long getPriority() {
        return 79225;
    }
}
