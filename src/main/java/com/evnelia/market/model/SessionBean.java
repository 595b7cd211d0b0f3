/*
 * Plain record of session data: self-update flag, message and URL, app version and size, and image
 * URLs. detailsurl and ringurl start as empty strings, not null.
 */
package com.evnelia.market.model;

public class SessionBean {
	public String iconUrl;
	public String versionName;
	public int versionCode;
	public int apkSize;
	public String detailsurl = "";
	public String ringurl = "";
	public String historyTopicImgUrl;
	/**广播启动界面背景图**/
	public String loadingImgUrl;
	/**结束时间 和当前日期对比的**/
	public String endTime;
	/**
	 * 是否需要更新 true更新
	 */
	public boolean selfUpdate;
	/**天翼启动界面背景图**/
	public String tyactivityimgUrl;
	/**
	 * 更新提示信息
	 */
	public String selfUpdateMessage;
	/**
	 * 更新地址
	 */
	public String selfUpdateUrl;
}
