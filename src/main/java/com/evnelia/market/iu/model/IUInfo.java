package com.evnelia.market.iu.model;

/**
 * One update step from the from_md5 build to the to_md5 build.
 */
public class IUInfo {
	public int to_id; // 目标app idx
	public String from_md5; // 当前版本md5
	public String to_md5; // 升级到下一个版本的md5
	public String downloadUrl; // 升级服务器上的下载地址
	public String entryMd5;
	public int size; // apk的大小
}
