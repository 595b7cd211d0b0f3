/*
 * Drives the client self-update prompt for one Activity. createDialog and prepareDialog follow the
 * Activity's numbered-dialog callbacks, and the dialog shows release notes and package sizes. Its
 * buttons, cancel and dismiss all post codes to a Handler built in the constructor. That Handler
 * either opens the update address in a browser for a mandatory update or schedules a download
 * through DownloadManager. It also counts ignores in preferences and finishes the Activity or
 * marks the upgrade step as done. iu_size is shared between the dialog and the download step.
 */
package com.evnelia.market.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.activity.ActivitySplash;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;

/**
 * 包装处理对话框消息
 *
 */
public class DialogHandler {
    /**
     * Handler message codes posted by the dialog buttons and dialog callbacks.
     */
    private static final int MSG_UPDATE = 100;
    private static final int MSG_CANCEL = 101;
    private static final int MSG_DISMISS = 102;
    private static final int MSG_EXIT = 104;

    private Handler mHandler;
    private Activity mActivity;
    /**
     * Incremental update size read from preferences when the dialog is created and read again by
     * startUpdate; while it is zero the download uses only the full package.
     */
    private int iu_size;

    /**
     * Mirrors the dialog's do-not-show checkbox and is read when an ignore is counted.
     */
    private boolean no_more_update = false;

