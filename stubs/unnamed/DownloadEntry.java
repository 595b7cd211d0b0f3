/*
 * Stand-in for the push service SDK's pushed download entry, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; answers empty values.
 */
package unnamed;

public class DownloadEntry {

    private boolean downloading;

    public PushTask2 getPushTask() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public String getExtra() {
        return null;
    }

    public boolean isSilent() {
        return false;
    }

    public boolean isNotified() {
        return false;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public long getProgress() {
        return 0;
    }

    public long getTotalSize() {
        return 0;
    }
}
