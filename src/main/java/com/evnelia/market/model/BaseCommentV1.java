/*
 * Serializable base for comments and replies, holding author identity, device, counts, the thread
 * links (comment, parent and root ids) and text. Its static helpers are UI utilities: two
 * overloads turn a timestamp into a relative "n units ago" string from localized resources, one
 * taking milliseconds and one taking seconds. A third helper shows or hides an account-type icon.
 * Subclasses add reply-specific or rating-specific fields on top of these shared ones.
 */
package com.evnelia.market.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.DateUtil;

import java.io.Serializable;
import java.util.Calendar;

public class BaseCommentV1 implements Serializable {

	private static final long serialVersionUID = -5950128489316897169L;
	/**
	 * Attitude values: 1 for like, -1 for hate.
	 */
	public static final int COMMENT_ATTITUDE_LIKE=1;
	public static final int COMMENT_ATTITUDE_HATE=-1;
	public String nickname;
	public String uid;
	public String username;
	public String accountType;
	/**
	 *	0   Android
	 *	1   iPhone
	 *	2   iPad
	 *	3   Windows Phone
	 */
	public String device;
	public String guid;
	public String appVersion;
	public long time;
	public int likeCount;
	public int hateCount;
	public int replyCount;
	public int commentId;
	public int parentCommentId;
	public int rootId;
	public int appId;
	public long imeiHash;
	public String portraitUrl;
	public String content;
	
	
	/**
	 * Takes an epoch timestamp in milliseconds and buckets the elapsed time into minutes, hours,
	 * days, months (30-day units) or years (365-day units), using integer division so the count
	 * rounds down. For example, 5,400,000 ms (90 minutes) falls in the hour bucket and gives
	 * 5,400,000 / 3,600,000 = 1 hour.
	 */
	public static String getCommentTimeStr(Context context, long dateTimeMillis) {
		String timeDesc = "";
		// getTimeInMillis returns epoch milliseconds whatever the zone, so the zone does not
		// change the elapsed-time result.
		Calendar now = Calendar.getInstance(DateUtil.CHINA_TIMEZONE);
		long nowMillis = now.getTimeInMillis();

        long timeIntervalMillis = nowMillis - dateTimeMillis;

        // A timestamp equal to now or in the future yields the "just now" string rather than a
        // negative count.
        if (timeIntervalMillis <= 0) {
            timeDesc = context.getString(R.string.comment_time_just_now);
        } else if (timeIntervalMillis < 60 * 60 * 1000L) {
            timeIntervalMillis /= 60 * 1000L;
            // Raises zero to one, so 30 seconds (30,000 / 60,000 = 0) displays as 1 minute ago.
            timeIntervalMillis = Math.max(1, timeIntervalMillis);
            timeDesc = String.format(
            		context.getString(R.string.comment_time_n_min_ago),
            		timeIntervalMillis);
        } else if (timeIntervalMillis < 24 * 60 * 60 * 1000L) {
            timeIntervalMillis /= 60 * 60 * 1000L;
            timeIntervalMillis = Math.max(1, timeIntervalMillis);
            timeDesc = String.format(
            		context.getString(R.string.comment_time_n_hour_ago),
            		timeIntervalMillis);
        } else if (timeIntervalMillis < 30 * 24 * 60 * 60 * 1000L) {
            timeIntervalMillis /= 24 * 60 * 60 * 1000L;
            timeIntervalMillis = Math.max(1, timeIntervalMillis);
            timeDesc = String.format(
            		context.getString(R.string.comment_time_n_day_ago),
            		timeIntervalMillis);
        } else if (timeIntervalMillis < 365 * 24 * 60 * 60 * 1000L) {
            // Months are fixed 30-day spans: 45 days = 3,888,000,000 ms / 2,592,000,000 = 1 month.
            timeIntervalMillis /= 30 * 24 * 60 * 60 * 1000L;
            timeIntervalMillis = Math.max(1, timeIntervalMillis);
            timeDesc = String.format(
            		context.getString(R.string.comment_time_n_month_ago),
            		timeIntervalMillis);
        } else {
            timeIntervalMillis /= 365 * 24 * 60 * 60 * 1000L;
            timeIntervalMillis = Math.max(1, timeIntervalMillis);
            timeDesc = String.format(
            		context.getString(R.string.comment_time_n_year_ago),
            		timeIntervalMillis);
        }
        
        return timeDesc;
	}
	
	/** dateTime is in seconds */
	public static String getCommentTimeStr(Context context, int dateTime) {
		String timeDesc = "";
		Calendar now = Calendar.getInstance(DateUtil.CHINA_TIMEZONE);
		// Current time truncated to whole seconds so it can be subtracted from the seconds-based
		// argument.
		int nowTime = (int) (now.getTimeInMillis()/1000);

		// Same bucketing as the millisecond overload, but in seconds: 45 days = 3,888,000 s /
		// 2,592,000 = 1 month ago.
		int timeIntervalSeconds = nowTime - dateTime;

        if (timeIntervalSeconds <= 0) {
            timeDesc = context.getString(R.string.comment_time_just_now);
        } else {
            long formatArg;
            if (timeIntervalSeconds < 60 * 60L) {
                formatArg = timeIntervalSeconds / 60L;
                formatArg = Math.max(1, formatArg);
                timeDesc = String.format(
                		context.getString(R.string.comment_time_n_min_ago),
                		formatArg);
            } else if (timeIntervalSeconds < 24 * 60 * 60L) {
                formatArg = timeIntervalSeconds / (60 * 60L);
                formatArg = Math.max(1, formatArg);
                timeDesc = String.format(
                		context.getString(R.string.comment_time_n_hour_ago),
                		formatArg);
            } else if (timeIntervalSeconds < 30 * 24 * 60 * 60L) {
                formatArg = timeIntervalSeconds / (24 * 60 * 60L);
                formatArg = Math.max(1, formatArg);
                timeDesc = String.format(
                		context.getString(R.string.comment_time_n_day_ago),
                		formatArg);
            } else if (timeIntervalSeconds < 365 * 24 * 60 * 60L) {
                formatArg = timeIntervalSeconds / (30 * 24 * 60 * 60L);
                formatArg = Math.max(1, formatArg);
                timeDesc = String.format(
                		context.getString(R.string.comment_time_n_month_ago),
                		formatArg);
            } else {
                formatArg = timeIntervalSeconds / (365 * 24 * 60 * 60L);
                formatArg = Math.max(1, formatArg);
                timeDesc = String.format(
                		context.getString(R.string.comment_time_n_year_ago),
                		formatArg);
            }
        }
        
        return timeDesc;
	}
	
	/**
	 * With an empty or null accountType the view is left as it was; otherwise it is hidden first
	 * and made visible with the small icon only when the type is "weibo".
	 */
	public static void setAccountTypeIcon(ImageView imageView, String accountType){
		if(!TextUtils.isEmpty(accountType)){
			View v=imageView;
			v.setVisibility(View.GONE);
			if(accountType.equals("weibo")){
				imageView.setImageResource(R.drawable.sina_icon_small);
				v.setVisibility(View.VISIBLE);
			}
		}
	}
}
