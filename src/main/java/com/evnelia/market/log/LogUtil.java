/*
 * Static helpers that add one field to a log JSONObject in place and return the same object, so
 * calls can be chained. putParam prints any JSONException and returns the object without that key.
 */
package com.evnelia.market.log;

import android.content.Context;

import com.evnelia.market.util.DateUtil;
import com.evnelia.market.util.GlobalUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil {
	/**
	 * 加入时间
	 * 
	 * @param log
	 * @return
	 */
	public static JSONObject addTime(JSONObject log) {
		// Key "t" holds the current time, formatted by DateUtil as yyyy-MM-dd HH:mm:ss.
		return putParam(log, "t", DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * 加入version
	 * 
	 * @param log
	 * @return
	 */
	public static JSONObject addVersion(JSONObject log) {
		return putParam(log, "v", 2);
	}

	/**
	 * 加入自定义的tag
	 * 
	 * @param log
	 * @param key
	 * @param value
	 * @return
	 */
	public static JSONObject addTag(JSONObject log, String key, Object value) {
		return putParam(log, key, value);
	}

	/**
	 * 加入页面信息
	 * 
	 * @param log
	 * @param page
	 * @return
	 */
	public static JSONObject addPage(JSONObject log, Page page) {
		// Stores the nested JSON from Page.toJson under "page", so a "from" parameter becomes a
		// further nested object.
		return putParam(log, "page", page.toJson());
	}

	public static JSONObject addChannel(JSONObject log, Context context) {
		return putParam(log, "channel", GlobalUtil.getChannel(context));
	}

	private static JSONObject putParam(JSONObject log, String key, Object value) {
		try {
			log.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return log;
	}
}
