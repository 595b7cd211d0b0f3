/*
 * The single callback that receives an update check's outcome.
 */
package com.umeng.update;

/**
 * Stand-in for the Umeng self-update result listener (UmengUpdateListener). Status 0 = update
 * available, 1 = no update.
 */
public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
