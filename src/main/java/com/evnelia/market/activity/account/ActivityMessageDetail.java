/*
 * Shows one stored message, chosen by the id in the launching intent, and renders its details as
 * HTML in a WebView for type 1 or as plain text otherwise. onCreate runs handleIntent first. That
 * method loads the message and, for unread mode 1 or 2 messages, reports the read to the server,
 * marks the row seen and broadcasts a warning update. The layout is built and filled by initView
 * and then showDeatil only when handleIntent returns true, so both can rely on mDetail being
 * non-empty. The activity's own broadcasts tell other screens to refresh: "action_warning_update"
 * after a read, and "action_update_message" in onDestroy.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.activity.UserRebckAcctivity;
import com.evnelia.market.iu.util.MessageUtil;
import com.evnelia.market.model.account.MessageContent;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.provider.TYMessageInfo;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.view.FullScreenLoadingView;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.widget.DialogWarning;

public class ActivityMessageDetail extends Activity {

	private TextView mAppTitle;
	private RelativeLayout mBackImgBtn;
	private ImageView btnDelete;
	private FullScreenLoadingView mLoadingView;
	private TextView tvDeatil;
	private TextView btnSend;
	private WebView deatilWebView;

	private int mMode;
	private int mMessageId = -1;
	private String mDetail;
	private String mTitle;
	private int mType;
	private final int REQUEST_ID_READED_INBOX = 1111;
	private HttpService mHttpService;
	private Handler mHandler = null;

	private void updateMainUiWarning() {
		Log.d("CDY", "updateMainUiWarning");
		Intent intent = new Intent("action_warning_update");
		sendBroadcast(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHttpService = HttpService.getInstance(this);

		// Receives the reply to the read callback; whatever message arrives, it only rebroadcasts
		// the warning update.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				updateMainUiWarning();
			}

		};

		// When the intent yields no detail, the activity finishes before any layout is set, so
		// initView and showDeatil never run against missing views.
		if (!handleIntent(getIntent())) {
			finish();
		} else {
			setContentView(R.layout.activity_message_detail);
			FullScreenTheme.initBar(this);
			initView();
			showDeatil();
		}

	}

	/**
	 * Returns true only when detail text was found. Missing extras default to mode 1, type 1 and
	 * id -1. Example: id 5, mode 2, unseen, no network gives a toast and false, even though
	 * mDetail was already loaded.
	 */
	private boolean handleIntent(Intent intent) {
		Log.i("CDY", "handleIntent");
		boolean bVal = true;
		if (intent == null) {

			bVal = false;
		} else {
			mMode = intent.getIntExtra("mode", 1);
			mType = intent.getIntExtra("type", 1);
			mTitle = intent.getStringExtra("title");
			mMessageId = intent.getIntExtra("id", -1);

			try {
				String where = "_id=? ";
				String[] args = new String[] { String.valueOf(mMessageId) };
				MessageContent iMessageContent = MessageUtil.queryMessageContent(this, where, args);
				// Only the first entry of the list is read, for both the detail text and the seen
				// flag.
				if (iMessageContent.getSubNewsList() != null) {
					mDetail = iMessageContent.getSubNewsList().get(0).details;
					boolean isSeen = iMessageContent.getSubNewsList().get(0).isSeen;
					if ((mMode == 1 || mMode == 2) && !isSeen) {
						if (!NetworkUtil.isNetworkAvailable(this)) {
							GlobalUtil.shortToast(this, R.string.retry_failed);
							return false;
						} else {
							Log.i("CDY", "handleIntent is not Seen NetworkAvailable");
							// The server is told first, then the local row is marked seen, so the
							// next opening of this message skips this branch.
							mHttpService.getInboxReadedCallback(this, mMessageId, mHandler, REQUEST_ID_READED_INBOX);
							TYMessageInfo.updateIsSeen(getContentResolver(), true, mMessageId, mMode);

							Intent bintent = new Intent("action_warning_update");
							sendBroadcast(bintent);
						}
					}
				}
			} catch (Exception e) {
			}
			// Any exception from the lookup is swallowed above, so control always reaches the
			// emptiness check, which then decides the result.
			Log.i("CDY", "mMessageId=" + mMessageId + " mDetail=" + mDetail + " mMode=" + mMode + " mType=" + mType);
			bVal = !TextUtils.isEmpty(mDetail);
		}
		return bVal;
	}

	private void initView() {
		mAppTitle = (TextView) findViewById(R.id.header_title_tv);
		mAppTitle.setText(mTitle);
		mBackImgBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
		mBackImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnDelete = (ImageView) findViewById(R.id.delete_btn);
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog();
			}
		});
		mLoadingView = (FullScreenLoadingView) findViewById(R.id.loading_indicator);

		// 消息详情
		tvDeatil = (TextView) findViewById(R.id.id_detail_txt);
		btnSend = (TextView) findViewById(R.id.btn_send);
		// The feedback button is visible only for type 3; its click listener is attached later in
		// showDeatil.
		if (mType == 3) {
			btnSend.setVisibility(View.VISIBLE);
		} else {
			btnSend.setVisibility(View.GONE);
		}

		FrameLayout contentLayout = (FrameLayout) findViewById(R.id.content_layout);
		// WebView
		deatilWebView = new WebView(this);
		WebSettings setting = deatilWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setDefaultTextEncodingName("UTF-8");
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		contentLayout.addView(deatilWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (mType == 1) {
			tvDeatil.setVisibility(View.GONE);
			deatilWebView.setVisibility(View.VISIBLE);
		} else {
			tvDeatil.setVisibility(View.VISIBLE);
			deatilWebView.setVisibility(View.GONE);
		}

	}

	private void showDialog() {
		DialogWarning dialog = new DialogWarning(this);
		dialog.setTitle(getString(R.string.delete));
		dialog.setCanceledOnTouchOutside(false);

		dialog.setMessage("是否删除" + mTitle);
		dialog.setOnOkListener(R.string.ok, new DialogWarning.OnOkListener() {
			@Override
			public void onOk(DialogWarning dialog) {
				MessageUtil.deleteOneMessage(getContentResolver(), mMessageId);
				GlobalUtil.shortToast(ActivityMessageDetail.this, R.string.success_msg_delete_apk);
				finish();
			}
		});

		dialog.setOnCancelListener(R.string.cancel, null);
		dialog.show();

	}

	private void showDeatil() {
		if (!TextUtils.isEmpty(mDetail)) {
			if (mType == 1) {
				// HTML is loaded from the string with an empty base URL. The client is set right
				// after the load call, and its onPageFinished hides the loading view.
				deatilWebView.loadDataWithBaseURL("", mDetail, "text/html", "utf-8", null);
				deatilWebView.setWebViewClient(new DescriptionWebViewClient());
			} else {
				tvDeatil.setText(mDetail);
				// For non-HTML types no page load happens, so the loading view is hidden here
				// instead.
				mLoadingView.setVisibility(View.GONE);
			}
		}

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens UserRebckAcctivity with "from" set to 3.
				Intent intent = new Intent(ActivityMessageDetail.this, UserRebckAcctivity.class);
				intent.putExtra("from", 3);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		android.util.Log.d("CDY", "onDestroy [[[[ mMode=" + mMode);
		// Sent on every destroy, including the early finish when handleIntent failed.
		Intent intent = new Intent("action_update_message");
		sendBroadcast(intent);
	}

	private class DescriptionWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mLoadingView.setVisibility(View.GONE);
			deatilWebView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
	}

}
