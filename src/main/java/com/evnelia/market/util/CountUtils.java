package com.evnelia.market.util;

import android.app.Activity;
import android.content.Context;

import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * This class is used to count the usage of the program. 
 */
public class CountUtils {

	/**
	 * Every event goes to both MobclickAgent and TCAgent with the same key, so both report
	 * matching counts.
	 */
	public static void onEvent(Context ctx, String key) {
		MobclickAgent.onEvent(ctx, key);
		TCAgent.onEvent(ctx, key);
	}
	
	public static void onEvent(Context ctx, String key, HashMap<String, String> params) {
	    // params must be non-null; toString() here throws before anything is sent.
	    Log.d("DVU", "onEvent " + params.toString());
	    MobclickAgent.onEvent(ctx, key, params);
	    // TCAgent takes a label before the map; an empty label is passed, so all detail travels in
	    // params.
	    TCAgent.onEvent(ctx, key, "", params);
	}
	
	public static void onEvent(Context ctx, String key, HashMap<String, String> params, ICountInfo countInfo) {
		// Mutates the caller's map: any existing "activity" entry is overwritten, and the new one
		// stays after return.
		params.put("activity", countInfo.getActivityName());
	    MobclickAgent.onEvent(ctx, key, params);
	    TCAgent.onEvent(ctx, key, "", params);
	}
	
	/**
	 * Call from each Activity's onResume, paired with onPause, so both agents see matching session
	 * start and end.
	 */
	public static void onResume(Activity act) {
		MobclickAgent.onResume(act);
		TCAgent.onResume(act);
	}
	
	public static void onPause(Activity act) {
		MobclickAgent.onPause(act);
		TCAgent.onPause(act);
	}
	
	//==---- Home.
	public static final String KEY_BANNER_CLICK = "KEY_BANNER_CLICK";
	/**
	 * These values are the event IDs reported to both agents; changing a value changes the
	 * reported ID, not just the constant name.
	 */
	public static final String KEY_TOPIC_CLICK = "KEY_TOPIC_CLICK";
	public static final String KEY_STRATEGY_CLICK = "KEY_STRATEGY_CLICK";
	//==---- Header.
	public static final String KEY_HEADER_CLICK = "KEY_HEADER_CLICK";
	
	//==---- Search.
	public static final String KEY_SEARCH = "KEY_SEARCH";
	
	//==---- Common download progress.
	public static final String KEY_DOWNLOAD_MANAGE = "KEY_DOWNLOAD_MANAGE";
	public static final String KEY_INSTALL = "KEY_INSTALL";
	public static final String KEY_FORCE_INSTALLED = "KEY_FORCE_INSTALLED";
	public static final String KEY_FORCE_INSERT = "KEY_FORCE_INSERT";
	
	//==---- Collects and shares
	public static final String KEY_COLLECT_CLICK = "KEY_COLLECT_CLICK";
	public static final String KEY_UNCOLLECT_CLICK = "KEY_UNCOLLECT_CLICK";
	
	/**app share*/
	public static final String KEY_SHARE_CLICK = "KEY_SHARE_CLICK";
	/**app share qq*/
	public static final String KEY_SHARE_QQ_CLICK = "KEY_SHARE_QQ_CLICK";
	/**app share sina*/
	public static final String KEY_SHARE_WB_CLICK = "KEY_SHARE_WB_CLICK";
	/**app share sms*/
	public static final String KEY_SHARE_SMS_CLICK = "KEY_SHARE_SMS_CLICK";
	/**app share email*/
	public static final String KEY_SHARE_EMAIL_CLICK = "KEY_SHARE_EMAIL_CLICK";
	/**app share bluetooth*/
	public static final String KEY_SHARE_BLUETOOTH_CLICK = "KEY_SHARE_BLUETOOTH_CLICK";
	/**app share wechat*/
	public static final String KEY_SHARE_WX_CLICK = "KEY_SHARE_WX_CLICK";
	
	//==---- Webview download progress.
	public static final String WEB_DOWNLOAD_CLICK = "WEB_DOWNLOAD_CLICK";
	public static final String WEB_APPSTORE_DETAIL_CLICK = "WEB_APPSTORE_DETAIL_CLICK";
	
	//==---- Notification.
	/**Banner notification click*/
	public static final String KEY_BANNER_GAME_CLICK = "KEY_BANNER_GAME_CLICK";
	
	//==---- Manage tool.
	/**one-key install click*/
	public static final String KEY_ONE_KEY_INSTALL = "KEY_ONE_KEY_INSTALL";
	
	//==---- More.
	/**note the signal when signature changed cancel click*/
	public static final String KEY_SIGNATURE_CANCEL_CLICK = "KEY_SIGNATURE_CANCEL_CLICK";
	/**note the signal when signature changed ok click*/
	public static final String KEY_SIGNATURE_OK_CLICK = "KEY_SIGNATURE_OK_CLICK";
	
	//=====  防沉迷  ======
	/**
	 * 设置界面防沉迷按钮
	 */
	public static final String KEY_SETTING_WLAN_LEISURE_ON = "KEY_SETTING_WLAN_LEISURE_ON";
	/**
	 * 设置界面防沉迷按钮
	 */
	public static final String KEY_SETTING_WLAN_LEISURE_OFF = "KEY_SETTING_WLAN_LEISURE_OFF";
	/**
	 * 弹出防沉迷引导页面防沉迷按钮
	 */
	public static final String KEY_GUIDE_WLAN_LEISURE_ON = "KEY_GUIDE_WLAN_LEISURE_ON";
	/**
	 * 弹出防沉迷引导页面防沉迷按钮
	 */
	public static final String KEY_GUIDE_WLAN_LEISURE_OFF = "KEY_GUIDE_WLAN_LEISURE_OFF";
}
