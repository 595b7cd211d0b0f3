package com.umeng.socialize.sso;

/**
 * Stand-in for the Umeng Sina Weibo SSO handler (SinaSsoHandler).
 */
public class SinaSsoHandler extends UMSsoHandler {
}
