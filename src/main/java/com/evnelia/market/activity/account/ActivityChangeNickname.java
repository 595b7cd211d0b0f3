/*
 * Screen for changing the account nickname. onCreate reads the ticket extra and calls initUi,
 * which wires the input box, its clear button and the submit button. Submitting non-empty text
 * stores it in newNickname, shows a progress dialog and calls changeNickname with CACHE_ID_BINDING
 * and mHttpHandler. The handler routes what 0 to processHttpError and what 1 to
 * processHttpResponse, and both remove the dialog. On a success code, the stored newNickname is
 * saved to Account, the keyboard is hidden, a broadcast is sent and the screen finishes with
 * RESULT_OK.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Pair;
import com.evnelia.market.util.StringUtil;

/**
 * 页面：修改昵称
 */
public class ActivityChangeNickname extends Activity {
    /** 账号ticket值 */
    protected final static String EXTRA_ACCOUNT_TICKET = "account_ticket";
    // dialog通知ID
    private final int DIALOG_ID_BINDINGCONTACT = 0xCA;
    // Query 缓存ID
    private final int CACHE_ID_BINDING = 0x3ac;
    /** 后台HTTP服务 */
    private HttpService mHttpService;
    private Handler mHttpHandler;
    
    /**
     * Passed unchanged with every changeNickname call.
     */
    private String ticket;
    /**
     * Captured when submit is pressed and saved when success arrives, so edits made while the
     * request is pending are not what gets stored.
     */
    private String newNickname;
    //静态控件
    private TextView headerTitleTextView;                        //标题页标题
    private RelativeLayout headerTitleBackButton;                //返回按钮
    private AutoCompleteTextView bindingTextView;                 //昵称输入框
    private ImageView cleanBindingTextImageView;                 //清除按钮
    private Button bindingButton;                                //提交按钮
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_binding);
        
        mHttpService = HttpService.getInstance(this);
        mHttpHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                
                switch (msg.what) {
                // 请求失败
                case 0:
                    processHttpError(msg);
                    break;

                // 请求成功
                case 1:
                    processHttpResponse(msg);
                    break;

                default:
                    break;
                }
            }
            
        };
      //接受上一个Activity传过来的值
        Intent intent = getIntent();
        // getExtras() is null when the starter adds no extras, and that throws here; callers must
        // put EXTRA_ACCOUNT_TICKET. A missing key leaves ticket null.
        ticket = intent.getExtras().getString(EXTRA_ACCOUNT_TICKET);
        //初始化UI
        this.initUi();
        
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Re-registers this screen as the current context on every resume. CountUtils.onResume is
        // paired with onPause below.
        MarketApplication.setCurrentContext(this);
        CountUtils.onResume(this);
       

    }

    @Override
    public void onPause() {

        super.onPause();
        CountUtils.onPause(this);
        
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

   
    /**
     * showDialog builds the dialog here on first use of the id, and removeDialog discards it, so
     * each submit gets a freshly built progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_BINDINGCONTACT:{
                ProgressDialog progressDialog = new ProgressDialog(this); 
                dialog = progressDialog;

                progressDialog.setTitle(null);
                progressDialog.setMessage(getString(R.string.sending));
                progressDialog.setIndeterminate(true);
                // The back key can cancel the dialog, but with no cancel listener the request is
                // not stopped and its response is still handled.
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(null);

                progressDialog.setCanceledOnTouchOutside(false);

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * 功能：处理网络请求错误
     */
    protected void processHttpError(Message msg) {

        // The dialog is removed first, so it closes whether the request fails or succeeds.
        this.removeDialog(DIALOG_ID_BINDINGCONTACT);
        GlobalUtil.shortToast(this, R.string.account_network_error);
    }

    /**
     * 功能： 处理修改昵称请求的返回结果
     */
    @SuppressWarnings("unchecked")
    protected void processHttpResponse(Message msg) {

        // The dialog is removed before the request id is checked, so even responses for other ids
        // close it.
        this.removeDialog(DIALOG_ID_BINDINGCONTACT);
        HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) msg.obj;
       

        // Only the nickname request id is handled; other results are ignored.
        if (request.requestId == CACHE_ID_BINDING) {
            Pair<Integer, String> reqResult = JsonUtils.getCommonReqResult((String)request.result);
            // 修改成功
            if (reqResult != null && reqResult.first == 0) {
               GlobalUtil.shortToast(this, reqResult.second);
               //保存到共享存储中
               Account.getInstance(getApplicationContext()).setNickname(newNickname);
               InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
               // 隐藏输入键盘
               imm.hideSoftInputFromWindow(bindingTextView.getWindowToken(), 0);
               feedbackBindingIntent();
            } else if (reqResult != null && reqResult.second != null) {
                GlobalUtil.shortToast(this, reqResult.second);
            } 
        }
    }

    /**
     * 功能：初始化UI控件
     */
    private void initUi() {
       
//获取控件
        headerTitleTextView = (TextView)findViewById(R.id.header_title_tv);                         //标题页标题
        headerTitleTextView.setText(getResources().getText(R.string.account_header_safe));
        headerTitleBackButton=(RelativeLayout)findViewById(R.id.header_left_btn);               //返回按钮
        headerTitleBackButton.setVisibility(View.VISIBLE);
        headerTitleBackButton.setOnClickListener(new View.OnClickListener() {   
            @Override
            public void onClick(View v) {
                finish();
            }
        }); 
        bindingTextView = (AutoCompleteTextView) findViewById(R.id.binding_binding_edittext);         // 昵称输入框
        // The clear button is assigned further down in initUi. The listener runs only on later
        // focus changes, by which time the field is set.
        bindingTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (bindingTextView.isFocused()) {
                    cleanBindingTextImageView.setVisibility(View.VISIBLE);
                } else {
                    cleanBindingTextImageView.setVisibility(View.INVISIBLE);
                }
            }
        });

        bindingTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
         

            }
        });
        cleanBindingTextImageView = (ImageView) findViewById(R.id.binding_clear_imageview);         // 清除按钮
        cleanBindingTextImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bindingTextView.setText("");
            }
        });
        bindingButton = (Button) findViewById(R.id.binding_btn);
        bindingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newNickname=bindingTextView.getText().toString();
                //判断昵称是否为空
                if(!StringUtil.isEmpty(newNickname)){
                    showDialog(DIALOG_ID_BINDINGCONTACT);
                    mHttpService.changeNickname(ticket, newNickname, CACHE_ID_BINDING, mHttpHandler);
                }
                else{
                    GlobalUtil.shortToast(ActivityChangeNickname.this, R.string.nickname_formal_error);
                }
               

            }
        });
    }
     
    /**
     * 功能：修改成功后发送广播通知，并结束当前页面
     */
    private void feedbackBindingIntent(){
        // The broadcast lets any receiver registered for this action refresh the nickname. The
        // result is then set to RESULT_OK with an empty intent before finishing.
        Intent fbIntent= new Intent();                                          //隐式Intent
        fbIntent.setAction("com.evnelia.market.ACTION_CHANGE_NICKNAME_SUCCESS");        //返回一个action，进行通知
        sendBroadcast(fbIntent);
        Intent imIntent=new Intent();                                           //显示Intent用于结束当前Activity
        this.setResult(RESULT_OK, imIntent);

        finish();                                                               //页面结束
    }
    /**
     * 判断文本内容是否合法
     * @param email 文本内容
     * @return true合法 false 不合法
     */
    private boolean isEmailValid(String email){
        // Returns the result of StringUtil.validateEmail, and shows a long toast as a side effect
        // when that result is false.
        boolean emval=false;
       if(StringUtil.validateEmail(email)){
           emval=true;
       }
       else{
           GlobalUtil.longToast(this, R.string.email_invalid);
       }
        return emval;
    }
    /**
     * 判断文本内容是否合法
     * @param phonenum 文本内容
     * @return true合法 false 不合法
     */
    private boolean isPhoneNumValid(String phonenum){
       // Returns the result of StringUtil.validatePhone, and shows a long toast when that result
       // is false.
       boolean phoneval=false;
       if (StringUtil.validatePhone(phonenum)) {
            phoneval = true;
        }else{
            GlobalUtil.longToast(this, R.string.phone_invalid);
        }
        return phoneval;
    }
}
