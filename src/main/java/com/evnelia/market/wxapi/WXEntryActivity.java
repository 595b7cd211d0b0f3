package com.evnelia.market.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * Inherits all behaviour from the social library's WXCallbackActivity, adding nothing.
 */
public class WXEntryActivity extends WXCallbackActivity {
	
}
