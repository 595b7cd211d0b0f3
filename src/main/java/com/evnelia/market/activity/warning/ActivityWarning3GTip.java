/*
 * Shows a small dialog whose text and buttons depend on an integer "mode" read from the launching
 * intent. onCreate reads the mode and a message id, then setupViews picks the content. WLAN-stop
 * mode shows one OK button with a fixed message. Modes 1 and 2 show a title and detail taken from
 * the intent with a Close button. Mode 6 keeps the layout's defaults, and any other mode shows the
 * network message; in those other modes, OK resumes all downloads. When a mode 1 or 2 dialog is
 * destroyed, onDestroy marks its message as seen and broadcasts "action_update_message".
 */
package com.evnelia.market.activity.warning;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.provider.TYMessageInfo;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;

/**
 * 非全屏提示对话框
 */
public class ActivityWarning3GTip extends Activity implements View.OnClickListener {

    private int START_CARD_CHOICE_MODE = 4;
    /**
     * Defaults to 4 when the intent has no "mode" extra. Mode 4 takes the network-message branch
     * in setupViews, and its OK button resumes downloads.
     */
    private int mMode = START_CARD_CHOICE_MODE;
    /**
     * Stays -1 when the intent has no "id" extra, and is passed unchanged to updateIsSeen in
     * onDestroy.
     */
    private int mMessageId = -1;

    public static int SYSTEM_INBOX_MODE = 3;

    public static int WLAN_STOP_MODE = 5;
    public static int WRITE_GIFT_ADDRESS_MODE = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalUtil.setStartFromActivity();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_warning);

        // Must be read before setupViews, because every layout choice there branches on mMode.
        mMode = getIntent().getIntExtra("mode", START_CARD_CHOICE_MODE);

        mMessageId = getIntent().getIntExtra("id", -1);
        setupViews();
        Log.d("CDY", "ActivityWarning3GTip mMode=" + mMode);
    }

    private void setupViews() {
        TextView titleTxt = (TextView) findViewById(R.id.dlg_title);
        titleTxt.setText("小提示");

        TextView msg = (TextView) findViewById(R.id.dlg_msg);

        Button cancelButton = (Button) findViewById(R.id.dlg_btn_1);
        cancelButton.setText(android.R.string.cancel);

        Button okButton = (Button) findViewById(R.id.dlg_btn_2);
        okButton.setText(android.R.string.ok);

        // Single-button layouts hide both the cancel button and the middle spacer, so the one
        // remaining button fills the row.
        if (mMode == WLAN_STOP_MODE) {
            cancelButton.setVisibility(View.GONE);
            msg.setText(R.string.wlan_stop_msg);
            findViewById(R.id.dlg_middle_space).setVisibility(View.GONE);
        } else if (mMode == WRITE_GIFT_ADDRESS_MODE) {
        } else if (mMode == 1 || mMode == 2) {
            String title = getIntent().getStringExtra("title");
            String detail = getIntent().getStringExtra("detail");
            Log.d("CDY", "w detail=" + detail);
            cancelButton.setVisibility(View.GONE);
            // In modes 1 and 2 the OK button becomes a Close button, and its click only finishes,
            // because the check in onClick excludes these modes.
            okButton.setText(R.string.close);
            findViewById(R.id.dlg_middle_space).setVisibility(View.GONE);
            msg.setText(detail);
            titleTxt.setText(title);
        } else {
            msg.setText(R.string.network_msg);
        }

        // Focus goes to OK so that a keypad confirm hits it first.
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
    protected void onDestroy() {
        super.onDestroy();
        Log.d("CDY", "onDestroy [[[[ mMode=" + mMode);
        // Runs however the dialog was closed (button, back key or system finish), so a mode 1 or 2
        // message is always marked seen and listeners refresh.
        if (mMode == 1 || mMode == 2) {
            TYMessageInfo.updateIsSeen(getContentResolver(), true, mMessageId, mMode);
            Intent intent = new Intent("action_update_message");
            sendBroadcast(intent);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel does nothing beyond the shared finish() below.
        if (id == R.id.dlg_btn_1) {

        } else if (id == R.id.dlg_btn_2) {
            if (!GlobalUtil.isFromAutoReumeDownload()) {
                Log.d("chendy", "onClick 1");
            } else {
                Log.d("chendy", "onClick 2");
            }
            // Only modes other than 5, 6, 1 and 2 resume downloads. For example, the default mode
            // 4 calls resumeAllDownloads(true), while mode 5 just closes.
            if (mMode != WLAN_STOP_MODE && mMode != WRITE_GIFT_ADDRESS_MODE && mMode != 1 && mMode != 2) {
                DownloadManager.getInstance(this).resumeAllDownloads(true);
            }

        }
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
