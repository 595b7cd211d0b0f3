/*
 * Shows an existing comment, passed as the serializable "comment_item" extra, and lets the user
 * send a reply to it. The OK button rejects blank text. Otherwise addComment queues a reply
 * request tagged CACHE_ID_REPLY_APP_COMMENT on mHttpHandler and shows the sending dialog. The
 * handler sends what 0 to processHttpError and 1 to processHttpResponse. A positive result code
 * shows the server's message and returns RESULT_OK; the two expiry codes broadcast a logout
 * action.
 */
package com.evnelia.market.activity.comment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.model.BaseCommentV1;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Pair;
import com.evnelia.market.util.StringUtil;

import java.net.URLDecoder;

public class ActivityCommentsReply extends Activity implements
        View.OnClickListener {

    /**
     * processHttpResponse ignores any response whose requestId differs from this tag.
     */
    private final int CACHE_ID_REPLY_APP_COMMENT = 100;
    /**
     * After a login returns RESULT_OK, onActivityResult calls addComment again.
     */
    private final int REQUEST_CODE_YYH_LOGIN = 208;

    // 对话框
    private final int DIALOG_PROGRESS_SENDING = 200;

    private TextView mAuthor;
    private TextView mDevice;
    private TextView mComment;
    private LinearLayout shareToWeiboLayout;
    private CheckBox shareToWeiboCheckBox;
    private TextView shareToWeiboTextView;

    private Handler mHttpHandler;
    private HttpService mHttpService;
    private BaseCommentV1 commentItem;
    private TextView mCommentText;
    private String commentText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHttpService = HttpService.getInstance(this);
        // Built on the UI thread. what 0 is a failed request and 1 is a response; any other value
        // is ignored.
        mHttpHandler = new Handler() {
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
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setupViews reads this object's fields directly, so callers must supply the
        // "comment_item" extra.
        commentItem = (BaseCommentV1) getIntent()
                .getSerializableExtra("comment_item");
        setContentView(R.layout.activity_comments_reply);
        setupViews();
    }

    @Override
    protected void onResume() {
        GlobalUtil.setScreenOrientation(this);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_YYH_LOGIN:
                if (resultCode == RESULT_OK) {
                    // 登录成功
                    addComment(commentText);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(
                "com.evnelia.market.ACTION_WEIBO_OAUTH_SUCCESS");
        registerReceiver(loginSuccessReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(loginSuccessReceiver);
    }

    private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.evnelia.market.ACTION_WEIBO_OAUTH_SUCCESS")) {
            }
        }
    };

    private void setupViews() {
        mAuthor = ((TextView) findViewById(R.id.author));
        mDevice = ((TextView) findViewById(R.id.device));
        mComment = ((TextView) findViewById(R.id.comment_body));
        // An empty nickname shows the anonymous label, and an empty device shows the
        // unknown-device label inside the reply format string.
        mAuthor.setText(TextUtils.isEmpty(commentItem.nickname) ? getString(R.string.anonymous) : commentItem.nickname);
        mDevice.setText(String.format(getString(R.string.reply_device_format),
                TextUtils.isEmpty(commentItem.device) ? getString(R.string.unknow_device) : commentItem.device));
        // The content is trimmed for display only.
        mComment.setText(commentItem.content.trim());

        ((TextView) findViewById(R.id.time)).setText(BaseCommentV1.getCommentTimeStr(this, commentItem.time));

        ((TextView) findViewById(R.id.header_title_tv))
                .setText(R.string.reply);
        mCommentText = (TextView) findViewById(R.id.comment_text);
        ((RelativeLayout) findViewById(R.id.header_left_btn))
                .setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);

    }

    private void addComment(String content) {
        Account account = Account.getInstance(this);
        String accountType = account.getAccountType();
        // When StringUtil.isEmpty reports the ticket empty, an empty string is sent.
        String ticket = StringUtil.isEmpty(account.getAccountInfo().ticket) ? ""
                : account.getAccountInfo().ticket;
        // The rating is -1, with version code -9999 and an empty version name. The original
        // comment's commentId is passed as the parent and its appId as the target.
        mHttpService.getAddAndReplyAppComment(this, -1, accountType, ticket,
                commentItem.commentId, commentItem.appId, -9999,
                "", commentText, CACHE_ID_REPLY_APP_COMMENT, mHttpHandler);

        // Logs the reply against parentCommentId and appId after the request is queued.
        ClientLogger.addActionSubmitReplyLog(getApplicationContext(), commentItem.parentCommentId, commentItem.appId);
        showDialog(DIALOG_PROGRESS_SENDING);
    }

    /**
     * Returns "" for null and the URL-decoded text otherwise. If decoding throws, for example on a
     * malformed percent sequence, it falls back to StringUtil.makeSafe.
     */
    private String getComment(String comment) {
        String commentEncode = null;
        try {
            commentEncode = comment == null ? "" : URLDecoder.decode(comment);
        } catch (Exception e) {
            commentEncode = StringUtil.makeSafe(comment);
        }
        return commentEncode;
    }

    protected void processHttpResponse(Message msg) {
        try {
            // This runs before the requestId check, so the dialog closes for any response.
            // IllegalArgumentException comes from a dialog that was never shown.
            dismissDialog(DIALOG_PROGRESS_SENDING);
        } catch (IllegalArgumentException e) {
        }

        HttpManager.QueuedRequest query = (HttpManager.QueuedRequest) msg.obj;
        if (query.requestId == CACHE_ID_REPLY_APP_COMMENT) {
            Pair<Integer, String> resultPair = JsonUtils
                    .getCommonReqResult((String) query.result);
            Account.getInstance(getApplicationContext());

            if (resultPair != null) {
                // On success the server's own message is shown before returning, instead of a
                // fixed string.
                if (resultPair.first > 0) {
                    GlobalUtil.longToast(this,
                            resultPair.second);

                    feedbackResultOk();
                } else {
                    GlobalUtil.longToast(this, resultPair.second);
                    if (resultPair.first == CommentContant.WEIBO_TOKEN_EXPIRED || resultPair.first == CommentContant.YYH_TICKET_EXPIRED) {
                        Intent intent = new Intent();
                        intent.setAction("com.evnelia.market.ACTION_LOGOUT");
                        sendBroadcast(intent);
                    }
                }
            } else {
                // A null pair means the body could not be parsed, so a generic failure toast is
                // shown.
                GlobalUtil.longToast(this, R.string.add_comment_failed);
            }
        }
    }

    // 错误提示处理
    protected void processHttpError(Message msg) {
        try {
            dismissDialog(DIALOG_PROGRESS_SENDING);
        } catch (Exception e) {
        }

        HttpManager.QueuedRequest query = (HttpManager.QueuedRequest) msg.obj;

        // Only requestType 1 shows the low-speed toast.
        if (query.requestType == 1) {
            GlobalUtil.shortToast(this, R.string.low_speed);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS_SENDING:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setTitle(null);
                pd.setMessage(getString(R.string.sending));
                pd.setIndeterminate(true);
                // Back can cancel the dialog but a touch outside cannot. With no cancel listener,
                // the request keeps running.
                pd.setCancelable(true);
                pd.setOnCancelListener(null);
                pd.setCanceledOnTouchOutside(false);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                commentText = StringUtil.strip(mCommentText.getText().toString());
                // Text that is empty or only whitespace after strip is rejected with a warning
                // toast.
                if (StringUtil.isEmptyOrWhitespace(commentText)) {
                    GlobalUtil.shortToast(this, R.string.warning_comment);
                } else {
                    addComment(commentText);
                }
                break;
            // The header back button falls through to cancel, so both finish without a result.
            case R.id.header_left_btn:
            case R.id.cancel_button:
                finish();
        }
    }

    private void jumpToYyhLogin(){

    }

    /**
     * Always returns RESULT_OK with an empty Intent, then closes the screen.
     */
    private void feedbackResultOk() {
        // 返回结果到调用类
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }
}
