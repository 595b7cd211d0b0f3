/*
 * Drives each package's download through two records that must change together: the PackageInfos
 * entry, whose PackageState name is INSTALL_ or UPDATE_ plus a suffix, and a row in
 * Downloads.CONTENT_URI, whose status is what DownloadService acts on. scheduleDownload checks and
 * may open a warning screen instead. assignDownload reuses or creates the row, and start then
 * decides between running and waiting by counting the downloading entries. pause(String, boolean)
 * and the deletion of a running entry free a slot and call startDownloadForWaits. State names are
 * built by string concatenation, so every composed name must match a PackageState constant, or
 * Enum.valueOf throws IllegalArgumentException.
 */
package com.evnelia.downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.activity.warning.ActivityWarningNetwork;
import com.evnelia.market.activity.warning.ActivityWarningXpk;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.PreferenceUtil;

import java.io.File;

/**
 * Queues, pauses, resumes and removes the downloads of packages. A package's state lives in
 * PackageInfos, its transfer in a row of the download provider that DownloadService works on;
 * both are kept in step here. At most MAX_RUNNING downloads run at once, the others wait
 * (status 198, PackageState *_WAIT) until startDownloadForWaits.
 */
public class DownloadManager {
    /**
     * start compares this with PackageInfos.getDownloadingCount. With the value 2, a third request
     * gets status 198 and a *_WAIT state until one of the two running entries stops downloading.
     */
    private static final int MAX_RUNNING = 2;

    private Context mContext;
    private ContentResolver mResolver;

    private DownloadManager(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    /** The manager keeps no state of its own (the tables do), so each call gets a light one. */
    public static DownloadManager getInstance(Context context) {
        return new DownloadManager(context.getApplicationContext());
    }

    public void scheduleDownload(Asset asset) {
        scheduleDownload(asset, false);
    }

    /**
     * Checks network and space, asks first (ActivityWarningNetwork on mobile data while
     * downloads are Wi-Fi only, unless noNetworkRemind; ActivityWarningXpk for an xpk), and
     * otherwise assigns the download.
     */
    public void scheduleDownload(Asset asset, boolean noNetworkRemind) {
        // The checks stop at the first failure and show a toast. Nothing is written to either
        // table in that case.
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            GlobalUtil.shortToast(mContext, R.string.network_unavailable);
            return;
        }
        // A package larger than the free space is never queued, not even as a waiting download.
        if (FileUtil.getSDCardFreespace() < asset.size) {
            GlobalUtil.shortToast(mContext, R.string.download_space_error);
            return;
        }
        Class<?> warning = null;
        // The preference defaults to true, so downloads count as Wi-Fi only until the user turns
        // the setting off. The network warning is checked first, so an xpk on mobile data shows
        // only the network screen.
        if (!noNetworkRemind && NetworkUtil.isMobileNetworkAvaliable(mContext)
                && PreferenceUtil.getBoolean(mContext, "checkbox_download_only_wifi", true)) {
            warning = ActivityWarningNetwork.class;
        } else if (asset.isXpk) {
            warning = ActivityWarningXpk.class;
        }
        if (warning != null) {
            Intent intent = new Intent(mContext, warning);
            intent.putExtra("detailed_asset", asset);
            // mContext is the application context, and starting an activity from a non-Activity
            // context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            // isUpdate only chooses whether the state names built in start begin with UPDATE or
            // INSTALL.
            assignDownload(asset, PackageInfoUtil.isTypeUpdate(asset.installed));
        }
    }

