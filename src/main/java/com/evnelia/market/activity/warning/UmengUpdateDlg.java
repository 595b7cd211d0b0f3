/*
 * Shows an update prompt built from an UpdateResponse: the version, a size, the trimmed change log
 * and an optional "ignore this version" checkbox. The constructor only stores its inputs, and
 * onCreate inflates and fills the views, so the button and spacer getters return null until the
 * dialog has been created. onClick decides the outcome. It either installs a file that is already
 * downloaded or starts a download, then may post message 4 to the caller's Handler, applies any
 * ignore choice and usually dismisses. Whether a Handler was passed also decides whether the
 * checkbox row is visible.
 */
package com.evnelia.market.activity.warning;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;

import java.io.File;

public class UmengUpdateDlg extends Dialog implements View.OnClickListener {

    private Button mInstallButton;
    private Button mCancelButton;
    private OnOkListener mOkListener;
    private UmengUpdateDlg.OnCancelListener mCancelListener;

    private TextView mTitleView;
    private View mMiddleSpace;

    private Context mContext;

    private UpdateResponse mUpdateResponse;

    /**
     * Mirrors the checkbox and is read only when a button is clicked, so ticking it does nothing
     * until then.
     */
    private boolean mIsIgnore = false;

    /**
     * Together with a non-null mFile, this selects the install-the-file path in onClick instead of
     * the download path.
     */
    private boolean mIsDownloaded = false;

    private File mFile;

    /**
     * What this code means is left to whoever owns mHandler; it is posted after Cancel and after
     * most Install outcomes.
     */
    private final int MSG_GOTO_MAIN = 4;

    /**
     * When null, the ignore checkbox is hidden and no message is ever posted.
     */
    private Handler mHandler;

    public UmengUpdateDlg(Context context, Handler iHandler, UpdateResponse updateInfo,
            boolean isDownloaded, File file) {
        // override default dialog theme
        super(context, R.style.Theme_Dialog_Warning);

        this.mUpdateResponse = updateInfo;
        this.mContext = context;
        this.mHandler = iHandler;
        mFile = file;

        mIsDownloaded = isDownloaded;
    }

    public Button getOkButton() {
        return mInstallButton;
    }

    public Button getCancelButton() {
        return mCancelButton;
    }

    public View getMiddleSpace() {
        return mMiddleSpace;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalUtil.setStartFromActivity();

        setContentView(R.layout.ty_umeng_update_dialog);

        // Outside touches and the back key are both disabled, so the user can only leave through
        // the two buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        mTitleView = (TextView) findViewById(R.id.dlg_title);
        mTitleView.setText(R.string.update);

        TextView lastedVersionContentTV = (TextView) findViewById(R.id.id_lasted_version_content);
        lastedVersionContentTV.setText(mUpdateResponse.version);

        TextView lastedVersionSizeTV = (TextView) findViewById(R.id.id_lasted_version_size_content);
        // When delta is set the shown size comes from size, otherwise from target_size.
        if (mUpdateResponse.delta) {
            lastedVersionSizeTV.setText(FileUtil.getFileSizeDescription(mUpdateResponse.size));
        } else {
            lastedVersionSizeTV.setText(FileUtil.getFileSizeDescription(mUpdateResponse.target_size));
        }

        TextView updateContent = (TextView) findViewById(R.id.id_update_content_content);
        // updateLog must be non-null here or trim() throws.
        updateContent.setText(mUpdateResponse.updateLog.trim());

        // 是否忽略本次更新选择
        RelativeLayout checkBoxRelativeLayout = (RelativeLayout) findViewById(R.id.dlg_check_options);
        CheckBox checkBox = (CheckBox) findViewById(R.id.id_update_ignor_checkbox);
        // The ignore option is offered only to callers that supply a Handler.
        if (mHandler == null) {
            checkBoxRelativeLayout.setVisibility(View.GONE);
        } else {
            checkBoxRelativeLayout.setVisibility(View.VISIBLE);
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                mIsIgnore = isChecked;

            }
        });

        mInstallButton = (Button) findViewById(R.id.dlg_btn_install);
        mInstallButton.setTextColor(Color.BLACK);
        mInstallButton.setText(R.string.install);
        mInstallButton.setOnClickListener(this);

        mCancelButton = (Button) findViewById(R.id.dlg_btn_cancel);
        mCancelButton.setText(R.string.cancel);
        mCancelButton.setOnClickListener(this);
        mCancelButton.setTextColor(Color.BLACK);

        mMiddleSpace = findViewById(R.id.dlg_middle_space);
    }

    @Override
    public void onClick(View view) {
        // Stays true unless the install path has to keep the dialog open.
        boolean isDismiss = true;
        switch (view.getId()) {
            case R.id.dlg_btn_cancel:
                if (mCancelListener != null) {
                    mCancelListener.onCancel(this);
                }

                if (mHandler != null) {
                    // A delay of 0 still queues the message on the Handler's looper instead of
                    // handling it inline.
                    mHandler.sendEmptyMessageDelayed(MSG_GOTO_MAIN, 0);
                }

                break;
            case R.id.dlg_btn_install:
                if (mOkListener != null) {
                    mOkListener.onOk(this);
                }

                // Both flags must hold, so a null file falls through to the download branch.
                if (mIsDownloaded && mFile != null) {

                    UmengUpdateAgent.startInstall(mContext, mFile);

                    // If installs from outside the market are not allowed, the dialog stays open
                    // and nothing is posted, but the ignore choice below is still applied.
                    if (!GlobalUtil.allowInstallNonMarketApps(mContext)) {
                        isDismiss = false;

                        break;
                    }

                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(MSG_GOTO_MAIN, 0);
                    }

                    break;
                }

                // A mobile connection gets a toast before the download starts. With no network
                // there is only an error toast, yet the message is still posted and the dialog
                // dismissed.
                if (NetworkUtil.isNetworkAvailable(mContext)) {
                    if (NetworkUtil.isMobileNetworkAvaliable(mContext)) {
                        GlobalUtil.shortToast(mContext, R.string.show_icon_msg_1);
                    }

                    UmengUpdateAgent.startDownload(mContext, mUpdateResponse);
                } else {
                    GlobalUtil.shortToast(mContext, R.string.download_network_error);
                }

                if (mHandler != null) {
                    mHandler.sendEmptyMessageDelayed(MSG_GOTO_MAIN, 0);
                }

                break;
            default:
                break;
        }

        // Applied after either button, so Cancel with the box ticked also ignores this update.
        if (mIsIgnore) {
            UmengUpdateAgent.ignoreUpdate(mContext, mUpdateResponse);
        }

        if (isDismiss) {
            dismiss();
        }
    }

    /**
     * Callback for the Cancel button, invoked before any Handler message is posted.
     */
    public interface OnCancelListener {
        public void onCancel(Dialog dialog);
    }

    /**
     * Callback for the Install button, invoked before installing or downloading starts.
     */
    public interface OnOkListener {
        public void onOk(Dialog dialog);
    }
}
