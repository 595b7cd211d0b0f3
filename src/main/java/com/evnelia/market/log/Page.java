/*
 * Models a page name with string parameters and converts it between three forms: a name?k=v&k=v
 * string through format and getPage, a JSONObject through toJson, and a compact
 * p=...&r=...&i=...&k=... string through getDownloadPage. putExtra stores values Uri-encoded, and
 * getParam and toJson decode them. A "from" parameter holds another page string, which toJson
 * parses and nests and which getDownloadPage reads for the referring page and index. Parameters
 * sit in a HashMap, so their order in every output is unspecified.
 */
package com.evnelia.market.log;

import android.net.Uri;

import com.evnelia.market.util.Log;
import com.evnelia.market.util.StringUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对页面名称及其参数类静态封装。
 * 
 */
public class Page {
	private static final String defaultName = "Unknown";
	/**
	 * getPage uses this for every parameter but the last, which gets lastparamFormat, so no
	 * trailing & is written.
	 */
	private static final String paramFormat = "%s=%s&";
	private static final String lastparamFormat = "%s=%s";
	public static final String LATEST = "Latest";
	public static final String GAME = "Game";
	public static final String MANAGE = "Manage";
	public static final String CATEGORY = "Category";
	public static final String TOP = "Top";
	public static final String MY_COMMENT = "MyComment";
	public static final String REPLY_ME = "ReplyMe";
	public static final String SEARCH_RESULT = "SearchResult";
	public static final String DETAIL = "Detail";
	public static final String MANAGE_TOOL = "ManageTool";
	public static final String APP_FAVORITE = "AppFavorite";
	public static final String DOWNLOAD_MANAGE = "DownloadManage";
	public static final String MMZONE = "MmZone";
	public static final String APK_MANAGE = "ApkManage";
	public static final String NOTIFICATION = "Notification";
	public static final String MENU_SETTING = "Setting";
	public static final String NEW_PHONE_RECOMMEND = "NewPhoneRecommend";
	public static final String FAVORUITE_APP_LIST = "FavouriteAppList";
	public static final String INSTALLED_MANAGE = "InstalledManage";
	public static final String APP_MANAGE = "AppManage";
	public static final String EXTERNAL_SOURCE = "External";
	public static final String BANNER = "Banner";
	public static final String LINKED_SEARCH_RESULT = "LinkedQiuqiuResult";
	public static final String MINI_SPIRIT = "MiniSpirit";
	public static final String FAST = "Fast";
	public static final String INSTALLED_HISTORY = "InstalledHistory";
	public static final String RANK = "Rank";
	public static final String FEATURED = "Featured";
	public static final String NEWS = "News";
	public static final String CATE_LIST_GAME = "CategoryListGame";
	public static final String CATE_LIST_APP = "CategoryListApp";
	public static final String ACCOUNT_CENTER = "AccountCenter";
	public static final String EMPTY_SUGGEST = "EmptySuggest";
	public static final String EVENT = "NewEvent";
	public static final String EVENT_DETAIL = "NewEventDetail";
	public static final String EVENT_LIST = "NewEventList";
	public static final String CATEGORY_PROMOTION = "CatPromotion";
	public static final String SEARCH_HOTWORDS = "SearchHotWords";
	public static final String CATE_LIST_RECOMMEND = "CategoryListRecommend";
	public static final String CATE_INNER = "CategoryInner";
	public static final String RECOMMEND = "Recommend";
	public static final String GUESS_YOU_LIKE = "GuessYouLike";
	public static final String RECOMMAND_GAME = "RecommandGame";
	public static final String WEEKLY_LIST = "WeeklyList";

	public static final String NEWS_LIST = "NewsList";

	public static final String WEEKLY = "Weekly";
	public static final String RELATIVE = "Relative";
	private String name;
	private Map<String, String> param;

	public Page() {
		name = Page.defaultName;
		param = new HashMap<String, String>();
	}

	public Page(String pagename) {
		name = pagename;
		param = new HashMap<String, String>();
	}
	
