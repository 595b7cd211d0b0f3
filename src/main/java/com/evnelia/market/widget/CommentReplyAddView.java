/*
 * Composes and sends a reply to a comment on an app or a news item. A caller first supplies a
 * Handler and message id with setHandler. It then picks the target with setReplyedCommentInfo or
 * setReplyedNewsCommentInfo, which may also show a quoted parent comment. Pressing send checks the
 * text, hides the keyboard and, for a logged-in account, posts it through HttpService, which
 * reports back to that Handler. Dismissing the quote drops the parent so the reply goes to the
 * root comment.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.model.BaseCommentV1;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;

public class CommentReplyAddView extends LinearLayout{

	private RelativeLayout referenceLayout;
	private ImageView dismissReferenceBtn;
	private ImageView sendBtn;
	private TextView replyReferenceAuthor;
	private TextView replyReferenceView;
	private EditText replyInputView;
	
	private HttpService mHttpService;
	private Handler handler;
	
	/**
	 * Passed to every HttpService call so the caller's Handler can tell this view's results apart.
	 */
	private int notifyId;
	
	/**
	 * Message code the Handler receives just before a request is made.
	 */
	public static final int NOTIFY_ID_SHOW_DIALOG = 1010;
	
	private BaseCommentV1 parentComment;
	private String commentType;
	/**
	 * A positive value makes addComment use the news endpoint; only setReplyedNewsCommentInfo
	 * assigns it.
	 */
	private int newsId;
	private int appId;
	private int rootCommentId;

	public CommentReplyAddView(Context context){
        this(context, null);
    }
    public CommentReplyAddView(final Context context, AttributeSet attrs){
        super(context, attrs);
        View view = LayoutInflater.from(context)
                .inflate(R.layout.widget_comment_reply_add, this, true);
        referenceLayout = (RelativeLayout)view.findViewById(R.id.reply_reference_layout);
        dismissReferenceBtn = (ImageView)view.findViewById(R.id.dismiss_reference_btn);
        sendBtn = (ImageView)view.findViewById(R.id.reply_send_btn);
        replyReferenceAuthor = (TextView)view.findViewById(R.id.reference_author);
        replyReferenceView = (TextView)view.findViewById(R.id.reference_content);
        replyInputView = (EditText)view.findViewById(R.id.reply_input_box);
        mHttpService = HttpService.getInstance(context);
        
        dismissReferenceBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				parentComment = null;
				referenceLayout.setVisibility(View.GONE);
			}
		});
        
        sendBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendReply(context);
			}
		});
    }
    
    
    private void sendReply(Context context){
		String replyContent = replyInputView.getText().toString().trim();
		// Blank or whitespace-only input only shows the hint as a toast; nothing is sent and the
		// keyboard stays.
		if(TextUtils.isEmpty(replyContent)){
			GlobalUtil.shortToast(context, R.string.reply_input_hint);
		}else{
			hideInputMethod(context);
			addComment(context, replyContent);
		}
	}
    
    /**
     * Must be called before a reply is sent, since addComment posts to this handler directly.
     */
    public void setHandler(Handler handler, int notifyId){
		this.handler = handler;
		this.notifyId = notifyId;
	}
    
    /**
     * Clears the quoted parent and all text; the quote layout's visibility and the stored target
     * ids are left as they are.
     */
    public void resetCommentInfo(Context context){
		parentComment = null;
		replyReferenceAuthor.setText("");
		replyReferenceView.setText("");
		replyInputView.setText("");
	}
    
    /**
     * Sets an app comment as the target. It clears the quote, focuses the input and shows the
     * keyboard. With a parent it fills the quote with the parent's nickname, or the anonymous
     * label when that is empty, and its content; with no parent it hides the quote.
     */
    public void setReplyedCommentInfo(Context context,int replyedListId, int appId ,BaseCommentV1 parentComment){
		replyReferenceAuthor.setText("");
		replyReferenceView.setText("");
		replyInputView.requestFocus();
		showInputMethod(context);
		if(parentComment!=null){
			replyReferenceAuthor.setText(TextUtils.isEmpty(parentComment.nickname)? context.getString(R.string.anonymous) : parentComment.nickname);
			replyReferenceView.setText(parentComment.content);
			referenceLayout.setVisibility(View.VISIBLE);
		}else{
			referenceLayout.setVisibility(View.GONE);
		}
		this.parentComment = parentComment;
		this.rootCommentId = replyedListId;
		this.appId = appId;
	}
    
    /**
     * Works like setReplyedCommentInfo but stores a news id instead of an app id, which routes the
     * send to the news endpoint.
     */
    public void setReplyedNewsCommentInfo(Context context, int replyedListId, int newsId, BaseCommentV1 parentComment){
		replyReferenceAuthor.setText("");
		replyReferenceView.setText("");
		replyInputView.requestFocus();
		showInputMethod(context);
		if(parentComment!=null){
			replyReferenceAuthor.setText(TextUtils.isEmpty(parentComment.nickname)? context.getString(R.string.anonymous) : parentComment.nickname);
			replyReferenceView.setText(parentComment.content);
			referenceLayout.setVisibility(View.VISIBLE);
		}else{
			referenceLayout.setVisibility(View.GONE);
		}
		this.parentComment = parentComment;
		this.rootCommentId = replyedListId;
		this.newsId =newsId;
	}
    
    
    private void hideInputMethod(Context context){
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(replyInputView.getWindowToken(), 0);
	}
	
	private void showInputMethod(Context context){
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, forcing it to show when hidden.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void addComment(Context context, String replyContent){
		// Example: root id 10 with a visible quote of comment 42 sends to 42; after the quote is
		// dismissed it sends to 10.
		int targetCommentId = rootCommentId;
		if(referenceLayout.getVisibility() == View.VISIBLE && parentComment != null){
			targetCommentId = parentComment.commentId;
		}
		
		Account account = Account.getInstance(context);
		String accountType = account.getAccountType();
		String device =  DeviceUtil.getDeviceModel();
		
		// Only a logged-in account shows the sending dialog and sends anything. A null ticket is sent as an empty string.
		if(account.isAccountLogin()){
			handler.sendEmptyMessage(NOTIFY_ID_SHOW_DIALOG);
			String cookies = account.getAccountInfo().ticket == null ? "" : account.getAccountInfo().ticket;
			// News replies go to the news endpoint; otherwise the reply goes to the app endpoint
			// with fixed values for the other fields, and a submit action is logged.
			if(newsId > 0){
				mHttpService.getAddAndReplyNewsComment(context, accountType, cookies,targetCommentId, newsId, replyContent, false, device, notifyId, handler);
			}else{   
				handler.sendEmptyMessage(NOTIFY_ID_SHOW_DIALOG);
				mHttpService.getAddAndReplyAppComment(context, -1, accountType, cookies, targetCommentId, appId, -9999, "", replyContent, notifyId, handler);
				ClientLogger.addActionSubmitReplyLog(context.getApplicationContext(), targetCommentId, appId);
			}
			
		}
		
	}
    
}