    /**
     * Starts (or queues) the download without further checks. A paused, ignored or failed
     * download of the package continues its row; otherwise a new row replaces the old one.
     */
    public void assignDownload(Asset asset, boolean isUpdate) {
        PackageInfos info = PackageInfos.getPackageInfo(mResolver, asset.pkgName);
        // A package with no entry gets a fresh one, so the rest of the method can rely on info
        // being non-null.
        if (info == null) {
            info = PackageInfos.createNew(mResolver, asset.pkgName, asset.name, asset.versionCode);
        }
        PackageState state = info.getState();
        // The order matters. An entry that is already downloading or waiting is left alone. resume
        // is tried only after that, and when it restarts the old row, nothing new is inserted.
        if (state.isDownloading() || state.isWaiting() || resume(info)) {
            return;
        }
        // Any older row is dropped before a new one is inserted, so each entry points at exactly
        // one row.
        if (info.getDownloadUri() != null) {
            mResolver.delete(info.getDownloadUri(), null, null);
        }
        // An incremental update fetches the patch; DownloadExtReceiver tells the kinds apart by suffix.
        boolean patch = asset.incrementUpdateSize > 0 && !TextUtils.isEmpty(asset.incrementUpdateDownloadUrl);
        String url = patch ? asset.incrementUpdateDownloadUrl : asset.apkUrl;
        // For example, an xpk always gets .xpk, even as a patch. A full apk gets .apk, a patch URL
        // ending in .diff keeps .diff, and any other patch URL gets .patch.
        String suffix = asset.isXpk ? ".xpk" : !patch ? ".apk" : url.endsWith(".diff") ? ".diff" : ".patch";
        // The path depends only on the package name and the suffix, so a new download of the same
        // package reuses the previous download's path.
        String path = MarketConstants.DEFAULT_DIR + "/apk/" + asset.pkgName + suffix;
        new File(path).delete(); // DownloadService resumes from any file already there
        // No status column is set here. start writes 190 or 198 right afterwards, and until then
        // the row matches none of the statuses DownloadService scans for.
        ContentValues values = new ContentValues();
        values.put("uri", url);
        values.put("title", asset.name);
        values.put("description", asset.iconUrl);
        values.put("notificationextras", asset.pkgName);
        values.put("_data", path);
        // The returned row URI is what setStatus, deletePackage and the DownloadService broadcasts
        // later address.
        info.setDownloadUri(mResolver.insert(Downloads.CONTENT_URI, values));
        info.setString(PackageInfos.APP_NAME, asset.name);
        info.setInt(PackageInfos.VERSION_CODE, asset.versionCode);
        // wasPaused is false, so a new row that has to wait becomes *_DOWNLOAD_WAIT rather than
        // the paused-wait state.
        start(info, isUpdate, false);
    }

    /** Continues a paused, wait-ignored or failed download; false when there is none to continue. */
    private boolean resume(PackageInfos info) {
        PackageState state = info.getState();
        // The prefix and the paused flag are read back from the enum name. For example,
        // UPDATE_DOWNLOADING_PAUSED_BY_USER resumes as an update with wasPaused true, while a
        // failed state has no PAUSED in its name. A false result from start makes assignDownload
        // go on to insert a new row.
        return (state.isDownloadingPaused() || state.isWaitingIgnored() || state.isDownloadFailed())
                && start(info, state.name().startsWith("UPDATE"), state.name().contains("PAUSED"));
    }

    /** Runs the row now, or lets it wait while MAX_RUNNING downloads run. False when the row is gone. */
    private boolean start(PackageInfos info, boolean isUpdate, boolean wasPaused) {
        // With two downloads counted, 2 >= 2 and this one waits. With one counted, it runs.
        boolean wait = PackageInfos.getDownloadingCount(mResolver) >= MAX_RUNNING;
        // setStatus fails when the row URI is missing or the row is gone. In that case the state
        // is left unchanged and false is returned.
        if (!setStatus(info, wait ? Downloads.Impl.STATUS_WAITING_LIMIT : Downloads.Impl.STATUS_PENDING)) {
            return false;
        }
        // For example, a user-paused install resumed while both slots are busy becomes
        // INSTALL_DOWNLOADING_PAUSED_WAIT. With a free slot it becomes INSTALL_DOWNLOADING.
        String suffix = !wait ? "_DOWNLOADING" : wasPaused ? "_DOWNLOADING_PAUSED_WAIT" : "_DOWNLOAD_WAIT";
        info.setState(PackageState.valueOf((isUpdate ? "UPDATE" : "INSTALL") + suffix));
        info.commitChange(mResolver);
        if (!wait) {
            // Only a running row needs the service. Status 198 is not among the statuses
            // DownloadService scans for, so a waiting row stays untouched there.
            GlobalUtil.startDownloadService(mContext);
        }
        return true;
    }

    private boolean setStatus(PackageInfos info, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Returns true only when a row URI exists and the provider changed at least one row.
        // Callers other than start ignore the result.
        return info.getDownloadUri() != null && mResolver.update(info.getDownloadUri(), values, null, null) > 0;
    }

    /** Pauses a running download: 197 by the user, else 196 (resumed on Wi-Fi). */
    private boolean pause(PackageInfos info, boolean byUser) {
        PackageState state = info.getState();
        // Only a downloading entry can pause here. A waiting entry is handled by ignoreWait
        // instead.
        if (!state.isDownloading()) {
            return false;
        }
        // Both statuses lie outside 190, 192 and 194, so the running thread's next conditional
        // write matches no row and the thread stops.
        setStatus(info, byUser ? Downloads.Impl.STATUS_PAUSED_BY_USER : Downloads.Impl.STATUS_QUEUED_FOR_WIFI);
        // For example, UPDATE_DOWNLOADING becomes UPDATE_DOWNLOADING_PAUSED_BY_USER, or
        // UPDATE_DOWNLOADING_PAUSED when the pause was not requested by the user.
        info.setState(PackageState.valueOf(state.name() + (byUser ? "_PAUSED_BY_USER" : "_PAUSED")));
        info.commitChange(mResolver);
        return true;
    }

