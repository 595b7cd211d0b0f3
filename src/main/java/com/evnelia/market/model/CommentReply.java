/*
 * Reply to a comment, adding the receiver's nickname and a quoted reference to the shared comment
 * fields. Instance checks compare the reply's author with a host user or the logged-in account.
 * The static builder formats the author line with highlighted names.
 */
package com.evnelia.market.model;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.util.StringUtil;

/**
 * 数据模型类：回复评论
 */
public class CommentReply extends BaseCommentV1{
	
	
	public String receiverNickname;
	public String replyReference;

	private static final long serialVersionUID = 1281912361745051535L;
	/**
	 * Uid value that marks the host as not logged in, forcing the guid comparison instead.
	 */
	private static final String UNLOGIN_STATE="-1";
	
	/**
	 * Prefers uid matching when hostUid is non-empty and not "-1"; otherwise falls back to guid
	 * when hostGuid is non-empty and not the literal string "null"; with neither available the
	 * result is false.
	 */
	public boolean isReplyedByHost(String hostUid,String hostGuid){
		if(!TextUtils.isEmpty(hostUid) && !hostUid.equals(UNLOGIN_STATE)){//用uid判断
			return uid.equals(hostUid);
		}else if(!TextUtils.isEmpty(hostGuid) && !hostGuid.equals("null")){//用guid判断
			return guid.equals(hostGuid);
		}else{
			return false;
		}
	}
	
	/**
	 * True only when an account is logged in, nickName is non-empty, and it equals the account's
	 * login name exactly.
	 */
	public boolean isReplyedByMyself(Context context,String nickName){
		boolean isMine = false;
		Account account=Account.getInstance(context);
		if(account.isAccountLogin() && !TextUtils.isEmpty(nickName))
			isMine = nickName.equals(account.getAccountInfo().loginName);
		return isMine;
	}
	
	public boolean isReplyedByMyselfByUserid(Context context,String userid){
		boolean isMine = false;
		Account account=Account.getInstance(context);
		if(account.isAccountLogin()){
			TextUtils.isEmpty(userid);
		}
		return isMine;
	}
	
	/**
	 * Compares this reply's parent comment id against the given id.
	 */
	public boolean isReplyToHost(int hostId){
		return parentCommentId == hostId;
	}
	
	/**
	 * When the host replied, only the nickname is added and highlighted; otherwise the text is
	 * nickname, the localized reply word, then the receiver name, with the nickname and the tail
	 * both coloured.
	 */
	public static SpannableStringBuilder getReplyAuthorSpannableStringBuilder(
    		Context context,String nickname,String receiverName,boolean isReplyedByHost){
		SpannableStringBuilder commentAuthorSSB = new SpannableStringBuilder();
		final int highLightColor = context.getResources().getColor(R.color.comment_v1_blue_color);
		ForegroundColorSpan fcs0 ;
		if(isReplyedByHost){
			commentAuthorSSB.append(nickname);
		    fcs0 = new ForegroundColorSpan(highLightColor);
			commentAuthorSSB.setSpan(fcs0, 0, nickname.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}else{
		    commentAuthorSSB.append(nickname).append(context.getString(R.string.reply)).
		    append(StringUtil.makeSafe(receiverName));
		    fcs0 = new ForegroundColorSpan(highLightColor);
		    ForegroundColorSpan fcs1 = new ForegroundColorSpan(highLightColor);
			commentAuthorSSB.setSpan(fcs0, 0, nickname.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			// The second span starts two characters past the end of the nickname and runs to the
			// end of the built text.
			commentAuthorSSB.setSpan(fcs1, nickname.length()+2, commentAuthorSSB.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return commentAuthorSSB;
	}
	
}
