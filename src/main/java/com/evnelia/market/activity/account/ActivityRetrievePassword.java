/*
 * Collects a user ID, asks the server which contact channels are bound to that account, and opens
 * ActivityRetrievePsdSendMsg when at least one channel is bound. The OK button validates the
 * input, shows the progress dialog, and calls HttpService.getAccountContactByUserId tagged
 * CACHE_ID_GET_CONTACT with mHttpHandler. The handler sends msg.what 0 to processHttpError and 1
 * to processHttpResponse, and both remove the dialog first. The userId field is set by the click
 * handler and read by the response path, so the ID forwarded is the one typed at the last click.
 * When the next screen returns RESULT_OK, this activity finishes too.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.feature.ActivityNewEventDetail;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.account.AccountContactInfo;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.widget.UserNameAutoCompleteTextView;

/**
 * 用户提交账号的界面
 *
 */
public class ActivityRetrievePassword extends Activity
{
    private TextView headerTitleTextView;

    private RelativeLayout headerTitleBackButton;

    private View contactServiceView;

    private View relative_layout_weibo;

    private View relative_layout_qq;

    /**
     * Request id sent with the contact query; processHttpResponse compares it with
     * QueuedRequest.requestId, so replies carrying any other id are not parsed.
     */
    private final int CACHE_ID_GET_CONTACT = 970;

    /**
     * Dialog id used by showDialog and removeDialog; onCreateDialog builds the progress dialog
     * only for this value.
     */
    private final int DIALOG_ID_RETRIVEPWD = 106;
    
    /**
     * Request code for the send-message screen; onActivityResult acts only on results tagged with
     * it.
     */
    private final int REQUEST_CODE_RETRIVE_SEND_MSG = 971;

    // 保存用户ID
    private String userId;
    
    private UserNameAutoCompleteTextView userIdAutoCompleteTextView;

    private Button okButton;

    private HttpService mHttpService;

