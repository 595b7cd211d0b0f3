/*
 * Keeps date-scoped counters and markers in preferences through PreferenceUtil, resetting each one
 * when the calendar value stored beside it changes. It tracks a daily send counter capped at
 * DUMB_SEND_MAX, monthly used-quota counters per type, a stored message id per type, and the day
 * of month of the last update check and update notice. The getters do the rollover reset and the
 * adders do not, so for a new period a getter has to run before the matching adder.
 */
package com.evnelia.market.util;

import android.content.Context;

import java.util.Calendar;

public class DumbCounter {
	/**
	 * These hold only a day of month (1–31) with no month, so the checks below compare that number
	 * alone.
	 */
	private static final String DUMB_UPDATE_CHECK_DAY_OF_MONTH = "dumb_update_check_day_of_month";
	private static final String DUMB_UPDATE_NOTIFY_DAY_OF_MONTH = "dumb_update_notify_day_of_month";
	/** 用于判断是否是同一年的一天 */
	private static final String DUMB_DATE_OF_YEAR = "dumb_date_of_year";
	private static final String DUMB_SEND_COUNTER = "dumb_send_counter";
	public static final int DUMB_SEND_MAX = 3;
	
	/** dumb_month */
	private static final String DUMB_MONTH = "dumb_month";
	private static final String DUMB_USED_QUOTAS = "dumb_used_quotas_";
	
	private static final String DUMB_MESSAGE_ID = "dumb_message_id_";
	
	private DumbCounter() {}
	
	/**
	 * Returns today's send count. If the stored day of year differs from today's, it stores
	 * today's day, zeroes the counter and returns 0. On a matching day with no stored counter, the
	 * count reads as DUMB_SEND_MAX, meaning no sends remain. Days are compared by day of year
	 * alone.
	 */
	public static int getDumbSendCounterByToday(Context ctx) {
		int result = 0;
		int localDate = PreferenceUtil.getIntFromOldSettingPrefs(ctx, DUMB_DATE_OF_YEAR, 0);
		int sysDate = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		Log.i("devuser", "getDumbSendCounterByToday localDate" + localDate + " sysDate=" + sysDate);
		if (localDate == sysDate) {
			result = PreferenceUtil.getIntFromOldSettingPrefs(ctx, DUMB_SEND_COUNTER, DUMB_SEND_MAX);
			Log.i("devuser", "getDumbSendCounterByToday localDate == sysDate result=" + result);
		} else {
			Log.i("devuser", "getDumbSendCounterByToday localDate == not");
			PreferenceUtil.putInt(ctx, DUMB_DATE_OF_YEAR, sysDate);
			PreferenceUtil.putInt(ctx, DUMB_SEND_COUNTER, 0);
		}
		
		return result;
	}
	
	/**
	 * Does not check the date, so the rollover in getDumbSendCounterByToday must come first. The
	 * count stops at DUMB_SEND_MAX: a count of 3 stays 3.
	 */
	public static void addDumbSendCounter(Context ctx) {
		int currentNum = PreferenceUtil.getIntFromOldSettingPrefs(ctx, DUMB_SEND_COUNTER, 0);
		if (currentNum < DUMB_SEND_MAX) {
			currentNum++;
			PreferenceUtil.putInt(ctx, DUMB_SEND_COUNTER, currentNum);
		}
	}
	
	/**
	 * Keyed per type, e.g. type 2 uses "dumb_used_quotas_2". On a change of Calendar.MONTH (0–11),
	 * it stores the new month and zeroes only this type's counter before reading it.
	 */
	public static int getUsedDumbQuotas(Context ctx, int type) {
		int localMonth = PreferenceUtil.getIntFromOldSettingPrefs(ctx, DUMB_MONTH, 0);
		int sysMonth= Calendar.getInstance().get(Calendar.MONTH);
		
		String tmpKey = DUMB_USED_QUOTAS + type;
		
		if (localMonth != sysMonth) {
			PreferenceUtil.putInt(ctx, DUMB_MONTH, sysMonth);
			PreferenceUtil.putInt(ctx, tmpKey, 0);
		}
		
		return PreferenceUtil.getIntFromOldSettingPrefs(ctx, tmpKey, 0);
	}
	
	/**
	 * Adds one with no upper bound and no month check.
	 */
	public static void addUsedDumbQuotas(Context ctx, int type) {
		String tmpKey = DUMB_USED_QUOTAS + type;
		
		int currentNum = PreferenceUtil.getIntFromOldSettingPrefs(ctx, tmpKey, 0);
		currentNum++;
		PreferenceUtil.putInt(ctx, tmpKey, currentNum);
	}
	
	/**
	 * Returns 0 when no id has been stored for this type.
	 */
	public static int getStoragedMessageId(Context ctx, int msgType) {
		return PreferenceUtil.getIntFromOldSettingPrefs(ctx, DUMB_MESSAGE_ID + msgType, 0);
	}
	
	public static void storageMessageId(Context ctx, int msgType, int id) {
		PreferenceUtil.putInt(ctx, DUMB_MESSAGE_ID + msgType, id);
	}
	
	/**
	 * 判断今天是否需要检查更新 <br/>
	 * 如果今天和上一次检查更新日期不同, 那么今天还没有检查过更新, 返回true, 否则返回false.
	 */
	public static boolean canCheckUpdateToday(Context ctx) {
		// The -1 default matches no day, so the first call returns true.
		int lastCheckUpdateDay = PreferenceUtil.getInt(ctx, DUMB_UPDATE_CHECK_DAY_OF_MONTH, -1);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		return lastCheckUpdateDay != today;
	}
	
	public static void storeCheckUpdateday(Context ctx) {
		PreferenceUtil.putInt(ctx, DUMB_UPDATE_CHECK_DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * 判断在当前期间内是否需要通知有更新 <br/>
	 * 如果上一次通知的日期(月中的天) 距今天不少于 frequency 天, 那么返回true
	 * @param frequency 通知天数间隔
	 */
	public static boolean canNotifyUpdateAvailableToday(Context ctx, int frequency) {
		// The -1 default means there was never a notice, which returns true whatever the
		// frequency.
		int lastCheckUpdateDay = PreferenceUtil.getInt(ctx, DUMB_UPDATE_NOTIFY_DAY_OF_MONTH, -1);
		Calendar calendar = Calendar.getInstance();
		int today = calendar.get(Calendar.DAY_OF_MONTH);
		// A stored day after today's was last month, so that month's length is added: day 30 of a
		// 31-day month read on the 15th is 16 days ago.
		calendar.add(Calendar.DAY_OF_MONTH, -today);
		int daysSince = today - lastCheckUpdateDay
				+ (lastCheckUpdateDay > today ? calendar.get(Calendar.DAY_OF_MONTH) : 0);
		// Example: frequency 3 on the 10th; a last notify on day 7 or earlier returns true.
		return lastCheckUpdateDay == -1 || daysSince >= frequency;
	}
	
	public static void storeNotifyUpdateAvailableDay(Context ctx) {
		PreferenceUtil.putInt(ctx, DUMB_UPDATE_NOTIFY_DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
	}

}
