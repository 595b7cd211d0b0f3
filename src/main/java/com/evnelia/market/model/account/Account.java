/*
 * Keeps the signed-in account in shared preferences through one process-wide instance. login
 * writes the profile fields, and the getters read them back with "" as the default. logout blanks
 * them again. The login check needs both a non-empty ticket and a stored type equal to one of the
 * four TYPE constants. The TY token and id are written separately by loginTY and are not part of
 * that check. Feedback contact details live under their own key, which logout does not touch.
 */
package com.evnelia.market.model.account;

import android.content.Context;
import android.util.Log;

import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;

public class Account {
    public static final String TYPE_TY = "tyaccount";
    public static final String TYPE_SINA = "weibo";
    public static final String TYPE_QQ = "qq";
    public static final String TYPE_WX = "weixin";

    private static final String ACCOUNT_NICK_NAME = "account_nick_name";
    private static final String ACCOUNT_AVATAR_URL = "account_avatar_url";
    private static final String ACCOUNT_UID = "account_uid";

    private static final String ACCOUNT_TYPE = "account_type";

    private static final String ACCOUNT_TICKET = "account_ticket";
    private static final String FEEDBACK_CONTACTINFO = "feedback_contactInfo";

    private static final String TY_TOKEN = "ty_token";
    private static final String TY_ID = "ty_id";

    private static Account accountInstance = null;

    public static final String TAG = Account.class.getSimpleName();

    private Context context;

    private Account(Context context) {
        this.context = context;
    }

    /**
     * Created lazily on first call. The context from that first call is kept for the life of the
     * process, and contexts passed later are ignored.
     */
    public static Account getInstance(Context context) {
        if (accountInstance == null) {
            synchronized(Account.class) {
                if (accountInstance == null) {
                    accountInstance = new Account(context);
                }
            }
        }

        return accountInstance;
    }

    /**
     * Writes name, avatar, uid, type and ticket. An avatar path containing /50/ is rewritten to
     * /180/ first, so ".../50/a.png" is stored as ".../180/a.png". replace changes every
     * occurrence and also updates the caller's object.
     */
    public void login(AccountInfo accountInfo) {
        Log.d(TAG, "-------login");
        PreferenceUtil.putString(context, ACCOUNT_NICK_NAME, accountInfo.nickName);
        if(accountInfo.avatarUrl!=null && accountInfo.avatarUrl.contains("/50/")){
        	accountInfo.avatarUrl = accountInfo.avatarUrl.replace("/50/", "/180/");
        }
        PreferenceUtil.putString(context, ACCOUNT_AVATAR_URL, accountInfo.avatarUrl);
        PreferenceUtil.putString(context, ACCOUNT_UID, accountInfo.uid);
        PreferenceUtil.putString(context, ACCOUNT_TYPE, accountInfo.accountType);
        PreferenceUtil.putString(context, ACCOUNT_TICKET, accountInfo.ticket);

        Log.d(TAG, "-------login name=" + accountInfo.nickName);
        // Picks a provider hook from the runtime subclass; any other AccountInfo type gets no
        // extra step.
        if (accountInfo instanceof SinaAccount) {
        	loginWeibo((SinaAccount)accountInfo);
        } else if (accountInfo instanceof QQAccount) {
            loginQQ((QQAccount)accountInfo);
        }

        Log.d(TAG,"login accountInfo accountType=" + accountInfo.accountType + " uid=" + accountInfo.uid);
    }

    /**
     * Stores only the TY token and id, under keys separate from the ones login writes, so this
     * call alone does not make isAccountLogin true.
     */
    public void loginTY(TYAccountInfo accountInfo) {
    	Log.i(TAG,"accountInfo" + accountInfo.tyid);
    	PreferenceUtil.putString(context, TY_TOKEN, accountInfo.token);
    	PreferenceUtil.putString(context, TY_ID, accountInfo.tyid);
    	Log.i(TAG,"getTYID" + getTYID());

    }
    
    public String getTYToken(){
    	return PreferenceUtil.getString(context, TY_TOKEN, "");
    }
    
    public TYAccountInfo getTYAccountInfo(){
    	return null;
    }
    
    public String getTYID(){
    	return PreferenceUtil.getString(context, TY_ID, "");
    }
   
    public String getUID(){
    	return PreferenceUtil.getString(context, ACCOUNT_UID, "");
    }
    
