/*
 * Warns that the market is not allowed to install apps and offers to open the system settings. The
 * Edit Settings button (dlg_btn_1) opens the application settings below SDK 14 and the security
 * settings otherwise. If the screen cannot be started, "check_market_not_allow_install" is set to
 * false. Every click, including Cancel, finishes the dialog.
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
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;

/**
 * 权限设置对话框。
 */
public class ActivityWarningSecure extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalUtil.setStartFromActivity();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_warning);

        setupViews();
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.dlg_title))
        			.setText(R.string.warning);
        ((TextView) findViewById(R.id.dlg_msg))
        			.setText(R.string.warn_not_market);

        // Here dlg_btn_1 is the action button and dlg_btn_2 is Cancel.
        Button okButton = (Button) findViewById(R.id.dlg_btn_1);
        okButton.setText(R.string.btn_edit_settings);
        Button cancelButton = (Button) findViewById(R.id.dlg_btn_2);
        cancelButton.setText(R.string.cancel);

        okButton.requestFocus();
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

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
		if (id == R.id.dlg_btn_1) {
			// The settings screen is picked by API level. For example, SDK 10 opens
			// APPLICATION_SETTINGS and SDK 19 opens SECURITY_SETTINGS.
			if (DeviceUtil.getSDKVersionInt() < 14) {
				try {
					Intent intent = new Intent();
			        intent.setAction("android.settings.APPLICATION_SETTINGS");
			        // startActivity throws ActivityNotFoundException when no activity handles the
			        // action. The catch below turns that case into disabling the check.
			        startActivity(intent);
				} catch(Exception e) {
					// 无法打开设置界面时，关闭该检查
					PreferenceUtil.putBoolean(this, "check_market_not_allow_install", false);
				}
			} else {
				try {
					Intent intent = new Intent();
					intent.setAction("android.settings.SECURITY_SETTINGS");
					startActivity(intent);
				} catch(Exception e) {
					// 无法打开设置界面时，关闭该检查
					PreferenceUtil.putBoolean(this, "check_market_not_allow_install", false);
				}
			}
		}
		// Finishing right after launching settings means the dialog is not on screen again when
		// the user returns.
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