	/**
	 * Example: Detail with from=Top?index=3 and id=7 gives the JSON {page:Detail, from:{page:Top,
	 * index:3}, id:7} and the output p=Detail&r=Top&i=3. When from has entries, only its leftover
	 * values fill k, so id is dropped. Without from, every other top-level value is URL-encoded
	 * into k, each followed by a dot. A null page gives null.
	 */
	public static String getDownloadPage(Page page, int index){
		String pageTemp = null;
		if(page != null){
			StringBuffer strBuff = new StringBuffer();
			JSONObject json = page.toJson();
			Log.d("page", json.toString());
			strBuff.append("p=").append(json.remove("page"));
			try{
				if(json != null && json.length() > 0){
					JSONObject fromJson = json.optJSONObject("from");
					if(fromJson != null && fromJson.length() > 0){
						strBuff.append("&r=").append(fromJson.remove("page"));
						if(fromJson.has("index")){
							strBuff.append("&i=").append(fromJson.remove("index"));
						}
						if(fromJson.length() > 0){
							strBuff.append("&k=");
							Iterator<String> iterKV = fromJson.keys();
							while (iterKV.hasNext()) {
								String key = iterKV.next();
								strBuff.append(URLEncoder.encode(String.valueOf(fromJson.get(key)))).append(".");
							}
						}
					}else{
						strBuff.append("&k=");
						Iterator<String> keys = json.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							strBuff.append(URLEncoder.encode(String.valueOf(json.get(key)))).append(".");
						}
					}
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
			pageTemp = strBuff.toString();
			if(pageTemp.endsWith(".")){
				pageTemp = pageTemp.substring(0, pageTemp.length() - 1);
			}
			// The index argument is only a fallback; an i taken from the from page takes
			// precedence.
			if(!pageTemp.contains("&i=")){
				pageTemp = new StringBuilder(pageTemp).append("&i=").append(index).toString();
			}
			
		}
		return  pageTemp;
	}

	/**
	 * Mutates and returns p itself. getDownloadPage reads "index" only from a nested from page, so
	 * a top-level index ends up in k.
	 */
	public static Page getPageItem(Page p, int item) {
		return p.putExtra("index", item);
	}

	/**
	 * Parses name?k=v&k=v. Pairs whose split on = does not give exactly two parts (no =, an empty
	 * value, or a second =) are skipped, as are keys rejected by StringUtil.isEmptyOrWhitespace.
	 * Values are Uri-decoded here and re-encoded by putExtra.
	 */
	public static Page format(String pageString) {
		Page p;

		String[] s_array = pageString.split("\\?");
		if (s_array.length > 2) {
			throw new IllegalArgumentException("Page input cann't contain more than one question mark.");
		}
		// Only input made solely of question marks, such as "?", splits to an empty array;
		// "Detail?" splits to one part and yields a page without parameters.
		if (s_array.length == 0) {
			throw new IllegalArgumentException("Page name not found.");
		}
		if (s_array.length == 1) {
			p = new Page(s_array[0]);
		} else {
			if (s_array.length == 2) {
				p = new Page(s_array[0]);
				String[] param_arr = s_array[1].split("&");
				for (String param : param_arr) {
					String[] kv = param.split("=");
					if (kv.length == 2) {
						String key = kv[0];
						String value = Uri.decode(kv[1]);
						if (!StringUtil.isEmptyOrWhitespace(key)) {
							p = p.putExtra(key, value);
						}
					}
				}
			} else {
				p = new Page();
			}
		}
		return p;
	}

	/**
	 * null becomes "" and other values are stored as their Uri-encoded toString, so &, = and ?
	 * inside values do not clash with getPage's separators. A repeated key overwrites the earlier
	 * value.
	 */
	public Page putExtra(String key, Object value) {
		if (value == null) {
			value = "";
		}
		String string_value = Uri.encode(value.toString());
		param.put(key, string_value);
		return this;
	}

	public boolean isParamEmpty() {
		return param.isEmpty();
	}

	public String getName() {
		return name;
	}

	/**
	 * Example: name Detail with id=7 gives Detail?id=7. Values appear still encoded, which format
	 * decodes.
	 */
	public String getPage() {
		StringBuilder page = new StringBuilder();
		if (isParamEmpty()) {
			page.append(name);
		} else {
			page.append(name);
			page.append('?');
			Iterator<Map.Entry<String, String>> iter = param.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				if (iter.hasNext()) {
					page.append(String.format(paramFormat, entry.getKey(), entry.getValue()));
				} else {
					page.append(String.format(lastparamFormat, entry.getKey(), entry.getValue()));
				}
			}
		}

		return page.toString();
	}

	public String getParam(String key) {
		return Uri.decode(param.get(key));
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json = json.put("page", name);
			Iterator<Map.Entry<String, String>> iterator = param.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> mapEntry = iterator.next();
				String key = mapEntry.getKey();
				String value = Uri.decode(mapEntry.getValue());
				// A from value is itself a page string, parsed and nested as an object; this
				// recurses when that page has its own from. An IllegalArgumentException from
				// format is not caught here.
				if (key.equals("from")) {
					Page frompage = Page.format(value);
					json = json.put(key, frompage.toJson());
				} else {
					json = json.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

}