    /**
     * Blanks the profile, type and TY keys. With the type now "", accountTypeValid, and so
     * isAccountLogin, returns false.
     */
    public void logout() {
        PreferenceUtil.putString(context, ACCOUNT_UID, "");
        PreferenceUtil.putString(context, ACCOUNT_NICK_NAME, "");
        PreferenceUtil.putString(context, ACCOUNT_AVATAR_URL, "");
        PreferenceUtil.putString(context, ACCOUNT_TYPE, "");
        PreferenceUtil.putString(context, TY_TOKEN, "");
        PreferenceUtil.putString(context, TY_ID, "");
    }

    /**
     * Builds a new AccountInfo from the stored values on each call; a key that was never written
     * reads as "".
     */
    public AccountInfo getAccountInfo() {
    	AccountInfo info = new AccountInfo();
        info.uid = PreferenceUtil.getString(context, ACCOUNT_UID, "");
        info.nickName = PreferenceUtil.getString(context, ACCOUNT_NICK_NAME, "");
        info.avatarUrl = PreferenceUtil.getString(context, ACCOUNT_AVATAR_URL, "");
        info.ticket = PreferenceUtil.getString(context, ACCOUNT_TICKET, "");
        info.accountType  = PreferenceUtil.getString(context, ACCOUNT_TYPE, "");
        return info;
    }

    /**
     * A stored ticket with an empty or unrecognized type still counts as logged out.
     */
    public boolean isAccountLogin() {
        return !StringUtil.isEmpty(PreferenceUtil.getString(context, ACCOUNT_TICKET, ""))
        		&& accountTypeValid();
    }
    
    /**
     * Compares the stored type exactly, with case, against the four TYPE constants, reading
     * preferences again for each comparison.
     */
    public boolean accountTypeValid(){
    	return getAccountType().equals(TYPE_TY) || getAccountType().equals(TYPE_SINA)
    			|| getAccountType().equals(TYPE_QQ) || getAccountType().equals(TYPE_WX);
    }

    /**
     * Returns an empty SinaAccount when not logged in; otherwise fills uid, name, avatar and
     * ticket from preferences.
     */
    private SinaAccount getSinaAccountInfo() {
        SinaAccount weibo = new SinaAccount();
        if (isAccountLogin()) {
            weibo.uid = PreferenceUtil.getString(context, ACCOUNT_UID, "");
            weibo.nickName = PreferenceUtil.getString(context, ACCOUNT_NICK_NAME, "");
            weibo.avatarUrl = PreferenceUtil.getString(context, ACCOUNT_AVATAR_URL, "");
            weibo.ticket = PreferenceUtil.getString(context, ACCOUNT_TICKET, "");
        }
        return weibo;
    }

    /**
     * Works like the Sina reader but leaves uid unset.
     */
    private QQAccount getQQAccountInfo() {
        QQAccount qq = new QQAccount();
        if (isAccountLogin()) {
            qq.avatarUrl = PreferenceUtil.getString(context, ACCOUNT_AVATAR_URL, "");
            qq.ticket = PreferenceUtil.getString(context, ACCOUNT_TICKET, "");
            qq.nickName = PreferenceUtil.getString(context, ACCOUNT_NICK_NAME, "");
        }
        return qq;
    }

    public void setNickname(String nickName) {
         PreferenceUtil.putString(context, ACCOUNT_NICK_NAME, nickName);
    }

    public String getTicket(){
        return PreferenceUtil.getString(context, ACCOUNT_TICKET, "");
    }

    public String getAccountType() {
        return PreferenceUtil.getString(context, ACCOUNT_TYPE, "");
    }

	public void cleanWeiboPortraitUrl() {
	}

    private void loginWeibo(SinaAccount weiboaccount) {
    }
    private void loginQQ(QQAccount qqaccount) {
    }
    
    public String getFeedBackContactInfo() {
    	return PreferenceUtil.getString(context, FEEDBACK_CONTACTINFO, "");
    }
    
    public void setFeedBackContactInfo(String contactInfo) {
    	PreferenceUtil.putString(context, FEEDBACK_CONTACTINFO, contactInfo);
    }

    public void setAvatarUrl(String url) {
    	PreferenceUtil.putString(context, ACCOUNT_AVATAR_URL, url);
    }
    
    /**
     * Writes only url_s_png, and only when it is non-empty; otherwise the stored avatar stays as
     * it was.
     */
    public void putValueToAvatarUrl(String url_s_png,String url_l_png){
    	if(!StringUtil.isEmpty(url_s_png)){
    		PreferenceUtil.putString(context, ACCOUNT_AVATAR_URL, url_s_png);
    	}
    	return ;
    }
}
