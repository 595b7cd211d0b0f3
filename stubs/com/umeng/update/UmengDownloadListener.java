package com.umeng.update;

/**
 * Stand-in for the Umeng self-update download listener (UmengDownloadListener).
 */
public interface UmengDownloadListener {
    void OnDownloadStart();

    void OnDownloadUpdate(int progress);

    void OnDownloadEnd(int result, String filePath);
}
