/*
 * Stand-in for the push service SDK's web page download callback, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public interface DownloadCallback {

    void onResult(ResultType resultType, String id, String url, String filePath, Exception e);
}
