package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social platform enum (SHARE_MEDIA): the three platforms the app signs in with.
 */
public enum SHARE_MEDIA {
    SINA, QQ, WEIXIN;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
