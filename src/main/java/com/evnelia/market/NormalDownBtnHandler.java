/*
 * Decides how a list item's action button looks for an app package, and carries out the action
 * when such a button is tapped. setupDownloadBtnStatus either reuses an Infos snapshot from
 * NormalDownloadBtnInfoCache or builds a new one through getAssetInfos. It stores the snapshot on
 * asset.mInfos, and setView then styles the ViewHolder from it and writes a "position-tag" string
 * onto the operation button. handleListItemBtnClick takes an action string, many of whose values
 * match those tags, and first drops the package's cache entry so the next bind rebuilds the
 * snapshot. It then dispatches to the download, update, install, pause, continue, open, ignore or
 * detail flows.
 */
package com.evnelia.market;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.iu.util.InstallUtil;
import com.evnelia.market.iu.util.Util;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.model.ViewHolder;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.SQLUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.util.UpdateUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class NormalDownBtnHandler {
    private static final String TAG = "NormalDownBtnHandler";

    public static void setupDownloadBtnStatus(final Context context, int position, Asset asset, View sHolder) {
    }

    /**
     * Sets asset.mInfos, then redraws the row. A cached snapshot is reused only when its state is
     * not downloading. A cache miss or a downloading state goes through getAssetInfos, which also
     * rewrites the cache entry. Any exception is logged and swallowed, so one bad item does not
     * stop the list from binding.
     */
    public static void setupDownloadBtnStatus(final Context context, int position, Asset asset, ViewHolder holder) {
        try {
            Infos infos = NormalDownloadBtnInfoCache.getInstance().get(asset.pkgName);
            if (infos == null) {
                asset.mInfos = getAssetInfos(context, asset, holder);
            } else if (PackageInfos.isStatusDownloading(infos.mPackageState)) {
                asset.mInfos = getAssetInfos(context, asset, holder);
            } else {
                asset.mInfos = infos;
            }
            // setView reads only asset.mInfos, so mInfos must be assigned before this call on
            // every path above.
            setView(context, asset, position, holder);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "setupDownloadBtnStatus e=" + e.getMessage());
        }
    }

    /**
     * Builds a fresh snapshot from the recorded package state, the bytes downloaded so far and the
     * installed package's version code, and caches it under the package name before returning it.
     */
    private static Infos getAssetInfos(Context context, Asset asset, ViewHolder holder) {
        Infos infos = new Infos();
        String pkgName = asset.pkgName;
        // For a package that isUpdate flags as a WLAN leisure app, the recorded state is never
        // read, so it falls through to INITIAL below.
        boolean isWlanLeisureApp = UpdateUtil.isWlanLeisureApp(context, pkgName);
        int versionCode = asset.versionCode;
        PackageState packageState = null;
        if (!isWlanLeisureApp) {
            // In the downloaded list only an installing state is kept. Every other state,
            // including null, becomes INITIAL, so rows there show install, open or update rather
            // than download progress.
            if ("downloadedList".equals(holder.listType)) {
                packageState = PackageInfos.getPackageState(context, pkgName);
                if (packageState == null || ((packageState != null && !packageState.isInstalling()))) {
                    packageState = PackageState.INITIAL;
                }
            } else {
                packageState = PackageInfos.getPackageState(context, pkgName);
            }
        }
        if (packageState == null) {
            packageState = PackageState.INITIAL;
        }
        Log.v(TAG, "getAssetInfos packageState=" + packageState + " /" + pkgName + " /" + asset.name);
        // Progress and byte text are computed only for states that can have a partial download.
        // Other states keep progress 0 and current "0".
        if (packageState.isDownloadingPaused() || packageState.isWaitingIgnored() || packageState.isDownloadFailed() || packageState.isDownloading() || packageState.isWaiting()) {
            long currentSize = NormalDownloadHandler.getDownloadBytes(context, pkgName);
            if (asset.size > 0) {
                // Uses float division and then truncates. For example, 3,000,000 bytes of
                // 12,000,000 gives 0.25 × 100 = 25. When asset.size is 0 or negative the division
                // is skipped and progress stays 0.
                infos.progress = (int) ((float) currentSize / (float) asset.size * 100);
            }
            Log.v(TAG, "currentSize=" + currentSize + " /" + infos.progress + " /" + infos.progress);
            // With zero bytes downloaded, current keeps its default "0", which setView shows as
            // the numerator of the "current/total" text.
            if (currentSize > 0) {
                infos.current = Formatter.formatFileSize(context, currentSize);
            }
        }
        infos.mPackageState = packageState;
        try {
            // getPackageInfo throws when the package is not installed. The empty catch then leaves
            // isUpdate and isInstall false. For example, an asset versionCode of 12 against an
            // installed 10 gives isUpdate true and isInstall true.
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
            infos.isUpdate = versionCode > pi.versionCode;
            infos.isInstall = (pi.versionCode > 0);
        } catch (Exception e) {
        }

        // The cache is written on every call, so a later bind in a non-downloading state can skip
        // this work until handleListItemBtnClick removes the entry.
        NormalDownloadBtnInfoCache.getInstance().put(pkgName, infos);
        return infos;
    }

    /**
     * Resets the views that every state branch relies on, because a ViewHolder can carry settings
     * from a previous row. It restores the operation text colour and hides the pause tip, then
     * applies a per-list-type baseline. A list type not named here gets only the colour and
     * pause-tip reset.
     */
    private static void initView(Context context, ViewHolder holder) {
        holder.operation.setTextColor(Color.rgb(26, 193, 255));
        holder.pause_tip.setVisibility(View.GONE);
        if (TextUtils.isEmpty(holder.listType)) {
            holder.pbProgress.setVisibility(View.GONE);
            holder.size.setVisibility(View.INVISIBLE);
        } else if (holder.listType.equals("feature")) {
            // Feature rows get a left margin on the size view; the paused and downloading branches
            // in setView later set it back to 0.
            setLeft(holder.size, context.getResources().getDimensionPixelOffset(R.dimen.size_margin_starleft), holder.listType);
            holder.size.setVisibility(View.VISIBLE);
            holder.pbProgress.setVisibility(View.GONE);
        } else if (holder.listType.equals("app.list.rank")) {
            holder.pbProgress.setVisibility(View.GONE);
            setLeft(holder.thumbnail, context.getResources().getDimensionPixelOffset(R.dimen.top_img_margin_left), holder.listType);
        } else if (holder.listType.equals("downloadingList")) {
            holder.pbProgress.setVisibility(View.VISIBLE);
            holder.descripTV.setVisibility(View.GONE);
            holder.version.setVisibility(View.GONE);
        } else if (holder.listType.equals("downloadedList")) {
            holder.size.setVisibility(View.GONE);
            holder.version.setVisibility(View.VISIBLE);
        } else if (holder.listType.equals("app.list.topic")) {
            holder.pbProgress.setVisibility(View.GONE);
            holder.size.setVisibility(View.VISIBLE);
        } else if (holder.listType.equals("app.list.game")) {
            holder.pbProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses one branch by package state, testing in this order: INITIAL, then paused,
     * waiting-ignored or failed, then downloading, installing, downloaded-waiting, waiting, and
     * finally everything else. The first match wins. Each branch sets the button look and a tag
     * naming the action a tap should trigger. After the branches, two list types override the
     * result.
     */
    public static void setView(Context context, Asset asset, int position, ViewHolder holder) {

        String pkgName = asset.pkgName;
        PackageState packageState = asset.mInfos.mPackageState;
        boolean isInstall = asset.mInfos.isInstall;
        boolean isUpdate = asset.mInfos.isUpdate;
        String tag = null;
        Log.v(TAG, "setupDownloadBtnStatus packageState=" + packageState + "/"
                + asset.name + " /" + holder.listType);

        initView(context, holder);
        // In the INITIAL state, an available update wins over installed, and installed wins over
        // not installed, giving the update, open or download tags.
        if (packageState == PackageState.INITIAL) {
            holder.pbProgress.setVisibility(View.GONE);
            holder.descripTV.setVisibility(View.VISIBLE);
            if (isUpdate) {
                //可升级
                holder.operation.setBackgroundResource(R.drawable.ty_btn_update);
                holder.operation.setText(R.string.update);
                Log.v(TAG, "size=" + asset.size + " isUpdate=" + isUpdate + "/" + holder.listType);
                if (!TextUtils.isEmpty(holder.listType) && holder.listType.equals("updateList")) {
                    Log.v(TAG,"flag="+asset.ignoredFlg+" v="+asset.versionNew);
                    holder.size.setVisibility(View.VISIBLE);
                    holder.size.setText(context.getString(R.string.UMNewVersion) + " V" + asset.versionNew);
                }
                tag = "update";
                // The downloaded list uses its own tag so a tap goes through the downloaded_update
                // path, which does not re-download.
                if (!TextUtils.isEmpty(holder.listType) && holder.listType.equals("downloadedList")) {
                    tag = "downloaded_update";
                }
            } else if (isInstall) {
                holder.operation.setBackgroundResource(R.drawable.ty_btnselector_white);
                holder.operation.setText(R.string.launch);
                tag = "open";
            } else {
                //未安装
                holder.operation.setBackgroundResource(R.drawable.ty_btnselector_white);
                holder.operation.setText(R.string.install);
                tag = "download";
            }
        } else if (packageState.isDownloadingPaused() || packageState.isWaitingIgnored() || packageState.isDownloadFailed()) {
            //下载失败[重试]
            holder.operation.setText(R.string.btn_continue);
            // Paused, waiting-ignored and failed downloads all get the same continue button and
            // the last known progress.
            final int progress = asset.mInfos.progress;
            Log.v(TAG, "sth happened progress=" + progress);
            holder.operation.setBackgroundResource(R.drawable.ty_btn_continue);
            // Black text overrides the blue set in initView. The next bind restores blue, because
            // initView runs first on every call.
            holder.operation.setTextColor(Color.BLACK);
            holder.operation.setText(R.string.continuedownload);
            holder.pbProgress.setVisibility(View.VISIBLE);
            holder.pause_tip.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(holder.listType)) {
                if (holder.listType.equals("feature")) {
                    setLeft(holder.size, 0, holder.listType);
                } else if (holder.listType.equals("downloadingList")) {
                } else if (holder.listType.equals("unget_gift")) {
                }
            }
            holder.size.setVisibility(View.VISIBLE);
            // Shows bytes done over total size, for example "0/12 MB" when nothing has been
            // downloaded yet, because current defaults to "0".
            holder.size.setText(asset.mInfos.current + "/" + Formatter.formatFileSize(context, asset.size));

            holder.version.setVisibility(View.GONE);
            holder.count.setVisibility(View.GONE);
            holder.descripTV.setVisibility(View.INVISIBLE);
            holder.leftOperation.setVisibility(View.GONE);
            // Progress is 0 to 100 when downloaded bytes do not exceed asset.size; it comes from
            // the float calculation in getAssetInfos.
            holder.pbProgress.setProgress(progress);
            tag = "continue";
        } else if (packageState.isDownloading()) {
            //正在下载
            //竖直列表中间显示大小，以及在size显示已下载的大小
            //右边显示下载暂停
            final int progress = asset.mInfos.progress;
            Log.v(TAG, "isDownloading progress=" + progress);
            holder.operation.setBackgroundResource(R.drawable.ty_btn_pause);
            holder.operation.setText(R.string.pausedownload);
            holder.pbProgress.setVisibility(View.VISIBLE);

            holder.descripTV.setVisibility(View.INVISIBLE);
            Log.v(TAG, "holder.listType=" + holder.listType);
            // Untyped lists skip the size text, which matches initView hiding the size view when
            // listType is empty.
            if (!TextUtils.isEmpty(holder.listType)) {
                if (holder.listType.equals("feature")) {
                    setLeft(holder.size, 0, holder.listType);
                } else if (holder.listType.equals("downloadingList")) {
                } else if (holder.listType.equals("unget_gift")) {
                } else if (holder.listType.equals("updateList")) {
                }
                // Every typed list shows the byte text; the empty branches above only leave the
                // feature margin change to that one type.
                holder.size.setVisibility(View.VISIBLE);
                holder.size.setText(asset.mInfos.current + "/" + Formatter.formatFileSize(context, asset.size));
            }
            holder.count.setVisibility(View.GONE);
            holder.leftOperation.setVisibility(View.GONE);
            holder.pbProgress.setProgress(progress);
            tag = "pause";
        } else if (packageState.isInstalling()) {
            // This branch never assigns tag, so unless the activity-list block below sets one, the
            // button tag ends as "position-empty".
            holder.operation.setText(R.string.installing);
            holder.operation.setBackgroundResource(R.drawable.ty_btnselector_white);
            holder.pbProgress.setVisibility(View.GONE);
            holder.descripTV.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(holder.listType) && holder.listType.equals("updateList")) {
                holder.leftOperation.setVisibility(View.GONE);
                holder.size.setText(context.getString(R.string.UMNewVersion) + " V" + asset.versionNew);
            }
        } else if (packageState.isDownloadedWaiting()) {
            // 下载完成, 没有启动的安装， 状态可安装
            holder.leftOperation.setVisibility(View.GONE);
            // A downloaded-waiting state is trusted only if its package record and downloaded APK
            // file still exist.
            PackageInfos info = PackageInfos.getPackageInfo(context.getContentResolver(), pkgName);
            if (info == null) {
                Log.v(TAG, "isDownloadedWaiting packageInfos null");
                holder.pbProgress.setVisibility(View.GONE);
                // This early return skips the list-type overrides and the setTag at the end, so
                // the button keeps the tag from its previous bind.
                return;
            }
            File file = info.getDownloadedApk(context.getContentResolver());
            if (file != null && file.exists()) {
                Log.v(TAG, "packageInfos downloadedFile exists");
                holder.pbProgress.setVisibility(View.GONE);
                // UPDATE_WAIT shows the update style; any other downloaded-waiting state shows
                // install. Both states use the install tag.
                if (packageState.equals(PackageState.UPDATE_WAIT)) {
                    holder.operation.setText(R.string.update);
                    holder.operation.setBackgroundResource(R.drawable.ty_btn_update);
                } else {
                    holder.operation.setText(R.string.install);
                    holder.operation.setBackgroundResource(R.drawable.ty_btnselector_white);
                }
                holder.descripTV.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(holder.listType)) {
                    if (holder.listType.equals("updateList")) {
                        holder.size.setVisibility(View.VISIBLE);
                        holder.size.setText(context.getString(R.string.UMNewVersion) + " V" + asset.versionNew);
                        holder.operation.setVisibility(View.VISIBLE);
                        holder.count.setVisibility(View.GONE);
                    } else if (holder.listType.equals("downloadingList")) {
                        holder.count.setVisibility(View.GONE);
                    } else if (holder.listType.equals("downloadedList")) {
                        holder.count.setVisibility(View.GONE);
                    } else {
                        holder.count.setVisibility(View.VISIBLE);
                        // List types not named above show the asset's size string and count view
                        // in place of the version line.
                        holder.size.setText(asset.sizeStr);
                        holder.size.setVisibility(View.VISIBLE);
                    }
                }
                tag = "install";
            } else {
                //删除 packageInfos
                Log.v(TAG, "packageInfos downloadedFile not exists");
                // The record points at a missing file, so it is deleted and the in-memory state
                // reset to INITIAL. The download tag then makes a tap start a new download.
                PackageInfos.deletePackageInfo(context.getContentResolver(), asset.pkgName);
                asset.mInfos.mPackageState = PackageState.INITIAL;
                tag = "download";

                Uri uri = info.getDownloadUri();
                Log.v(TAG, "uri=" + uri);
                // A download URI under this app's own download provider authority is left alone;
                // any other non-null URI is deleted through the content resolver.
                if (uri != null && !uri.toString().startsWith("content://com.evnelia.market.download")) {
                    context.getContentResolver().delete(uri, null, null);
                }
            }
        } else if (packageState.isWaiting()) {
            //等待稍侯
            holder.operation.setBackgroundResource(R.drawable.ty_btnselector_white);
            // A queued download uses the pause tag, so a tap pauses it through the same path as an
            // active download.
            holder.operation.setText(R.string.download_status_waiting_limit);
            holder.pbProgress.setVisibility(View.VISIBLE);
            holder.count.setVisibility(View.GONE);
            holder.descripTV.setVisibility(View.INVISIBLE);
            holder.leftOperation.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(holder.listType)) {
                holder.size.setVisibility(View.VISIBLE);
                holder.size.setText(asset.mInfos.current + "/" + Formatter.formatFileSize(context, asset.size));
                if (holder.listType.equals("updateList")) {
                    holder.version.setVisibility(View.GONE);
                } else if (holder.listType.equals("downloadingList")) {
                }
            }
            int progress = asset.mInfos.progress;
            holder.size.setVisibility(View.VISIBLE);
            holder.pbProgress.setProgress(progress);
            tag = "pause";
        } else {
            // Any state not matched above is shown as installable, or as updatable when isUpdate
            // is set, and uses the download tag.
            holder.pbProgress.setVisibility(View.GONE);
            if (isUpdate) {
                holder.size.setVisibility(View.VISIBLE);
                holder.size.setText(context.getString(R.string.UMNewVersion) + " V" + asset.versionNew);
                holder.descripTV.setVisibility(View.VISIBLE);
                holder.operation.setBackgroundResource(R.drawable.ty_btn_update);
                holder.operation.setText(R.string.update);
            } else {
                holder.operation.setBackgroundResource(R.drawable.ty_btnselector_white);
                holder.operation.setText(R.string.install);
            }
            tag = "download";
        }

        // Activity lists override the state result. The tag == "open" checks compare identity,
        // which holds here because tag is only ever assigned string literals, and equal literals
        // are the same interned object.
        if ("app.list.tyactivity".equals(holder.listType)) {
            if (asset.activityType == 0) {
                holder.operation.setBackgroundResource(R.drawable.ty_btnselector_white);
                // A logged-in account with an installed app whose effectType is 8 and isEffect is
                // 0 gets the launch_effect label while keeping the open tag.
                if (Account.getInstance(context).isAccountLogin()
                        && tag == "open" && asset.effectType == 8 && asset.isEffect == 0) {
                    holder.operation.setText(R.string.launch_effect);
                } else if (packageState.isInstalling()) {
                    holder.operation.setText(R.string.installing);
                } else {
                    // For activityType 0, every other case except installing becomes gofind,
                    // replacing both the label and the tag chosen above.
                    holder.operation.setText(R.string.gofind);
                    tag = "gofind";
                }
            } else if (asset.activityType == 1) {
                if (Account.getInstance(context).isAccountLogin()
                        && tag == "open" && asset.effectType == 8 && asset.isEffect == 0) {
                    holder.operation.setText(R.string.launch_effect);
                }
            }
        } else if ("recentInstalledList".equals(holder.listType)) {
            // Recently installed rows always show the open layout with uninstall text, whatever
            // the package state is.
            holder.uninstallOperation.setText(R.string.uninstall);
            holder.listType = "recentInstalledList";
            holder.pbProgress.setVisibility(View.GONE);
            holder.size.setVisibility(View.GONE);
            holder.descripTV.setVisibility(View.VISIBLE);
            holder.descripTV.setText(asset.sizeStr);
            holder.version.setVisibility(View.VISIBLE);
            holder.version.setText(context.getResources().getString(R.string.version) + " V" + asset.version);
            holder.count.setVisibility(View.GONE);
            holder.operation.setBackgroundResource(R.drawable.ty_btnselector_white);
            holder.operation.setTextColor(Color.rgb(26, 193, 255));
            holder.operation.setText(R.string.launch);
            holder.pause_tip.setVisibility(View.GONE);
            tag = "open";
        }

        Log.v(TAG, "tag=" + tag);
        // A position of -1 leaves the button tag untouched. Otherwise position 3 with tag
        // "continue" gives "3-continue", and a null tag gives "3-empty".
        if (position != -1) {
            holder.operation.setTag(position + "-" + (tag == null ? "empty" : tag));
        }
    }

    /**
     * Makes the view visible, then sets its left margin. For feature rows it replaces the layout
     * params with new WRAP_CONTENT LinearLayout params. For rank rows it edits the existing
     * RelativeLayout params in place. A cast failure is caught and printed, and other types get
     * only the visibility change.
     */
    private static void setLeft(View view, int left, String type) {
        view.setVisibility(View.VISIBLE);
        try {
            if (type.equals("feature")) {
                LinearLayout.LayoutParams layout_l = new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                layout_l.leftMargin = left;
                view.setLayoutParams(layout_l);
            } else if (type.equals("app.list.rank")) {
                RelativeLayout.LayoutParams layout_l = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layout_l.leftMargin = left;
                view.setLayoutParams(layout_l);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the effect of a row button. The cache entry is removed first so the next
     * setupDownloadBtnStatus call rebuilds the snapshot from storage rather than showing the
     * pre-tap state.
     */
    public static void handleListItemBtnClick(Context context, Handler handler, Asset asset, String action, int position,
                                              Page page, String activityType) {
        Log.v(TAG, "handleListItemBtnClick action=" + action + " name=" + asset.name + " position=" + position + " activityType " + activityType);
        NormalDownloadBtnInfoCache.getInstance().remove(asset.pkgName);
        // A download needs mounted external storage. It proceeds only when
        // SQLUtil.apkFileAlreadExist returns false for this asset.
        if (StringUtil.equals(action, "download")) {
            //点击[下载]
            if (!

                    Environment.getExternalStorageState().

                            equals(Environment.MEDIA_MOUNTED)) {
                GlobalUtil.longToast(context, context.getString(R.string.u_mode_tip));
            } else if (!SQLUtil.

                    apkFileAlreadExist(context, handler, asset)

                    ) {
                // Logs the install event, then the state-4 report. A parentTopicId of -1 sends an
                // empty id; otherwise the topic id is sent as text.
                addCountEvent(context, "KEY_INSTALL", asset);
                if (asset.parentTopicId == -1) {
                    addTYCount(context, asset.pkgName, asset.versionCode, 4,
                            handler, activityType, "");
                } else {
                    addTYCount(context, asset.pkgName, asset.versionCode, 4,
                            handler, activityType, String.valueOf(asset.parentTopicId));
                }
                asset.installed = 0;
                Log.d(TAG, "handleListItemBtnClick installed=" + asset.installed);
                if (
                        NetworkUtil.isNetworkAvailable(context))

                {
                    // Without a network only a toast is shown. With one, the download page is
                    // recorded from the page and position, the download is scheduled, and message
                    // 106 is sent to the handler.
                    GlobalUtil.noticeForDownloadLargeApp(context, asset);
                    asset.downloadPage = Page.getDownloadPage(page, position);
                    DownloadManager.getInstance(context).scheduleDownload(asset);
                    if (handler != null)
                    {
                        handler.sendEmptyMessage(106);
                    }
                } else
                {
                    GlobalUtil.shortToast(context, R.string.download_network_error);
                }
            }
        } else if (StringUtil.equals(action, "update"
        ))

        {
            // An update uses the same storage and existing-APK checks as a download, but reports
            // state 2 and clears the package's WLAN leisure record first.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                GlobalUtil.longToast(context, context.getString(R.string.u_mode_tip));
            } else if (!SQLUtil.

                    apkFileAlreadExist(context, handler, asset)

                    ) {
                addCountEvent(context, "KEY_INSTALL", asset);
                if (asset.parentTopicId == -1) {
                    addTYCount(context, asset.pkgName, asset.versionCode, 2,
                            handler, activityType, "");
                } else {
                    addTYCount(context, asset.pkgName, asset.versionCode, 2,
                            handler, activityType, String.valueOf(asset.parentTopicId));
                }
                UpdateUtil.deleteOneWlanLeisureObject(context.getContentResolver(), asset.pkgName);
                if (
                        NetworkUtil.isNetworkAvailable(context))

                {
                    GlobalUtil.noticeForDownloadLargeApp(context, asset);
                    Log.i(TAG, "signatureChecked " + asset.signatureChecked);
                    asset.downloadPage = Page.getDownloadPage(page, position);
                    // installed is set to 2 and the request goes through InstallUtil rather than
                    // scheduleDownload. No 106 message is sent on this path.
                    asset.installed = 2;
                    InstallUtil.addDownloadAndInstallRequest(context, asset);
                } else
                {
                    GlobalUtil.shortToast(context, R.string.update_network_error);
                }
            }

        } else if (StringUtil.equals(action, "install"
        ))

        {
            //点击[安装]
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                GlobalUtil.longToast(context, context.getString(R.string.u_mode_tip));
            } else if (!SQLUtil.

                    apkFileAlreadExist(context, handler, asset)

                    ) {
                // An install clears the WLAN leisure record, starts installation, and sends
                // message 106 after 1200 ms rather than at once.
                UpdateUtil.deleteOneWlanLeisureObject(context.getContentResolver(), asset.pkgName);
                GlobalUtil.startInstall(context, asset.pkgName);
                if (handler != null)
                    handler.sendEmptyMessageDelayed(106, 1200);

            }

        } else if (StringUtil.equals(action, "uninstall"
        ))

        {
            //点击[卸载]
            GlobalUtil.startUninstallActivity(context, null, asset.pkgName);

        } else if (StringUtil.equals(action, "ignore"
        ))

        {
            //点击[忽略]
            try
            {
                // Only a WLAN leisure app has its download package and record deleted. Any
                // exception there is printed, so the package is still marked ignored below.
                if (UpdateUtil.isWlanLeisureApp(context, asset.pkgName))
                {
                    DownloadManager.getInstance(context).deletePackage(asset.pkgName);
                    UpdateUtil.deleteOneWlanLeisureObject(context.getContentResolver(), asset.pkgName);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            IgnoredPkgsInfo.updateIgnoredTab(context, asset.pkgName, true);
        } else if (StringUtil.equals(action, "unignore"
        ))

        {
            //点击[取消忽略]
            IgnoredPkgsInfo.updateIgnoredTab(context, asset.pkgName, false);

        } else if (StringUtil.equals(action, "pause"
        ))

        {
            //点击[暂停]
            Log.i(TAG, "pause downState " + asset.downState);
            // Pauses by package name and sends 106 so the caller can refresh the row.
            DownloadManager.getInstance(context).pause(asset.pkgName, true);
            if (handler != null)
                handler.sendEmptyMessage(106);

        } else if (StringUtil.equals(action, "continue"
        ))

        {
            //点击[继续]
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                GlobalUtil.longToast(context, context.getString(R.string.u_mode_tip));
            } else if (NetworkUtil.

                    isNetworkAvailable(context)

                    )

            {
                // A continue checks storage and network but not the existing-APK check used by
                // download and update, and it calls scheduleDownload with false.
                DownloadManager.getInstance(context).scheduleDownload(asset, false);
                if (handler != null)
                {
                    handler.sendEmptyMessage(106);
                }

            } else
            {
                GlobalUtil.shortToast(context, R.string.network_unavailable);
            }
        } else if (StringUtil.equals(action, "open"
        ))

        {
            //点击 [打开]
            Log.v(TAG, "open");
            // An open reports state 8 with the same topic-id rule as download, then launches the
            // app.
            if (asset.parentTopicId == -1) {
                addTYCount(context, asset.pkgName, asset.versionCode, 8,
                        handler, activityType, "");
            } else {
                addTYCount(context, asset.pkgName, asset.versionCode, 8,
                        handler, activityType, String.valueOf(asset.parentTopicId));
            }
            Util.openApp(context, asset.pkgName);

        } else if (StringUtil.equals(action, "detail"
        ))

        {
            //点击[详情]
            Log.v(TAG, "detail");
            // Detail requires a network. The page passed on is the one Page.getPageItem resolves
            // for this position.
            if (!NetworkUtil.isNetworkAvailable(context)) {
                GlobalUtil.shortToast(context, R.string.retry_failed);
            } else {
                GlobalUtil.startDetailActivity(context, asset, Page.getPageItem(page, position).getPage(),activityType);
            }

        } else if (StringUtil.equals(action, "downloaded_update"
        ))

        {
            // With storage mounted, this clears the WLAN leisure record and calls
            // apkFileAlreadExist without using its result.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                GlobalUtil.longToast(context, context.getString(R.string.u_mode_tip));
            } else
            {
                UpdateUtil.deleteOneWlanLeisureObject(context.getContentResolver(), asset.pkgName);
                SQLUtil.apkFileAlreadExist(context, handler, asset);
            }
        }
    }

    /**
     * Reports the package, its version code as text, the given state code and the fixed value 888
     * to ClientLogger, together with the action code and id.
     */
    private static void addTYCount(Context context, String pkg, int versionCode, int state, Handler handler,
                                   String actioncode, String acitonid) {
        ClientLogger.addDownloadStateLogToTY(context, pkg,
                String.valueOf(versionCode), state,
                888, handler, actioncode, acitonid);
    }

    /**
     * Sends an event keyed by key carrying pkgName and apkName. A context that implements
     * ICountInfo is also passed as that interface.
     */
    private static void addCountEvent(Context context, String key, Asset asset) {
        HashMap<String, String> map = new HashMap<>();
        map.put("pkgName", asset.pkgName);
        map.put("apkName", asset.name);
        if (context instanceof ICountInfo) {
            CountUtils.onEvent(context, key, map, (ICountInfo) context);
        } else {
            CountUtils.onEvent(context, key, map);
        }
    }

    /**
     * A serializable per-package snapshot shared by getAssetInfos, setView and the cache. The
     * defaults (INITIAL, not installed, current "0", progress 0) describe a package with no
     * recorded download.
     */
    public static class Infos implements Serializable {
        private static final long serialVersionUID = 1L;
        public PackageState mPackageState = PackageState.INITIAL;
        public boolean isUpdate;
        public boolean isInstall;
        /**
         * Default "0" keeps the byte text as "0/total" rather than showing null when no bytes are
         * downloaded.
         */
        public String current = "0";
        public int progress;
    }
}
