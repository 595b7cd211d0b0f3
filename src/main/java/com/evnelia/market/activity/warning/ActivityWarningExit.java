/*
 * Confirms leaving the app. When the downloading list is not empty, setupViews shows a different
 * message and a checkbox, checked by default, about continuing downloads in the background. Here
 * dlg_btn_1 is OK and dlg_btn_2 is Cancel. Confirming creates a desktop shortcut on the first run
 * after install if none exists, clears the attitude preferences and cancels the decompress task.
 * It also saves the checkbox state, returns RESULT_OK and logs "Confirm". Cancel returns
 * RESULT_CANCELED and logs "Cancel", and every click finishes.
 */
package com.evnelia.market.activity.warning;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.activity.ActivitySplash;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;

/**
 * 退出提示对话框。
 */
public class ActivityWarningExit extends Activity implements View.OnClickListener {

    /**
     * Set to checked in setupViews even when it stays hidden, so an exit with no downloads still
     * stores true in onClick.
     */
    CheckBox checkbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalUtil.setStartFromActivity();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_warning);
        setupViews();
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.dlg_title)).setText(R.string.exit_dlg_title);
        TextView msg = (TextView) findViewById(R.id.dlg_msg);
        msg.setTextColor(getResources().getColor(android.R.color.black));
        checkbox = (CheckBox) findViewById(R.id.dlg_checkbox);
        checkbox.setChecked(true);
        // The count is taken once when the dialog is built. Downloads that start or end while it
        // is open do not change the text.
        if (GlobalUtil.getDownloadingListCount(this) != 0) {
            msg.setText(R.string.exit_dlg_msg2);
            TextView checkInfo = (TextView) findViewById(R.id.dlg_checkbox_info);
            checkInfo.setText(R.string.checkbox_msg_downloading_in_background);
            checkbox.setVisibility(View.VISIBLE);
            checkInfo.setVisibility(View.VISIBLE);
        } else {
            msg.setText(R.string.exit_dlg_msg);
            msg.setGravity(Gravity.CENTER_HORIZONTAL);
            if (GlobalUtil.getDownloadingListCount(this) != 0) {
                TextView extraMsg = (TextView) findViewById(R.id.dlg_extra_msg);
                extraMsg.setText(R.string.keeping_downloading_in_background);
                extraMsg.setVisibility(View.VISIBLE);
            }
        }

        // Button roles are reversed from the other dialogs: the left button, dlg_btn_1, confirms
        // the exit.
        Button okButton = (Button) findViewById(R.id.dlg_btn_1);
        okButton.setText(R.string.ok);
        okButton.setTextColor(getResources().getColor(android.R.color.black));
        Button cancelButton = (Button) findViewById(R.id.dlg_btn_2);
        cancelButton.setText(R.string.cancel);
        cancelButton.setTextColor(getResources().getColor(android.R.color.black));

        okButton.requestFocus();
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        GlobalUtil.setScreenOrientation(this);
        super.onResume();
        CountUtils.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        CountUtils.onPause(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Log.d("chendy", "ActivityWarningExit onClick");

        if (id == R.id.dlg_btn_1) {
            // The shortcut is created only on the first launch after install, and only when
            // hasShortcut reports that none exists yet.
            if (ActivitySplash.mFirstTimeAfterInstalled && !GlobalUtil.hasShortcut(getApplicationContext())){
                GlobalUtil.createDeskShortCut(getApplicationContext());
            }
            PreferenceUtil.clearAttitudePref(this);
            GlobalUtil.cancelDecompressTask(this);
            // Saved whether or not the checkbox was visible. With no downloads it is still checked
            // from setup, so true is stored.
            PreferenceUtil.putBoolean(this, "checkbox_download_in_background", checkbox.isChecked());
            setResult(Activity.RESULT_OK);
            ClientLogger.addActionExitLog(getApplicationContext(), "Confirm");
        } else if (id == R.id.dlg_btn_2) {
            setResult(Activity.RESULT_CANCELED);
            ClientLogger.addActionExitLog(getApplicationContext(), "Cancel");
        }
        // The back key skips both branches, so nothing is logged and the caller gets the default
        // RESULT_CANCELED.
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
