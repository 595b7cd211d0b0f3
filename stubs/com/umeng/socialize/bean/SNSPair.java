package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social platform/user pair (SNSPair).
 */
public class SNSPair {

    public String platform;
    public String usid;

    public SNSPair(String platform, String usid) {
        this.platform = platform;
        this.usid = usid;
    }
}