    private Handler mHttpHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        mHttpService = HttpService.getInstance(this);
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so the callbacks below may touch views. msg.what values other than 0 and 1 are
        // dropped.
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
        // initData is empty, so userId is still unset when initUi checks it and the name field
        // starts blank.
        initData();
        initUi();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_CODE_RETRIVE_SEND_MSG:
            // ActivityRetrievePsdSendMsg sets RESULT_OK only after the server accepts a reset, so
            // finishing here closes both screens. Back or any other result leaves this screen open
            // to try again.
            if(Activity.RESULT_OK == resultCode)
            {
                finish();
            }
            break;
        }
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
        // Registers this activity as the application's current context on every resume;
        // CountUtils.onResume here is paired with CountUtils.onPause in onPause.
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
        case DIALOG_ID_RETRIVEPWD:
            // Cancelable with no cancel listener: Back hides the spinner, but the request is not
            // cancelled and its reply is still handled.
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
        // The message content is not read; every failure gives the same network-error toast.
        removeDialog(DIALOG_ID_RETRIVEPWD);
        GlobalUtil.shortToast(ActivityRetrievePassword.this, R.string.account_network_error);
    }

    protected void processHttpResponse(Message msg)
    {
        removeDialog(DIALOG_ID_RETRIVEPWD);
        final HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        // Replies with other request ids only lose the dialog and are otherwise ignored.
        if (qr.requestId == CACHE_ID_GET_CONTACT)
        {
            // A null result means the reply could not be parsed, which leads to the generic
            // service-error toast in the else branch.
            AccountContactInfo accountContact = JsonUtils.getBindAccountContactInfo((String) qr.result);
            if (accountContact != null)
            {
                // Result 0 is success; any other code shows the message text the server returned.
                if (accountContact.result == 0)
                {
                    // At least one channel must be bound to continue, e.g. emailIsBind false with
                    // phoneIsBind true opens the next screen.
                    if (!accountContact.emailIsBind && !accountContact.phoneIsBind)
                    {
                        GlobalUtil.shortToast(ActivityRetrievePassword.this, R.string.account_retrieve_no_binding);
                    }
                    else
                    {
                        startyActivityForResult(userId, accountContact);
                    }
                }
                else
                {
                    GlobalUtil.shortToast(ActivityRetrievePassword.this, accountContact.message);
                }
            }
            else
            {
                GlobalUtil.shortToast(ActivityRetrievePassword.this, R.string.service_error_try_later);;
            }
        }
    }
    
    /** 初始化数据 **/
    private void initData()
    {
    }

    @SuppressWarnings("deprecation")
    private void initUi()
    {
        headerTitleTextView = (TextView) findViewById(R.id.header_title_tv);
        headerTitleTextView.setText(getResources().getText(R.string.account_header_retrievepsw));
        headerTitleBackButton = (RelativeLayout) findViewById(R.id.header_left_btn);
        headerTitleBackButton.setVisibility(View.VISIBLE);
        headerTitleBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // The field is prefilled only when userId is non-empty.
        userIdAutoCompleteTextView = (UserNameAutoCompleteTextView)findViewById(R.id.retrieve_username_textview);
        if (!StringUtil.isEmpty(userId))
        {
            userIdAutoCompleteTextView.setText(userId);
        }

        okButton = (Button) findViewById(R.id.retrieve_ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Stored in the field so processHttpResponse can forward the same ID; an invalid
                // name returns here with no request sent.
                userId = userIdAutoCompleteTextView.getText().toString();
                if (!StringUtil.validateUserName(userId))
                {
                    return;
                }
                getAccountContact(userId);
            }
        });

        contactServiceView = findViewById(R.id.relative_layout_mail);
        contactServiceView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The mailto-style URI comes from a string resource and is handed to whatever app
                // accepts ACTION_SENDTO.
                Uri uri = Uri.parse(ActivityRetrievePassword.this.getString(R.string.uri_mail_to_hello));
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(it);
            }
        });

        TextView sinweibo = (TextView) findViewById(R.id.textview2_feedback_microblog);
        // Html.fromHtml turns the fixed anchor into styled link text for this label.
        sinweibo.setText(Html.fromHtml("<a href='http://social.example/exampleapp'>@示例应用</a>"));

        relative_layout_weibo = findViewById(R.id.relative_layout_weibo);
        relative_layout_weibo.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Opens ActivityNewEventDetail with a resource title and a fixed URL.
                ActivityNewEventDetail.launch(ActivityRetrievePassword.this, 0, 
                        ActivityRetrievePassword.this.getResources().getString(R.string.menu_weibo), 
                        "http://m.social.example/u/exampleapp");
            }
        });
        
        relative_layout_qq = findViewById(R.id.relative_layout_qq);
        relative_layout_qq.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Both the title and the URL for this row come from string resources.
                ActivityNewEventDetail.launch(ActivityRetrievePassword.this, 0, 
                        ActivityRetrievePassword.this.getResources().getString(R.string.account_join_qq_group_title), 
                        ActivityRetrievePassword.this.getResources().getString(R.string.account_password_retrieve_join_qq_group_url));
            }
        });
    }

    private void getAccountContact(String userId)
    {
        // The dialog is shown before the request so both handler paths have one to remove.
        showDialog(DIALOG_ID_RETRIVEPWD);
        mHttpService.getAccountContactByUserId(userId, CACHE_ID_GET_CONTACT, mHttpHandler);
    }
    
    private void startyActivityForResult(String userId, AccountContactInfo contactInfo)
    {
        // The whole AccountContactInfo goes as an extra, and the receiver reads it back with
        // getSerializableExtra.
        Intent intent = new Intent(this, ActivityRetrievePsdSendMsg.class);
        intent.putExtra(ActivityRetrievePsdSendMsg.EXTRA_ACCOUNT_ID, userId);
        intent.putExtra(ActivityRetrievePsdSendMsg.EXTRA_ACCOUNT_CONTACT_INFO, contactInfo);
        this.startActivityForResult(intent, REQUEST_CODE_RETRIVE_SEND_MSG);
    }
}
