/*
 * Shows whether email and phone are bound for the account passed in by ActivityRetrievePassword,
 * and lets the user ask the server to send a new password through a bound channel. onCreate copies
 * the user ID and AccountContactInfo extras into fields before initUi, which uses the bound flags
 * to build the labels and hide unusable buttons. Each button calls requestNewPassword with "email"
 * or "phone". That shows the progress dialog and calls HttpService.requestNewPassword tagged
 * CACHE_ID_REREIVE, and the handler routes the reply to processHttpError or processHttpResponse.
 * On result code 0 the screen returns RESULT_OK and finishes, and the caller then finishes as
 * well.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.account.AccountContactInfo;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Pair;

/**
 * 用户选择邮件或手机发送密码界面
 *
 */
public class ActivityRetrievePsdSendMsg extends Activity
{
    private TextView headerTitleTextView;

    /**
     * Request id for the reset call; processHttpResponse parses only replies carrying it.
     */
    private final int CACHE_ID_REREIVE = 980;

    private final int DIALOG_ID_RETRIVEPWDSEND = 107;
    
    /**
     * Extra keys are protected so ActivityRetrievePassword, in the same package, can fill them.
     */
    protected static final String EXTRA_ACCOUNT_ID = "account_id";
    protected static final String EXTRA_ACCOUNT_CONTACT_INFO = "account_contact_info";
    
    /**
     * Sent unchanged to the server as the bindType argument of requestNewPassword.
     */
    private final static String BIND_TYPE_EMAIL = "email";
    private final static String BIND_TYPE_PHONE = "phone";
    
    // 保存用户ID
    private String userId;
    
    private HttpService mHttpService;

    private Handler mHttpHandler;

    private TextView phoneTextView;
    
    private TextView emailTextView;
    
    private Button phoneButton;
    
    private Button emailButton;

    /**
     * Overwritten in onCreate from the contact info; each is shown only when its bound flag is
     * true.
     */
    private String emailStr = "";
    
    private String phoneStr = "";
    
    private boolean emailIsBound;
    
    private boolean phoneIsBound;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password_sendmsg);
        mHttpService = HttpService.getInstance(this);
        // Same routing as the caller screen: msg.what 0 is a failed request, 1 a completed one,
        // others are ignored.
        mHttpHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                // 请求失败
                case 0:
                    processHttpError(msg);
                    break;
                // 请求成功
                case 1:
                    processHttpResponse(msg);
                    break;
                }
            }
        };
        // The extras must be read before initUi, because initUi builds its labels and button
        // states from these fields.
        Intent intent = getIntent();
        userId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
        AccountContactInfo contactInfo = (AccountContactInfo)intent.getSerializableExtra(EXTRA_ACCOUNT_CONTACT_INFO);
        emailIsBound = contactInfo.emailIsBind;
        phoneIsBound = contactInfo.phoneIsBind;
        emailStr = contactInfo.email;
        phoneStr = contactInfo.phone;
        initUi();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MarketApplication.setCurrentContext(this);
        CountUtils.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        CountUtils.onPause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_ID_RETRIVEPWDSEND:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setTitle(null);
            ((ProgressDialog) dialog).setMessage(getString(R.string.sending));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setCancelable(true);
            ((ProgressDialog) dialog).setOnCancelListener(null);
            ((ProgressDialog) dialog).setCanceledOnTouchOutside(false);
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    protected void processHttpError(Message msg)
    {
        // Every failure gives the generic network-error toast; the message content is not read.
        removeDialog(DIALOG_ID_RETRIVEPWDSEND);
        GlobalUtil.shortToast(ActivityRetrievePsdSendMsg.this, R.string.account_network_error);
    }

    protected void processHttpResponse(Message msg)
    {
        removeDialog(DIALOG_ID_RETRIVEPWDSEND);
        final HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        if (qr.requestId == CACHE_ID_REREIVE)
        {
            // The Pair holds the server result code in first and its message in second; null means
            // the reply could not be parsed.
            Pair<Integer, String> retrievePasswordResult = JsonUtils.getCommonReqResult((String) qr.result);
            if (retrievePasswordResult != null)
            {
                // Code 0 returns RESULT_OK and finishes. The toast below still shows the server
                // message for success and failure alike.
                if(retrievePasswordResult.first == 0)
                {
                    feedbackBindingIntent(0);
                }
                GlobalUtil.shortToast(ActivityRetrievePsdSendMsg.this, retrievePasswordResult.second);
            }
            else
            {
                GlobalUtil.shortToast(ActivityRetrievePsdSendMsg.this, R.string.service_error_try_later);;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void initUi()
    {
        headerTitleTextView = (TextView) findViewById(R.id.header_title_tv);
        headerTitleTextView.setText("密码找回");
        View headerTitleBackButton = findViewById(R.id.header_left_btn);
        headerTitleBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        emailTextView = (TextView) findViewById(R.id.retrive_psw_email_textview);
        // Label is the prefix plus the email when bound, otherwise the first three characters of
        // the account_retrieve_no_binding string.
        emailTextView.setText(getResources().getString(R.string.account_retrieve_email_bind) + 
                (emailIsBound? emailStr : getString(R.string.account_retrieve_no_binding).substring(0, 3)));
        
        emailButton = (Button) findViewById(R.id.retrive_psw_email_button);
        emailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestNewPassword(userId, BIND_TYPE_EMAIL);
            }
        });
        // For an unbound email, the description and button become INVISIBLE, which keeps their
        // layout space, and the button stops taking clicks.
        if (!emailIsBound)
        {
            findViewById(R.id.retrive_psw_email_desctiption).setVisibility(View.INVISIBLE);
            emailButton.setClickable(false);
            emailButton.setVisibility(View.INVISIBLE);
        }
        phoneTextView = (TextView) findViewById(R.id.retrive_psw_phone_textview);
        phoneTextView.setText(getResources().getString(R.string.account_retrieve_phone_bind) + 
                (phoneIsBound? phoneStr : getString(R.string.account_retrieve_no_binding).substring(0, 3)));
        
        phoneButton = (Button) findViewById(R.id.retrive_psw_phone_button);
        phoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestNewPassword(userId, BIND_TYPE_PHONE);
            }
        });
        // The same hiding as for email, applied to the phone row.
        if (!phoneIsBound)
        {
            findViewById(R.id.retrive_psw_phone_desctiption).setVisibility(View.INVISIBLE);
            phoneButton.setClickable(false);
            phoneButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * RESULT_OK is what ActivityRetrievePassword.onActivityResult checks before finishing itself.
     */
    private void feedbackBindingIntent(int result)
    {
        Intent intent = new Intent(this, ActivityRetrievePassword.class);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    private void requestNewPassword(String userId, String bindType)
    {
        // The dialog is shown first; both handler paths remove it when the reply arrives.
        showDialog(DIALOG_ID_RETRIVEPWDSEND);
        mHttpService.requestNewPassword(userId, bindType, CACHE_ID_REREIVE, mHttpHandler);
    }
}
