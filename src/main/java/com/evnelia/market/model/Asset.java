/*
 * Serializable data holder describing one app listing: identity, download URLs, size, version,
 * rating, install and download state, topic data and display flags, all as public fields that
 * callers read and write directly. Fields left without an initializer start at Java defaults (0,
 * false, null); a few start at -1 or true instead. The thumbnail is transient, so it is dropped
 * when an instance is serialized and comes back null. copy() pulls a fixed subset of fields from
 * another instance, and isSpiderResource() classifies the listing by its market name.
 */
package com.evnelia.market.model;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.evnelia.market.NormalDownBtnHandler;

import java.io.Serializable;

public class Asset implements Serializable {
    /**
     * Fixed serialization id; changing it makes instances serialized under the current value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 3043390808590691784L;
    /**detail activity down btn status  */
    public NormalDownBtnHandler.Infos mInfos  = new NormalDownBtnHandler.Infos();
    /** 应用id */
    public int id;
    /** 应用图标地址 */
    public String iconUrl;
    /** 下载地址或应用详情页的地址 */
    public String apkUrl;
    /** 角标的地址 */
    public String markUrl;
    /** 应用名称 */
    public String name;
    /** 应用的英文名称*/
    public String en_name;
    /** 应用作者（公司）*/
    public String author;
    /** 作者昵称 */
    public String authorNickName;
    /** 应用大小, 单位byte */
    public int size;
    /** 应用大小的显示字符串*/  
    public String sizeStr;
    /** 应用的版本*/  
    public String version;
    /** 应用评分,0.0 ~ 5.0 */
    public float rating;
    /** 评分人数 */
    public int ratingCount;
    /** 分数 */
    public int score;
    /** 应用的包名*/  
    public String pkgName;
    /** 下载量下限*/ 
    public int downloadCountMin;
    /** 下载量上限*/ 
    public int downloadCountMax;
    /** 应用的描述/详情*/
    public String description;
    /** 保存的地址*/
    public String apkFilePath;
    /** 增量更新的下载地址*/
    public String incrementUpdateDownloadUrl;
    /** 最近一次更新的时间*/
    public long lastUpdateTime;
    /** 增量更新的size*/
    public int incrementUpdateSize;
    /**应用的网络信息，例如需要支持2G网络*/
    public String networkInfo;
    public int control;
    /** 是否是推广应用 */
    public boolean isFeatured;

    /**  最近更新时间 (如 2012-01-01)*/
    public String lastUpdate; 
    /** 可见状态，1-可见，0－不可见 */
    public int visible;
    public int installed;
    /** 当前已下载的字节数 */
    public int downCurrentBytes;
    /** 已安装版本 */ 
    public int installedVersionCode = -1;
    /** 已安装下载标识 */ 
    public int storePref = -1;
    /** 是否被选中 */
    public boolean isChecked;
    /** 是否可用 */
    public boolean isEnabled;
    /**
     * Starts true, unlike the other boolean flags here, which default to false.
     */
    public boolean isCollapse = true;
    /** 是否已经加载了列表数据 */
    public boolean isLoaded;
    /** 更新详情信息 */ 
    public String updateInfoMsg;
    /** 应用新版本 */ 
    public String versionNew;
    /** 应用新版本号 */
    public int versionCode;
    /** 分类ID */ 
    public int categoryId;
    /** 分类名称 */ 
    public String categoryName;

    /** 下载状态 */
    public int downState;
    /** 摘要信息 */
    public String shortDescription;
    /** 数据存放方式 */
    public int stored;
    /** Drawable格式的文件 */
    public transient Drawable thumbnail;
    /** 首次发布 */
    public boolean isFirstPublish;
    /** 是否带礼包 */
    public boolean hasGiftBag;
    /** 支付信息 */
    public String payInfo;
    /** 所调用应用市场的名称 */
    public String marketName;

