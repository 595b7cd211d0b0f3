/*
 * Lets the user type feedback and sends it as a reply in the Umeng feedback agent's default
 * conversation. onCreate wires two controls. The back control hides the keyboard and closes the
 * screen. The send button checks the network and the input, adds the text as a user reply, starts
 * a sync and closes the screen. sync shows a toast once the reply has been sent.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.view.FullScreenTheme;

import java.util.List;

/**
 * 用户反馈
 * 
 */
public class UserRebckAcctivity extends Activity {
	private EditText mUserET;
	private TextView mBackTV;
	private Button mSaveBtn;
	private RelativeLayout mBackIB;
	private InputMethodManager imm;
	private FeedbackAgent agent;
	private Conversation defaultConversation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_reback);

		FullScreenTheme.initBar(this);
		mUserET = (EditText) findViewById(R.id.user_input);
		ImageButton mStartSearch = (ImageButton) findViewById(R.id.banner_start_search);
		mStartSearch.setVisibility(View.GONE);
		ImageButton mDownloadTip = (ImageButton) findViewById(R.id.download_tips);
		mDownloadTip.setVisibility(View.GONE);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mSaveBtn = (Button) findViewById(R.id.user_commit);
		mBackTV = (TextView) findViewById(R.id.header_title_tv);
		mBackIB = (RelativeLayout) findViewById(R.id.header_left_btn);

		// 返回按钮监听
		mBackIB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftInput();
				finish();
			}
		});
		// 文本控件字符串设置
		mBackTV.setText(R.string.user_reback);

		// A "from" extra of 3 replaces the title; any other value keeps the feedback title.
		if (getIntent().hasExtra("from")) {
			int type = getIntent().getIntExtra("from", 3);
			if (3 == type) {
				mBackTV.setText(R.string.contact_yyh_by_email_label);
			}
		}

		// 获取友盟反馈的默认会话
		agent = new FeedbackAgent(this);
		defaultConversation = agent.getDefaultConversation();

		// Without a network the toast shows and the screen still closes through the finish call at
		// the end. Only empty input keeps the screen open, through the early return.
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtil.isNetworkAvailable(UserRebckAcctivity.this)) {
					Toast.makeText(getApplicationContext(), R.string.commit_no_network,
							Toast.LENGTH_SHORT).show();
				} else {
					String content = mUserET.getEditableText().toString().trim();
					if (content == null || content.length() < 1) {
						Toast.makeText(getApplicationContext(), R.string.commit_null,
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						mUserET.getEditableText().clear();
						defaultConversation.addUserReply(content);
						sync();
						if(imm != null){
							imm.hideSoftInputFromWindow(mUserET.getWindowToken(), 0);
						}
					}
				}
				finish();
			}
		});
	}
	
	/**
	 * The sync starts just before the screen closes, so the toast uses the application context,
	 * which outlives this activity. Replies from developers are ignored.
	 */
	private void sync(){
		Conversation.SyncListener listener = new Conversation.SyncListener() {
			@Override
			public void onSendUserReply(List<Reply> replyList) {
				Toast.makeText(getApplicationContext(), R.string.commit_succ, 
						Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onReceiveDevReply(List<DevReply> replyList) {
			}
		};
		defaultConversation.sync(listener);
	}

	/**
	 * Hides the keyboard for whichever view holds focus; when no view is focused, nothing happens.
	 */
	private void hideSoftInput(){
		InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focusView = getCurrentFocus();
		
		if (focusView != null) {
			m.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
}
