/*
 * Lets the user write a comment on an app, with an optional star rating, or a comment on a news
 * item, and sends it to the server through HttpService. The "list_type" intent extra picks the
 * mode. handleIntent reads that mode's ids, and an unknown mode finishes the activity before any
 * layout is set. The send button checks the input and calls addCommentAndRating or addNewsComment.
 * Each queues a request tagged CACHE_ID_ADD_APP_COMMENT on mHttpHandler and shows the sending
 * dialog. processHttpResponse closes the dialog, returns RESULT_OK on a positive result code, and
 * broadcasts a logout action on the two expiry codes.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.Pair;
import com.evnelia.market.util.StringUtil;

public class ActivityCommentsAdd extends Activity implements View.OnClickListener {

	/**
	 * onActivityResult matches this code. When the login screen returns RESULT_OK, it resends the
	 * stored commentText in the current mode.
	 */
	private final int REQUEST_CODE_YYH_LOGIN = 204;

	/**
	 * Request tag passed with both the app and news requests; processHttpResponse ignores any
	 * response whose requestId differs.
	 */
	private final int CACHE_ID_ADD_APP_COMMENT = 100;

	// 对话框
	private final int DIALOG_PROGRESS_SENDING = 200;

	/**
	 * addNewsComment turns on posting only when given exactly this string; both call sites pass
	 * POST_WEIBO_FALSE.
	 */
	private final String POST_WEIBO_TRUE = "true";
	private final String POST_WEIBO_FALSE = "false";

    /**
     * These three fields are filled only in app mode; they are the fallback version sent when the
     * package is not installed locally.
     */
    private String packageName;
    private int versionCode;
    private String versionName;

	/**
	 * Set only after a positive server result code; feedbackResultOk finishes the screen only when
	 * it is true.
	 */
	private boolean addCommentSuccess = false;
	private int mAssetId;
	private int mNewsId;

	private Handler mHttpHandler;
	private HttpService mHttpService;
	private String mListType;
    private RatingBar mRatingBar;
    private EditText mCommentEditText;
    private CheckBox ratingCheckBox;
    private String commentText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHttpService = HttpService.getInstance(this);
		// Created in onCreate, so callbacks run on the UI thread. what 0 is a failed request and 1
		// is a response; any other value is ignored.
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
		// When handleIntent returns false, setContentView and setupViews are skipped, so no view
		// fields are ever assigned.
		if (!handleIntent(getIntent())) {
			finish();
		} else {
			setContentView(R.layout.activity_comments_add);
			setupViews();
		}
	}

	private boolean handleIntent(Intent intent) {
		mListType = intent.getStringExtra("list_type");
		boolean valid = true;
		// The mode strings must match exactly the values written by launchForResultApp and
		// launchForResultNews.
		if (mListType.equals("news.accountcomment.add")) {
			// The news id is read as an int stored under the key "news_url", defaulting to 0.
			mNewsId = intent.getIntExtra("news_url", 0);
		} else if (mListType.equals("accountcomment.add")) {
			mAssetId = intent.getIntExtra("app_id", 0);
            // -9999 is the default when the caller supplied no version code.
            versionCode = intent.getIntExtra("version_code", -9999);
            versionName = intent.getStringExtra("version_name");
            packageName = intent.getStringExtra("package_name");
		} else {
			valid = false;
		}
		return valid;
	}

	@Override
	protected void onResume() {
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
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
				if (mListType.equals("news.accountcomment.add")) {
					addNewsComment(commentText, POST_WEIBO_FALSE);
				} else if (mListType.equals("accountcomment.add")) {
					addCommentAndRating(commentText);
				}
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
		try {
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered; that case is ignored here.
			unregisterReceiver(loginSuccessReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.evnelia.market.ACTION_WEIBO_OAUTH_SUCCESS")) {
			}
		}
	};

	private void initHeaderView() {
		TextView titleTV = (TextView) findViewById(R.id.header_title_tv);
		titleTV.setText(R.string.my_comment);
		findViewById(R.id.header_left_btn).setOnClickListener(this);
		ImageView sendBtn = (ImageView) findViewById(R.id.header_right_btn);
		sendBtn.setImageResource(R.drawable.send);
		sendBtn.setVisibility(View.VISIBLE);
		sendBtn.setOnClickListener(this);
		// Returning true consumes the long press, so a long press only shows the label toast and
		// does not also send.
		sendBtn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				GlobalUtil.shortToast(ActivityCommentsAdd.this, R.string.send);
				return true;
			}
		});
	}

	private void setupViews() {
		initHeaderView();
		mRatingBar = (RatingBar) findViewById(R.id.rating_bar);
        mCommentEditText = (EditText) findViewById(R.id.comment_text);
        ratingCheckBox = (CheckBox) findViewById(R.id.rating_checkbox);
		// The rating bar is shown only while the checkbox is checked; onClick's rating check
		// depends on the same checkbox.
		ratingCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mRatingBar.setVisibility(View.VISIBLE);
						} else {
							mRatingBar.setVisibility(View.GONE);
						}
					}
				});
		// News comments carry no rating, so both rating controls are hidden.
		if (mListType.equals("news.accountcomment.add")) {
			ratingCheckBox.setVisibility(View.GONE);
			mRatingBar.setVisibility(View.GONE);
		}

	}

	private void initShareToWeiboView() {

	}

	private void addCommentAndRatingAsYyhAndSina(String content) {
		
	}

	private void addCommentAndRating(String content) {
		Account account = Account.getInstance(this);
		if (account.isAccountLogin()) {
			// A null ticket is sent as an empty string.
			String ticket = account.getAccountInfo().ticket == null ? ""
					: account.getAccountInfo().ticket;
			String accountType = account.getAccountType();

			// 查看本地是否安装这个应该的相近的版本，如果安装过，那么传自己安装的版本，以免评论与游戏的安装版本不一致而导致无法显示
			Asset installedAsset = PackageInfoUtil
					.getAssetFromPackageName(this, packageName);
			if (installedAsset != null) {
				// The float rating is truncated, so 3.5 stars is sent as 3. The 0 fills the slot
				// where the reply screen passes the parent comment id.
				mHttpService.getAddAndReplyAppComment(this, (int) mRatingBar.getRating(), accountType,
						ticket, 0, mAssetId, installedAsset.versionCode,
						installedAsset.version, content, CACHE_ID_ADD_APP_COMMENT,
						mHttpHandler);
			} else {
				mHttpService.getAddAndReplyAppComment(this, (int) mRatingBar.getRating(), accountType,
						ticket, 0, mAssetId, versionCode, versionName, content,
						CACHE_ID_ADD_APP_COMMENT, mHttpHandler);
			}

			ClientLogger.addActionSubmitCommentLog(getApplicationContext(),
					mAssetId);
			// The dialog opens after the request is queued; processHttpResponse and
			// processHttpError both close it.
			showDialog(DIALOG_PROGRESS_SENDING);
		} 
	}

	private void addNewsComment(String content, String isPostWeibo) {
		Account account = Account.getInstance(this);
		String accountType = account.getAccountType();
		String ticket = account.getTicket();
		String devcieName = DeviceUtil.getDeviceModel();
		boolean postWeibo = false;
		if (isPostWeibo.equals(POST_WEIBO_TRUE)) {
			postWeibo = true;
		}

		// The app-comment request id is reused here, so the same branch in processHttpResponse
		// handles news results.
		mHttpService.getAddAndReplyNewsComment(this, accountType, ticket, 0,
				mNewsId, content, postWeibo, devcieName,
				CACHE_ID_ADD_APP_COMMENT, mHttpHandler);
		showDialog(DIALOG_PROGRESS_SENDING);
	}

	protected void processHttpResponse(Message msg) {
		HttpManager.QueuedRequest query = (HttpManager.QueuedRequest) msg.obj;
		if (query.requestId == CACHE_ID_ADD_APP_COMMENT) {
			
			// 添加评论，成功则feedbackResultOk()返回结果，否则提示错误信息
			Account.getInstance(getApplicationContext());
			Pair<Integer, String> resultPair = JsonUtils
					.getCommonReqResult((String) query.result);
			// The dialog is closed before the result is checked, so it closes on every outcome,
			// including an unparseable body.
			cancelDialog(DIALOG_PROGRESS_SENDING);
			if (resultPair != null) {
				// A positive code counts as success, for example 1. Zero or a negative code shows
				// the server's message as a toast.
				if (resultPair.first > 0) {
					addCommentSuccess = true;
					feedbackResultOk();
				} else {
					GlobalUtil.longToast(this, resultPair.second);
					// Either expiry code triggers the logout broadcast after the error toast.
					if (resultPair.first == CommentContant.WEIBO_TOKEN_EXPIRED || resultPair.first == CommentContant.YYH_TICKET_EXPIRED) {
						Intent intent = new Intent();
						intent.setAction("com.evnelia.market.ACTION_LOGOUT");
						sendBroadcast(intent);
					}
				}
			} else {
				// A null pair means the body could not be read as a common result, so a generic
				// failure toast is shown.
				GlobalUtil.longToast(this, R.string.add_comment_failed);
			}
		}
	}

	/**
	 * dismissDialog throws if the dialog was never shown, so any exception is ignored.
	 */
	private void cancelDialog(int dialogId) {
		try {
			dismissDialog(dialogId);
		} catch (Exception e) {
		}
	}

	protected void processHttpError(Message msg) {
		cancelDialog(DIALOG_PROGRESS_SENDING);
		HttpManager.QueuedRequest query = (HttpManager.QueuedRequest) msg.obj;
		// Only requestType 1 shows the low-speed toast; other failures just close the dialog.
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
			// Back can cancel the dialog but a touch outside cannot. With no cancel listener, the
			// queued request is not stopped.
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
		case R.id.header_left_btn:
			finish();
			break;
		case R.id.header_right_btn:
			// News comments are sent without any checks. App comments need a rating when the
			// checkbox is on, then non-empty text.
			commentText = StringUtil.strip(mCommentEditText.getText()
					.toString());
			if (mListType.equals("news.accountcomment.add")) {
				addNewsComment(commentText, POST_WEIBO_FALSE);
			} else if (mListType.equals("accountcomment.add")) {
				// A rating of 0 means no stars were chosen.
				if (ratingCheckBox.isChecked() && mRatingBar.getRating() == 0) {
					GlobalUtil.shortToast(this, R.string.warning_rating);
				} else if (TextUtils.isEmpty(commentText)) {
					GlobalUtil.shortToast(this, R.string.warning_comment);
				} else {
					addCommentAndRating(commentText);
				}
			} 
			break;
		}
	}

	/**
	 * Writes the extras that handleIntent reads in app mode, starts the screen for a result, and
	 * then logs the add-comment action.
	 */
	public static void launchForResultApp(Activity activity, int requestCode,
			int assetId, int assetVersionCode, String assetVersionName, String packageName) {
		Intent addCommentIntent = new Intent(activity,
				ActivityCommentsAdd.class);
		addCommentIntent.putExtra("list_type",
				"accountcomment.add");
		addCommentIntent.putExtra("app_id", assetId);
        addCommentIntent.putExtra("version_code", assetVersionCode);
        addCommentIntent.putExtra("version_name", assetVersionName);
        addCommentIntent.putExtra("package_name", packageName);
		activity.startActivityForResult(addCommentIntent, requestCode);
		// 保存客户端统计日志
		ClientLogger.addActionAddCommentLog(activity.getApplicationContext(),
				assetId);
	}

	public static void launchForResultNews(Activity activity, int requestCode,
			int news_id) {
		Intent addCommentIntent = new Intent(activity,
				ActivityCommentsAdd.class);
		addCommentIntent.putExtra("list_type",
				"news.accountcomment.add");
		addCommentIntent.putExtra("news_url", news_id);
		activity.startActivityForResult(addCommentIntent, requestCode);
	}

	private void jumpToYyhLogin(){
        
	}


	/**
	 * Returns an empty Intent with RESULT_OK so the caller can tell that a comment was sent.
	 */
	private void feedbackResultOk() {
		// 返回结果到调用类
		if (addCommentSuccess) {
			GlobalUtil.longToast(this,
					R.string.send_comment_success);
			Intent data = new Intent();
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