    /**　是否官方应用　*/
    public boolean isOfficial;
    /**　是否可更新　*/
    public boolean isUpdate;
    /**　排除应用标示　*/
    public String ignoredFlg;
    /**　应用分类 　*/
    public String type;
    /**　应用语言版本　*/
    public String language;
    /** 下载链接，用来获取真实的下载地址 */
    public String downloadPage;
    /** 广告标志，1表示是 */
    public int adsStatus;
    /** 是否是apk以外的包 */
    public boolean isXpk;
    /** apk以外的包的文件大小. 类似obb*/
    public long xpkSize;
    /** 是否正在备份 */
    public boolean backuping;
    public String attr;
    /**
     * 非spider实体数据库的url数据库字段
     */
    public String uriData;
    /** 权限列表 */
    public String[] permissions;
    public String promotionText;
    /** 病毒扫描状态 */
    public int virusScanStatus;
    /** WLAN闲时下载是否成功 */
    public boolean isWlanLeisureDownloadSucessful;
	/** topic*/
	public int topicId = -1;
	public String topicName;

    /**
     * -1 as the starting value, like effectType and parentTopicId; copy() carries parentTopicId
     * across but not activityType or effectType.
     */
    public int activityType = -1;
    public String topicPicture;
    public String topicDesc;
    public int topicNextIndex;
    public String topicDate;
    public int topicType;
    /**
     * Nested listings for a topic; copy() assigns this array by reference, so both assets then
     * share the same array object.
     */
    public Asset[] topicTopAsset;
    public String[] snapshotUrls;
    
	public int appType;
	
	public int trimState=0;
 
	public int dislikeCount;

	public int likeCount;

	public int parentTopicId=-1;

	public boolean signatureChecked;

	public String pubkeyHash;
	
	public String sourceDir;

	public int effectType = -1;
	
	public int isEffect =0;
	
	/**
	 * True only when marketName is non-empty and differs from "appchina"; a null or empty
	 * marketName gives false, as does exactly "appchina".
	 */
	public boolean isSpiderResource()
	{
		if(!TextUtils.isEmpty(marketName) && !marketName.equals("appchina"))
		{
			return true;
		}
		else
		{
			return false;
		}	
	}
	
	
	
	/**
	 * Overwrites this instance's fields with the listed values from va; a null va leaves
	 * everything unchanged. Fields not assigned here, such as mInfos, downState,
	 * installedVersionCode, ratingCount, description and activityType, keep their current values.
	 * The copy is shallow: strings, arrays and the drawable are shared with va, not duplicated.
	 */
	public void copy(Asset va)
	{
		if(va != null)
		{
			this.id = va.id;
			this.iconUrl = va.iconUrl;
			this.apkUrl = va.apkUrl;
			this.markUrl = va.markUrl;
			this.name = va.name;
			this.en_name = va.en_name;
			this.author = va.author;
			this.rating = va.rating;
			this.pkgName = va.pkgName;
			this.size = va.size;
			this.sizeStr = va.sizeStr;
			this.version = va.version;
			this.versionNew = va.versionNew;
			this.lastUpdate = va.lastUpdate;
			this.versionCode = va.versionCode;
			// The permissions array is shared with va; changing an element through either asset
			// changes what both see.
			this.permissions = va.permissions;
			this.shortDescription = va.shortDescription;
			this.stored = va.stored;
			this.storePref = va.storePref;
			// The transient drawable is taken by reference, so it is available in memory even
			// though serialization would drop it.
			this.thumbnail = va.thumbnail;
			this.isFirstPublish = va.isFirstPublish;
			this.hasGiftBag = va.hasGiftBag;
			this.marketName = va.marketName;
			this.promotionText = va.promotionText;
			this.incrementUpdateSize = va.incrementUpdateSize;
			this.incrementUpdateDownloadUrl = va.incrementUpdateDownloadUrl;
			this.isXpk = va.isXpk;
			this.xpkSize = va.xpkSize;
			this.topicId = va.topicId;
			this.topicName = va.topicName;
			this.topicPicture = va.topicPicture;
			this.topicDesc = va.topicDesc;
			this.topicNextIndex = va.topicNextIndex;
			this.topicDate = va.topicDate;
			this.topicType = va.topicType;
			this.topicTopAsset = va.topicTopAsset;
			this.appType = va.appType;
			this.trimState = va.trimState;
			this.parentTopicId = va.parentTopicId;
		}
	}
}
