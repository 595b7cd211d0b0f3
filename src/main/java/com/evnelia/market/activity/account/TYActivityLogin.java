/*
 * Runs the sign-in screen: a name and password form, QQ and WeChat sign-in handed to
 * AccountManager, and Weibo sign-in through the Weibo SDK. On the Weibo path, jumpToWeiboLogin
 * starts SSO and onActivityResult passes the result to AuthDialogListener. That listener stores
 * the token, asks UsersAPI for the profile and uploads the token to Umeng. mListener turns the
 * profile into a SinaAccount, and loginWeibo sends it to the server under id 710.
 * processHttpResponse, fed by mHttpHandler, stores the returned TY account and closes the screen
 * with RESULT_OK. mTYProgressDialog and the static mAccessToken are shared along this path.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SNSPair;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMToken;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.utils.OauthHelper;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.iu.util.MD5Util;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountInfo;
import com.evnelia.market.model.account.AccountInfoResult;
import com.evnelia.market.model.account.SinaAccount;
import com.evnelia.market.model.account.TYAccountInfo;
import com.evnelia.market.model.account.WeiboLoginResult;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.TYProgressDialog;
import com.evnelia.market.weibo.AccessTokenKeeper;
import com.evnelia.market.weibo.User;
import com.evnelia.market.weibo.UsersAPI;
import com.evnelia.market.widget.PasswordEditText;
import com.evnelia.market.widget.UserNameAutoCompleteTextView;

public class TYActivityLogin extends Activity implements View.OnClickListener {

    public static final String EXTRA_YYH_LOGIN_ONLY = "yyh_login_only";

    private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";

    /**
     * 新浪微博授权需要的scope
     */
    private static final String SCOPE = "follow_app_official_microblog";

    /**
     * Request ids that processHttpResponse compares with QueuedRequest.requestId to choose a
     * branch; the TY login reply is matched by the literal 710 instead of a constant.
     */
    private final int CACHE_ID_SINA_LOGIN = 941;
    private final int CACHE_ID_LOGIN = 930;
    private final int CACHE_ID_SYNC_GEXIN = 1234;

    /**
     * onActivityResult does not branch on this code; results are only forwarded to mSsoHandler
     * when one exists.
     */
    private final int REQUEST_CODE_REGISTER_NEW_ACCOUNT = 931;

    private RelativeLayout headerTitleBackButton;
    private TextView headerTitleTextView;
    private UserNameAutoCompleteTextView userNameTextView;
    private PasswordEditText passwordEditText;
    private Button loginButton;
    private TextView forgetPswTextView;
    private Button registNewAccountBtn;
    private View weiboLoginButton;
    /**
     * Hold the last form values; onClick sets whichever one fails validation back to null.
     */
    private String loginName;
    private String password;
    private HttpService mHttpService;
    private Handler mHttpHandler;
    // Activity 管理账号的类
    private AccountManager mAccountManager;
    private InputMethodManager mInputMethodManager;

    private View qqLoginButton;
    private View wxLoginButton;
    /**
     * One dialog shared by the QQ/WeChat and Weibo paths. refershUi cancels it but keeps the
     * instance for reuse, while unShowDlg also drops it, so the next show builds a new one.
     */
    private TYProgressDialog mTYProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        FullScreenTheme.initBar(this);

        mHttpService = HttpService.getInstance(this);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // what 0 is a failed request and 1 a finished one. 717 and 718 (a failed platform sign-in)
        // only cancel the progress dialog.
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
                    case 718:
                    case 717:
                        refershUi();
                        break;
                    default:
                        break;
                }
            }
        };

        initUi();
        // 创建微博实例
        mWeiboAuth = new AuthInfo(this, CONSUMER_KEY,DEFAULT_REDIRECT_URI, SCOPE);
        // mAccessToken is static, so this replaces the token for every instance with whatever
        // AccessTokenKeeper last stored; the 941 branch and mListener read it later.
        mAccessToken = AccessTokenKeeper.readAccessToken(this);

        // AccountManager is handed mHttpHandler, so the handler has to be created above this line.
        mAccountManager = new AccountManager(this, mHttpHandler);
    }

    private void initUi() {
        headerTitleTextView = (TextView) findViewById(R.id.header_title_tv);
        headerTitleTextView.setText(getResources().getText(R.string.account_header_login));

        headerTitleBackButton = (RelativeLayout) findViewById(R.id.header_left_btn);
        headerTitleBackButton.setVisibility(View.VISIBLE);
        headerTitleBackButton.setOnClickListener(this);

        userNameTextView = (UserNameAutoCompleteTextView) findViewById(R.id.usernameEditText);
        //读取保存的用户名
        loginName = PreferenceUtil.getStringFromOldSettingPrefs(this, "yyh_account_cache", "");
        userNameTextView.setText(loginName);
        passwordEditText = (PasswordEditText) findViewById(R.id.passwordEditText);

        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        registNewAccountBtn = (Button) findViewById(R.id.regist_new_account);
        registNewAccountBtn.setOnClickListener(this);

        forgetPswTextView = (TextView) findViewById(R.id.forgetPswTextView);
        forgetPswTextView.setOnClickListener(this);

        weiboLoginButton = findViewById(R.id.weibo_login);
        weiboLoginButton.setOnClickListener(this);
        TextView temp = (TextView) findViewById(R.id.id_login_tip_txt);
        temp.setText("使用以下帐号登录");
        qqLoginButton = findViewById(R.id.qq_login);
        qqLoginButton.setOnClickListener(this);
        wxLoginButton = findViewById(R.id.weixin_login);
        wxLoginButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the front it is registered as the app's current context,
        // and any keyboard left open is hidden.
        MarketApplication.setCurrentContext(this);
        hideSoftInput();
        CountUtils.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CountUtils.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels and drops any progress dialog still open, for example the one showDlg opened for
        // Weibo, so no dialog stays tied to a destroyed activity.
        unShowDlg();
    }

    /**
     * Dispatches a finished request by its requestId: 930 shows the server message, 1234 does
     * nothing, 710 stores the TY account and 941 builds a SinaAccount. The 941 check sits outside
     * the else-if chain, but because the ids are distinct only one branch runs per message.
     */
    protected void processHttpResponse(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        int id = qr.requestId;
        Log.d("CDY", "processHttpResponse id=" + id);
        if (id == CACHE_ID_LOGIN) {
            // A null parse shows nothing. A parsed reply always toasts its message, and result 1,
            // or any non-zero value, also gives the password field its error background, while
            // result 0 only toasts.
            AccountInfoResult accountLoginResult = JsonUtils.getAccountInfoResult((String) qr.result);
            if (accountLoginResult != null) {
                GlobalUtil.shortToast(this, accountLoginResult.message);
                if (accountLoginResult.result != 0) {
                    passwordEditText.setErrorBackground();
                }
            }
        } else if (id == CACHE_ID_SYNC_GEXIN) {
        } else if (id == 710) {
            Log.d("CDY", "ty_login ");
            TYAccountInfo accountInfo = JsonUtils.getTYAccountInfoResult((String) qr.result);
            if (accountInfo != null) {
                // Stores the TY account before finish(). A parsed 710 reply is the only branch
                // here that closes the screen, and the only one that tells the caller RESULT_OK.
                Account account = Account.getInstance(getApplicationContext());
                account.loginTY(accountInfo);
                setResult(RESULT_OK);
                finish();
            } else {
                Log.d("CDY", "processHttpResponse ty_login error");
            }
        }

        if (id == CACHE_ID_SINA_LOGIN) {
            WeiboLoginResult loginResult = JsonUtils.getWeiboLoginResult((String) qr.result);
            if (loginResult != null) {
                if (loginResult.result == 0) {
                    mSinaAccount = new SinaAccount();
                    mSinaAccount.uid = String.valueOf(loginResult.weiboId);
                    mSinaAccount.nickName = loginResult.screenName;
                    mSinaAccount.avatarUrl = loginResult.avatarUrl;
                    mSinaAccount.avatarUrlLarge = loginResult.avatarUrlLarge;
                    mSinaAccount.ticket = loginResult.ticket;
                    // Token and expiry come from mAccessToken, not from the server reply, so this
                    // branch needs an earlier authorization to have filled that static field.
                    mSinaAccount.token = mAccessToken.getToken();
                    mSinaAccount.expiresIn = mAccessToken.getExpiresTime();
                    mSinaAccount.accountType = "weibo";
                    Log.d("CDY", "processHttpResponse result uid=" + mSinaAccount.uid
                            + "name=" + mSinaAccount.nickName);
                    loginWeibo(mSinaAccount);
                } else {
                    GlobalUtil.shortToast(this, loginResult.message);
                }
            } else {
                Log.d("CDY", "SINA_LOGIN result null");
            }
        }
    }

    protected void processHttpError(Message msg) {
        // Every failed request, whatever its id, gets the same network-error toast; the progress
        // dialog is left as it is.
        GlobalUtil.shortToast(this, R.string.account_network_error);
    }

    private void refershUi() {
        if (mTYProgressDialog != null && mTYProgressDialog.isShowing()) {
            mTYProgressDialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginButton:
                // 验证用户名和密码
                loginName = userNameTextView.getText().toString();
                password = passwordEditText.getText().toString();
                // The name is trimmed before the check, so a name of only spaces counts as empty,
                // but the password is checked untrimmed. Only the first failing field is flagged,
                // name before password.
                loginName = loginName == null ? "" : loginName.trim();
                if (StringUtil.isEmpty(loginName)) {
                    userNameTextView.setErrorBackground();
                    GlobalUtil.shortToast(this, R.string.account_login_username_formal_error);
                    loginName = null;
                    break;
                } else if (StringUtil.isEmpty(password)) {
                    passwordEditText.setErrorBackground();
                    GlobalUtil.shortToast(this, R.string.account_login_psw_formal_error);
                    password = null;
                    break;
                } else {
                    // 保存到sharePrefrence
                    PreferenceUtil.putString(this, "yyh_account_cache", loginName);
                }
                break;
            case R.id.regist_new_account:
                jumpToActivityRegister();
                break;
            case R.id.qq_login:
                jumpToQQWXLogin(SHARE_MEDIA.QQ);
                break;
            case R.id.weibo_login:
                jumpToWeiboLogin();
                break;
            case R.id.weixin_login:
                jumpToQQWXLogin(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.header_left_btn:
                // Back leaves with RESULT_CANCELED, the only result here besides the RESULT_OK set
                // after a stored 710 reply.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    private void jumpToActivityRegister() {
        Intent intent = new Intent(this, ActivityRegister.class);
        startActivityForResult(intent, REQUEST_CODE_REGISTER_NEW_ACCOUNT);
    }

    private void jumpToWeiboLogin() {
        // With no network reported, both the Weibo and the QQ/WeChat paths stop at a toast and
        // open no dialog.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            GlobalUtil.shortToast(this, R.string.account_network_error);
        } else {
            // A new SsoHandler is made on each click, and onActivityResult forwards results to the
            // latest one.
            mSsoHandler = new SsoHandler(TYActivityLogin.this, mWeiboAuth);
            mSsoHandler.authorize(new AuthDialogListener());
        }
    }

    private void jumpToQQWXLogin(SHARE_MEDIA shareMedia) {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            GlobalUtil.shortToast(this, R.string.account_network_error);
        } else {
            if (mTYProgressDialog == null) {
                mTYProgressDialog = new TYProgressDialog(this);
            }
            // The dialog is shown before AccountManager starts; the 717/718 case in mHttpHandler
            // cancels it, and onDestroy drops it otherwise.
            mTYProgressDialog.show();
            mAccountManager.jumpToLogin(shareMedia);
        }
    }

    /**
     * Called from the Weibo callback with the same lazy creation as jumpToQQWXLogin, so the field
     * only ever holds one dialog object.
     */
    private void showDlg() {
        if (mTYProgressDialog == null) {
            mTYProgressDialog = new TYProgressDialog(this);
        }
        mTYProgressDialog.show();

    }

    private void unShowDlg() {
        if (mTYProgressDialog != null) {
            mTYProgressDialog.cancel();
            mTYProgressDialog = null;
        }
    }

    /**
     * Sends the TY login request tagged 710, stores the Weibo account through Account.login and
     * broadcasts "close_gift_ui". The 710 reply then reaches processHttpResponse through
     * mHttpHandler, which stores the TY account and closes the screen.
     */
    private void loginWeibo(SinaAccount sinaAccountInfo) {
        Account account;
        account = Account.getInstance(this);

        String tyToken = MD5Util.getFirstLoginMD5Token(this);
        accountTyLogin(sinaAccountInfo, tyToken, 710, mHttpHandler);
        account.login(sinaAccountInfo);

        Intent intent = new Intent();
        intent.setAction("close_gift_ui");
        this.sendBroadcast(intent);
    }

    private void accountTyLogin(AccountInfo accountInfo, String tyToken, int notifyId, Handler handler) {
        // Only accountType, uid and nickName of the account go to the server; the notifyId 710
        // passed from loginWeibo is the id that processHttpResponse checks.
        mHttpService.accountTyLogin(tyToken, accountInfo.accountType, accountInfo.uid, accountInfo.nickName, notifyId, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Until a Weibo sign-in has created mSsoHandler, results are passed only to super.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a Umeng token for the Sina platform from the Weibo values and uploads it from an
     * AsyncTask. doInBackground returns null right after starting uploadToken, so onPostExecute
     * learns nothing about the upload. Only status 200 in the listener saves expires_in and uid
     * through OauthHelper; any other status is only logged.
     */
    private void uploadToYoumeng(final String uid, final String token, final String openid, final String expires_in) {
        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                SNSPair snsPair = new SNSPair(SHARE_MEDIA.SINA.toString(), uid);
                // uid serves as both the SNSPair id and the app id, and openid as both the build
                // argument and the open id.
                UMToken t = UMToken.buildToken(snsPair, "token", openid);
                t.setToken(token);
                t.setOpenId(openid);
                t.setAppId(uid);
                t.setExpireIn(expires_in);
                // 提交数据
                mController.uploadToken(TYActivityLogin.this, t, new SocializeListeners.SocializeClientListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(int st, SocializeEntity entity) {
                        Log.d("CDY", "onComplete st=" + st);
                        if (st == 200) {
                            OauthHelper.saveTokenExpiresIn(TYActivityLogin.this, SHARE_MEDIA.SINA, expires_in);
                            OauthHelper.setUsid(TYActivityLogin.this, SHARE_MEDIA.SINA, uid);
                        }
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

            }
        }.execute();
    }

    /**
     * Sent as soon as the Weibo token is valid, before the profile and TY login replies arrive.
     */
    private void logInSucessfulMsg() {
        Intent intent = new Intent();
        intent.setAction("com.evnelia.market.ACTION_LOGIN_SUCCESS");
        sendBroadcast(intent);
    }

    /**
     * 隐藏软件盘
     */
    private void hideSoftInput() {
        if (mInputMethodManager != null) {
            // Without a focused view there is no window token, so nothing is hidden.
            View focusView = getCurrentFocus();
            if (focusView != null) {
                mInputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }


    /**
     * Redirect address handed to AuthInfo together with CONSUMER_KEY and SCOPE in onCreate.
     */
    private final static String DEFAULT_REDIRECT_URI = "http://www.maker.example/about/appdowncenter.html";
    // 显示认证后的信息，如 AccessToken
    private static Oauth2AccessToken mAccessToken;
    // 账号的 API 接口
    private UsersAPI mUsersAPI;

    // 微博 Web 授权接口类，提供登陆等功能
    private AuthInfo mWeiboAuth;
    /**
     * Kept as a field so onActivityResult can hand the SSO result back to it.
     */
    private SsoHandler mSsoHandler;
    /**
     * Replaced each time a Weibo profile or a 941 reply is turned into an account, and passed on
     * to loginWeibo.
     */
    private SinaAccount mSinaAccount;


    /**
     * 微博认证授权回调类。 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用
     * {@link SsoHandler#authorizeCallBack} 后， 该回调才会被执行。 2. 非 SSO
     * 授权时，当授权结束后，该回调就会被执行。 当授权成功后，请保存该 access_token、expires_in、uid
     * 等信息到SharedPreferences中。
     */
    class AuthDialogListener implements WeiboAuthListener {

        /**
         * Does nothing unless the parsed token is valid. The token is saved and the profile
         * request started before showDlg, so the dialog stays up while mListener and the TY login
         * run, and finishing after the 710 reply destroys the screen, which drops it. Any
         * exception, such as a uid that Long.parseLong can't read, ends the callback silently
         * before the dialog appears.
         */
        @Override
        public void onComplete(Bundle values) {
            Log.d("CDY", "onComplete");
            try {
                mAccessToken = Oauth2AccessToken.parseAccessToken(values);
                if (mAccessToken.isSessionValid()) {
                    AccessTokenKeeper.writeAccessToken(TYActivityLogin.this, mAccessToken);
                    long uid = Long.parseLong(mAccessToken.getUid());
                    Log.d("CDY", " user uid=" + uid);
                    mUsersAPI = new UsersAPI(getApplicationContext(), CONSUMER_KEY, mAccessToken);
                    mUsersAPI.show(uid, mListener);
                    showDlg();
                    logInSucessfulMsg();
                    // These are read from the raw bundle for the Umeng upload; Bundle.getString
                    // returns null for a key that isn't there.
                    String token = values.getString("access_token");
                    String expires_in = values.getString("expires_in");
                    String openid = values.getString("openid");
                    Log.d("CDY", "onComplete uid=" + mAccessToken.getUid() + " openid=" + openid + " expires_in=" + expires_in);
                    uploadToYoumeng(mAccessToken.getUid(), token, openid, expires_in);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCancel() {
            Log.d("CDY", "onCancel");
            unShowDlg();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Log.d("CDY", "onWeiboException e=" + e.getMessage());
            unShowDlg();
        }

    }

    /**
     * 微博 OpenAPI 回调接口。
     */
    private RequestListener mListener = new RequestListener() {
        // Turns the profile JSON into a SinaAccount and signs in; an empty response or a null
        // result from User.parse does nothing. ticket and token both get the access token, and
        // unlike the 941 branch no large avatar URL is set.
        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                User user = User.parse(response);
                if (user != null) {
                    Log.d("CDY", "RequestListener name=" + user.screen_name + "/" + user.profile_image_url);
                    mSinaAccount = new SinaAccount();
                    mSinaAccount.uid = user.id;
                    mSinaAccount.nickName = user.screen_name;
                    mSinaAccount.avatarUrl = user.profile_image_url;
                    mSinaAccount.ticket = mSinaAccount.token = mAccessToken.getToken();
                    mSinaAccount.expiresIn = mAccessToken.getExpiresTime();
                    mSinaAccount.accountType = "weibo";
                    Log.d("CDY", "result uid=" + mSinaAccount.uid + " name=" + mSinaAccount.nickName);
                    loginWeibo(mSinaAccount);
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Log.d("CDY", "onWeiboException:" + e.getMessage());
        }
    };
}
