/*
 * Lets the signed-in account change its password. A button click checks the three fields and then
 * calls resetPassword, which shows a progress dialog and asks HttpService to send the ticket with
 * both passwords. The request is tagged CACHE_ID_RESTPASSWORD and answered through mHttpHandler.
 * The handler routes what 0 to processHttpError and what 1 to processHttpResponse, and both remove
 * the progress dialog before anything else. A result of 0 finishes the screen, and the server's
 * message is toasted either way.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountActionResult;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.widget.PasswordEditText;

public class ActivityReSetPassword extends Activity {

	private PasswordEditText oldPasswordTextView;
	private PasswordEditText newPasswordTextView;
	private PasswordEditText verifyPasswordTextView;
	private String oldPassword;
	private String newPassword;
	private String verifyNewPassword;

	private static final int DIALOG_ID_RESETPWD = 10005;
	private Account mAccount;

	private TextView headerTitleTextView;
	private RelativeLayout headerTitleBackButton;

	private Button resetPasswordButton;
	private HttpService mHttpService;
	private Handler mHttpHandler;

	private final int CACHE_ID_RESTPASSWORD = 960;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		mHttpService = HttpService.getInstance(this);
		// Only what values 0 and 1 are handled; any other value is ignored and leaves the progress
		// dialog showing.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					processHttpError(msg);
					break;
				case 1:
					processHttpResponse(msg);
					break;
				}
			}
		};
		initData();
		initUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MarketApplication.setCurrentContext(this);
		CountUtils.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
		case DIALOG_ID_RESETPWD:
			ProgressDialog progressDlg = new ProgressDialog(this);
			dlg = progressDlg;
			progressDlg.setTitle(null);
			progressDlg.setMessage(getString(R.string.sending));
			progressDlg.setIndeterminate(true);
			progressDlg.setCancelable(true);
			progressDlg.setOnCancelListener(null);
			progressDlg.setCanceledOnTouchOutside(false);
			break;
		default:
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	protected void processHttpError(Message msg) {
		removeDialog(DIALOG_ID_RESETPWD);
		GlobalUtil.shortToast(this, R.string.account_network_error);
	}

	protected void processHttpResponse(Message msg) {
		removeDialog(DIALOG_ID_RESETPWD);

		// msg.obj is expected to be the queued request whose result is the raw JSON string;
		// replies with other request ids are dropped after the dialog is closed.
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		if (qr.requestId == CACHE_ID_RESTPASSWORD) {
			AccountActionResult accountResetPswResult = JsonUtils.getAccountActionResult((String) qr.result);
			// If the JSON cannot be parsed into a result, nothing is shown.
			if (accountResetPswResult != null) {
				// TODO 是否跳转还是提示消息后退出
				if (accountResetPswResult.result == 0) {
					Account.getInstance(getApplicationContext());
					finish();
				}
				// This runs after finish() as well, so the server's message appears for success
				// and failure alike.
				GlobalUtil.shortToast(this, accountResetPswResult.message);
			}
		}

	}

	private void initData() {
		// The Account instance is cached here; its ticket is read only when the button is pressed.
		mAccount = Account.getInstance(getApplicationContext());
	}

	private void initUi() {
		headerTitleTextView = (TextView) findViewById(R.id.header_title_tv);
		headerTitleTextView.setText(getResources().getText(R.string.account_reset_pwd));
		headerTitleBackButton = (RelativeLayout) findViewById(R.id.header_left_btn);
		headerTitleBackButton.setVisibility(View.VISIBLE);
		headerTitleBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		oldPasswordTextView = (PasswordEditText) findViewById(R.id.reset_password_old_password);
		newPasswordTextView = (PasswordEditText) findViewById(R.id.reset_password_new_password);
		verifyPasswordTextView = (PasswordEditText) findViewById(R.id.reset_password_verify_new_password);
		oldPasswordTextView.setHint(R.string.password_old_label);
		newPasswordTextView.setHint(R.string.password_new_label);
		verifyPasswordTextView.setHint(R.string.password_retrive_label);
		resetPasswordButton = (Button) findViewById(R.id.reset_password_button);
		resetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure, marking only that field.
				// Example: an old password of "abc12" has length 5 and fails the first check, so
				// the new fields are never checked.
				oldPassword = oldPasswordTextView.getText().toString();
				newPassword = newPasswordTextView.getText().toString();
				verifyNewPassword = verifyPasswordTextView.getText().toString();
				if (oldPassword.length() < 6) {
					oldPasswordTextView.setErrorBackground();
					GlobalUtil.shortToast(ActivityReSetPassword.this, R.string.reset_pwd_error_old);
					return;
				}

				if (newPassword.length() < 6) {
					newPasswordTextView.setErrorBackground();
					GlobalUtil.shortToast(ActivityReSetPassword.this, R.string.reset_pwd_error_new);
					return;
				}
				if (!newPassword.equals(verifyNewPassword)) {
					verifyPasswordTextView.setErrorBackground();
					GlobalUtil.shortToast(ActivityReSetPassword.this, R.string.reset_pwd_error_not_same);
					return;
				}
				// Reached only when both passwords have at least 6 characters and the confirmation
				// matches exactly.
				resetPassword(mAccount.getTicket(), oldPassword, newPassword);
			}
		});

	}

	private void resetPassword(String ticket, String oldPassword, String newPassword) {
		// The dialog is shown before the request starts, so the removeDialog in either handler
		// branch always finds it open.
		showDialog(DIALOG_ID_RESETPWD);
		mHttpService.resetPassword(ticket, oldPassword, newPassword, CACHE_ID_RESTPASSWORD, mHttpHandler);
	}

	/**
	 * Starts this screen from any Context with no extras, since everything it needs comes from the
	 * Account singleton.
	 */
	public static void launch(Context context) {
		Intent it = new Intent(context, ActivityReSetPassword.class);
		context.startActivity(it);
	}

}