    public void pause(String pkg, boolean byUser) {
        PackageInfos info = PackageInfos.getPackageInfo(mResolver, pkg);
        if (info != null && pause(info, byUser)) {
            // A slot has just been freed, so the longest-waiting entry may start now.
            startDownloadForWaits();
        }
    }

    /** Pauses the package whether it runs or waits. */
    public void exitPause(String pkg, boolean byUser) {
        // pause acts only on a downloading entry and ignoreWait only on a waiting one, so at most
        // one of the two calls changes the package.
        pause(pkg, byUser);
        ignoreWait(pkg);
    }

    public void restrartAllResumed(String pkg) {
        PackageInfos info = PackageInfos.getPackageInfo(mResolver, pkg);
        if (info != null) {
            resume(info);
        }
    }

    /** A waiting package stops waiting for a free slot (status 199, *_WAIT_IGNORE). */
    public void ignoreWait(String pkg) {
        PackageInfos info = PackageInfos.getPackageInfo(mResolver, pkg);
        if (info != null && info.getState().isWaiting()) {
            setStatus(info, Downloads.Impl.STATUS_WAITING_LIMIT_IGNORED);
            // For example, INSTALL_DOWNLOAD_WAIT becomes INSTALL_DOWNLOAD_WAIT_IGNORE. Status 199
            // keeps DownloadService off the row, and resume can continue it later.
            info.setState(PackageState.valueOf(info.getState().name() + "_IGNORE"));
            info.commitChange(mResolver);
        }
    }

    /** Removes the package's download: its row, its file and its PackageInfos entry. */
    public void cancel(String pkg) {
        deletePackage(pkg);
    }

    public void deletePackage(String pkg) {
        PackageInfos info = PackageInfos.getPackageInfo(mResolver, pkg);
        if (info == null) {
            return;
        }
        // The removal order is the downloaded file first, then the download row, then the
        // PackageInfos entry.
        File file = info.getDownloadedApk(mResolver);
        if (file != null) {
            file.delete();
        }
        if (info.getDownloadUri() != null) {
            mResolver.delete(info.getDownloadUri(), null, null);
        }
        PackageInfos.deletePackageInfo(mResolver, pkg);
        // info still holds the state read before the deletion, so removing a running download
        // frees a slot for a waiting one.
        if (info.getState().isDownloading()) {
            startDownloadForWaits();
        }
    }

    private int pauseAll(boolean byUser, boolean updatesOnly) {
        int count = 0;
        // Returns how many entries pause actually changed; an entry whose state changed since the
        // query fails pause's check. Unlike pause(String, boolean), this starts no waiting
        // download afterwards.
        PackageInfos[] infos = PackageInfos.getPackageInfoWithStates(mResolver, updatesOnly
                ? new PackageState[] { PackageState.UPDATE_DOWNLOADING }
                : new PackageState[] { PackageState.INSTALL_DOWNLOADING, PackageState.UPDATE_DOWNLOADING }, null);
        for (int i = 0; infos != null && i < infos.length; i++) {
            if (pause(infos[i], byUser)) {
                count++;
            }
        }
        return count;
    }

    /** Returns how many downloads were paused. */
    public int pauseAllDownloads(boolean byUser) {
        return pauseAll(byUser, false);
    }

    public void pauseAllUpdateDownloads(boolean byUser) {
        pauseAll(byUser, true);
    }

    /** By the user: every paused, wait-ignored or failed download; else those paused for the network. */
    public void resumeAllDownloads(boolean byUser) {
        PackageInfos[] infos = PackageInfos.getPackageInfoWithStates(mResolver, null, null);
        // Every returned entry is checked here. With byUser true, resume is tried on all of them,
        // and resume itself skips any entry that is not paused, wait-ignored or failed.
        for (int i = 0; infos != null && i < infos.length; i++) {
            PackageState state = infos[i].getState();
            // Without the user, only the plain *_PAUSED states, which pause sets when byUser is
            // false, are resumed. User-paused and failed entries stay as they are.
            if (byUser || state == PackageState.INSTALL_DOWNLOADING_PAUSED
                    || state == PackageState.UPDATE_DOWNLOADING_PAUSED) {
                resume(infos[i]);
            }
        }
    }

    public int getUpdateDownloadings() {
        return PackageInfos.getUpdateDownloadingCount(mResolver);
    }

    /** Starts the package that has waited longest, if a slot is free. */
    public void startDownloadForWaits() {
        PackageInfos info = PackageInfos.getOldestWaitPackage(mResolver);
        if (info != null) {
            PackageState state = info.getState();
            // If both slots are still taken, start puts the entry back to waiting, carrying over
            // the paused-wait flag from its state.
            start(info, state.name().startsWith("UPDATE"), state.isPausedWaiting());
        }
    }

    /** Drops download rows that no PackageInfos entry points at. */
    public void trimDatabase() {
        GlobalUtil.trimDownloadsDb(mContext);
    }
}
