/*
 * Serializable description of a push notification: ids, notification text, sound flag, jump mode,
 * package, topic and a list of update assets. The static dealPush maps a jump mode to the screen
 * that opens when the push is acted on. Modes 0 and 2 both open app detail and differ only in the
 * boolean passed; 1 opens the advert screen; 3 to 5 start app-management screens directly.
 */
package com.evnelia.market.model;

import android.content.Context;
import android.content.Intent;

import com.evnelia.market.activity.feature.ActivityAdvert;
import com.evnelia.market.activity.feature.ActivityAppDetail;
import com.evnelia.market.activity.manage.ActivityDownloadHistory;
import com.evnelia.market.activity.manage.ActivityListAppManage;

import java.io.Serializable;
import java.util.ArrayList;

public class PushTask implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public int id;
	public int notifyid;
	/**
	 * 通知栏的标题 
	 */
	public String notifyTitle;
	public String msgUmeng;
	/**
	 * 通知栏的描述
	 */
	public String notifyDescription;
	/** 是否声音响铃 */
	public boolean play_sound;
	/**
	 * 推送的跳转方式，见dealPush
	 */
	public int pushMode;
	/**
	 * 非spider实体数据库的url数据库字段
	 */
	public String uriData;
	public String pkg;
	/** 是否需要跳转到下一个 **/
	public int resultCode;
	public ArrayList<Asset> updateList;
	/** 专题id和名字**/
	public int topicId;
	public String topicName;
	/**
	 * Only modes 0 to 5 are handled; any other value starts nothing. Modes 3 and 5 both open
	 * ActivityDownloadHistory with parent_type "23", and mode 4 opens ActivityListAppManage with
	 * list_type "updateList".
	 */
	public static void dealPush(int modeVal, Context ctx, Intent intentBegin) {
		if (modeVal == 0) {
			ActivityAppDetail.pushLaunch(ctx, intentBegin,true);
		} else if (modeVal == 1) {
			ActivityAdvert.pushLaunch(ctx, intentBegin);
		} else if (modeVal == 2) {
			ActivityAppDetail.pushLaunch(ctx, intentBegin,false);
		} else if (modeVal == 3) {
			//安装之后推送的，打开我的应用安装完成tab
			Intent banIntent=new Intent(ctx, ActivityDownloadHistory.class);
			banIntent.putExtra("parent_type", "23");
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity, such as
			// a service or receiver context.
			banIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(banIntent);
		} else if (modeVal == 4) {
			//更新推送,打开我的应用-更新tab
			Intent updateIntent=new Intent(ctx, ActivityListAppManage.class);
			updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			updateIntent.putExtra("parent_type", "23");
			updateIntent.putExtra("list_type", "updateList");
			ctx.startActivity(updateIntent);
		} else if (modeVal == 5) {
			//备份推送 打开我的应用
			Intent banIntent=new Intent(ctx, ActivityDownloadHistory.class);
			banIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			banIntent.putExtra("parent_type", "23");
			ctx.startActivity(banIntent);
		}
	}
}
