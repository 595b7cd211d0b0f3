/*
 * Registers a new account using a phone number or email, a nickname, a password and a
 * four-character captcha. Two button listeners check the form and pass requests to HttpService
 * with mHttpHandler as the callback. Replies come back as messages whose what selects error or
 * response handling, and whose QueuedRequest.requestId tells which request is being answered. A
 * separate uiHandler runs a once-per-second countdown through the shared counter field, and a
 * failed captcha reply can end it early by zeroing that field. After a successful registration
 * with a ticket, the account is signed in, a login broadcast is sent, RESULT_OK is set and the
 * screen closes.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountActionResult;
import com.evnelia.market.model.account.AccountInfo;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.widget.AutoCompleteTextWatcher;
import com.evnelia.market.widget.PasswordEditText;

public class ActivityRegister extends Activity
{
    /**
     * Request ids handed to HttpService and matched against QueuedRequest.requestId in
     * processHttpResponse; the branch for 1111 takes no action.
     */
    private final int CACHE_ID_REGISTER = 920;
    private final int CACHE_ID_CAPTCHA = 921;
    private final int CACHE_ID_SYNC_GEXIN = 1111;
    /**
     * Id used with showDialog and removeDialog for the registration progress dialog;
     * CAPTCHA_COUNT_DOWN is the message what that uiHandler reacts to.
     */
    private final int DIALOG_ID_REGISTER = 1001;
    private final int CAPTCHA_COUNT_DOWN = 1002;
    private final int COUNT_DOWN_SECONDS = 60;

    private HttpService mHttpService;
    private Handler mHttpHandler;
    private Handler uiHandler;

    /**
     * Seconds left before the captcha button can be used again; set to 60 on each captcha request,
     * decremented once per tick, and forced to 0 by a failed captcha reply so the next tick
     * restores the button.
     */
    private int counter = 60;

    private TextView headerTitleTextView;
    private AutoCompleteTextView userIdAutoCompleteTextView;
    private RelativeLayout headerTitleBackButton;
    private FrameLayout mUserIdInput;
    private FrameLayout mNicknameInput;
    private EditText nicknameEditText;
    private PasswordEditText passwordEditText;
    private EditText captchaEditText;
    private Button getCaptchaButton;
    private Button registerButton ;
    private TextView errorMsgTextView;
    private ImageView cleanNicknameImageView;
    private ImageView clearUserNameImageView;
    private FrameLayout mCaptchaInput;

    /**
     * Form values captured when a button is clicked; a field whose check fails is set back to
     * null.
     */
    private String loginName = null;
    private String nickname = null;
    private String password = null;
    private String captcha = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mHttpService = HttpService.getInstance(this);
        // Built with no explicit Looper inside onCreate, so it binds to the main thread and its
        // handlers may touch views directly.
        mHttpHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // what 0 means the request failed and 1 means a reply arrived; any other value
                    // is ignored.
                    case 0:
                        processHttpError(msg);
                        break;
                    case 1:
                        processHttpResponse(msg);
                        break;
                }
            }
        };

        // Ticks once per second to count down until another captcha may be requested
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Example: a captcha click sets counter to 60 and posts a tick at once, which
                    // shows 60 and schedules the next tick; after 60 ticks counter is 0, and the
                    // tick about a minute later makes the button clickable with its original
                    // label.
                    case CAPTCHA_COUNT_DOWN:

                        // Ticks are only started by the captcha button's listener, which runs
                        // after initUi has assigned both buttons.
                        if (registerButton != null) {
                            if (counter > 0) {
                                getCaptchaButton.setClickable(false);
                                getCaptchaButton.setText(String.format(getResources().getString(R.string.regist_next_captcher), counter));
                                counter--;
                                uiHandler.sendEmptyMessageDelayed(CAPTCHA_COUNT_DOWN, 1000);
                            } else if (counter <= 0) {
                                getCaptchaButton.setClickable(true);
                                getCaptchaButton.setText(R.string.regist_get_captcher);
                            }
                        }

                        break;
                }
            }
        };
        // Called after both handlers exist, so no listener can fire before mHttpHandler and
        // uiHandler are ready.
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
        // Records this screen as the application's current context; the CountUtils calls here and
        // in onPause are paired.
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

    /**
     * Only DIALOG_ID_REGISTER is built here; other ids fall through to the framework default.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_ID_REGISTER:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setTitle(null);
                progressDialog.setMessage(getResources().getString(R.string.register_is_loading));
                progressDialog.setIndeterminate(true);
                // The Back key can dismiss the spinner, but outside touches cannot; cancelling
                // does not stop the request, and removeDialog in the reply paths still runs
                // harmlessly.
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

    protected void processHttpResponse(Message msg)
    {
        // Removed before looking at the request id, so the spinner is dropped for every reply,
        // including captcha replies that never showed it.
        removeDialog(DIALOG_ID_REGISTER);
        // msg.obj is expected to be a QueuedRequest whose result is the JSON body as a String.
        HttpManager.QueuedRequest queuedRequest = (HttpManager.QueuedRequest) msg.obj;
        hideInputMethod();
        AccountActionResult registerResult;
        switch (queuedRequest.requestId)
        {
            case CACHE_ID_REGISTER:
            {
                // A null from the parser means the body could not be read, which leads to the
                // generic service error text below.
                registerResult = JsonUtils.getAccountActionResult((String) queuedRequest.result);
                if (registerResult != null)
                {
                    // A result of 0 counts as success only if a non-empty ticket came back; with
                    // no ticket the user is asked to try again, and a non-zero result shows the
                    // server's own message in the error colour.
                    if (registerResult.result == 0)
                    {
                        if (!StringUtil.isEmpty(registerResult.ticket))
                        {
                            errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_success_message_color));
                            errorMsgTextView.setText(registerResult.message);
                            // This result is replaced moments later when feedbackRegistResultOk
                            // sets RESULT_OK again with the broadcast intent.
                            setResult(Activity.RESULT_OK);
                            // The new account is signed in with the ticket the reply gives.
                            AccountInfo accountInfo = new AccountInfo();
                            accountInfo.ticket = registerResult.ticket;
                            accountInfo.nickName = registerResult.nickName;
                            accountInfo.avatarUrl = registerResult.avatarUrl;
                            // The numeric uid from the reply is stored as a string in AccountInfo.
                            accountInfo.uid = String.valueOf(registerResult.uid);
                            accountInfo.accountType = Account.TYPE_TY;
                            // Login runs before the broadcast and finish, so receivers and the
                            // calling screen see the account already signed in.
                            Account.getInstance(this).login(accountInfo);
                            feedbackRegistResultOk();
                        }
                        else
                        {
                            errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                            errorMsgTextView.setText(R.string.register_try_again_msg);
                        }
                    }
                    else
                    {
                        errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                        errorMsgTextView.setText(registerResult.message);
                    }
                }
                else
                {
                    errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                    errorMsgTextView.setText(R.string.service_error_try_later);
                }
                break;
            }
            case CACHE_ID_CAPTCHA:

                // Any message from the server is shown in the success colour whatever the result;
                // a non-zero result or an unreadable body zeroes counter, so the running countdown
                // stops at its next tick and the user can ask again.
                registerResult = JsonUtils.getAccountActionResult((String) queuedRequest.result);
                if (registerResult != null) {
                    if (!StringUtil.isEmpty(registerResult.message)) {
                            errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_success_message_color));
                            errorMsgTextView.setText(registerResult.message);
                    }

                    if (registerResult.result != 0) {
                        counter = 0;
                    }

                } else {
                    errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                    errorMsgTextView.setText(R.string.service_error_try_later);
                    counter = 0;
                }
                break;
            case CACHE_ID_SYNC_GEXIN:

                break;
        }
    }

    /**
     * Handles a network failure for either request; counter is left as is, so after a failed
     * captcha request the button stays locked until the countdown runs out.
     */
    protected void processHttpError(Message msg)
    {
        removeDialog(DIALOG_ID_REGISTER);
        GlobalUtil.shortToast(this, R.string.account_network_error);
    }

    /**
     * Finds every view and wires its listeners; listeners use fields such as errorMsgTextView that
     * are assigned further down, which works because they only run on clicks after this method
     * returns.
     */
    private void initUi()
    {
        headerTitleTextView = (TextView) findViewById(R.id.header_title_tv);
        headerTitleTextView.setVisibility(View.VISIBLE);
        headerTitleTextView.setText(getResources().getString(R.string.account_header_register));

        headerTitleBackButton = (RelativeLayout) findViewById(R.id.header_left_btn);
        headerTitleBackButton.setVisibility(View.VISIBLE);
        headerTitleBackButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideInputMethod();
                // All four inputs are read fresh on each click, with no trimming.
                loginName = userIdAutoCompleteTextView.getText().toString();
                nickname = nicknameEditText.getText().toString();
                password = passwordEditText.getText().toString();
                captcha = captchaEditText.getText().toString();
                String type = "";
                if (!StringUtil.isEmpty(loginName) && (StringUtil.validatePhone(loginName) || StringUtil.validateEmail(loginName)))
                {
                    // The phone check runs first, so a string that passes both validators is sent
                    // with type "phone".
                    if (StringUtil.validatePhone(loginName)) {
                        type = "phone";
                    } else {
                        type = "email";
                    }
                    if (!StringUtil.isEmpty(nickname)) {
                        // Length counts every character, so six spaces pass this check.
                        if (password.length() >= 6) {
                            // The captcha must be exactly 4 characters; its content is not checked
                            // here.
                            if (captcha.length() == 4) {
                                registNewAccount(type, loginName, nickname, password, captcha);
                            }else {
                                mCaptchaInput.setBackgroundResource(R.drawable.input_box_holo_red);
                                errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                                errorMsgTextView.setText(R.string.regist_captcha_error);
                                captcha = null;
                            }
                        } else {
                            passwordEditText.setErrorBackground();
                            errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                            errorMsgTextView.setText(R.string.regist_pwd_error);
                            password = null;
                        }
                    }else {
                        mNicknameInput.setBackgroundResource(R.drawable.input_box_holo_red);
                        errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                        errorMsgTextView.setText(R.string.regist_tost_nickname_error);
                    }

                }
                else
                {
                    mUserIdInput.setBackgroundResource(R.drawable.input_box_holo_red);
                    // Places the cursor at the end of the text so the user can edit the rejected
                    // value straight away.
                    userIdAutoCompleteTextView.setSelection(
                            userIdAutoCompleteTextView.getText().toString().length());
                    if (StringUtil.isEmpty(loginName)) {
                        errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                        errorMsgTextView.setText(R.string.register_phone_number_or_email);
                    }else {
                        errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                        // The message is chosen only by the presence of '@': "user@" gets the
                        // email error, "12345" gets the telephone error.
                        if (loginName.contains("@")) {
                            errorMsgTextView.setText(R.string.regist_tost_email_error);
                        } else {
                            errorMsgTextView.setText(R.string.regist_tost_telephone_error);
                        }
                    }
                    loginName = null;
                }
            }
        });

        mUserIdInput = (FrameLayout) findViewById(R.id.widget_username_root);
        userIdAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.widget_username_edit_text);
        userIdAutoCompleteTextView.setHint(R.string.register_phone_number_or_email);
        // While focused, the box gets the dark background and the clear icon shows; on losing
        // focus it goes light and the icon hides, which also removes a red error background.
        userIdAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               if(hasFocus) {
                   mUserIdInput.setBackgroundResource(R.drawable.input_box_holo_dark);
                   clearUserNameImageView.setVisibility(View.VISIBLE);
               } else {
                   mUserIdInput.setBackgroundResource(R.drawable.input_box_holo_light);
                   clearUserNameImageView.setVisibility(View.INVISIBLE);
               }
            }
        });
        userIdAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserIdInput.setBackgroundResource(R.drawable.input_box_holo_dark);
            }
        });
        // The username box gets an AutoCompleteTextWatcher bound to this activity and the same
        // view.
        userIdAutoCompleteTextView.addTextChangedListener(new AutoCompleteTextWatcher(this, userIdAutoCompleteTextView));

        clearUserNameImageView = (ImageView) findViewById(R.id.widget_clear_user_name_imgview);
        clearUserNameImageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                userIdAutoCompleteTextView.setText("");
            }
        });

        mNicknameInput = (FrameLayout) findViewById(R.id.nickname_input_root);
        nicknameEditText = (EditText) findViewById(R.id.nickname_input_edittext);
        cleanNicknameImageView = (ImageView) findViewById(R.id.clear_nickname_imgview);
        nicknameEditText .setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mNicknameInput.setBackgroundResource(R.drawable.input_box_holo_dark);
                    cleanNicknameImageView.setVisibility(View.VISIBLE);
                } else {
                    mNicknameInput.setBackgroundResource(R.drawable.input_box_holo_light);
                    cleanNicknameImageView.setVisibility(View.INVISIBLE);
                }
            }
        });
        nicknameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNicknameInput.setBackgroundResource(R.drawable.input_box_holo_dark);
            }
        });
        cleanNicknameImageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                nicknameEditText.setText("");
            }
        });
        // The password field has no focus or click listeners here; its error look comes from
        // PasswordEditText.setErrorBackground.
        passwordEditText = (PasswordEditText) findViewById(R.id.regist_password_edittext);

        mCaptchaInput = (FrameLayout) findViewById(R.id.captcha_input_root);
        captchaEditText = (EditText) findViewById(R.id.captcha_input_edittext);
        captchaEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mCaptchaInput.setBackgroundResource(R.drawable.input_box_holo_dark);
                } else {
                    mCaptchaInput.setBackgroundResource(R.drawable.input_box_holo_light);
                }
            }
        });
        captchaEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCaptchaInput.setBackgroundResource(R.drawable.input_box_holo_dark);
            }
        });

        getCaptchaButton = (Button) findViewById(R.id.get_captcha_button);
        getCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier message so the captcha reply or a new validation error is the
                // only text shown.
                errorMsgTextView.setText("");
                hideInputMethod();
                loginName = userIdAutoCompleteTextView.getText().toString();
                nickname = nicknameEditText.getText().toString();
                String type = "";
                // Uses the same login-name rules as the register button, so a captcha is only
                // requested for a name that registration would also accept.
                if (!StringUtil.isEmpty(loginName) && (StringUtil.validatePhone(loginName) || StringUtil.validateEmail(loginName)))
                {
                    if (StringUtil.validatePhone(loginName)) {
                        type = "phone";
                    } else {
                        type = "email";
                    }
                    // A captcha needs only the login name and nickname; the password is not
                    // checked until register is pressed.
                    if (!StringUtil.isEmpty(nickname)) {
                        // The countdown starts before the request is sent and without waiting for
                        // a reply, so the button locks right away and repeated taps cannot send
                        // duplicate requests.
                        counter = 60;
                        uiHandler.sendEmptyMessageDelayed(CAPTCHA_COUNT_DOWN, 0);
                        mHttpService.getCaptcha(type, loginName, nickname, CACHE_ID_CAPTCHA, mHttpHandler);
                    }else {
                        mNicknameInput.setBackgroundResource(R.drawable.input_box_holo_red);
                        errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                        errorMsgTextView.setText(R.string.regist_tost_nickname_error);
                    }

                }
                else
                {
                    mUserIdInput.setBackgroundResource(R.drawable.input_box_holo_red);
                    userIdAutoCompleteTextView.setSelection(
                            userIdAutoCompleteTextView.getText().toString().length());
                    if (StringUtil.isEmpty(loginName)) {
                        errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                        errorMsgTextView.setText(R.string.register_phone_number_or_email);
                    }else {
                        errorMsgTextView.setTextColor(getResources().getColor(R.color.regist_error_message_color));
                        if (loginName.contains("@")) {
                            errorMsgTextView.setText(R.string.regist_tost_email_error);
                        } else {
                            errorMsgTextView.setText(R.string.regist_tost_telephone_error);
                        }
                    }
                }
            }
        });
        // Assigned last in initUi; it is read only inside listeners and reply handlers, which run
        // later.
        errorMsgTextView = (TextView) findViewById(R.id.regist_error_textview);
    }

    /**
     * Shows the blocking progress dialog and sends the registration; the reply or error comes back
     * through mHttpHandler, where the dialog is removed.
     */
    private void registNewAccount(String type, String loginName, String nickname, String password, String captcha)
    {
        showDialog(DIALOG_ID_REGISTER);
        mHttpService.registerNewAccount(type, loginName, nickname, password, captcha, CACHE_ID_REGISTER, mHttpHandler);
    }

    /**
     * Broadcasts the login-success action, sets RESULT_OK with the same intent for the calling
     * screen, and closes this screen.
     */
    private void feedbackRegistResultOk()
    {
        Intent intent = new Intent();
        intent.setAction("com.evnelia.market.ACTION_LOGIN_SUCCESS");
        sendBroadcast(intent);
        setResult(RESULT_OK, intent);
        ActivityRegister.this.finish();
    }

    /**
     * Hides the soft keyboard for the focused view; getCurrentFocus returns null when no view has
     * focus, and the broad catch absorbs the resulting exception so button clicks and reply
     * handling carry on.
     */
    private void hideInputMethod()
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