    public DialogHandler(Activity activity) {
        mActivity = activity;
        // The no-argument Handler binds to the Looper of the constructing thread, so this class
        // has to be built on a thread with a Looper, such as the main thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final MarketApplication application = (MarketApplication) mActivity.getApplication();
                switch (msg.what) {
                    case MSG_UPDATE:
                        if (application.isSelfUpdateMust()) {
                            String address = application.getSelfUpdateUrl();
                            if (!address.startsWith("http://")
                                    && !address.startsWith("https://")) {
                                address = "http://" + address;
                            }
                            Uri uri = Uri.parse(address);
                            final Intent intent = new Intent(
                                    Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);
                        } else {
                            update(application.getSelfUpdateUrl());
                        }
                        break;
                    case MSG_CANCEL:
                        // 点了取消
                        int update_time = PreferenceUtil.getInt(
                                mActivity, "update_time", 0);
                        /**
                         * 点了不在显示
                         */
                        if (no_more_update) {
                            update_time = 3;
                        }
                        /**
                         * 记录忽略更新的次数
                         */
                        if (update_time <= 3) {
                            update_time++;
                            PreferenceUtil.putInt(
                                    mActivity, "update_time",
                                    update_time);
                        }
                        // Trace: a stored count of 2 becomes 3, is saved and shows the toast. With
                        // the checkbox ticked the count is forced to 3, saved as 4, and no toast
                        // appears. Counts above 3 are no longer written.
                        if (update_time == 3) {
                            GlobalUtil.shortToast(
                                    mActivity, R.string.no_more_update);
                        }
                        break;
                    case MSG_DISMISS: {
                        // 取消对话框
                        if (application.isSelfUpdateMust()) {
                            // For a mandatory update, dismissal finishes the Activity. The upgrade
                            // state is then recorded either way: the application flag for a user
                            // who is not a lead user, the splash flag otherwise.
                            mActivity.finish();
                        }
                        if (!application.getLeadUser()) {
                            application.setUpgradeFinish(true);
                        } else {
                            ActivitySplash.hasShowedDialog = true;
                        }
                    }
                    break;
                    case MSG_EXIT: // 退出应用
                        mActivity.finish();
                        break;
                }
            }
        };
    }

    /**
     * Returns the update dialog for C_DIALOG_ID and null for any other id.
     */
    public Dialog createDialog(int id) {
        switch (id) {
            case C_DIALOG_ID:
                return createClientUpdateDialog();
        }
        return null;
    }
    /**
     * Attaches cancel and dismiss messages so that cancelling counts as an ignore and any
     * dismissal runs the MSG_DISMISS handling; the dialog must be an AlertDialog for the cast to
     * succeed.
     */
    public void prepareDialog(int id, Dialog dialog) {
        switch (id) {
            case C_DIALOG_ID:
                setupClientUpdateDialog(dialog);
                break;
        }
    }
    private static final int C_DIALOG_ID = 100;
    private Dialog createClientUpdateDialog() {
        View content = LayoutInflater.from(mActivity).inflate(R.layout.update_content, null);
        MarketApplication application = (MarketApplication) mActivity
                .getApplication();
        String msg = application.getSelfUpdateMessage();
        // One leading newline in the release notes is removed so the text starts on the first
        // line.
        if (msg != null && msg.startsWith("\n")) {
            msg = msg.replaceFirst("\n", "");
        }
        ((TextView)content.findViewById(R.id.new_feature)).setText(msg);
        iu_size = PreferenceUtil.getInt(mActivity, "self_increment_update_size", 0);
        int ka_size = PreferenceUtil.getInt(mActivity, "self_complete_update_size", 0);
        String tk_size = Formatter.formatFileSize(mActivity, ka_size);
        // Sizes come from preferences in bytes. Example: with an incremental size of 2 MB and a
        // full size of 10 MB, the full size text goes through StringUtil.addStrikeSpan and the
        // incremental line shows 2 MB. With no incremental size only the full size line is filled.
        // With neither, both lines stay as laid out.
        if (iu_size > 0) {
            String txt = String.format(mActivity.getString(R.string.complete_package_size), tk_size);
            ((TextView) content.findViewById(R.id.complete_package_size)).setText(StringUtil.addStrikeSpan(txt, new String[]{tk_size}));
            ((TextView) content.findViewById(R.id.complete_package_size)).setVisibility(View.VISIBLE);
            ((TextView) content.findViewById(R.id.iu_package_size)).setText(String.format(
                    mActivity.getString(R.string.increment_update_size),
                    Formatter.formatFileSize(mActivity, iu_size)));
            ((TextView) content.findViewById(R.id.iu_package_size)).setVisibility(View.VISIBLE);
        } else if (ka_size > 0) {
            ((TextView) content.findViewById(R.id.complete_package_size)).setText(String.format(
                    mActivity.getString(R.string.apk_size), tk_size));
            ((TextView) content.findViewById(R.id.complete_package_size)).setVisibility(View.VISIBLE);
        }
        CheckBox cb_no_more_update = (CheckBox) content.findViewById(R.id.no_more_update);
        cb_no_more_update.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                no_more_update = isChecked;
            }
        });

        final DialogNormal dialog = new DialogNormal(mActivity);
        dialog.setTitle(R.string.update_or_not_dlg_title);
        dialog.setContentViews(content);

        dialog.setNegativeButtonListener(R.string.ignore, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignore posts MSG_CANCEL and Update posts MSG_UPDATE; the Handler does the work
                // later on its own thread.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CANCEL));
            }
        });

        dialog.setPositiveButtonListener(R.string.update, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE));
            }
        });

        return dialog;
    }
    private final void setupClientUpdateDialog(Dialog dialog) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        Message cntMsg = mHandler.obtainMessage(MSG_CANCEL);
        Message dMsg = mHandler.obtainMessage(MSG_DISMISS);
        alertDialog.setCancelMessage(cntMsg);
        alertDialog.setDismissMessage(dMsg);
    }
    /**
     * 更新最新客户端
     */
    protected void update(final String download_url) {

        // If a package record for this client exists and is downloading, only a toast is shown;
        // any other existing record is deleted before the new download is scheduled.
        PackageInfos pp = PackageInfos.getPackageInfo(mActivity
                .getContentResolver(), MarketConstants.PACKAGE_NAME_PNAME);
        if (pp != null) {
            PackageState status = pp.getState();
            if (PackageInfos.isStatusDownloading(status)) {
                GlobalUtil.longToast(mActivity, R.string.app_downloading);
                return;
            }
            DownloadManager dm = DownloadManager.getInstance(mActivity);
            dm.deletePackage(MarketConstants.PACKAGE_NAME_PNAME);
        }
        startUpdate(download_url);
    }


    private void startUpdate(String download_url) {

        Asset mAsset = new Asset();
        // These fields describe the client itself to DownloadManager. The incremental URL and size
        // are added only when iu_size is positive, with an empty URL when none is stored.
        mAsset.id = 9999;
        mAsset.apkUrl = download_url;
        mAsset.pkgName = MarketConstants.PACKAGE_NAME_PNAME;
        mAsset.name = mActivity.getString(R.string.app_name);
        mAsset.installed = 2;
        if (iu_size > 0) {
            mAsset.incrementUpdateSize = iu_size;
            mAsset.incrementUpdateDownloadUrl = PreferenceUtil.getString(mActivity, "self_increment_update_url", "");
        }
        DownloadManager.getInstance(mActivity).scheduleDownload(mAsset);
    }
}
