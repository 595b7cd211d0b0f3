/*
 * Tracks one page download: the HTML page first, then each resource file it lists, and reports one
 * result to the callback. start creates the id's res directory and submits the HTML job. onSuccess
 * and onFailure receive replies by message type, fan out resource jobs, retry failed ones and
 * count finished ones until downloaded plus failed reach the total. finish sets the done flag and
 * calls the callback, after which WebPageDownloaderManager drops the task.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Queue;

/**
 * 网页、附件下载任务管理
 * <p/>
 * 任务ID/1.html
 * 资源目录（res）/xxxxx.xx
 */
class WebPageDownloadTask {
    /**
     * Copied once at class load, so later changes to ApiConfig.downloadDir do not move new
     * downloads.
     */
    static String rootDir = ApiConfig.downloadDir;

    static String htmlFileName = "1.html";

    DownloadCallback callback;
    TaskScheduler dispatcher;
    String url;
    int mode;
    /**
     * Number of resources listed by the HTML result. Completion is reached once downloadedCount
     * plus failedCount reaches it.
     */
    int totalResCount;
    int downloadedCount;
    /**
     * Counts only resources that used up their retries, not each failed attempt.
     */
    int failedCount;
    String id;
    String htmlFilePath;
    boolean done;

    WebPageDownloadTask(String queryId, String url, TaskScheduler dispatcher, int mode, DownloadCallback downloadCallback) {
        this.id = queryId;
        this.url = url;
        this.dispatcher = dispatcher;
        this.mode = mode;
        this.callback = downloadCallback;
    }

    void start() {
        GexinLogger.debug("GexinSdk", "开始下载，id : " + this.id);
        // Each id gets its own directory under the root, with resources in its res subdirectory.
        // mkdirs also creates the id directory.
        File rootDir = new File(WebPageDownloadTask.rootDir, String.valueOf(this.id));
        File resDir = new File(rootDir, "res/");
        if (!resDir.exists()) {
            resDir.mkdirs();
        }

        HtmlDownloadTask htmlDownloadTask = new HtmlDownloadTask(this.id, this.url, this.mode, rootDir);
        dispatcher.submit(htmlDownloadTask, false, true);
    }

    boolean onSuccess(IoMessage ioMessage, MessageContext context) {
        switch (ioMessage.getType()) {
            case -559105: {
                HtmlDownloadTask htmlDownloadTask = (HtmlDownloadTask) ioMessage;
                GexinLogger.debug("GexinSdk", "html下载成功。" + htmlDownloadTask.url);
                // Recorded here so every later finish call reports this path, including after
                // resource failures.
                this.htmlFilePath = new File(htmlDownloadTask.dir, htmlFileName).getAbsolutePath();

                Queue<ResBean> resBeans = htmlDownloadTask.resources;
                // With no resources the page is OK at once.
                if (resBeans == null || resBeans.isEmpty()) {
                    // 无附件资源文件
                    finish(ResultType.OK, null);
                } else {
                    totalResCount = resBeans.size();
                    GexinLogger.debug("GexinSdk", "totalResFileCount=" + totalResCount);
                    // Counters are reset before submitting so replies to these jobs count from
                    // zero.
                    failedCount = 0;
                    downloadedCount = 0;
                    for (ResBean bean : resBeans) {
                        GexinLogger.debug("GexinSdk", "bean.filePath : " + bean.filePath);
                        GexinLogger.debug("GexinSdk", "bean.url : " + bean.url);
                        // The first attempt is numbered 1, and onFailure retries while the number
                        // is below 3, so each resource gets at most three attempts.
                        ResDownloadTask resDownloadTask = new ResDownloadTask(bean.url, bean.filePath, this.id, 1);
                        dispatcher.submit(new DownloadTask(resDownloadTask), false, true);
                    }
                }

                break;
            }
            case 559106: {
                ResDownloadTask resDownloadTask = (ResDownloadTask) ioMessage;
                GexinLogger.debug("GexinSdk", "下载成功。" + resDownloadTask.url + ", downloadSuccessResFileCount=" + downloadedCount);

                downloadedCount++;
                // For example, with 3 resources, the third success makes 3 + 0 >= 3 and the page
                // finishes as OK.
                if (downloadedCount + failedCount >= totalResCount) {
                    GexinLogger.debug("GexinSdk", "全下好了。");
                    finish(ResultType.OK, null);
                }
            }
        }

        return true;
    }

    void finish(ResultType resultType, Exception e) {
        this.done = true;
        GexinLogger.debug("GexinSdk", "setDone, resultType : " + resultType + ", url : " + this.url + ", filePath : " + this.htmlFilePath);
        this.callback.onResult(resultType, id, url, htmlFilePath, e);
    }

    boolean onFailure(ExceptionMessage exceptionMessage, MessageContext context) {
        boolean result = true;
        switch (exceptionMessage.getType()) {
            case -559105: {
                HtmlDownloadTask htmlDownloadTask = (HtmlDownloadTask) exceptionMessage;
                GexinLogger.error("GexinSdk", "html连接失败。" + htmlDownloadTask.url);
                // A FileNotFoundException maps to ERROR_FILE, and any other exception maps to
                // ERROR_HTTP.
                ResultType resultType = htmlDownloadTask.exception instanceof FileNotFoundException ? ResultType.ERROR_FILE : ResultType.ERROR_HTTP;
                finish(resultType, htmlDownloadTask.exception);
                break;
            }
            case -2147483639: {
                DownloadTask task = (DownloadTask) exceptionMessage;
                TaskBase base = task.task;
                if (base != null) {
                    switch (base.getType()) {
                        case 559106: {
                            ResDownloadTask resDownloadTask = (ResDownloadTask) base;
                            GexinLogger.debug("GexinSdk", "下载失败。" + resDownloadTask.url + ", retryTimes=" + resDownloadTask.retryTimes + ", downloadFailedResFileCount=" + failedCount);
                            // A retry builds a new job with the next attempt number instead of
                            // resubmitting the old one.
                            if (resDownloadTask.retryTimes < 3) {
                                ResDownloadTask resDownloadTaskRetry = new ResDownloadTask(resDownloadTask.url, resDownloadTask.filePath, this.id, resDownloadTask.retryTimes + 1);
                                dispatcher.submit(new DownloadTask(resDownloadTaskRetry), false, true);
                            } else {
                                failedCount++;
                            }
                            // A retry leaves the counts unchanged, so only a resource that gives
                            // up can finish here. For example, with 2 resources, 1 downloaded and
                            // the other failing its third attempt, 1 + 1 >= 2 gives
                            // OK_SOME_RES_FAILED.
                            if (downloadedCount + failedCount >= totalResCount) {
                                GexinLogger.debug("GexinSdk", "全下好了。");
                                finish(ResultType.OK_SOME_RES_FAILED, null);
                            }
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    boolean isDone() {
        return done;
    }
}
