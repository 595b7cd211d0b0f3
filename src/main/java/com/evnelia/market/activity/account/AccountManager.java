/*
 * Drives social-platform sign-in through the Umeng social SDK for Sina Weibo, QQ and WeChat, then
 * logs the user into the app's own account service. jumpToLogin registers the platform's SSO
 * handler with the shared UMSocialService and runs OAuth verification. A non-empty uid triggers a
 * profile fetch, which is mapped into an AccountInfo, stored through Account.login, and sent to
 * HttpService.accountTyLogin with result code 710 for the supplied Handler. Errors post 718 and a
 * cancel posts 717 to that Handler. The hosting Activity must forward onActivityResult so the SSO
 * handler can finish authorization.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.weldarix.tycushotapps.R;
import com.tencent.connect.auth.QQAuth;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.evnelia.market.iu.util.MD5Util;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountInfo;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.weibo.AccessTokenKeeper;

import java.lang.reflect.Field;
import java.util.Map;

public class AccountManager {

	private final static String TAG = "CDY";

	/**
	 * Social SDK controller created in init under the "com.umeng.login" descriptor. Every login,
	 * profile, logout and activity-result call goes through it, so both constructors call init
	 * before anything else.
	 */
	private UMSocialService mController;
	private Activity mActivityContext;
	/**
	 * Receives the outcome codes 710, 717 and 718. It stays null with the one-argument
	 * constructor, and onError and the profile catch block check for that before sending.
	 */
	private Handler mHttpHandler;

	/**
	 * Use the two-argument constructor when the caller needs the login outcome reported back as
	 * Handler messages.
	 */
	public AccountManager(Activity activity) {
		this.mActivityContext = activity;
		init();
	}

	public AccountManager(Activity activity, Handler handler) {
		this.mActivityContext = activity;
		this.mHttpHandler = handler;
		init();
	}

	private void init() {
		mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	}

	/**
	 * Starts the sign-in flow; the result arrives later as a Handler message, not as a return
	 * value.
	 */
	public void jumpToLogin(SHARE_MEDIA platform) {
		Log.d(TAG, "jumpToLogin");
		doOauthVerify(platform);
	}
	
	// Clears the QQ SDK's cached auth instances via reflection
	private void cleanQQCache(){
		try{
			Field declaredField = QQAuth.class.getDeclaredField("c");
			declaredField.setAccessible(true);

			QQAuth instance2 = QQAuth.createInstance(mActivityContext.getString(R.string.qq_app_id), mActivityContext);
			Map map = (Map) declaredField.get(instance2);
			map.clear();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only SINA tokens are kept in AccessTokenKeeper, so other platforms leave it untouched; any
	 * exception while clearing is swallowed.
	 */
	private void cleanSinaTokenCache(SHARE_MEDIA share_media){
		try{
			if(share_media.equals(SHARE_MEDIA.SINA)){
				AccessTokenKeeper.clear(mActivityContext);
			}
		}catch (Exception e) {
		}
	}

	/**
	 * The platform's SSO handler is configured before mController.doOauthVerify so the SDK can
	 * find it. Cached QQ and Sina state is cleared first so a new authorization starts without it.
	 * WeChat has no cache step here.
	 */
	private void doOauthVerify(final SHARE_MEDIA platform) {
		if (platform.equals(SHARE_MEDIA.SINA)) {
			cleanSinaTokenCache(platform);
			SinaSsoHandler sinaSsoHandler = new SinaSsoHandler();
			mController.getConfig().setSsoHandler(sinaSsoHandler);
		} else if (platform.equals(SHARE_MEDIA.QQ)) {
			cleanQQCache();
			UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(
					mActivityContext, mActivityContext.getString(R.string.qq_app_id),
					mActivityContext.getString(R.string.qq_app_key));
			qqSsoHandler.addToSocialSDK();
		} else if (platform.equals(SHARE_MEDIA.WEIXIN)) {
			UMWXHandler wxHandler = new UMWXHandler(mActivityContext,
					mActivityContext.getString(R.string.wx_app_id), mActivityContext.getString(R.string.wx_app_key));
			wxHandler.addToSocialSDK();
			wxHandler.setRefreshTokenAvailable(false);
		}
		if (null == mController) {
			Log.d(TAG, "doOauthVerify mController null");
		} else {
			mController.doOauthVerify(mActivityContext, platform,
					new SocializeListeners.UMAuthListener() {

						@Override
						public void onError(SocializeException e,
								SHARE_MEDIA platform) {
							Log.d(TAG, "OauthCallbackListener onError="
									+ e.getErrorCode() + "/"
									+ e.getLocalizedMessage() + " /"
									+ e.getMessage());
							e.printStackTrace();
							if (mHttpHandler != null) {
								mHttpHandler.sendEmptyMessage(718);
							}
						}

						@Override
						public void onComplete(Bundle value, SHARE_MEDIA authPlatform) {
							// A null bundle or an empty uid ends the flow after logging, with no
							// further call and no Handler message.
							String uid = value == null ? null : value.getString("uid");
							String access_token = value == null ? null : value.getString("access_token");
							Log.d(TAG, "OauthCallbackListener onComplete uid=" + uid);
							if (value != null
									&& !TextUtils.isEmpty(uid)) {

								// Only QQ passes the OAuth token and uid on, because the QQ branch
								// of getPlatformInfo takes ticket and uid from these arguments.
								// WeChat and Sina read them from the profile map instead, so empty
								// strings are passed.
								if(authPlatform.equals(SHARE_MEDIA.QQ)){
									getPlatformInfo(platform, access_token, uid);
								}else{
									getPlatformInfo(platform, "", "");
								}

							}
						}

						@Override
						public void onCancel(SHARE_MEDIA platform) {
							Log.d(TAG, "OauthCallbackListener onCancel");
							mHttpHandler.sendEmptyMessage(717);
						}

						@Override
						public void onStart(SHARE_MEDIA platform) {
							Log.d(TAG, "OauthCallbackListener onStart");
						}
					});
		}
	}

	/**
	 * Fetches the profile with the application context and, for status 200 and a non-null map,
	 * copies platform-specific keys into AccountInfo. For example, a WEIXIN profile sets uid from
	 * openid and ticket from unionid, while a SINA one takes uid and access_token from the map.
	 */
	void getPlatformInfo(final SHARE_MEDIA platform,
			final String qq_token, final String qq_uid) {
		mController.getPlatformInfo(mActivityContext.getApplicationContext(),
				platform, new SocializeListeners.UMDataListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status,
							Map<String, Object> info) {
						Log.d(TAG, "getPlatformInfo onComplete before finish status=" + status);
						try {
							if (status == 200 && info != null) {
								
								// The broadcast goes out before any field is read. If a required
								// key is absent, toString throws, account.login does not run,
								// and the catch sends 718 to the handler.
								logInSucessfulMsg();
								
								AccountInfo accountInfo = new AccountInfo();

								if (platform.equals(SHARE_MEDIA.WEIXIN)) {
									accountInfo.accountType = "weixin";
									accountInfo.uid = info.get("openid").toString();
									accountInfo.nickName = info.get("nickname").toString();
									accountInfo.gender = info.get("sex").toString();
									// headimgurl is the only key checked for null here; a missing
									// avatar just leaves avatarUrl unset.
									if(info.get("headimgurl")==null){
										Log.d(TAG, "getPlatformInfo headimgurl null");
									}else
										accountInfo.avatarUrl = info.get("headimgurl").toString();
									accountInfo.ticket = info.get("unionid").toString();

								} else if (platform.equals(SHARE_MEDIA.QQ)) {

									accountInfo.ticket = qq_token;
									accountInfo.gender = info.get("gender")
											.toString();
									accountInfo.nickName = info.get(
											"screen_name").toString();
									accountInfo.avatarUrl = info.get(
											"profile_image_url").toString();
									accountInfo.accountType = "qq";
									accountInfo.uid = qq_uid;

								} else if (platform.equals(SHARE_MEDIA.SINA)) {
									
									accountInfo.ticket = info.get("access_token")
											.toString();
									accountInfo.gender = info.get("gender")
											.toString();
									accountInfo.nickName = info.get(
											"screen_name").toString();
									accountInfo.avatarUrl = info.get(
											"profile_image_url").toString();
									accountInfo.accountType = "weibo";
									accountInfo.uid = info.get("uid").toString();
								
								}
								
								// The local account is updated first, then its current token is
								// read and passed to the server login, whose reply is reported to
								// mHttpHandler with code 710.
								Account account = Account.getInstance(mActivityContext);
								account.login(accountInfo);
								String tyToken = account.getTYToken();
								
								accountTyLogin(accountInfo, tyToken, 710, mHttpHandler);
							} else {
								Log.d(TAG,
										"onComplete 发生错误status =" + status);
								mHttpHandler.sendEmptyMessage(718);
							}
						} catch (Exception e) {
							Log.d(TAG, "getPlatformInfo onComplete failed", e);
							if (mHttpHandler != null) {
								mHttpHandler.sendEmptyMessage(718);
							}
						}
					}
				});
	}

	/**
	 * The SDK callback only logs, so the Sina token cache is cleared immediately without waiting
	 * for the deletion to complete.
	 */
	public void deleteOauth(SHARE_MEDIA platform) {
		mController.deleteOauth(mActivityContext, platform,
				new SocializeListeners.SocializeClientListener() {

					@Override
					public void onStart() {
						Log.d(TAG, "deleteOauth onStart");
					}

					@Override
					public void onComplete(int resCode, SocializeEntity entity) {
						Log.d(TAG, "deleteOauth onComplete");
					}
				});
		
		cleanSinaTokenCache(platform);
	}

	/**
	 * Must be called from the host Activity's onActivityResult. The request code selects the SSO
	 * handler registered in doOauthVerify, and codes with no registered handler are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode,
							resultCode, data);
		}
	}
	
	///////////////////天翼账号登录////////////////////////
	private void accountTyLogin(AccountInfo accountInfo, String tyToken, int msgCode, Handler handler) {
		// A null or empty stored token falls back to MD5Util.getFirstLoginMD5Token, so the server
		// call always receives the value one of these two paths produced.
		String loginToken = tyToken;
		if(TextUtils.isEmpty(tyToken))
			loginToken = MD5Util.getFirstLoginMD5Token(mActivityContext);
		
		HttpService.getInstance(mActivityContext).accountTyLogin(
				loginToken, accountInfo.accountType, accountInfo.uid,
				accountInfo.nickName, msgCode, handler);
	}
	
	/**
	 * Sent as soon as the profile arrives, before the account-service login replies, so receivers
	 * get it even if that server call later fails.
	 */
	private void logInSucessfulMsg(){
		Intent intent = new Intent();
		intent.setAction("com.evnelia.market.ACTION_LOGIN_SUCCESS");
		mActivityContext.sendBroadcast(intent);
	}
}
