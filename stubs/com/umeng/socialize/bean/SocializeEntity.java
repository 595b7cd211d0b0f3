package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social entity (SocializeEntity): only a callback argument type here.
 */
public class SocializeEntity {
}
