package com.evnelia.market.json;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.iu.model.CheckIUResult;
import com.evnelia.market.iu.model.IUInfo;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.Banner;
import com.evnelia.market.model.BaseCommentV1;
import com.evnelia.market.model.Category;
import com.evnelia.market.model.CommentReply;
import com.evnelia.market.model.CommentV1Item;
import com.evnelia.market.model.Event;
import com.evnelia.market.model.FavorateApp;
import com.evnelia.market.model.GiftBagBean;
import com.evnelia.market.model.GiftBagItemBean;
import com.evnelia.market.model.HotWord;
import com.evnelia.market.model.LogStateBean;
import com.evnelia.market.model.MyComment;
import com.evnelia.market.model.News;
import com.evnelia.market.model.NewsContent;
import com.evnelia.market.model.NewsSubscribeCountResult;
import com.evnelia.market.model.PushTask;
import com.evnelia.market.model.PushTaskQueue;
import com.evnelia.market.model.RecommendCommentCountResult;
import com.evnelia.market.model.ReportResult;
import com.evnelia.market.model.SearchCompleteResult;
import com.evnelia.market.model.SessionBean;
import com.evnelia.market.model.SimpleAsset;
import com.evnelia.market.model.TYActivityItem;
import com.evnelia.market.model.TYAppDetailRecommand;
import com.evnelia.market.model.TYBanner;
import com.evnelia.market.model.TYBannerList;
import com.evnelia.market.model.TYCommentItem;
import com.evnelia.market.model.TYCommentResult;
import com.evnelia.market.model.TYResult;
import com.evnelia.market.model.TYTopic;
import com.evnelia.market.model.TYTopicList;
import com.evnelia.market.model.account.AccountActionResult;
import com.evnelia.market.model.account.AccountContactInfo;
import com.evnelia.market.model.account.AccountInfo;
import com.evnelia.market.model.account.AccountInfoResult;
import com.evnelia.market.model.account.MessageContent;
import com.evnelia.market.model.account.PersonalCenterMsgContent;
import com.evnelia.market.model.account.SinaAccount;
import com.evnelia.market.model.account.TYAccountInfo;
import com.evnelia.market.model.account.UpPictureResultInfo;
import com.evnelia.market.model.account.WeiboLoginResult;
import com.evnelia.market.util.DateUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.Pair;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static parsing methods and constants; nothing is cached between calls, so each call
 * parses its input from scratch and the same input always goes through the same path.
 */
public class JsonUtils {

	// 应用类别游戏
	public final static int type_game = 0;
	// 应用类别应用
	public final static int type_app = 1;
	// 应用类别娱乐
	public final static int type_entertainment = 2;
	// 应用类别根目录
	public final static int type_root = -1;

	/**
	 * Log tag used by getTYAsset and by the detailed-asset and permission parsers near the end of
	 * the class.
	 */
	private static final String TAG = JsonUtils.class.getSimpleName();

	/**
	 * Reads one status code and an optional message. The code comes from the first key present in
	 * the order resultid, retCode, result, and stays -1 when none of them exists; for example
	 * {"retCode":3,"message":"ok"} gives (3, "ok") and {"message":"x"} gives (-1, "x"). A present
	 * key whose value is not a number throws, and the catch then returns null.
	 */
	public static Pair<Integer, String> getCommonReqResult(String szJson) {
		Pair<Integer, String> result = null;
		// A trimmed length of exactly two, for example {} or [], counts as an empty reply and
		// returns null without parsing; an empty or one-character string passes this guard, fails
		// in the JSON constructor, and also ends in null here.
		if (szJson != null && szJson.trim().length() != 2) {
			try {
				JSONObject rootObj = new JSONObject(szJson);
				int id = -1;
				String message = null;
				if (rootObj.has("resultid")) {
					id = rootObj.getInt("resultid");
				} else if (rootObj.has("retCode")) {
					id = rootObj.getInt("retCode");
				} else if (rootObj.has("result")) {
					id = rootObj.getInt("result");
				}

				if (rootObj.has("message")) {
					message = rootObj.getString("message");
				}

				// The pair is built only after every read has succeeded, so the method returns
				// either a complete pair or null and never a half-filled one.
				result = Pair.create(id, message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

    /**
     * 获取用户更新文件后返回的图片url及相关信息
     * @param json
     * @return
     */
    public static UpPictureResultInfo getUpPicResultInfoFromJsonStr(String json) {
        // The result object exists before parsing starts, so malformed JSON returns an empty
        // UpPictureResultInfo rather than null; only null input or the two-character body returns
        // null. Each field is copied only when its key is present, and the two path keys are
        // stored through the url setters.
        UpPictureResultInfo info = null;
        if (json != null && json.trim().length() != 2) {
            info = new UpPictureResultInfo();
            try {
                JSONObject jsonObj = new JSONObject(json);
                if(jsonObj.has("resultid")) {
                    info.setResultid(jsonObj.getInt("resultid"));
                }
                if(jsonObj.has("message")) {
                    info.setMessage(jsonObj.getString("message"));
                }
                if(jsonObj.has("picture_path")) {
                    info.setPicture_url(jsonObj.getString("picture_path"));
                }
                if(jsonObj.has("small_picture_path")) {
                    info.setSmall_picture_url(jsonObj.getString("small_picture_path"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Returns {resultid, map of counters}. A missing resultid becomes -1 and a missing counter
     * becomes 0 through optInt. The map keys are the JSON key strings exactly, so callers must
     * look them up with the same spelling. When parsing fails, the two-slot array is still
     * returned with both slots null.
     */
    public static Object[] getAccountInfoNumByUID(String json) {
        Object[] result = null;
        if (json != null && json.trim().length() != 2) {
            result = new Object[2];
            try {
                JSONObject jsonObject = new JSONObject(json);
                result[0] = jsonObject.optInt("resultid", -1);
                HashMap<String, Integer> map = new HashMap<String, Integer>();
                map.put("sendCommentCount", jsonObject.optInt("sendCommentCount"));
                map.put("likeAppCount", jsonObject.optInt("likeAppCount"));
                map.put("foucusArticleCount", jsonObject.optInt("foucusArticleCount"));
                result[1] = map;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Every field is read with an opt accessor, so missing keys leave 0 or an empty string instead
     * of throwing; only invalid JSON triggers the catch, which then returns the freshly created
     * but empty result. The reply's name and headImage keys fill nickName and avatarUrl.
     */
    public static AccountActionResult getAccountActionResult(String szJson) {

        AccountActionResult result = null;
        if (szJson != null && szJson.trim().length() != 2) {

            try {
                result = new AccountActionResult();
                JSONObject jsonObject = new JSONObject(szJson);
                result.result = jsonObject.optInt("result");
                result.message = jsonObject.optString("message");
                result.weiboId = jsonObject.optLong("weiboId");
                result.nickName = jsonObject.optString("name");
                result.ticket = jsonObject.optString("ticket");
                result.avatarUrl = jsonObject.optString("headImage");
                result.uid = jsonObject.optInt("uid");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

	/**
	 * A missing result key becomes -1 here, unlike getAccountActionResult where it becomes 0, so
	 * callers can tell "no code" apart from a zero code.
	 */
	public static AccountInfoResult getAccountInfoResult(String szJson) {
		AccountInfoResult result = null;
		if (szJson != null && szJson.trim().length() != 2) {
			try {
				result = new AccountInfoResult();
				JSONObject jsonObject = new JSONObject(szJson);
				result.result = jsonObject.optInt("result", -1);
				result.message = jsonObject.optString("message");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * Has no guard before parsing, so null or malformed input goes straight to the constructor;
	 * the catch then sets result back to null. Callers therefore get either a fully read object or
	 * null, and missing keys only leave empty strings. The upper-case key is stored in
	 * accountNumber.
	 */
	public static TYAccountInfo getTYAccountInfoResult(String szJson) {
		TYAccountInfo result = null;
		try {
			result = new TYAccountInfo();
			JSONObject jsonObject = new JSONObject(szJson);
			result.tyid = jsonObject.optString("tyid");
			result.token = jsonObject.optString("token");
			result.logindate = jsonObject.optString("logindate");
			result.accountNumber = jsonObject.optString("QQ");
			result.nickname = jsonObject.optString("nickname");
			result.email = jsonObject.optString("email");
			Log.d("KW", "getTYAccountInfoResult tyid=" + result.tyid);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * Same shape as getAccountActionResult: opt accessors give defaults for missing keys, name
	 * maps to screenName, and bigHeadImage fills the large avatar URL.
	 */
	public static WeiboLoginResult getWeiboLoginResult(String szJson) {
		WeiboLoginResult result = null;
		if (szJson != null && szJson.trim().length() != 2) {

			try {

				result = new WeiboLoginResult();
				JSONObject jsonObject = new JSONObject(szJson);
				result.result = jsonObject.optInt("result");
				result.message = jsonObject.optString("message");
				result.weiboId = jsonObject.optLong("weiboId");
				result.screenName = jsonObject.optString("name");
				result.avatarUrl = jsonObject.optString("headImage");
				result.avatarUrlLarge = jsonObject.optString("bigHeadImage");
				result.ticket = jsonObject.optString("ticket");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;

	}

    /**
     * 获得用户信息
     * @param szJson
     */
	public static Object[] getAccountInfoByUserIdResult(String szJson) {
		// Returns {result code, AccountInfo}. An account object is built only for the one
		// accountType literal tested below; for any other type, including a missing key, the whole
		// array is dropped and null is returned even though the code was read. When parsing fails,
		// the array comes back with null slots.
		Object[] result = null;
		if (szJson != null && szJson.trim().length() != 2) {
			result = new Object[2];
			try {
				JSONObject rootJsonObj = new JSONObject(szJson);
				result[0] = rootJsonObj.optInt("result");
				String accountType = rootJsonObj.optString("accountType");

				// optString gives an empty string rather than null for a missing key, so this
				// comparison cannot throw.
				if (accountType.equals("weibo")) {
					AccountInfo account = new SinaAccount();
					account.avatarUrl = rootJsonObj.optString("avatarUrl");
					account.nickName = rootJsonObj.optString("nickName");
					account.avatarUrlLarge = rootJsonObj.optString("bigAvatarUrl");
					account.accountType = accountType;

					result[1] = account;
				} else {
					result = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * All four keys are read with getInt and getString, so the first missing key throws and the
	 * fields after it keep their defaults; for example a reply without phone keeps result and
	 * email set, while phone and message stay unset, and the partly filled object is returned.
	 */
	public static AccountContactInfo getAccountContactInfo(String szJson) {

		AccountContactInfo result = null;
		if (szJson != null && szJson.trim().length() != 2) {

			try {

				result = new AccountContactInfo();
				JSONObject jsonObject = new JSONObject(szJson);
				result.result = jsonObject.getInt("result");
				result.email = jsonObject.getString("email");
				result.phone = jsonObject.getString("phone");
				result.message = jsonObject.getString("message");

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * On result 0, the two bound flags are required, and email or phone is copied only when its
	 * flag is true and the key is present; for example emailBound true, phoneBound false and an
	 * email key give only the email. A non-zero result reads the message instead of the flags.
	 */
	public static AccountContactInfo getBindAccountContactInfo(String szJson) {

		AccountContactInfo result = null;

		if (szJson != null && szJson.trim().length() != 2) {

			try {

				result = new AccountContactInfo();
				JSONObject jsonObject = new JSONObject(szJson);
				result.result = jsonObject.getInt("result");

				if (result.result == 0) {

					result.emailIsBind = jsonObject.getBoolean("emailBound");
					result.phoneIsBind = jsonObject.getBoolean("phoneBound");

					if (result.emailIsBind && jsonObject.has("email")) {
						result.email = jsonObject.getString("email");
					}

					if (result.phoneIsBind && jsonObject.has("phone")) {
						result.phone = jsonObject.getString("phone");
					}

				} else {
					result.message = jsonObject.getString("message");
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * -1 means "no state": it is returned for null, empty or two-character input, for a missing
	 * action_type, and for invalid JSON.
	 */
	public static int getLikeStateResult(String json) {

		int likeState = -1;

		if (!TextUtils.isEmpty(json) && json.trim().length() != 2) {

			try {
				JSONObject jsonObj = new JSONObject(json);
				likeState = jsonObj.getInt("action_type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return likeState;
	}

	/**
	 * Returns {resultid, message}. resultid is read first, so when it is missing the message is
	 * never read and both slots stay null inside the returned array.
	 */
	public static Object[] getReqLikeResult(String json) {

		Object[] obj = null;

		if (!TextUtils.isEmpty(json) && json.trim().length() != 2) {

			obj = new Object[2];

			try {
				JSONObject jsonObj = new JSONObject(json);
				obj[0] = jsonObj.getInt("resultid");
				obj[1] = jsonObj.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();

			}
		}
		return obj;
	}

    /**
     * Chooses one top-level group of cats by categoryId and returns its children as Category
     * objects. Only empty input returns null; otherwise a list is returned, possibly empty. Each
     * child needs id, name, description and iconUrl, and a JSONException stops the loop while
     * keeping the categories added before it.
     */
    public static ArrayList<com.evnelia.market.model.Category> getCategory(String json, int categoryId) {

        ArrayList<com.evnelia.market.model.Category> categorys = null;

        if (TextUtils.isEmpty(json)) {
            return categorys;
        }

        categorys = new ArrayList<com.evnelia.market.model.Category>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray cats = jsonObject.getJSONArray("cats");

            com.evnelia.market.model.Category category = null;

            JSONObject child = null;

            // Ids 8 and 30 both read the first group, and 40 reads the second.
            switch (categoryId) {
                case 8:
                    child = (JSONObject) cats.get(0);
                    break;
                case 30:
                    child = (JSONObject) cats.get(0);
                    break;
                case 40:
                    child = (JSONObject) cats.get(1);
                    break;

                default:
                    break;
            }

            // 分类列表
            JSONArray jsonArray = child.getJSONArray("children");

            int count = jsonArray.length();

            for (int i = 0; i < count; i++) {
                JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                category = new Category();
                category.id = jsonObject2.getInt("id");
                category.name = jsonObject2.getString("name");
                category.description = jsonObject2.getString("description");
                category.iconUrl =  jsonObject2.getString("iconUrl");

                categorys.add(category);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return categorys;
    }

    /**
     * Returns {listName, assets, null, total}; slot 2 is left null. Each list element goes through
     * getAsset and is kept only when non-null with a non-empty package name. The array is created
     * before the list is read, so a failure part way through returns the name, the total and the
     * assets parsed so far instead of null.
     */
    public static Object[] getAssetList(Context context, String szJson) {
		Object[] result = null;

		if (szJson != null && szJson.trim().length() != 2) {
			try {
				JSONObject jsonObject = new JSONObject(szJson);
				ArrayList<Asset> assetList = new ArrayList<Asset>();
				result = new Object[4];

				result[0] = jsonObject.optString("name");
				result[1] = assetList;
				result[3] = jsonObject.optInt("total");

				JSONArray jsonArray = jsonObject.getJSONArray("list");
				int count = jsonArray.length();
				for (int i = 0; i < count; ++i) {
					jsonObject = jsonArray.getJSONObject(i);
					Asset asset = JsonUtils.getAsset(context, jsonObject);
					if (asset != null && !TextUtils.isEmpty(asset.pkgName)) {
						assetList.add(asset);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
            }
        }

		return result;
	}

	/**
	 * Slot order differs from getAssetList: {nextStart, assets, listname, total}. Elements go
	 * through getTYShowAsset, which needs more keys than getAsset. Any exception resets the result
	 * to null, so callers get all or nothing.
	 */
	public static Object[] getAssetShowList(Context context, String szJson) {
		Object[] result = null;

		if (szJson != null && szJson.trim().length() != 2) {
			try {
				JSONObject jsonObject = new JSONObject(szJson);
				ArrayList<Asset> assetList = new ArrayList<Asset>();
				result = new Object[] {
						/* nextStart */jsonObject.optInt("nextStart"),
						/* assetList */assetList,
						/* listName */jsonObject.optString("listname"),
						/* total */jsonObject.optInt("total") };

				JSONArray jsonArray = jsonObject.getJSONArray("list");
				int count = jsonArray.length();
				for (int i = 0; i < count; ++i) {
					jsonObject = jsonArray.getJSONObject(i);
					Asset asset = JsonUtils.getTYShowAsset(context, jsonObject);
					if (asset != null && !TextUtils.isEmpty(asset.pkgName)) {
						assetList.add(asset);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}

    /**
     * Returns {null, topics, null, total}. Each element goes through getTopicShowAsset, which
     * leaves pkgName empty, so topics are filtered by a positive topicId instead of by package.
     * Every topic kept is marked with topicType 1.
     */
    public static Object[] getInnerTopicAssetList(Context context, String szJson) {
        Object[] result = null;

        if (szJson != null && szJson.trim().length() != 2) {
            try {
                JSONObject jsonObject = new JSONObject(szJson);
                ArrayList<Asset> assetList = new ArrayList<Asset>();
                result = new Object[4];

                result[1] = assetList;
                result[3] = jsonObject.optInt("total");

                JSONArray jsonArray = jsonObject.getJSONArray("list");
                int count = jsonArray.length();
                for (int i = 0; i < count; ++i) {
                    jsonObject = jsonArray.getJSONObject(i);
                    Asset asset = JsonUtils.getTopicShowAsset(context, jsonObject);
                    if (asset != null && asset.topicId > 0) {
                        asset.topicType = 1;
                        assetList.add(asset);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }

        return result;
    }

    /**
     * Same as getInnerTopicAssetList, but a topic is kept only when getTopicShowAsset built its
     * topicTopAsset array. That happens only when the topic lists at least three apps, so topics
     * with fewer apps are dropped. Kept topics get topicType 2.
     */
    public static Object[] getGameTopicAssetList(Context context, String szJson) {
        Object[] result = null;

        if (szJson != null && szJson.trim().length() != 2) {
            try {
                JSONObject jsonObject = new JSONObject(szJson);
                ArrayList<Asset> assetList = new ArrayList<Asset>();
                result = new Object[4];

                result[1] = assetList;
                result[3] = jsonObject.optInt("total");

                JSONArray jsonArray = jsonObject.getJSONArray("list");
                int count = jsonArray.length();
                for (int i = 0; i < count; ++i) {
                    jsonObject = jsonArray.getJSONObject(i);
                    Asset asset = JsonUtils.getTopicShowAsset(context, jsonObject);
                    if (asset != null && asset.topicId > 0 && asset.topicTopAsset != null && asset.topicTopAsset.length >= 3) {
                        asset.topicType = 2;
                        assetList.add(asset);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }

        return result;
    }

	/**
	 * Seven keys, from version_name to selfUpdate, are required, and any one missing makes the
	 * method return null. The six image and URL keys after them are optional, and each is copied
	 * only when present, so absent ones keep the SessionBean defaults.
	 */
	public static SessionBean getSession(Context context, String szJson) {
		SessionBean result = null;

		if (szJson != null && szJson.trim().length() != 2) {
			try {
				result = new SessionBean();
				JSONObject jsonObject = new JSONObject(szJson);
				result.versionName = jsonObject.getString("version_name");
				result.selfUpdateMessage = jsonObject
						.getString("selfUpdateMessage");
				result.versionCode = jsonObject.getInt("versionCode");
				result.apkSize = jsonObject.getInt("apk_size");
				result.selfUpdateUrl = jsonObject.getString("selfUpdateUrl");
				result.endTime = jsonObject.getString("endTime");
				result.selfUpdate = jsonObject.getBoolean("selfUpdate");
				if (jsonObject.has("imgUrl"))
					result.loadingImgUrl = jsonObject.getString("imgUrl");
				if (jsonObject.has("historyimgUrl"))
					result.historyTopicImgUrl = jsonObject
							.getString("historyimgUrl");
				if (jsonObject.has("detailsurl"))
					result.detailsurl = jsonObject.getString("detailsurl");
				if (jsonObject.has("ringurl"))
					result.ringurl = jsonObject.getString("ringurl");
				if (jsonObject.has("iconUrl"))
					result.iconUrl = jsonObject.getString("iconUrl");
				if (jsonObject.has("tyactivityimgUrl"))
					result.tyactivityimgUrl = jsonObject.getString("tyactivityimgUrl");
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}

    /**
     * 礼包列表
     */
	public static Object[] getGiftBagsList(Context context, String szJson) {
		// Slots are {null, gift-bag items, success flag, total}. A reply that carries a success
		// key is treated as status only: slot 2 takes its value and slots 1 and 3 stay null.
		// Otherwise slot 2 is true and each entry, which holds one app and one gift, is merged by
		// package name, so several gifts for one app end up in a single item.
		Object[] result = null;

		if (szJson != null && szJson.trim().length() != 2) {
			try {
				JSONObject jsonObject = new JSONObject(szJson);
				ArrayList<GiftBagItemBean> assetList = new ArrayList<GiftBagItemBean>();
				result = new Object[4];

				if (!jsonObject.has("success")) {

					result[1] = assetList;
					/* success */result[2] = true;
					result[3] = jsonObject.optInt("total");

					JSONArray jsonArray = new JSONArray();
					if (jsonObject.has("list")) {
						jsonArray = jsonObject.getJSONArray("list");
					}
					// Merge example: entries (package p, gift 1), (q, gift 2), (p, gift 3) give p
					// mapped to the first item with listdata [1, 3] and q mapped to its own item.
					HashMap<String, GiftBagItemBean> myassets = new HashMap<String, GiftBagItemBean>();
					GiftBagItemBean item = new GiftBagItemBean();
					int count = jsonArray.length();

					for (int i = 0; i < count; ++i) {
						jsonObject = jsonArray.getJSONObject(i);
						item = JsonUtils.getGiftBagItem(context, jsonObject);
						if (item != null && !TextUtils.isEmpty(item.mAsset.pkgName)) {
							GiftBagItemBean myasset = myassets.get(item.mAsset.pkgName);
							if ((myasset) != null) {
								myasset.listdata.addAll(item.listdata);
								myassets.put(item.mAsset.pkgName, myasset);
							} else {
								myassets.put(item.mAsset.pkgName, item);
							}
						}
					}
					// HashMap iteration order is unspecified, so the returned list need not follow
					// the order of the reply.
					Iterator iter = myassets.entrySet().iterator();
				    while(iter.hasNext()){
				    	Map.Entry entry = (Map.Entry) iter.next();
				    	String key = (String) entry.getKey();
				    	GiftBagItemBean val = (GiftBagItemBean) entry.getValue();
				    	assetList.add(val);
				    }
				} else {
					result[2] = jsonObject.optBoolean("success");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a non-numeric gift count thrown from getGiftBagItem,
				// makes the whole result null.
				result = null;
			}
		}

		return result;
	}

    /**
     * 单个礼包信息
     */
	public static Object[] getGiftBag(Context context, String json){
		// Returns {null, merged GiftBagItemBean, success, errors}. success defaults to true and
		// errors to an empty string when their keys are absent. All list entries are merged into
		// one bean whatever their package: a valid entry at index 0 becomes the bean, and each
		// later valid entry appends its gifts. If index 0 is skipped, the later gifts go into an
		// empty bean.
		Object[] obj = null;
		if (json ==null)
			return obj;

		try {
			JSONObject jsonObj = new JSONObject(json);
			obj = new Object[4];
			if (jsonObj.has("success")) {
				/* success */obj[2] = jsonObj.optBoolean("success");
			} else {
				/* success */obj[2] = true;
			}
			if (jsonObj.has("errors")) {
				/* errors */obj[3] = jsonObj.optString("errors");
			} else {
				/* errors */obj[3] = "";
			}
            /* GiftBag */GiftBagItemBean itemPacker = new GiftBagItemBean();
			JSONArray jsonArray = new JSONArray();
			if (jsonObj.has("list")) {
				jsonArray = jsonObj.getJSONArray("list");
			}
			JSONObject jsonObject = new JSONObject();
			int count = jsonArray.length();

			for (int i = 0; i < count; ++i) {
				jsonObject = jsonArray.getJSONObject(i);
				GiftBagItemBean item = getGiftBagItem(context, jsonObject);
				if (item != null && !TextUtils.isEmpty(item.mAsset.pkgName)) {
					if (i == 0) {
						itemPacker = item;
					} else {
						itemPacker.listdata.addAll(item.listdata);
					}
				}
			}
			obj[1] = itemPacker;
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}

		return obj;
	}

    /**
     * Returns a six-slot array with slot 0 unused: {null, success, giftcode, errors, package,
     * giftid}. success is false and giftid 0 when missing, errors and package become empty
     * strings, and slot 2 is set only when the reply contains a gift code.
     */
    public static Object[] drawGiftBag(Context context, String json){
        Object[] obj = null;
        if (json == null)
            return obj;

        try {
            JSONObject jsonObj = new JSONObject(json);
            obj = new Object[6];
            /* Status */   obj[1] = jsonObj.optBoolean("success");
            if (jsonObj.has("giftcode")) {
                /* giftcode */   obj[2] = jsonObj.optString("giftcode");
            }
            /* error */   obj[3] = jsonObj.optString("errors");
            /* package */   obj[4] = jsonObj.optString("package");
            /* giftid */   obj[5] = jsonObj.optInt("giftid");
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Builds the common fields with getTYAsset, then adds the detail-only fields. If getTYAsset
     * fails or yields no package name, that result is returned as is, without details or install
     * status. developer, developerNickName, description and score are required here, and a missing
     * one makes the method return null.
     */
    public static Asset getDetailedAsset(Context context, String szJson, String pkgName) {
		Asset asset = null;
		if (szJson != null && szJson.trim().length() != 2) {
			try {
				JSONObject jsonObject = new JSONObject(szJson);
				// A non-empty pkgName argument overrides the package key in the reply; an empty
				// string means "take it from the reply".
				asset = getTYAsset(context, jsonObject, pkgName);
				if (asset == null || TextUtils.isEmpty(asset.pkgName)) {
					return asset;
				}

				asset.author = jsonObject.getString("developer");
				asset.authorNickName = jsonObject.getString("developerNickName");
				// Strips carriage returns and "&nbsp;" entities; newlines stay.
				asset.description = jsonObject.getString("description").replaceAll("\r|&nbsp;", "");
				asset.score = jsonObject.getInt("score");

				if (jsonObject.has("snapshotUrls")) {
					JSONArray jsonArray = jsonObject.getJSONArray("snapshotUrls");
					int count = jsonArray.length();
					if (count > 0) {
						asset.snapshotUrls = new String[count];
						for (int i = 0; i < count; ++i) {
							// jsonObject is reused for each snapshot entry, so after this loop it
							// no longer refers to the root object; every root field has to be read
							// before this block.
							jsonObject = jsonArray.getJSONObject(i);
							String snapshotUrl = jsonObject.getString("url");
							// Rewrites the path segment, for example .../snapshots/1.jpg becomes
							// .../screenshots/1.jpg; replace changes every occurrence in the URL.
							if (snapshotUrl.contains("/snapshots/")) {
								snapshotUrl = snapshotUrl.replace("/snapshots/", "/screenshots/");
							}

							asset.snapshotUrls[i] = snapshotUrl;
						}
					}
				}

				// Runs last because the install status depends on pkgName, versionCode and id,
				// which are all set above.
				asset.installed = PackageInfoUtil.getPackageInstalledStatus(context, asset.pkgName, asset.versionCode, asset.id);

				return asset;
			} catch (JSONException e) {
				e.printStackTrace();
				asset = null;
			}
		}

		return asset;
	}

    /**
     * Always returns a TYAppDetailRecommand, never null. total is required, and when it is missing
     * the list stays empty. Each element needs id, name, pakgName, size, versionName, versionCode,
     * shorDesc, iconURL, apkUrl and score; a JSONException stops the loop and keeps the apps added
     * before it. These keys differ from those of getTYShowAsset, so the two parsers cannot replace
     * each other.
     */
    public static TYAppDetailRecommand getTYAppDetailRecommand(Context context,
                                                               String result) {
        Log.v("mlee", "TYAppDetailRecommand_result=" + result);
        TYAppDetailRecommand tyAppDetailRecommand = new TYAppDetailRecommand();
        try {
            JSONObject obj = new JSONObject(result);
            tyAppDetailRecommand.total = obj.getInt("total");
            if (obj.has("list")) {
                JSONArray array = obj.getJSONArray("list");

                if (array == null || array.length() < 1) {
                    return tyAppDetailRecommand;
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject appinfo = array.getJSONObject(i);
                    Asset asset = new Asset();
                    asset.id = appinfo.getInt("id");
                    asset.name = appinfo.getString("name");
                    asset.pkgName = appinfo.getString("pakgName");
                    asset.size = appinfo.getInt("size");
                    asset.sizeStr = Formatter
                            .formatFileSize(context, asset.size);
                    asset.version = appinfo.getString("versionName");
                    asset.versionCode = appinfo.getInt("versionCode");
                    asset.shortDescription = appinfo.getString("shorDesc");
                    asset.iconUrl = appinfo.getString("iconURL");
                    asset.apkUrl = appinfo.getString("apkUrl");
                    if (appinfo.has("markurl")) {
                        asset.markUrl = appinfo.getString("markurl");
                    } else {
                        asset.markUrl = "";
                    }
                    asset.lastUpdate = appinfo.optString("lastUpdate");
                    asset.pubkeyHash = appinfo.optString("pubkeyHash");
                    asset.categoryName = appinfo.optString("categoryName");
                    asset.score = appinfo.getInt("score");
                    // The reply has only one download count, so it fills both the minimum and the
                    // maximum of the range.
                    if (appinfo.has("downloadCount")) {
                        asset.downloadCountMax = appinfo
                                .getInt("downloadCount");
                        asset.downloadCountMin = appinfo.getInt("downloadCount");
                    }
                    if (appinfo.has("isFeatured")) {
                        asset.isFeatured = appinfo.getBoolean("isFeatured");
                    }
                    if (appinfo.has("apptype")) {
                        asset.appType = appinfo.getInt("apptype");
                    }
                    tyAppDetailRecommand.list.add(asset);
                }
                return tyAppDetailRecommand;
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return tyAppDetailRecommand;
    }

	/**
	 * Parses the common detail fields for getDetailedAsset. pkgName must not be null because
	 * equals is called on it, and an empty value means the package key of the reply is used. id,
	 * name, size, versionName, versionCode, categoryId, iconUrl and apkUrl are required, and a
	 * missing one makes the method return null. The later optional fields are guarded with has or
	 * isNull.
	 */
	private static Asset getTYAsset(Context context, JSONObject jsonObject, 	String pkgName) {
		Asset asset = null;
		try {
			asset = new Asset();
			asset.id = jsonObject.getInt("id");
			asset.name = jsonObject.getString("name");
			if (jsonObject.has("en_name")) {
				asset.en_name = jsonObject.getString("en_name");
			}
			if (pkgName.equals("")) {
				asset.pkgName = jsonObject.getString("pkg");
			}else{
				asset.pkgName = pkgName;
			}
			asset.size = jsonObject.getInt("size");
			asset.sizeStr = Formatter.formatFileSize(context, asset.size);
			asset.version = jsonObject.getString("versionName");
			asset.versionCode = jsonObject.getInt("versionCode");
			asset.categoryId = jsonObject.getInt("categoryId");
			if (jsonObject.has("downloadCount")) {
				asset.downloadCountMax = jsonObject.getInt("downloadCount");
				asset.downloadCountMin = jsonObject.getInt("downloadCount");
			}

			asset.iconUrl = jsonObject.getString("iconUrl");
			asset.apkUrl = jsonObject.getString("apkUrl");
			if (jsonObject.has("markurl")) {
				asset.markUrl = jsonObject.getString("markurl");
			} else {
				asset.markUrl = "";
			}

			asset.lastUpdate = jsonObject.optString("lastUpdate");
			asset.pubkeyHash = jsonObject.optString("pubkeyHash");
			Log.d(TAG, "getTYAsset pubkeyHash=" + asset.pubkeyHash);
			// Defaults to an empty string, so callers can show the category without a null check.
			asset.categoryName = jsonObject.optString("categoryName", "");
			asset.virusScanStatus = jsonObject.optInt("virusScanStatus");

			if (jsonObject.has("permissions")) {
				JSONArray jsonArray = jsonObject.getJSONArray("permissions");
				if (jsonArray != null) {
					asset.permissions = new String[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						asset.permissions[i] = jsonArray.getString(i);
					}
				}
			}
			// isNull is true both for an absent key and for an explicit JSON null, so either one
			// leaves the field at its default value.
			if (!jsonObject.isNull("official")) {
				asset.isOfficial = jsonObject.optBoolean("official");
			}

			if (!jsonObject.isNull("language")) {
				asset.language = jsonObject.getString("language");
			}
			if (!jsonObject.isNull("expenseType")) {
				asset.payInfo = jsonObject.getString("expenseType");
			}
			if (!jsonObject.isNull("networkType")) {
				asset.networkInfo = jsonObject.getString("networkType");
			}
			if (!jsonObject.isNull("updateMsg")) {
				asset.updateInfoMsg = jsonObject.getString("updateMsg");
			}
			if (!jsonObject.isNull("likeTimes")) {
				asset.likeCount = jsonObject.getInt("likeTimes");
			}
			if (!jsonObject.isNull("dislikeTimes")) {
				asset.dislikeCount = jsonObject.getInt("dislikeTimes");
			}
			if (!jsonObject.isNull("apptype")) {
				asset.appType = jsonObject.getInt("apptype");
			}
			if (!jsonObject.isNull("shorDesc")) {
				asset.shortDescription = jsonObject.getString("shorDesc");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			asset = null;
		}
		return asset;
	}

	/**
	 * Null input and any trimmed body of two characters or fewer return null. All header keys are
	 * required. Each subnews entry becomes a SubNews whose fields come from its blocks, and
	 * entries whose text equals the header description are dropped. A failure after the header has
	 * been read returns the content built so far instead of null.
	 */
	public static NewsContent getNewsContent(String szJson) {
		NewsContent newsContent = null;
		if (szJson != null) {
			if (szJson.trim().length() <= 2)
				return null;

			try {
				JSONObject rootJsonObj = new JSONObject(szJson);
				JSONObject newsHeaderObj = rootJsonObj
						.getJSONObject("newsheader");
				newsContent = new NewsContent();
				NewsContent.NewsHeader header = newsContent.getHeader();
				header.author = newsHeaderObj.getString("author");
				header.big_img_url = newsHeaderObj.getString("big_img_url");
				header.url = newsHeaderObj.getString("news_url");
				header.hot = newsHeaderObj.getBoolean("hot");
				header.highlight = newsHeaderObj.getBoolean("highlight");
				header.isNew = newsHeaderObj.getBoolean("new");

				// Converts an eight-digit yyyyMMdd value to the dashed yyyy-MM-dd form; if parsing
				// fails, the raw string is stored unchanged.
				String date = newsHeaderObj.getString("date");
				header.description = newsHeaderObj.getString("description");
				if (!TextUtils.isEmpty(date)) {
					try {
						date = DateUtil.format(
								DateUtil.parseDate(date,
										new String[] { "yyyyMMdd" }),
								"yyyy-MM-dd");
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				header.date = date;
				header.title = newsHeaderObj.getString("title");
				header.visit = newsHeaderObj.getInt("visit");
				header.iconUrl = newsHeaderObj.getString("icon_url");

				JSONArray jsonArray = rootJsonObj.getJSONArray("subnews");
				int count = jsonArray.length();
				// 拆分出各个小段
				for (int i = 0; i < count; i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					NewsContent.SubNews iSub = newsContent.createSubNews();
					iSub.title = obj.getString("subtitle");

					JSONArray block = obj.getJSONArray("blocks");
					// Each block fills one field according to its type, so a later block of the
					// same type overwrites an earlier one, and unknown types are ignored.
					for (int j = 0; j < block.length(); j++) {
						JSONObject blockChild = block.getJSONObject(j);
						String type = blockChild.getString("type");
						if (type.equals("text")) {
							String tmp = blockChild.getString("content");
							// Only one trailing newline is removed; for example a content ending
							// in "\n\n" keeps one "\n".
							if (tmp.endsWith("\n")) {
								tmp = tmp.substring(0, tmp.length() - 1);
							}
							iSub.content = tmp;
						} else if (type.equals("image")) {
							String img_url = blockChild.getString("content");
							iSub.img_url = img_url;
						} else if (type.equals("package_id")) {
							int package_id = blockChild.optInt("content");
							iSub.package_id = package_id;
						}
					}
					// Leaves out a section that only repeats the header description, so it is not
					// shown twice.
					if (!iSub.content.equals(header.description)) {
						newsContent.addSubNews(iSub);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return newsContent;
	}

    /**
     * Same two-slot shape as getReqLikeResult: {resultid, message}, with null slots when resultid
     * is missing or the JSON is invalid.
     */
    public static Object[] getAttitudeResult(String json) {
        Object[] obj = null;

        if (json != null && json.trim().length() != 2) {

            obj = new Object[2];

            try {
                JSONObject result = new JSONObject(json);
                obj[0] = result.getInt("resultid");
                obj[1] = result.getString("message");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Returns {size, version, comments}; size and version default to 0 when absent. Each list
     * entry holds a comment object, parsed by parseRootComment, plus replyCount and a latestReplys
     * array parsed by parseCommentReply. Any exception replaces all three slots with {0, 1, null},
     * so callers recognise a failure by the null list. Null or two-character input returns null.
     */
    public static Object[] getComments(String szJson) {

		Log.i("appdetail", szJson);

		Object[] obj = null;

		if (szJson != null && szJson.trim().length() != 2) {
			obj = new Object[3];
			int len = 0;
			int version = 0;
			ArrayList<CommentV1Item> newComments = new ArrayList<CommentV1Item>();
			try {

				JSONObject jsonObject = new JSONObject(szJson);

				if (jsonObject.has("size"))
					len = jsonObject.getInt("size");

				if (jsonObject.has("version"))
					version = jsonObject.getInt("version");

				JSONArray commentsArray = jsonObject.getJSONArray("list");
				int commentsLength = commentsArray.length();

				CommentV1Item newComment = null;

				for (int i = 0; i < commentsLength; ++i) {

					JSONObject commentObj = commentsArray.getJSONObject(i);

					JSONObject commentJsonObj = commentObj
							.getJSONObject("comment");

					newComment = parseRootComment(commentJsonObj);

					// The reply count comes from the wrapper entry, not from the comment object,
					// and defaults to 0.
					newComment.replyCount = commentObj.optInt("replyCount", 0);

					JSONArray latestReplys = commentObj
							.getJSONArray("latestReplys");

					// latestReplys is required: getJSONArray throws when it is absent, which sends
					// the whole reply to the failure values below.
					if (latestReplys != null) {
						newComment.latestReplys = new ArrayList<CommentReply>();
						for (int j = 0; j < latestReplys.length(); j++) {

							JSONObject latestReplyJson = latestReplys
									.getJSONObject(j);

							CommentReply reply = parseCommentReply(latestReplyJson);

							newComment.addReply(reply);
						}
					}

					newComments.add(newComment);
				}

				obj[0] = len;
				obj[1] = version;
				obj[2] = newComments;

			} catch (Exception e) {
				e.printStackTrace();

				// Failure values; the version becomes 1 rather than 0.
				obj[0] = 0;
				obj[1] = 1;
				obj[2] = null;
			}
		} else {
			Log.e("JsonUtils",
					"getNewCommentObject parameter error");
		}

		return obj;
	}

    /**
     * Unlike parseCommentReply, this keeps the partly filled item when a key is missing: fields
     * are set in order up to the failing key and the rest keep their defaults. Nickname, login,
     * account type and portrait are null when the key is absent or JSON null. The account type
     * goes through transferAccountType, and the rating double is narrowed to float.
     */
    private static CommentV1Item parseRootComment(JSONObject commentJsonObj) {
        CommentV1Item newComment = null;
        try {
            newComment = new CommentV1Item();
            newComment.appId = commentJsonObj.getInt("application_id");
            newComment.content = commentJsonObj.getString("commentContent");

            newComment.commentId = commentJsonObj.getInt("id");
            newComment.time = commentJsonObj.getLong("time");
            newComment.device = commentJsonObj.getString("deviceName");
            newComment.hateCount = commentJsonObj.optInt("down", 0);
            newComment.likeCount = commentJsonObj.optInt("up", 0);
            newComment.ratings = (float) commentJsonObj.getDouble("rating");
            newComment.nickname = commentJsonObj.isNull("account_name") ? null
                    : commentJsonObj.getString("account_name");
            newComment.username = commentJsonObj.isNull("account_login") ? null
                    : commentJsonObj.getString("account_login");
            String accountType = commentJsonObj.isNull("account_type") ? null
                    : commentJsonObj.getString("account_type");
            newComment.accountType = JsonUtils
                    .transferAccountType(accountType);
            newComment.uid = commentJsonObj.getString("account_userid");
            newComment.guid = commentJsonObj.getString("guid");
            newComment.imeiHash = commentJsonObj.getLong("imei_hashcode");
            newComment.portraitUrl = commentJsonObj
                    .isNull("account_profileImgUrl") ? null : commentJsonObj
                    .getString("account_profileImgUrl");
            newComment.appVersion = commentJsonObj.getString("versionName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newComment;
    }

    /**
     * Returns null as soon as any required key is missing, so callers can skip bad replies. The
     * name of the replied-to user and the quoted parent text come from the p_ prefixed keys, and
     * the optional account fields follow the same null handling as parseRootComment.
     */
    private static CommentReply parseCommentReply(JSONObject replyJson) {

        CommentReply reply = null;

        try {
            reply = new CommentReply();
            reply.appId = replyJson.getInt("application_id");
            reply.commentId = replyJson.getInt("id");
            reply.parentCommentId = replyJson.getInt("parentCommentId");
            reply.device = replyJson.getString("deviceName");
            reply.hateCount = replyJson.optInt("down", 0);
            reply.likeCount = replyJson.optInt("up", 0);
            reply.replyCount = replyJson.optInt("replyCount", 0);
            reply.receiverNickname = replyJson.getString("p_account_name");
            reply.content = replyJson.getString("commentContent");
            reply.time = replyJson.getLong("time");

            reply.nickname = replyJson.isNull("account_name") ? null
                    : replyJson.getString("account_name");
            reply.username = replyJson.isNull("account_login") ? null
                    : replyJson.getString("account_login");
            String accountType = replyJson.isNull("account_type") ? null
                    : replyJson.getString("account_type");
            reply.accountType = JsonUtils
                    .transferAccountType(accountType);
            reply.portraitUrl = replyJson.isNull("account_profileImgUrl") ? null
                    : replyJson.getString("account_profileImgUrl");
            reply.guid = replyJson.getString("guid");
            reply.uid = replyJson.getString("account_userid");
            reply.replyReference = replyJson.getString("p_comment_content");

        } catch (JSONException e) {
            e.printStackTrace();

            reply = null;
        }

        return reply;
    }

    /**
     * Always returns a two-slot array: {root comment, replies}. The root comment's replyCount is
     * overwritten with totalReply, and replies that parseCommentReply rejects are skipped. A
     * missing comment or replys key throws from its getter, so slot 0 or 1 stays null; null input
     * leaves both slots null.
     */
    public static Object[] getCommentV1Replys(String json) {

        Object[] results = new Object[2];

        try {
            JSONObject commentJson = new JSONObject(json);

            JSONObject rootCommentJson = commentJson.getJSONObject("comment");
            CommentV1Item rootComment = null;
            if (rootCommentJson != null) {

                rootComment = parseRootComment(rootCommentJson);

                rootComment.replyCount = commentJson.getInt("totalReply");
            }

            results[0] = rootComment;

            JSONArray replysJsonArray = commentJson.getJSONArray("replys");

            if (replysJsonArray != null) {
                ArrayList<CommentReply> replys = new ArrayList<CommentReply>();

                int len = replysJsonArray.length();

                for (int i = 0; i < len; i++) {
                    JSONObject replyJson = replysJsonArray.getJSONObject(i);
                    CommentReply reply = parseCommentReply(replyJson);

                    if (reply != null) {
                        replys.add(reply);
                    }
                }

                results[1] = replys;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Returns {userid, size} as strings. optString turns missing keys into empty strings, so the
     * "0" default stays only when the JSON itself is invalid; for example {"userid":"7"} gives
     * {"7", ""}.
     */
    public static String[] getMyCommentsCount(String json) {
        String[] result = null;

        if (json != null && json.trim().length() != 2) {
            result = new String[2];

            String userId = "";

            String myCommentsCount = "0";

            try {
                JSONObject jsonObj = new JSONObject(json);
                userId = jsonObj.optString("userid");
                myCommentsCount = jsonObj.optString("size");

                result[0] = userId;
                result[1] = myCommentsCount;
            } catch (JSONException e) {
                result[0] = userId;
                result[1] = myCommentsCount;
            }
        }

        return result;
    }

    /**
     * Returns {userid, number of app groups, list of MyComment}. Each entry of comments describes
     * one app and its own comments; the comments are grouped into floors, and every floor becomes
     * a MyComment that carries the app and a flag telling whether to hide the app details. A
     * failure leaves the list slot null while keeping the userid and count.
     */
    public static Object[] getMyComments(String json) {
        Object[] obj = null;

        if (json != null && json.trim().length() != 2) {

            ArrayList<MyComment> myCommentItemDataList = new ArrayList<MyComment>();
            ArrayList<BaseCommentV1> assetComments = null;
            ArrayList<BaseCommentV1> newFloor = null;

            BaseCommentV1 newCommentItem = null;

            obj = new Object[3];

            String userId = "";
            int size = 0;

            try {
                JSONObject jsonObj = new JSONObject(json);
                if (jsonObj.has("userid")) {
                    userId = jsonObj.getString("userid");
                }
                JSONArray commentsArray = jsonObj.getJSONArray("comments");

                Asset asset = null;
                int len = commentsArray.length();
                // The count is the number of app groups in the reply, taken before parsing, so it
                // stays valid even if parsing breaks later.
                size = len;
                int appId = -1;
                boolean hideAssertDetail;
                for (int i = 0; i < len; i++) {

                    JSONObject commentJsonObj = commentsArray.getJSONObject(i);

                    asset = new Asset();
                    asset.id = commentJsonObj.getInt("appid");

                    asset.name = commentJsonObj.getString("title");
                    asset.size = commentJsonObj.getInt("size");
                    asset.version = commentJsonObj.getString("version_name");
                    asset.versionCode = commentJsonObj.getInt("version_code");
                    asset.rating = (float) commentJsonObj.getDouble("rating");
                    asset.iconUrl = commentJsonObj.getString("icon_url");
                    asset.pkgName = commentJsonObj.getString("package_name");

                    JSONArray list = commentJsonObj.getJSONArray("list");
                    assetComments = new ArrayList<BaseCommentV1>(list.length());
                    for (int j = 0; j < list.length(); j++) {

                        newCommentItem = new BaseCommentV1();
                        JSONObject newCommentItemObject = list.getJSONObject(j);
                        newCommentItem.appId = newCommentItemObject
                                .getInt("application_id");

                        newCommentItem.commentId = newCommentItemObject
                                .getInt("id");
                        newCommentItem.parentCommentId = newCommentItemObject
                                .getInt("parentCommentId");
                        newCommentItem.content = newCommentItemObject
                                .getString("commentContent");
                        newCommentItem.device = newCommentItemObject
                                .getString("deviceName");
                        newCommentItem.time = newCommentItemObject
                                .getLong("time");

                        newCommentItem.username = newCommentItemObject
                                .isNull("account_login") ? null
                                : newCommentItemObject
                                .getString("account_login");
                        newCommentItem.nickname = newCommentItemObject
                                .isNull("account_name") ? null
                                : newCommentItemObject
                                .getString("account_name");

                        newCommentItem.rootId = newCommentItemObject
                                .optInt("rootId");

                        // Unlike parseRootComment, account_type and account_profileImgUrl are
                        // required here: getString throws when they are absent.
                        String accountType = newCommentItemObject
                                .getString("account_type");
                        newCommentItem.accountType = JsonUtils
                                .transferAccountType(accountType);

                        newCommentItem.portraitUrl = newCommentItemObject
                                .getString("account_profileImgUrl");

                        assetComments.add(newCommentItem);
                    }

                    // Floor rule: a top-level comment, with parentCommentId 0, forms a floor by
                    // itself; a reply opens a floor and the next item closes it, whatever that
                    // item is. Example: top, reply, x, top gives [top], [reply, x], [top].
                    newFloor = null;
                    boolean integratedFloor = true;
                    for (BaseCommentV1 item : assetComments) {
                        if (newFloor == null) {
                            newFloor = new ArrayList<BaseCommentV1>();
                        }
                        // 找回集成层
                        if (item.parentCommentId == 0 || !integratedFloor) {
                            newFloor.add(item);
                            // appId persists across app groups, so only the first floor in a run
                            // of floors from the same app shows the app details. Example: two
                            // floors of app 3 followed by one of app 9 give the flags false, true,
                            // false.
                            if (appId == asset.id) {
                                hideAssertDetail = true;
                            } else {
                                hideAssertDetail = false;
                                appId = asset.id;
                            }
                            myCommentItemDataList.add(new MyComment(asset,
                                    newFloor, hideAssertDetail));
                            newFloor = null;
                            integratedFloor = true;
                        } else {
                            // 找回起始层
                            newFloor.add(item);
                            integratedFloor = false;
                        }
                    }
                }

                obj[0] = userId;
                obj[1] = size;
                obj[2] = myCommentItemDataList;
            } catch (JSONException ex) {
                ex.printStackTrace();

                // On failure the userid and the group count parsed so far are kept, and the list
                // slot becomes null.
                obj[0] = userId;
                obj[1] = size;
                obj[2] = null;
            }
        }

        return obj;

    }

    /**
     * Returns {size, list of MyComment}, with size 0 when absent. Each list entry has an appInfo
     * object (id, name, iconUrl) and a comments array, and every comment of that app goes into one
     * MyComment without floor grouping. account_type and account_profileImgUrl are required for
     * each comment. A failure leaves slot 1 null.
     */
    public static Object[] getReplyMeComments(String json) {
        Object[] obj = null;

        if (json != null && json.trim().length() != 2) {

            ArrayList<MyComment> replymeList = new ArrayList<MyComment>();
            ArrayList<BaseCommentV1> replys = null;

            CommentReply newCommentItem = null;
            obj = new Object[2];
            int size = 0;
            try {
                JSONObject jsonObj = new JSONObject(json);

                if (jsonObj.has("size"))
                    size = jsonObj.getInt("size");

                JSONArray commentsArray = jsonObj.getJSONArray("list");

                Asset asset = null;
                int len = commentsArray.length();

                for (int i = 0; i < len; i++) {

                    JSONObject rplyMeJsonObj = commentsArray.getJSONObject(i);

                    JSONObject assetJsonObject = rplyMeJsonObj
                            .getJSONObject("appInfo");
                    asset = new Asset();
                    asset.id = assetJsonObject.getInt("id");
                    asset.name = assetJsonObject.getString("name");
                    asset.iconUrl = assetJsonObject.getString("iconUrl");

                    JSONArray list = rplyMeJsonObj.getJSONArray("comments");
                    replys = new ArrayList<BaseCommentV1>();
                    for (int j = 0; j < list.length(); j++) {

                        newCommentItem = new CommentReply();
                        JSONObject newCommentItemObject = list.getJSONObject(j);
                        newCommentItem.appId = newCommentItemObject
                                .getInt("application_id");

                        newCommentItem.commentId = newCommentItemObject
                                .getInt("id");
                        newCommentItem.parentCommentId = newCommentItemObject
                                .getInt("parentCommentId");
                        newCommentItem.content = newCommentItemObject
                                .getString("commentContent");
                        newCommentItem.device = newCommentItemObject
                                .getString("deviceName");
                        newCommentItem.time = newCommentItemObject
                                .getLong("time");

                        newCommentItem.username = newCommentItemObject
                                .isNull("account_login") ? null
                                : newCommentItemObject
                                .getString("account_login");
                        newCommentItem.nickname = newCommentItemObject
                                .isNull("account_name") ? null
                                : newCommentItemObject
                                .getString("account_name");

                        String accountType = newCommentItemObject
                                .getString("account_type");
                        newCommentItem.accountType = JsonUtils
                                .transferAccountType(accountType);

                        newCommentItem.rootId = newCommentItemObject
                                .optInt("rootId");

                        newCommentItem.portraitUrl = newCommentItemObject
                                .getString("account_profileImgUrl");
                        replys.add(newCommentItem);
                    }

                    replymeList.add(new MyComment(asset, replys));

                }

                obj[0] = size;
                obj[1] = replymeList;
            } catch (JSONException e) {
                e.printStackTrace();

                obj[0] = size;
                obj[1] = null;
            }
        }

        return obj;
    }

    //获取未读回复数量
    public static int getUnreadReplayMeCount(String json) {
        // Returns the unread count, or 0 for null or two-character input, a missing key or invalid
        // JSON; the catch reports nothing.
        int count = 0;
        if (json != null && json.trim().length() != 2) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                count = jsonObj.getInt("count");

            } catch (Exception e) {
            }
        }

        return count;
    }

    public static int getNum(String json) {
        // Same as getUnreadReplayMeCount but reads size; every failure gives 0 silently.
        int num = 0;
        if (json != null && json.trim().length() != 2) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                num = jsonObj.getInt("size");

            } catch (Exception e) {
            }
        }

        return num;
    }

    /**
     * The result object is created only after the JSON parses, so invalid JSON gives null, while
     * missing keys give 0 or an empty string.
     */
    public static NewsSubscribeCountResult getNewsSubscribeCountResult(String json) {
        NewsSubscribeCountResult result = null;
        if (json != null && json.trim().length() != 2) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                result = new NewsSubscribeCountResult();
                result.resultId = jsonObject.optInt("resultid");
                result.message = jsonObject.optString("message");
                result.uid = jsonObject.optInt("uid");
                result.subscribeSize = jsonObject.optInt("subscribe_size");
                result.updateSize = jsonObject.optInt("update_size");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same pattern as getNewsSubscribeCountResult; exceptions are swallowed without a stack trace,
     * so failures are not logged.
     */
    public static RecommendCommentCountResult getRecommendCommentCount(String json) {

        RecommendCommentCountResult result = null;
        if (json != null && json.trim().length() != 2) {

            try {

                JSONObject jsonObject = new JSONObject(json);

                result = new RecommendCommentCountResult();

                result.resultId = jsonObject.optInt("resultid");
                result.message = jsonObject.optString("message");
                result.userId = jsonObject.optInt("userid");
                result.size = jsonObject.optInt("size");
                result.updateSize = jsonObject.optInt("update_size");

            } catch (Exception e) {

            }

        }

        return result;

    }

    /**
     * Returns {favourite apps, bothLikeCount, size}. Every field is read with an opt accessor, so
     * only a missing list or invalid JSON fails, and then the three-slot array comes back with
     * null slots instead of null.
     */
    public static Object[] getFavorateAppsList(String json) {
        Object[] result = null;
        if (json != null && json.trim().length() != 2) {
            result = new Object[3];
            ArrayList<FavorateApp> favorateApps = new ArrayList<FavorateApp>();
            try {
                JSONObject jsonObject = new JSONObject(json);

                int bothLikeCount = jsonObject.optInt("bothLikeCount");
                int size = jsonObject.optInt("size");

                JSONArray jsonArray = jsonObject.getJSONArray("list");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject2 = jsonArray.getJSONObject(i);

                    FavorateApp favorateApp = new FavorateApp();

                    favorateApp.appId = jsonObject2.optInt("id");

                    favorateApp.blockId = jsonObject2.optInt("block_id");
                    favorateApp.appName = jsonObject2.optString("name");
                    favorateApp.packageName = jsonObject2
                            .optString("packageName");
                    favorateApp.likeTime = jsonObject2.optString("likeTime");
                    favorateApp.uId = jsonObject2.optInt("userId");
                    favorateApp.appIconUrl = jsonObject2
                            .optString("iconUrl");
                    // Swaps the path segment, for example .../48/a.png becomes .../72/a.png;
                    // optString never returns null, so contains cannot throw here.
                    if (favorateApp.appIconUrl.contains("/48/")) {
                        favorateApp.appIconUrl = favorateApp.appIconUrl
                                .replace("/48/", "/72/");
                    }

                    favorateApp.apkUrl = jsonObject2.optString("apkUrl");
                    favorateApp.appCategory = jsonObject2
                            .optString("categoryName");
                    favorateApp.bothLike = jsonObject2.optBoolean("bothLike");
                    favorateApp.apkSize = jsonObject2.optLong("apkSize");

                    favorateApps.add(favorateApp);
                }

                result[0] = favorateApps;
                result[1] = bothLikeCount;
                result[2] = size;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

	/**
	 * Always returns a list, never null. Each entry needs all six keys, and a failure keeps the
	 * events parsed before it; null or invalid input gives an empty list.
	 */
	public static ArrayList<Event> getEventList(String szJson) {
		ArrayList<Event> newEventList = new ArrayList<Event>();
		try {
			JSONObject jsonObject = new JSONObject(szJson);
			JSONArray newEventArray = jsonObject.getJSONArray("list");
			int size = newEventArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject newEventObject = newEventArray.getJSONObject(i);
				Event newEvent = new Event();
				newEvent.id = newEventObject.getInt("id");
				newEvent.title = newEventObject.getString("title");
				newEvent.ordinal = newEventObject.getString("ordinal");
				newEvent.imgUrl = newEventObject.getString("imgUrl");
				newEvent.summary = newEventObject.getString("summary");
				newEvent.url = newEventObject.getString("url");

				newEventList.add(newEvent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return newEventList;
	}

	/**
	 * Always returns an Event; when a key is missing, the fields read before it stay set and the
	 * rest keep their defaults.
	 */
	public static Event getEvent(String szJson) {
		Event newEvent = new Event();
		try {

			JSONObject jsonObject = new JSONObject(szJson);
			newEvent.id = jsonObject.getInt("id");
			newEvent.title = jsonObject.getString("title");
			newEvent.ordinal = jsonObject.getString("ordinal");
			newEvent.imgUrl = jsonObject.getString("imgUrl");
			newEvent.summary = jsonObject.getString("summary");
			newEvent.url = jsonObject.getString("url");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return newEvent;

	}

    /**
     * 大家都在搜
     * @param szJson
     */
	public static ArrayList<HotWord> getKeywordList(String szJson) {
		// Catches Throwable, so even errors that are not exceptions end in a list, possibly
		// partial or empty. Each entry needs all seven keys.
		ArrayList<HotWord> newEventList = new ArrayList<HotWord>();
		try {

			JSONObject jsonObject = new JSONObject(szJson);
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			for (int i = 0, size = jsonArray.length(); i < size; i++) {
				JSONObject jsonObject2 = jsonArray.getJSONObject(i);
				HotWord hotWord = new HotWord();
				hotWord.rank = jsonObject2.getInt("rank");
				hotWord.searchText = jsonObject2.getString("searchText");
				hotWord.searchCount = jsonObject2.getInt("searchCount");
				hotWord.id = jsonObject2.getInt("id");
				hotWord.catid = jsonObject2.getInt("catid");
				hotWord.lastRankChange = jsonObject2.getInt("lastRankChange");
				hotWord.inPreviousList = jsonObject2
						.getBoolean("inPreviousList");

				newEventList.add(hotWord);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return newEventList;
	}

	/**
	 * Returns {rows of keywords, hint strings}. Each hotlists entry's rowlists array becomes one
	 * String[] and empty rows are skipped; for example [{"rowlists":["a","b"]},{"rowlists":[]}]
	 * gives one row {"a","b"}. Hints are the non-empty strings of applists. If hotlists fails both
	 * slots stay null; if only applists fails, slot 0 is filled.
	 */
	public static Object[] getTYKeywordList(String szJson) {
		Object[] results = new Object[2];
		ArrayList<String[]> keywords = new ArrayList<String[]>();
		ArrayList<String> hintList = new ArrayList<String>();
		try {
			JSONObject obj = new JSONObject(szJson);
			JSONArray array = obj.getJSONArray("hotlists");
			for (int i = 0; i < array.length(); i++) {
				JSONArray wordsObj = array.getJSONObject(i).getJSONArray(
						"rowlists");
				String[] tempWords = new String[wordsObj.length()];
				for (int j = 0; j < wordsObj.length(); j++) {
					tempWords[j] = wordsObj.getString(j);
				}
				if (tempWords.length > 0) {
					keywords.add(tempWords);
				}
			}
			results[0] = keywords;
			JSONArray hintsObj = obj.getJSONArray("applists");
			for (int j = 0; j < hintsObj.length(); j++) {
				String tempHint = hintsObj.getString(j);
				if (!TextUtils.isEmpty(tempHint))
					hintList.add(tempHint);
			}
			results[1] = hintList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}

    /**
     * Returns {total, assets, boolean flag, name, searchWord, type}; slot 0 stays null when total
     * is absent. The flag and the three strings are required, so when one is missing the later
     * slots stay null and the asset list stays empty. Assets come from getAsset and are kept when
     * pkgName is not null, so an empty package name passes this filter.
     */
    public static Object[] getResultListForSearchKeywords(Context context, String szJson) {

        Log.d("kwang", "getResultListForSearchKeywords");

        Object[] result = null;
        if (szJson != null && szJson.trim().length() != 2) {
            try {
                JSONObject jsonObject = new JSONObject(szJson);
                ArrayList<Asset> assetList = new ArrayList<Asset>();
                result = new Object[6];

                if (jsonObject.has("total"))
                    result[0] = jsonObject.getInt("total");

                result[1] = assetList;
                result[2] = jsonObject.getBoolean("useQiuqiu");
                result[3] = jsonObject.getString("name");
                result[4] = jsonObject.getString("searchWord");
                result[5] = jsonObject.getString("type");

                // List data
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                int count = jsonArray.length();
                for (int i = 0; i < count; ++i) {
                    jsonObject = jsonArray.getJSONObject(i);
                    Asset asset = JsonUtils.getAsset(context, jsonObject);

                    if (asset != null && asset.pkgName != null) {
                        assetList.add(asset);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns a six-slot array using only slots 0 (total), 1 (assets) and 5 (listSize); slots 2 to
     * 4 stay null. Both counts are optional, and elements go through getSearchAsset.
     */
    public static Object[] getResultListForWeldarixSearchKeywords(Context context, String szJson) {
        Object[] result = null;
        if (szJson != null && szJson.trim().length() != 2) {
            try {
                JSONObject jsonObject = new JSONObject(szJson);
                ArrayList<Asset> assetList = new ArrayList<Asset>();
                result = new Object[6];

                if (jsonObject.has("total"))
                    result[0] = jsonObject.getInt("total");
                if (jsonObject.has("listSize"))
                    result[5] = jsonObject.getInt("listSize");
                result[1] = assetList;

                // List data
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                int count = jsonArray.length();
                for (int i = 0; i < count; ++i) {
                    jsonObject = jsonArray.getJSONObject(i);
                    Asset asset = JsonUtils.getSearchAsset(context, jsonObject);

                    if (asset != null && asset.pkgName != null) {
                        assetList.add(asset);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * This reply uses upper-case top-level keys; TOTAL is required, and elements go through
     * getAnZhiShowAsset. As in the other search parsers, a failure returns the array with the
     * slots filled so far.
     */
    public static Object[] getResultListForAnZhiSearchKeywords(Context context, String szJson) {
        Log.d("kwang", "getResultListForAnZhiSearchKeywords");
        Object[] result = null;
        if (szJson != null && szJson.trim().length() != 2) {
            try {

                ArrayList<Asset> assetList = new ArrayList<Asset>();
                JSONObject jsonObject = new JSONObject(szJson);
                result = new Object[6];
                result[0] = jsonObject.getInt("TOTAL");
                result[1] = assetList;

                // List data
                JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                int count = jsonArray.length();
                for (int i = 0; i < count; ++i) {
                    jsonObject = jsonArray.getJSONObject(i);
                    Asset asset = JsonUtils.getAnZhiShowAsset(context, jsonObject);

                    if (asset != null && asset.pkgName != null) {
                        assetList.add(asset);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The list is created only after the news array is found, so a missing array gives null;
     * getNews reads with opt accessors and cannot fail, so every element is added.
     */
    public static ArrayList<News> getNewsList(String szJson) {
        ArrayList<News> newses = null;
        if (szJson != null && szJson.trim().length() != 2) {
            try {
                JSONObject jsonObject = new JSONObject(szJson);
                JSONArray newsArray = jsonObject.getJSONArray("news");

                newses = new ArrayList<News>();
                int size = newsArray.length();

                for (int i = 0; i < size; i++) {
                    JSONObject newsObject = newsArray.getJSONObject(i);
                    News news = getNews(newsObject);

                    newses.add(news);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return newses;
    }

    /**
     * Parses exactly like getNewsList.
     */
    public static ArrayList<News> getSubScribedNewsList(String szJson) {
        ArrayList<News> newses = null;
        if (szJson != null && szJson.trim().length() != 2) {
            try {
                JSONObject jsonObject = new JSONObject(szJson);
                JSONArray newsArray = jsonObject.getJSONArray("news");

                newses = new ArrayList<News>();
                int size = newsArray.length();

                for (int i = 0; i < size; i++) {
                    JSONObject newsObject = newsArray.getJSONObject(i);
                    News news = getNews(newsObject);

                    newses.add(news);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return newses;
    }

    /**
     * Returns {news, both_like_count}. The array is built only after every element has been read,
     * so any failure gives null.
     */
    public static Object[] getSubScribedNewsListByUserId(String szJson) {
        Object[] result = null;
        if (szJson != null && szJson.trim().length() != 2) {
            try {
                JSONObject jsonObject = new JSONObject(szJson);
                JSONArray newsArray = jsonObject.getJSONArray("news");

                ArrayList<News> newses = new ArrayList<News>();
                int size = newsArray.length();

                for (int i = 0; i < size; i++) {
                    JSONObject newsObject = newsArray.getJSONObject(i);
                    News news = getNews(newsObject);

                    newses.add(news);
                }

                result = new Object[2];
                result[0] = newses;
                result[1] = jsonObject.optInt("both_like_count");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Uses opt accessors only, so missing keys become empty strings or 0, and the two flags are
     * set only when their keys are present, keeping the News defaults otherwise.
     */
    private static News getNews(JSONObject newsJson) {
        News news = new News();
        news.url = newsJson.optString("news_url");
        news.title = newsJson.optString("title");
        news.visits = newsJson.optInt("visit");
        news.thumb_url = newsJson.optString("icon_url");
        // 大图
        news.big_img_url = newsJson.optString("big_img_url");

        if (newsJson.has("both_like"))
            news.bothLike = newsJson.optBoolean("both_like");

        if (newsJson.has("is_update"))
            news.isUpdate = newsJson.optBoolean("is_update");

        return news;
    }

	/**
	 * result defaults to -1. tasks is optional: optJSONArray returns null when it is missing,
	 * which leaves the queue empty. Tasks are offered in reply order with quotas fixed at -1, and
	 * id, type and notifyid default to -1. Any failure gives null.
	 */
	public static PushTaskQueue getDumbResult(String szJson) {

		PushTaskQueue result = null;

		if (szJson != null && szJson.trim().length() != 2) {

			try {

				JSONObject jsonObject = new JSONObject(szJson);
				result = new PushTaskQueue();
				result.result = jsonObject.optInt("result", -1);

				JSONArray jsonArray = jsonObject.optJSONArray("tasks");
				if (jsonArray != null) {
					int count = jsonArray.length();
					for (int i = 0; i < count; ++i) {

						jsonObject = jsonArray.getJSONObject(i);
						PushTaskQueue.NextTask nextTask = new PushTaskQueue.NextTask();

						nextTask.type = jsonObject.optInt("type", -1);
						nextTask.quotas = -1;
						nextTask.id = jsonObject.optInt("id", -1);
						nextTask.notifyid = jsonObject.optInt("notifyid", -1);

						result.nextTasks.offer(nextTask);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}

		return result;
	}

	/**
	 * A present action key selects the fixed splash URI whatever its value. Otherwise the URI is
	 * built by getUriData and tagged with its source: for example a base ending in "detail?id=5"
	 * with task id 12 becomes "detail?id=5&from_page=Notification&push_id=12", and a base without
	 * "?" gets "?from_page=Notification&push_id=12". The optional updateAppList is parsed with
	 * getAsset. Any exception gives null.
	 */
	public static PushTask getTaskResult(Context context, String szJson) {

		PushTask taskResult = null;
		if (szJson != null && szJson.trim().length() != 2) {

			try {
				JSONObject jsonObject = new JSONObject(szJson);
				taskResult = new PushTask();

				taskResult.resultCode = jsonObject.optInt("result", -1);
				taskResult.id = jsonObject.optInt("id", -1);
				taskResult.notifyid = jsonObject.optInt("notifyid", -1);
				taskResult.notifyTitle = jsonObject.optString("notifyTitle", "");
				taskResult.notifyDescription = jsonObject.optString("notifyDescription", "");
                if(jsonObject.has("action")){
                    taskResult.uriData = "tycushotapps://splash";
                }else {
                    taskResult.uriData = JsonUtils.getUriData(jsonObject);
                    // 推送跳转页面附加来源参数
                    if(taskResult.uriData != null){
                        if(taskResult.uriData.contains("?")){
                            StringBuilder temp = new StringBuilder(taskResult.uriData).append("&").append("from_page")
                                    .append("=").append("Notification").append("&").append("push_id")
                                    .append("=").append(taskResult.id+"");
                            taskResult.uriData = temp.toString();
                        }else{
                            StringBuilder temp = new StringBuilder(taskResult.uriData).append("?").append("from_page")
                                    .append("=").append("Notification").append("&").append("push_id")
                                    .append("=").append(taskResult.id+"");
                            taskResult.uriData = temp.toString();
                        }

                    }
                }
				// 更新应用列表
				JSONArray assetArray = jsonObject.optJSONArray("updateAppList");
				// updateList is created only when the array has entries, so it stays at its
				// default for a missing or empty array.
				if (assetArray != null && assetArray.length() > 0) {
					taskResult.updateList = new ArrayList<Asset>();
					int count = assetArray.length();
					for (int i = 0; i < count; ++i) {
						jsonObject = assetArray.getJSONObject(i);
						Asset asset = JsonUtils.getAsset(context, jsonObject);
						if (asset != null && !TextUtils.isEmpty(asset.pkgName)) {
							taskResult.updateList.add(asset);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				taskResult = null;
			}
		}

		return taskResult;
	}

	/**
	 * Returns {ticketStatus, assets}. The app list is read only when ticketStatus is true, so a
	 * false status returns an empty list. The array is created before parsing, so a missing
	 * ticketStatus returns both slots null, and a failure inside the list keeps the assets added
	 * before it.
	 */
	public static Object[] getFavoriteAppList(Context context, String szJson) {
		Object[] result = null;

		if (szJson != null && szJson.trim().length() != 2) {
			try {
				JSONObject jsonObject = new JSONObject(szJson);
				ArrayList<Asset> assetList = new ArrayList<Asset>();
				result = new Object[2];

				result[0] = jsonObject.getBoolean("ticketStatus");
				result[1] = assetList;

				if ((Boolean) result[0]) {
					// List data
					JSONArray jsonArray = jsonObject.getJSONArray("appList");
					int count = jsonArray.length();
					for (int i = 0; i < count; ++i) {
						jsonObject = jsonArray.getJSONObject(i);
						Asset asset = JsonUtils.getAsset(context, jsonObject);

						if (asset != null && asset.pkgName != null) {
							assetList.add(asset);
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns {ticketStatus, action}. Both keys are required, and when one is missing the two-slot
	 * array comes back with the unread slot null.
	 */
	public static Object[] getFavoriteActionResult(Context context,
			String szJson) {

		Object[] result = null;

		if (szJson != null && szJson.trim().length() != 2) {
			try {

				JSONObject jsonObject = new JSONObject(szJson);
				result = new Object[2];

				result[0] = jsonObject.getBoolean("ticketStatus");
				result[1] = jsonObject.getString("action");

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

    /**
     * @param szJson
     * @return Object[] {Boolean, ArrayList<SimpleAsset>}
     */
    public static Object[] getInstallAppList(String szJson) {
		// Same status gating as getFavoriteAppList, but each entry becomes a SimpleAsset that
		// needs id, name, packageName, version, iconUrl and installTime; a missing key stops the
		// loop and keeps the earlier entries.
		Object[] result = null;

		if (szJson != null && szJson.trim().length() != 2) {
			try {
				JSONObject jsonObject = new JSONObject(szJson);
				ArrayList<SimpleAsset> assetList = new ArrayList<SimpleAsset>();
				result = new Object[2];

				result[0] = jsonObject.getBoolean("ticketStatus");
				result[1] = assetList;

				if ((Boolean) result[0]) {
					// List data
					JSONArray jsonArray = jsonObject.getJSONArray("appList");
					int count = jsonArray.length();
					for (int i = 0; i < count; ++i) {
						jsonObject = jsonArray.getJSONObject(i);
						SimpleAsset asset = new SimpleAsset();

						asset.appId = jsonObject.getInt("id");

						asset.appName = jsonObject.getString("name");

						asset.packageName = jsonObject.getString("packageName");

						asset.versionName = jsonObject.getString("version");

						asset.iconUrl = jsonObject.getString("iconUrl");

						asset.installTime = jsonObject.getLong("installTime");

						if (asset != null && asset.packageName != null) {

							assetList.add(asset);
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Same shape as getInstallAppList, but each entry reads only id, packageName and iconUrl.
	 */
	public static Object[] getInstallActionResult(String szJson) {

		Object[] result = null;

		if (szJson != null && szJson.trim().length() != 2) {
			try {

				JSONObject jsonObject = new JSONObject(szJson);

				ArrayList<SimpleAsset> assetList = new ArrayList<SimpleAsset>();
				result = new Object[2];

				result[0] = jsonObject.getBoolean("ticketStatus");
				result[1] = assetList;

				if ((Boolean) result[0]) {
					// List data
					JSONArray jsonArray = jsonObject.getJSONArray("appList");
					int count = jsonArray.length();
					for (int i = 0; i < count; ++i) {
						jsonObject = jsonArray.getJSONObject(i);
						SimpleAsset asset = new SimpleAsset();

						asset.appId = jsonObject.getInt("id");
						asset.packageName = jsonObject.getString("packageName");
						asset.iconUrl = jsonObject.getString("iconUrl");

						if (asset != null && asset.packageName != null) {

							assetList.add(asset);
						}
					}
				}

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns the actions array serialized again as a compact JSON string, or null when the key is
	 * missing or the input is not valid JSON.
	 */
	public static String getActionsFromParam(String jsonContent) {
		String actionsString = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonContent);
			actionsString = jsonObject.getJSONArray("actions").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return actionsString;
	}

	/**
	 * Lighter parser for search results: id, name, size, versionName, versionCode, iconUrl and
	 * score are required, and a missing one makes the method return null. packageName, shorDesc
	 * and apkUrl are optional, and markUrl becomes an empty string when absent.
	 */
	private static Asset getSearchAsset(Context context, JSONObject jsonObject) {
		Asset asset = null;
		try {
			asset = new Asset();
			asset.id = jsonObject.getInt("id");
			asset.name = jsonObject.getString("name");

			if (jsonObject.has("packageName")) {
				asset.pkgName = jsonObject.getString("packageName");
			}

			asset.size = jsonObject.getInt("size");
			asset.sizeStr = Formatter.formatFileSize(context, asset.size);
			asset.version = jsonObject.getString("versionName");
			asset.versionCode = jsonObject.getInt("versionCode");

			if (jsonObject.has("shorDesc")) {
				asset.shortDescription = jsonObject.getString("shorDesc");
			}

			asset.iconUrl = jsonObject.getString("iconUrl");
			// Same 48-to-72 path swap as in getFavorateAppsList.
			if (asset.iconUrl.contains("/48/")) {
				asset.iconUrl = asset.iconUrl.replace("/48/", "/72/");
			}

			if (jsonObject.has("apkUrl"))
				asset.apkUrl = jsonObject.getString("apkUrl");

			asset.score = jsonObject.getInt("score");
			
			if (jsonObject.has("markurl")) {
				asset.markUrl = jsonObject.getString("markurl");
			} else {
				asset.markUrl = "";
			}

		} catch (JSONException e) {
			e.printStackTrace();
			asset = null;
		}

		return asset;
	}

	/**
	 * General list-element parser used by the asset, search, favourite, push-update and word-list
	 * parsers. id, name, size, versionName, versionCode and iconUrl are required, and a missing
	 * one makes the method return null. Everything else is optional and is copied only when
	 * present.
	 */
	private static Asset getAsset(Context context, JSONObject jsonObject) {
		Asset asset = null;
		try {
			asset = new Asset();
			asset.id = jsonObject.getInt("id");
			asset.name = jsonObject.getString("name");
			if (jsonObject.has("en_name")) {
				asset.en_name = jsonObject.getString("en_name");
			}
			if (jsonObject.has("packageName")) {
				asset.pkgName = jsonObject.getString("packageName");
			}

			asset.size = jsonObject.getInt("size");
			asset.sizeStr = Formatter.formatFileSize(context, asset.size);
			asset.version = jsonObject.getString("versionName");
			asset.versionCode = jsonObject.getInt("versionCode");

			if (jsonObject.has("rating"))
				asset.rating = (float) jsonObject.getDouble("rating");

			if (jsonObject.has("ratingCount"))
				asset.ratingCount = jsonObject.getInt("ratingCount");

			if (jsonObject.has("shorDesc"))
				asset.shortDescription = jsonObject.getString("shorDesc");

			// A single downloadCount fills both ends of the range; otherwise downloadMax and
			// downloadMin are read separately, and each is set only when present.
			if (jsonObject.has("downloadCount")) {
				asset.downloadCountMax = jsonObject.getInt("downloadCount");
				asset.downloadCountMin = jsonObject.getInt("downloadCount");
			} else {

				if (jsonObject.has("downloadMax"))
					asset.downloadCountMax = jsonObject.getInt("downloadMax");

				if (jsonObject.has("downloadMin"))
					asset.downloadCountMin = jsonObject.getInt("downloadMin");
			}

			asset.iconUrl = jsonObject.getString("iconUrl");
			if (asset.iconUrl.contains("/48/")) {
				asset.iconUrl = asset.iconUrl.replace("/48/", "/72/");
			}

			if (jsonObject.has("apkUrl"))
				asset.apkUrl = jsonObject.getString("apkUrl");

			if (jsonObject.has("markurl")) {
				asset.markUrl = jsonObject.getString("markurl");
			} else {
				asset.markUrl = "";
			}

			asset.lastUpdate = jsonObject.optString("lastUpdate");
			asset.pubkeyHash = jsonObject.optString("pubkeyHash");
			
			// Any non-zero value counts as a first publish; for example 0 gives false and both 1
			// and 2 give true.
			int isFirst = jsonObject.optInt("isStaring");
			if(isFirst==0){
				asset.isFirstPublish = false;
			}else{
				asset.isFirstPublish = true;
			}			
			asset.categoryName = jsonObject.optString("categoryName", "");
			asset.adsStatus = jsonObject.optInt("adsScanStatus");
			
			if (!jsonObject.isNull("marketName")) {
				asset.marketName = jsonObject.getString("marketName");
			}
			asset.virusScanStatus = jsonObject.optInt("virusScanStatus");
			asset.isOfficial = jsonObject.optBoolean("official");

			if (jsonObject.has("permissions")) {
				JSONArray jsonArray = jsonObject.getJSONArray("permissions");
				if (jsonArray != null) {
					asset.permissions = new String[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						asset.permissions[i] = jsonArray.getString(i);
					}
				}
			}
			if (!jsonObject.isNull("language")) {
				asset.language = jsonObject.getString("language");
			}
			if (!jsonObject.isNull("expenseType")) {
				asset.payInfo = jsonObject.getString("expenseType");
			}
			if (!jsonObject.isNull("networkType")) {
				asset.networkInfo = jsonObject.getString("networkType");
			}
			if (!jsonObject.isNull("updateMsg")) {
				asset.updateInfoMsg = jsonObject.getString("updateMsg");
			}
			if (!jsonObject.isNull("likeTimes")) {
				asset.likeCount = jsonObject.getInt("likeTimes");
			}
			if (!jsonObject.isNull("dislikeTimes")) {
				asset.dislikeCount = jsonObject.getInt("dislikeTimes");
			}
			// promotionText is required only when promotionId is positive; a positive id without
			// the text makes the whole asset null.
			if (jsonObject.has("promotionId")
					&& jsonObject.optInt("promotionId") > 0) {
				asset.promotionText = jsonObject.getString("promotionText");
			}
			if (jsonObject.has("xpk")) {
				asset.isXpk = jsonObject.getBoolean("xpk");
			}
			if (jsonObject.has("sizeExtracted")) {
				asset.xpkSize = jsonObject.getLong("sizeExtracted");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			asset = null;
		}

		return asset;
	}

	/**
	 * Stricter parser used for show lists and activity details: packageName, shorDesc, iconUrl,
	 * apkUrl and score are required along with the basic fields, and a missing one makes the
	 * method return null. Download count, featured flag, app type, isEffect and the xpk fields are
	 * optional.
	 */
	private static Asset getTYShowAsset(Context context, JSONObject appinfo) {
		Asset asset = null;
		try {
			asset = new Asset();
			asset.id = appinfo.getInt("id");

			asset.name = appinfo.getString("name");
			asset.pkgName = appinfo.getString("packageName");
			asset.size = appinfo.getInt("size");
			asset.sizeStr = Formatter.formatFileSize(context, asset.size);
			asset.version = appinfo.getString("versionName");
			asset.versionCode = appinfo.getInt("versionCode");
			asset.shortDescription = appinfo.getString("shorDesc");
			asset.iconUrl = appinfo.getString("iconUrl");
			asset.apkUrl = appinfo.getString("apkUrl");
			if (appinfo.has("markurl")) {
				asset.markUrl = appinfo.getString("markurl");
			} else {
				asset.markUrl = "";
			}
			asset.lastUpdate = appinfo.optString("lastUpdate");
			asset.pubkeyHash = appinfo.optString("pubkeyHash");
			asset.categoryName = appinfo.optString("categoryName");
			asset.score = appinfo.getInt("score");
			if (appinfo.has("downloadCount")) {
				asset.downloadCountMax = appinfo.getInt("downloadCount");
				asset.downloadCountMin = appinfo.getInt("downloadCount");
			}
			if (appinfo.has("isFeatured")) {
				asset.isFeatured = appinfo.getBoolean("isFeatured");
			}
			if (appinfo.has("apptype")) {
				asset.appType = appinfo.getInt("apptype");
			}
			if (appinfo.has("isEffect")) {
				asset.isEffect = appinfo.getInt("isEffect");
			}
			if (appinfo.has("xpk")) {
				asset.isXpk = appinfo.getBoolean("xpk");
			}
			if (appinfo.has("sizeExtracted")) {
				asset.xpkSize = appinfo.getLong("sizeExtracted");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("mlee", "asset.score=" + e.toString());
			asset = null;
		}

		return asset;
	}

	/**
	 * Minimal parser for the apps shown under a topic; all nine keys are required, and a missing
	 * one makes the method return null.
	 */
	private static Asset getGameTopicTopAsset(Context context,
			JSONObject appinfo) {
		Asset asset = null;
		try {
			asset = new Asset();
			asset.id = appinfo.getInt("id");
			asset.name = appinfo.getString("name");
			asset.size = appinfo.getInt("size");
			asset.sizeStr = Formatter.formatFileSize(context, asset.size);
			asset.pkgName = appinfo.getString("packageName");
			asset.iconUrl = appinfo.getString("iconUrl");
			asset.apkUrl = appinfo.getString("apkUrl");
			asset.version = appinfo.getString("versionName");
			asset.versionCode = appinfo.getInt("versionCode");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("mlee", "asset.score=" + e.toString());
			asset = null;
		}

		return asset;
	}

    /**
     * Builds a topic entry, not an app: pkgName is set to an empty string and the topic fields are
     * filled instead, which is why the topic list parsers filter by topicId. id, name and desc are
     * required; imgUrl, gap and date are optional.
     */
    private static Asset getTopicShowAsset(Context context, JSONObject appinfo) {
        Asset asset = null;
        try {
            asset  = new Asset();

            asset.pkgName = "";
            asset.topicId = appinfo.getInt("id");
            asset.topicName = appinfo.getString("name");

            if (appinfo.has("imgUrl")) {
                asset.topicPicture = appinfo.getString("imgUrl");
            }

            if (appinfo.has("gap")) {
                asset.topicNextIndex = appinfo.getInt("gap");
            }

            if(appinfo.has("date")){
                asset.topicDate = appinfo.getString("date");
            }

            String tmpStr = appinfo.getString("desc");
            // Keeps only the first line of the description, so "a\nb" becomes "a". A description
            // made only of newlines splits into an empty array, and then the else branch keeps the
            // raw text.
            String[] tmps = tmpStr.split("\n");
            if (tmps != null && tmps.length > 0){
                asset.topicDesc = tmps[0];
            }else{
                asset.topicDesc = tmpStr;
            }

            if(appinfo.has("lists")){

                JSONArray appArray = appinfo.getJSONArray("lists");

                int len = appArray.length();

                // The top-app array is built only when the topic lists at least three apps;
                // getGameTopicAssetList relies on this to drop smaller topics.
                if(len >= 3){

                    asset.topicTopAsset = new Asset[len];

                    for(int i = 0; i < len; i++){

                        JSONObject appObject = appArray.getJSONObject(i);

                        Asset topAsset = JsonUtils.getGameTopicTopAsset(context, appObject);

                        // An entry that fails to parse or has no package leaves a null at its
                        // index, so the array length always equals the number of listed apps.
                        if (topAsset != null && !TextUtils.isEmpty(topAsset.pkgName)) {
                            asset.topicTopAsset[i] = topAsset;
                        }
                    }

                }else{

                    asset.topicTopAsset = null;
                }

            }else{

                asset.topicTopAsset = null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.v("mlee", "asset.score=" + e.toString());
            asset = null;
        }

        return asset;
    }

	
	/**
	 * One reply entry carries both an app and a single gift; the app fields go into mAsset and the
	 * gift becomes the only element of listdata, which the gift-bag parsers then merge by package.
	 * It depends on the new bean already holding mAsset and listdata.
	 */
	private static GiftBagItemBean getGiftBagItem(Context context, JSONObject appinfo) {
		GiftBagItemBean asset = null;
		try {
			asset = new GiftBagItemBean();
			asset.mAsset.name = appinfo.getString("appname");
			asset.mAsset.pkgName = appinfo.getString("package");
			asset.mAsset.iconUrl = appinfo.getString("icon");
			asset.mAsset.apkUrl = appinfo.getString("appurl");

			asset.mAsset.size = appinfo.getInt("size");
			asset.mAsset.sizeStr = Formatter.formatFileSize(context,
					asset.mAsset.size);
			asset.mAsset.score = appinfo.getInt("score");
			asset.mAsset.versionCode = appinfo.getInt("versionCode");
			if (appinfo.has("downloadCount")) {
				asset.mAsset.downloadCountMax = appinfo.getInt("downloadCount");
				asset.mAsset.downloadCountMin = appinfo.getInt("downloadCount");
			}
			if (!appinfo.isNull("apptype")) {
				asset.mAsset.appType = appinfo.getInt("apptype");
			}
			if (!appinfo.isNull("shorDesc")) {
				asset.mAsset.shortDescription = appinfo.getString("shorDesc");
			}
			
		    GiftBagBean tmpGiftBagBean = new GiftBagBean();
		    tmpGiftBagBean.id = new StringBuilder().append(appinfo.getInt("giftid")).toString();
		    tmpGiftBagBean.name = appinfo.getString("giftname");
		    tmpGiftBagBean.desc = appinfo.getString("giftdetails");
		    // The counts are read as strings and converted with Integer.parseInt; a non-numeric
		    // value throws NumberFormatException, which the catch below does not handle, so it
		    // reaches the caller's catch(Exception).
		    tmpGiftBagBean.total = Integer.parseInt(appinfo.getString("gifttotal"));
		    tmpGiftBagBean.num = Integer.parseInt(appinfo.getString("giftleft"));
		    if (appinfo.has("giftcode")) {
		    	tmpGiftBagBean.code = appinfo.getString("giftcode");
		    }
		    if (appinfo.has("start") && appinfo.has("end")) {
		    	// The duration is built only when both start and end exist: a resource prefix, the
		    	// start, a fixed separator character, then the end.
		    	tmpGiftBagBean.duration = new StringBuilder().append(context.getString(R.string.head_druation)).append(appinfo.getString("start")).append("至").append(appinfo.optString("end")).toString();
		    }
		    if (appinfo.has("end")) {
		    	tmpGiftBagBean.endtime = new StringBuilder().append(context.getString(R.string.head_endtime)).append(appinfo.optString("end")).toString();
		    }

		    asset.listdata.add(tmpGiftBagBean);
		} catch (JSONException e) {
			e.printStackTrace();
			asset = null;
		}

		return asset;
	}
	
	/**
	 * Reformats a date from yyyy-MM-dd into the year, month and day pattern with unit characters;
	 * the input has to match yyyy-MM-dd.
	 */
	public static String DataFormats(String strData) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat df = null;
        Date d = null;
        try {
            d = sdf.parse(strData);
            df = new SimpleDateFormat("yyyy年MM月dd日");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return df.format(d);
    }   
	
	/**
	 * Variant of getTYShowAsset for topic detail lists: score is optional and defaults to 4, and
	 * it does not read the featured, effect or xpk fields.
	 */
	private static Asset getTYTopicShowAsset(Context context, JSONObject appinfo) {
		Asset asset = null;
		try {
			asset = new Asset();
			asset.id = appinfo.getInt("id");

			asset.name = appinfo.getString("name");
			asset.pkgName = appinfo.getString("packageName");
			asset.size = appinfo.getInt("size");
			asset.sizeStr = Formatter.formatFileSize(context, asset.size);
			asset.version = appinfo.getString("versionName");
			asset.versionCode = appinfo.getInt("versionCode");
			asset.shortDescription = appinfo.getString("shorDesc");
			asset.iconUrl = appinfo.getString("iconUrl");
			asset.apkUrl = appinfo.getString("apkUrl");
			if (appinfo.has("markurl")) {
				asset.markUrl = appinfo.getString("markurl");
			} else {
				asset.markUrl = "";
			}
			if (appinfo.has("score")) {
				asset.score = appinfo.getInt("score");
			} else {
				asset.score = 4;
			}
			asset.lastUpdate = appinfo.optString("lastUpdate");
			asset.pubkeyHash = appinfo.optString("pubkeyHash");
			asset.categoryName = appinfo.optString("categoryName");
			if (appinfo.has("downloadCount")) {
				asset.downloadCountMax = appinfo.getInt("downloadCount");
				asset.downloadCountMin = appinfo.getInt("downloadCount");
			}
			if (!appinfo.isNull("apptype")) {
				asset.appType = appinfo.getInt("apptype");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			asset = null;
		}

		return asset;
	}

	/**
	 * Parser for a search source with its own key names: softid, package, icon, version,
	 * version_code and apksize. downloaded fills both download counts and type fills categoryName;
	 * every key except markurl is required.
	 */
	private static Asset getAnZhiShowAsset(Context context, JSONObject appinfo) {
		Asset asset = null;
		try {
			asset = new Asset();
			asset.id = appinfo.getInt("softid");
			asset.pkgName = appinfo.getString("package");
			asset.iconUrl = appinfo.getString("icon");
			if (appinfo.has("markurl")) {
				asset.markUrl = appinfo.getString("markurl");
			} else {
				asset.markUrl = "";
			}

			asset.name = appinfo.getString("name");
			asset.version = appinfo.getString("version");
			asset.versionCode = appinfo.getInt("version_code");
			asset.size = appinfo.getInt("apksize");
			asset.sizeStr = Formatter.formatFileSize(context, asset.size);

			asset.downloadCountMin = asset.downloadCountMax = appinfo
					.getInt("downloaded");
			asset.categoryName = appinfo.getString("type");

		} catch (JSONException e) {
			e.printStackTrace();
			asset = null;
		}

		return asset;
	}

	/**
	 * Reads an element whose app data is nested under showProps.appinfo; both showProps and
	 * showOptProps must exist, otherwise the method returns null. en_name is read from the outer
	 * element, not from appinfo, and the first-publish flag comes from showOptProps.
	 */
	private static Asset getShowAsset(Context context, JSONObject assetObject) {
		Asset asset = null;
		try {
			asset = new Asset();

			JSONObject showProps = assetObject.getJSONObject("showProps");

			JSONObject showOptProps = assetObject
					.getJSONObject("showOptProps");

			JSONObject appinfo = showProps.getJSONObject("appinfo");

			asset.id = appinfo.getInt("id");
			asset.name = appinfo.getString("name");
			if (assetObject.has("en_name"))
				asset.en_name = assetObject.getString("en_name");
			asset.pkgName = appinfo.getString("packageName");
			asset.size = appinfo.getInt("size");
			asset.sizeStr = Formatter.formatFileSize(context, asset.size);
			asset.version = appinfo.getString("versionName");
			asset.versionCode = appinfo.getInt("versionCode");
			asset.rating = (float) appinfo.getDouble("rating");
			asset.ratingCount = appinfo.getInt("ratingCount");
			asset.shortDescription = appinfo.getString("shorDesc");

			asset.downloadCountMax = appinfo.getInt("downloadMax");
			asset.downloadCountMin = appinfo.getInt("downloadMin");
			asset.iconUrl = appinfo.getString("iconUrl");
			asset.apkUrl = appinfo.getString("apkUrl");
			if (appinfo.has("markurl")) {
				asset.markUrl = appinfo.getString("markurl");
			} else {
				asset.markUrl = "";
			}
			asset.lastUpdate = appinfo.optString("lastUpdate");
			asset.pubkeyHash = appinfo.optString("pubkeyHash");
			int isFirst = showOptProps.optInt("starting");
			if(isFirst==0){
				asset.isFirstPublish = false;
			}else{
				asset.isFirstPublish = true;
			}			
			asset.categoryName = appinfo.optString("categoryName");

			
			if (appinfo.has("xpk")) {
				asset.isXpk = appinfo.getBoolean("xpk");
			}
			if (appinfo.has("sizeExtracted")) {
				asset.xpkSize = appinfo.getLong("sizeExtracted");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			asset = null;
		}

		return asset;
	}

	/**
	 * Builds the search completion list: an optional app result first, then text suggestions. When
	 * the reply has more than four suggestions, four are used if the app entry was added and five
	 * if not; for example seven suggestions and an app give one app plus four, and three
	 * suggestions are all used. Invalid JSON returns whatever was added before the failure.
	 */
	public static ArrayList<SearchCompleteResult> getWordList(Context context,
			String jsonContent) {
		ArrayList<SearchCompleteResult> wordList = new ArrayList<SearchCompleteResult>();
		try {
			JSONObject jsonObj = new JSONObject(jsonContent);

			JSONArray array = jsonObj.getJSONArray("list");

			boolean containApp = false;

			String appinfo = jsonObj.optString("app");

			// optString can return the text "null" for a JSON null value, so that text is treated
			// as "no app", like an empty string.
			if (!TextUtils.isEmpty(appinfo) && !appinfo.equals("null")) {

				JSONObject app = new JSONObject(appinfo);
				Asset asset = JsonUtils.getAsset(context, app);
				if (asset != null) {
					wordList.add(new SearchCompleteResult(asset));
					containApp = true;
				}
			}

			int len = array.length();

			if (len > 4) {
				len = 4;
				if (!containApp) {
					len++;
				}
			}

			for (int i = 0; i < len; ++i) {
				wordList.add(new SearchCompleteResult(array.getString(i),
						"type_search_suggestion"));
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return wordList;
	}

    /**
     * Returns {nextStart, banners, listname}. Each list entry needs a showProps object; its
     * img_url becomes the image and getUriData builds the link, which is then tagged with
     * from_page=Banner using "&" or "?". A failure keeps the banners parsed before it instead of
     * returning null.
     */
    public static Object[] getBannerShowList(String json) {

        Object[] result = null;

        if (json != null && json.trim().length() != 2) {
            try {

                JSONObject jsonObject = new JSONObject(json);
                ArrayList<Banner> bannerList = new ArrayList<Banner>();
                result = new Object[3];

                result[0] = jsonObject.optInt("nextStart");
                result[1] = bannerList;
                result[2] = jsonObject.optString("listname");

                // banner list
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                int count = jsonArray.length();
                for (int i = 0; i < count; ++i) {
                    jsonObject = jsonArray.getJSONObject(i);
                    JSONObject showProps = jsonObject.getJSONObject("showProps");

					Banner banner = new Banner();
					banner.id = jsonObject.optInt("id");
					banner.imgUrl = showProps.optString("img_url");
					banner.uriData = JsonUtils.getUriData(jsonObject);
                    if(banner.uriData != null){
                        if(banner.uriData.contains("?")){
                            StringBuilder temp = new StringBuilder(banner.uriData).append("&").append("from_page")
                                    .append("=").append("Banner");
                            banner.uriData = temp.toString();
                        }else{
                            StringBuilder temp = new StringBuilder(banner.uriData).append("?").append("from_page")
                                    .append("=").append("Banner");
                            banner.uriData = temp.toString();
                        }

                    }
					bannerList.add(banner);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Builds a link from the fixed scheme prefix plus the lower-cased actionType, and appends
	 * actionProps as key=value pairs; for example actionType "Detail" with props {id:5} gives the
	 * prefix followed by "detail?id=5". A missing actionType still yields the bare prefix, because
	 * optString returns an empty string. Parameter order follows actionProps.keys().
	 */
	public static String getUriData(JSONObject jsonObject) throws JSONException {
		String uriData = null;
		String actionType = jsonObject.optString("actionType");
		if (actionType != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("appchina://");
			sb.append(actionType.toLowerCase());
			JSONObject actionProps = jsonObject.optJSONObject("actionProps");
			if (actionProps != null && actionProps.length() > 0) {
				sb.append("?");
				Iterator<String> iter = actionProps.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					sb.append(key);
					sb.append("=");
					sb.append(actionProps.getString(key));
					sb.append("&");
				}
			}
			uriData = sb.toString();
			// The loop adds "&" after every pair, so the final one is cut off here.
			if (uriData.endsWith("&")) {
				uriData = uriData.substring(0, uriData.length() - 1);
			}
		}
		return uriData;
	}

	/**
	 * Takes an already parsed object and lets JSONException reach the caller when result or
	 * message is missing; only null input returns null.
	 */
	public static ReportResult getReportResult(JSONObject json)
			throws JSONException {
		ReportResult info = null;
		if (json == null) {
			return info;
		}
		info = new ReportResult();
		info.result = json.getInt("result");
		info.message = json.getString("message");

		return info;
	}

	/**
	 * Returns {uid, subscribed flag}. The array is created before parsing, so a missing key or
	 * invalid JSON returns it with null slots instead of null.
	 */
	public static Object[] getCheckIsSubscribeResult(String json) {
		Object[] result = null;
		if (json != null && json.trim().length() != 2) {
			try {

				result = new Object[2];
				JSONObject jsonObject = new JSONObject(json);
				result[0] = jsonObject.getString("uid");
				result[1] = jsonObject.getBoolean("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns {resultid, message} with defaults of 0 and an empty string; the array is created
	 * after parsing, so only invalid JSON gives null.
	 */
	public static Object[] getSubscribeAndUnsubscribeActionResult(String json) {
		Object[] result = null;
		if (json != null && json.trim().length() != 2) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				result = new Object[2];
				result[0] = jsonObject.optInt("resultid");
				result[1] = jsonObject.optString("message");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Maps each url to its status string; a url that appears twice keeps its last status. Null or
	 * two-character input gives null, and a failure returns the pairs read so far.
	 */
	public static HashMap<String, String> getNewsReadRecordList(String json) {
		HashMap<String, String> urlList = new HashMap<String, String>();
		if (json != null && json.trim().length() != 2) {
			try {

				JSONObject obj = new JSONObject(json);
				JSONArray jsonArray = obj.getJSONArray("content");
				int size = jsonArray.length();
				for (int i = 0; i < size; i++) {
					JSONObject ob = jsonArray.getJSONObject(i);
					urlList.put(ob.getString("url"), ob.getString("status"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			urlList = null;
		}
		return urlList;
	}
	
	/**
	 * Returns {title, content, type}. type is taken with opt, so its Java type follows the JSON
	 * value (number, string or other) and is null when absent; callers must check it before
	 * casting. Only null input returns null without parsing.
	 */
	public static Object[] getGexinPushResult(String json) {

		Object[] result = null;
		if (json == null)
			return result;

		try {
			JSONObject jsonObj = new JSONObject(json);

			result = new Object[3];

			result[0] = jsonObj.optString("title");
			result[1] = jsonObj.optString("content");
			result[2] = jsonObj.opt("type");

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks the untrimmed length instead of the two-character guard, so any input longer than two
	 * characters is parsed. status, message, data.sendCrc and data.values are required, and each
	 * value needs id, size, url and md5. The result object exists before parsing, so a failure
	 * returns it partly filled, with list null or partial.
	 */
	public static CheckIUResult getIUCheckResult(String szjson) {
		CheckIUResult result = null;
		if (szjson != null && szjson.length() > 2) {

			try {
				result = new CheckIUResult();
				JSONObject jsonObject = new JSONObject(szjson);
				result.resultCode = jsonObject.getInt("status");
				result.message = jsonObject.getString("message");
				JSONObject datas = jsonObject.getJSONObject("data");
				result.sendCrc = datas.getBoolean("sendCrc");
				JSONArray values = datas.getJSONArray("values");
				result.list = new ArrayList<IUInfo>();
				int size = values.length();
				for (int i = 0; i < size; i++) {
					JSONObject object = values.getJSONObject(i);
					IUInfo value = new IUInfo();
					value.to_id = object.getInt("id");
					value.size = object.getInt("size");
					value.downloadUrl = object.getString("url");
					value.to_md5 = object.getString("md5");
					result.list.add(value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
			}
		}
		return result;
	}

	/**
	 * Returns null only for null input or input of two characters or fewer; otherwise it returns
	 * status, or -1 when status is missing or the JSON is invalid. A non-null result therefore
	 * does not mean the parse succeeded.
	 */
	public static Integer getSendCrcResult(String result) {
		Integer integer =null;
		if (result != null && result.length() > 2) {
			int resultCode = -1;
			try {
				JSONObject jsonObject = new JSONObject(result);
				resultCode = jsonObject.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			integer = resultCode;
		}
		return integer;

	}

    /**
     * Maps the long account-type constant to "weibo", the value that getAccountInfoByUserIdResult
     * tests; every other value, including the other constant, is returned unchanged, and null
     * stays null. For example "WEIBO_SINA_ACCOUNT" gives "weibo" and "OTHER" gives "OTHER".
     */
    public static String transferAccountType(String type){
        if(type == null) return null;
        if(type.equals("YYH_ACCOUNT")){
            return type;
        }else if(type.equals("WEIBO_SINA_ACCOUNT")){
            return "weibo";
        }
        return type;
    }

    /**
     * With type -1, the value of type_root, every top-level entry of cats becomes a Category. Any
     * other type is an index into cats, and that entry's children are returned with c.type set, so
     * type_app (1) lists the children of the second entry. Icons come from the lower-case iconurl
     * key here. It returns null for empty input, a missing cats key, an index out of range or any
     * other JSON failure.
     */
    public static ArrayList<Category> getTYCategoryList(String json, int type ) {
    	ArrayList<com.evnelia.market.model.Category> categorys = null;
        if (json == null || json.trim().length() == 2) {
        	return categorys;
        }
    	categorys = new ArrayList<com.evnelia.market.model.Category>();
        try {
        	JSONObject obj = new JSONObject(json);
        	if (obj.has("cats")) {
        		JSONArray a = obj.getJSONArray("cats");            	
        		if (type == -1) {
        			for(int i = 0; i < a.length(); i++){
        				JSONObject obj_ = a.getJSONObject(i);
        				Category c = new Category();
        				c.id = obj_.getInt("id");
        				c.name = obj_.getString("name");
        				c.iconUrl = obj_.getString("iconurl");
        				categorys.add(c);
        			}
        			return categorys;
        		} else {
        			JSONObject j = a.getJSONObject(type);
        			if (j != null){
        				JSONArray child = j.getJSONArray("children");
        				for (int i = 0; i < child.length(); i++) {
            				JSONObject obj_ = child.getJSONObject(i);
            				Category c = new Category();
            				c.id = obj_.getInt("id");
            				c.type = type;
            				c.name = obj_.getString("name");
            				c.iconUrl = obj_.getString("iconurl");
            				categorys.add(c);
            			}
        				return categorys;
        			}
        		}
        	}
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    	return null;
    }

    /**
     * Reads only the first element of list. The asset is created before its fields are read, so a
     * missing key returns it partly filled; a missing or empty list gives null.
     */
    public static Asset getBannerItem(String result){
    	Asset asset = null;
        try {
        	JSONObject obj = new JSONObject(result);
            if (obj.has("list")) {
                JSONArray array = obj.getJSONArray("list");
                if (array.length() >= 1) {
                	asset = new Asset();
                	JSONObject obj_ = array.getJSONObject(0);
            		asset.id = obj_.getInt("id");
            		asset.pkgName = obj_.getString("packageName");
            		asset.iconUrl = obj_.getString("iconUrl");
                }
            }
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    	return asset;
    }
    
    /**
     * The list is created before parsing, so the method returns an empty list on invalid JSON or a
     * missing list key. Each element needs id, name, packageName and iconUrl, and a missing key
     * stops the loop while keeping the earlier elements.
     */
    public static ArrayList<Asset> getBannerLists(String result){
        ArrayList<Asset> list = null;
        try {
        	list = new ArrayList<Asset>();
        	JSONObject obj = new JSONObject(result);
        	if (obj.has("list")) {
        		JSONArray array = obj.getJSONArray("list");
        		if (array == null || array.length() < 1) {
        			return list;
        		}
        		for (int i = 0; i < array.length(); i++) {
                	Asset asset = new Asset();
                	JSONObject obj_ = array.getJSONObject(i);
            		asset.id = obj_.getInt("id");
            		asset.name = obj_.getString("name");
            		asset.pkgName = obj_.getString("packageName");
            		asset.iconUrl = obj_.getString("iconUrl");
            		list.add(asset);
                }
        		return list;
        	}
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    	return list;
    }
    
    /**
     * total and cushotAppsId are required before the list is touched. The topic whose id equals
     * cushotAppsId is moved to the front and the others keep reply order; for example ids 4, 7, 9
     * with cushotAppsId 7 give 7, 4, 9. If several match, the last one ends up first. A failure
     * keeps the topics added so far.
     */
    public static TYTopicList getTYTopicList(String result) {
        Log.v("mlee", "result="+result);
    	TYTopicList topicList = new TYTopicList();
    	try {
    		JSONObject obj = new JSONObject(result);
            topicList.total = obj.getInt("total");
            topicList.cushotAppsId = obj.getInt("cushotAppsId");
            topicList.topicList = new ArrayList<TYTopic>();
            if (obj.has("list")) {
                JSONArray array = obj.getJSONArray("list");
                Log.v("mlee", "array="+array);
                if (array == null || array.length() < 1) {
                		return topicList;
                }
                for (int i = 0; i < array.length(); i++) {
                	TYTopic topic = new TYTopic();
            		JSONObject obj_ = array.getJSONObject(i);
            		topic.id = obj_.getInt("id");
            		topic.imgUrl = obj_.getString("imgUrl");
            		topic.imgUrl3 = obj_.getString("imgUrl3");
            		if (obj_.has("newimgUrl")) {
            			topic.newimgUrl = obj_.getString("newimgUrl");
            		}
            		if (obj_.has("icon2")) {
            			topic.newimgiconUrl = obj_.getString("icon2");
            		}
            		topic.name = obj_.getString("name");
            		if (topic.id == topicList.cushotAppsId) {
            			topicList.topicList.add(0, topic);
            		} else topicList.topicList.add(topic);
                }
               return  topicList;
            }
    	} catch (JSONException e) {
        	e.printStackTrace();
        }
    	return topicList;
    }
    
    /**
     * total, imgUrl and desc are required. Each list element goes through getTYTopicShowAsset and
     * is skipped when it returns null; assetList is created only when the list key exists.
     */
    public static TYTopic getTYTopic(Context context, String result){
        Log.v("mlee", "getTYTopic_result="+result);
    	TYTopic topic = new TYTopic();
    	try {
    		JSONObject obj = new JSONObject(result);
    		topic.total = obj.getInt("total");
    		topic.imgUrl = obj.getString("imgUrl");
    		topic.desc = obj.getString("desc");
    		if (obj.has("list")) {
    			JSONArray array = obj.getJSONArray("list");
    			topic.assetList = new ArrayList<Asset>();
    			if (array == null || array.length() < 1) {
    				return topic;
    			}
    			for (int i = 0; i < array.length(); i++) {
    				JSONObject obj_ = array.getJSONObject(i);
    				Asset asset = JsonUtils.getTYTopicShowAsset(context, obj_);
    				if (asset != null) {
    					topic.assetList.add(asset);
    				}
    			}
    			return topic;
    		}
    	} catch (JSONException e) {
        	e.printStackTrace();
        }
    	return topic;
    }
    

    
	/**
	 * total and listsize are optional. Each banner needs id, type, pkgName, imgUrl and name, while
	 * bigiconUrl and apkUrl are optional. The flag set after add still applies because the list
	 * holds the same object. A failure keeps the banners parsed so far.
	 */
	public static TYBannerList getTYBanner(String result) {
		TYBannerList tyBannerList = new TYBannerList();
		Log.v("mlee", "getTYBanner_result=" + result);
		try {
			JSONObject obj = new JSONObject(result);
			if (obj.has("total"))
				tyBannerList.total = obj.getInt("total");
			if (obj.has("listsize"))
				tyBannerList.listSize = obj.getInt("listsize");
			if (obj.has("list")) {
				JSONArray array = obj.getJSONArray("list");
				tyBannerList.bannerList = new ArrayList<TYBanner>();
				if (array == null || array.length() < 1) {
					return tyBannerList;
				}
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj_ = array.getJSONObject(i);
					TYBanner tyBanner = new TYBanner();
					tyBanner.id = obj_.getInt("id");
					tyBanner.type = obj_.getInt("type");
					tyBanner.pkgeName = obj_.getString("pkgName");
					tyBanner.imgUrl = obj_.getString("imgUrl");
					tyBanner.name = obj_.getString("name");
					if (obj_.has("bigiconUrl"))
						tyBanner.bigiconUrl = obj_.getString("bigiconUrl");
					if (obj_.has("apkUrl"))
						tyBanner.apkUrl = obj_.getString("apkUrl");
					tyBannerList.bannerList.add(tyBanner);
					tyBanner.hasGiftBag = true;
				}
				return tyBannerList;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tyBannerList;
	}

	/**
	 * Same as getTYBanner except that imgUrl is optional here, and name is read last, after the
	 * optional fields.
	 */
	public static TYBannerList getTYGameBanner(String result) {
		TYBannerList tyBannerList = new TYBannerList();
		Log.v("mlee", "getTYBanner_result=" + result);
		try {
			JSONObject obj = new JSONObject(result);
			if (obj.has("total"))
				tyBannerList.total = obj.getInt("total");
			if (obj.has("listsize"))
				tyBannerList.listSize = obj.getInt("listsize");
			if (obj.has("list")) {
				JSONArray array = obj.getJSONArray("list");
				tyBannerList.bannerList = new ArrayList<TYBanner>();
				if (array == null || array.length() < 1) {
					return tyBannerList;
				}
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj_ = array.getJSONObject(i);
					TYBanner tyBanner = new TYBanner();
					tyBanner.id = obj_.getInt("id");
					tyBanner.type = obj_.getInt("type");
					tyBanner.pkgeName = obj_.getString("pkgName");
					if (obj_.has("imgUrl"))
						tyBanner.imgUrl = obj_.getString("imgUrl");
					if (obj_.has("bigiconUrl"))
						tyBanner.bigiconUrl = obj_.getString("bigiconUrl");
					if (obj_.has("apkUrl"))
						tyBanner.apkUrl = obj_.getString("apkUrl");
					tyBanner.name = obj_.getString("name");
					tyBannerList.bannerList.add(tyBanner);
					tyBanner.hasGiftBag = true;
				}
				return tyBannerList;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tyBannerList;
	}

    /**
     * size, start, end and score are required, and total is filled from the end key. Each item
     * needs id, the acount_name key, commentcontent, time and deviceName. commentList is assigned
     * only after the loop, so a failure in any item leaves it unassigned instead of partly filled.
     */
    public static TYCommentResult getTYCommentList(String json) {
        Log.d("kwang", "getTYCommentList json=" + json);
        TYCommentResult result = new TYCommentResult();
        ArrayList<TYCommentItem> commentLists = null;
        try {
    		JSONObject obj = new JSONObject(json);
            result.size = obj.getInt("size");
            result.start = obj.getInt("start");
            result.total = obj.getInt("end");
            result.score = obj.getInt("score");
            if (!obj.isNull("list")) {
                commentLists = new ArrayList<TYCommentItem>();
                JSONArray array = obj.getJSONArray("list");
                for (int i = 0; i < array.length(); i++) {
                	JSONObject subObj = array.getJSONObject(i);
                	TYCommentItem item= new TYCommentItem();
                	item.id = subObj.getInt("id");
                	item.account_name = subObj.getString("acount_name");
                	item.commentcontent = subObj.getString("commentcontent");
                	item.time = subObj.getLong("time");
                	item.deviceName = subObj.getString("deviceName");
                	commentLists.add(item);
                }
            }
            result.commentList = commentLists;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Always returns a TYResult; message and resultid keep their empty-string and 0 defaults when
     * missing, and invalid JSON leaves both unset.
     */
    public static TYResult getTYCommentResult(String json){
        TYResult result=new TYResult();
        try {
            JSONObject obj = new JSONObject(json);
            result.message = obj.optString("message");
            result.resultId = obj.optInt("resultid");
            Log.d("kwang", "getTYCommentResult message=" + result.message + " id=" + result.resultId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Turns the DATA array into a String[], with null when DATA is missing or the input is empty.
     * The array is allocated before the loop, so a failure part way through returns it with the
     * remaining slots null.
     */
    public static String[] getAnzhiDetailedPermission(Context context, String szJson) {
		Log.i(TAG, "getAnzhiDetailedPermission szJson:" + szJson);
		String[] result = null;

		if (szJson != null && szJson.trim().length() != 2) {
			try {
				JSONObject jsonObject = new JSONObject(szJson);

				if (jsonObject.has("DATA")) {
					JSONArray jsonArray = jsonObject.getJSONArray("DATA");
					if (jsonArray != null) {
						Log.i(TAG, "permissions len:" + jsonArray.length());
						result = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							result[i] = jsonArray.getString(i);
							Log.i(TAG, "permissions:" + result[i]);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * The inner catch makes any missing required key return null, never a partly filled asset.
	 * pkgName must not be null and overrides the package key unless it is empty. The description,
	 * developer and upload time are optional; the screenshot entries use numbered keys, so entry i
	 * holds thumb_(i+1)_url, for example index 0 reads thumb_1_url.
	 */
	public static Asset getAnzhiDetailedAsset(Context context, String szJson, String pkgName) {
		Log.i(TAG, "getAnzhiDetailedAsset len:" + (szJson == null ? 0 : szJson.trim().length()));

		if (szJson != null && szJson.trim().length() != 2) {
			try {
				JSONObject jsonObject = new JSONObject(szJson);
				try {
					Asset asset = new Asset();
					asset.id = jsonObject.getInt("softid");
					asset.name = jsonObject.getString("name");
					if (pkgName.equals("")) {
						asset.pkgName = jsonObject.getString("package");
					} else {
						asset.pkgName = pkgName;
					}
					asset.iconUrl = jsonObject.getString("icon");
					asset.lastUpdate = jsonObject.optString("upload_tm");
					asset.author = jsonObject.optString("developer");
					asset.version = jsonObject.getString("version");
					asset.versionCode = jsonObject.getInt("version_code");
					asset.size = jsonObject.getInt("apksize");
					asset.sizeStr = Formatter.formatFileSize(context, asset.size);
					asset.description = jsonObject.optString("desc");
					asset.categoryName = jsonObject.getString("type");

					if (jsonObject.has("downloaded")) {
						asset.downloadCountMax = jsonObject.getInt("downloaded");
						asset.downloadCountMin = jsonObject.getInt("downloaded");
					}
					Log.i(TAG, "getAnzhiDetailedAsset description:" + asset.description);
					if (jsonObject.has("thumb")) {
						JSONArray snapshotArray = jsonObject.getJSONArray("thumb");
						int count = snapshotArray.length();
						Log.i(TAG, "getAnzhiDetailedAsset size:" + count);
						if (count > 0) {
							asset.snapshotUrls = new String[count];
							for (int i = 0; i < count; ++i) {
								JSONObject urlObject = snapshotArray.getJSONObject(i);
								String thumbUrl = urlObject.getString("thumb_" + (i + 1) + "_url");
								Log.i(TAG, "getAnzhiDetailedAsset thumbUrl:" + thumbUrl);
								asset.snapshotUrls[i] = thumbUrl;
							}
						}
					}

					// Computed after the package, version code and id are final, because the
					// install status depends on all three.
					asset.installed = PackageInfoUtil.getPackageInstalledStatus(context, asset.pkgName,
							asset.versionCode, asset.id);
					Log.i(TAG, "getAnzhiDetailedAsset installed:" + asset.installed);
					return asset;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Detail parser for the main catalogue: the same all-or-null rule and package override as
	 * getAnzhiDetailedAsset, with camel-case keys. The download range is set only when both bounds
	 * are present, and screenshots and permissions are read only when their arrays are non-empty.
	 */
	public static Asset getEvneLiaDetailedAsset(Context context, String szJson, String pkgName){
		Log.i(TAG, "getEvneLiaDetailedAsset len:" + (szJson == null ? 0 : szJson.trim().length()));

		if (szJson != null && szJson.trim().length() != 2) {
			try {
				JSONObject jsonObject = new JSONObject(szJson);
				try {
					Asset asset = new Asset();
					asset.id = jsonObject.getInt("id");
					asset.name = jsonObject.getString("name");
					if (pkgName.equals("")) {
						asset.pkgName = jsonObject.getString("packageName");
					} else {
						asset.pkgName = pkgName;
					}
					asset.iconUrl = jsonObject.getString("iconUrl");
					asset.apkUrl = jsonObject.getString("apkUrl");
					asset.lastUpdate = jsonObject.optString("lastUpdate");
					asset.author = jsonObject.optString("developer");
					asset.version = jsonObject.getString("versionName");
					asset.versionCode = jsonObject.getInt("versionCode");
					asset.size = jsonObject.getInt("size");
					asset.sizeStr = Formatter.formatFileSize(context, asset.size);
					// Joins the two texts with CRLF; for example "A" and "B" give "A\r\nB", and
					// when both keys are missing only "\r\n" is left.
					asset.description = jsonObject.optString("shorDesc")+"\r\n"+jsonObject.optString("updateMsg");
					asset.categoryName = jsonObject.getString("categoryName");

					if (jsonObject.has("downloadMin") && jsonObject.has("downloadMax")) {
						asset.downloadCountMax = jsonObject.getInt("downloadMax");
						asset.downloadCountMin = jsonObject.getInt("downloadMin");
					}
					if (jsonObject.has("snapshotUrls")) {
						JSONArray snapshotArray = jsonObject.getJSONArray("snapshotUrls");
						int count = snapshotArray.length();
						if (count > 0) {
							asset.snapshotUrls = new String[count];
							for (int i = 0; i < count; ++i) {
								JSONObject urlObject = snapshotArray.getJSONObject(i);
								String thumbUrl = urlObject.getString("url");
								asset.snapshotUrls[i] = thumbUrl;
							}
						}
					}
					if (jsonObject.has("permissions")) {
						JSONArray permissionsArray = jsonObject.getJSONArray("permissions");
						int count = permissionsArray.length();
						if (count > 0) {
							asset.permissions = new String[count];
							for (int i = 0; i < permissionsArray.length(); i++) {
								asset.permissions[i] = permissionsArray.getString(i);
							}
						}
					}
					asset.installed = PackageInfoUtil.getPackageInstalledStatus(context, asset.pkgName,
							asset.versionCode, asset.id);
					return asset;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Returns only the apkUrl of a detail reply, or null for empty input, invalid JSON or a
	 * missing key.
	 */
	public static String getApkUrlFromDetailedAsset(Context context, String szJson) {

		if (szJson != null && szJson.trim().length() != 2) {
			try {
				JSONObject jsonObject = new JSONObject(szJson);
				return jsonObject.getString("apkUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	
    /**
     * Always returns a MessageContent. A reply with a success key is status only and sets just
     * that flag; otherwise total and lastupdate are optional, and each list entry needs id, title,
     * details, start and end. Entries are inserted at their reply index, and a failure keeps the
     * entries added before it.
     */
    public static MessageContent getTYInboxMessage(String json) {
        MessageContent content = new MessageContent();
        try{
            JSONObject obj = new JSONObject(json);
            if(obj.has("success")){

            	Log.d("KW", "SUCESS==" + obj.optString("success"));
            	content.sucessful = obj.optBoolean("success");
            }else{
            	if(obj.has("total"))
            		content.total = obj.optInt("total");
            	if(obj.has("lastupdate"))
            		content.lastupdate = obj.optString("lastupdate");
                Log.d("KW", "getTYInboxMessage total=" + obj.optInt("total"));
                if(obj.has("list")){
                	JSONArray listArray = obj.getJSONArray("list");
                	int size = listArray.length();
                	for(int i=0;i<size;i++){
                		JSONObject listContent = listArray.getJSONObject(i);
                		MessageContent.SubInboxMessageContent subContent = content.createSubNews();
                		subContent.id = listContent.getInt("id");
                		subContent.title = listContent.getString("title");
                		subContent.details = listContent.getString("details");
                		subContent.start = listContent.getString("start");
                		subContent.end = listContent.getString("end");
                		content.getSubNewsList().add(i,subContent);
                	}
                }
            }
        }catch(JSONException e){
            Log.d("KW", "" + e.getMessage());
            e.printStackTrace();
        }
        return content;
    }
    
    /**
     * Same success-or-data split as getTYInboxMessage: the system and private keys fill the inbox
     * and personal message counts, each only when present.
     */
    public static PersonalCenterMsgContent getTYPersonalCenterCountMsg(String json) {
        PersonalCenterMsgContent content = new PersonalCenterMsgContent();
        try{
            JSONObject obj = new JSONObject(json);
            if(obj.has("success")){

            	Log.d("KW", "getTYPersonalCenterCountMsg SUCESS==" + obj.optString("success"));
            	content.sucessful = obj.optBoolean("success");
            }else{
                if(obj.has("system"))
                content.inboxMessageCount = obj.optInt("system");
                if(obj.has("private"))
                content.personalMessageCount = obj.optInt("private");
            	if(obj.has("lastupdate"))
                    content.lastupdate = obj.optString("lastupdate");
            }
    	Log.d("KW", "getTYPersonalCenterCountMsg t="+content.inboxMessageCount+"/"+content.personalMessageCount+"/lastupdate="+obj.optString("lastupdate"));
        }catch(JSONException e){
            Log.d("KW", "" + e.getMessage());
            e.printStackTrace();
        }

        return content;
    }
    
    /**
     * Returns {listsize or -1, map from package name to a comma-joined list of activity ids}.
     * Example: activity 11 lists packages a and b and activity 12 lists a, giving a→"11,12" and
     * b→"11"; a package listed twice in one activity gets that id twice. Slot 1 stays null when
     * list is missing, and any failure makes the result null.
     */
    public static Object[] getTYActivityAppInfo(String json) {
    	
    	Object[] result = null;
    	
    	if(TextUtils.isEmpty(json))
    		return result;
    	
    	result = new Object[2];
    	
    	try{
    		JSONObject jsonObject = new JSONObject(json);
    		result[0] = jsonObject.optInt("listsize", -1);
            if(jsonObject.has("list")){
            	HashMap<String, StringBuilder> map = new HashMap<String, StringBuilder>();
            	JSONArray listArray = jsonObject.getJSONArray("list");
            	int size = listArray.length();
            	for(int i=0;i<size;i++){
            		JSONObject listContent = listArray.getJSONObject(i);
            		StringBuilder valueId = new StringBuilder(listContent.getString("mkid"));
            		if(!TextUtils.isEmpty(valueId) && listContent.has("sublist")){
            			JSONArray subArray = listContent.getJSONArray("sublist");
            			int size2 = subArray.length();
            			for(int j=0;j<size2;j++){
                    		JSONObject appContent = subArray.getJSONObject(j);
                    		String packageName = appContent.getString("packageName");
                    		if(map.containsKey(packageName)){
                    			map.get(packageName).append(",").append(valueId.toString());
                    		}else{
                    			// Each package gets its own copy of the id builder, so appending
                    			// for one package does not change the value stored for another.
                    			map.put(packageName, new StringBuilder(valueId));
                    		}
            			}
            		}
            	}
            	result[1] = map;
            }
	    } catch(Exception e){
	    	result = null;
	    	e.printStackTrace();
	    }
    	
        return result;
    }
    
    /**
     * Returns {activity item, apps}. The activity fields are read from the root object with
     * getTYActivityItem, which gives null when mkid is missing, so slot 0 can be null even on
     * success. Apps come from list through getTYShowAsset and slot 1 stays null without a list.
     * Any exception makes the result null.
     */
    public static Object[] getTYActivityDetail(Context context, String result) {
    	
    	Object[] objects = null;
    	
    	if(TextUtils.isEmpty(result))
    		return objects;
    	
    	objects = new Object[2];
    	
    	try{
    		JSONObject jsonObject = new JSONObject(result);
    		
    		TYActivityItem item = getTYActivityItem(jsonObject);
    		
            if(jsonObject.has("list")){

                Asset asset = null;
                ArrayList<Asset> assets = new ArrayList<Asset>();
            	JSONArray appArray = jsonObject.getJSONArray("list");
            	int size = appArray.length();
            	for(int i=0;i<size;i++){
            		JSONObject appObject = appArray.getJSONObject(i);
            		asset = JsonUtils.getTYShowAsset(context, appObject);
            		
    				if (asset != null && !TextUtils.isEmpty(asset.pkgName)) {
    					assets.add(asset);
    				}
    				
            	}
            	
            	objects[1] = assets;
            }
            
            objects[0] = item;
    		
	    } catch(Exception e){
	    	objects = null;
	    	e.printStackTrace();
	    }
    	
        return objects;
    }
    
    /**
     * Returns {listsize or -1, activities}; entries that getTYActivityItem cannot parse are
     * skipped instead of failing the whole list.
     */
    public static Object[] getTYActivityList(String result) {
    	
    	Object[] objects = null;
    	
    	if(TextUtils.isEmpty(result))
    		return objects;
    	
    	objects = new Object[2];
    	
    	try{
    		JSONObject jsonObject = new JSONObject(result);
    		objects[0] = jsonObject.optInt("listsize", -1);
            if(jsonObject.has("list")){
            	TYActivityItem activityItem = null;
            	ArrayList<TYActivityItem> tyactivityList = new ArrayList<TYActivityItem>();
            	JSONArray listArray = jsonObject.getJSONArray("list");
            	int size = listArray.length();
            	for(int i=0;i<size;i++){
            		JSONObject listContent = listArray.getJSONObject(i);
            		activityItem = getTYActivityItem(listContent);
            		if(activityItem == null)
            			continue;
            		
            		tyactivityList.add(activityItem);
            	}
            	objects[1] = tyactivityList;
            }
    		
	    } catch(Exception e){
	    	objects = null;
	    	e.printStackTrace();
	    }
    	
        return objects;
    }
    
	/**
	 * mkid is required, and when it is missing the method returns null; every other key is copied
	 * only when present. The button state is derived last from the stored values: mkstate 1 gives
	 * 2 and mkstate 2 gives 3; otherwise it is 1 when effectNum and targetNum are both positive
	 * and effectNum reaches targetNum, and 0 in every other case.
	 */
	private static TYActivityItem getTYActivityItem(JSONObject jsonObject) {
		TYActivityItem item = null;

		if (jsonObject == null)
			return item;

		item = new TYActivityItem();
		try {

			item.setTYActivityId(jsonObject.getInt("mkid"));

			if (jsonObject.has("title"))
				item.setTitle(jsonObject.getString("title"));

			if (jsonObject.has("icon"))
				item.setImageUrl(jsonObject.getString("icon"));

			if (jsonObject.has("awards"))
				item.setContent(jsonObject.getString("awards"));

			if (jsonObject.has("jnum"))
				item.setNum(jsonObject.getInt("jnum"));

			if (jsonObject.has("targetNum"))
				item.setTargetNum(jsonObject.getInt("targetNum"));
			
			if (jsonObject.has("effectNum"))
				item.setEffectNum(jsonObject.getInt("effectNum"));

			if (jsonObject.has("activityType"))
				item.setTYActivityType(jsonObject.getInt("activityType"));
			
            if (jsonObject.has("effectType"))
                item.setEffectType(jsonObject.getInt("effectType"));

			if (jsonObject.has("start"))
				item.setStartDate(jsonObject.getString("start"));

			if (jsonObject.has("end"))
				item.setEndDate(jsonObject.getString("end"));

			if (jsonObject.has("mkstate"))
				item.setTyactivityState(jsonObject.getInt("mkstate"));

			if (jsonObject.has("html"))
				item.setHtml(jsonObject.getString("html"));

			if (jsonObject.has("awardList"))
				item.setAwardList(jsonObject.getString("awardList"));

			if(item.getTyactivityState() == 1){
				item.setButtonState(2);
			}else if(item.getTyactivityState() == 2){
				item.setButtonState(3);
			}else if(item.getEffectNum() > 0 && item.getTargetNum() > 0 && item.getEffectNum() >= item.getTargetNum()){
				item.setButtonState(1);
			}else{
				item.setButtonState(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			item = null;
		}

		return item;
	}
    
    /**
     * success is required; the other keys are optional. mkid and effect are split on commas, so
     * "3,5" becomes {"3","5"}, and the date field is filled from the data key. Null input or a
     * failure returns null.
     */
    public static LogStateBean getLogState(String json){
    	LogStateBean item = null;

		if (json == null)
			return item;

		item = new LogStateBean();
		try {
			JSONObject jsonObject = new JSONObject(json);
			item.setSuccess(jsonObject.getBoolean("success"));
			if (jsonObject.has("state"))
				item.setState(jsonObject.getInt("state"));
			if (jsonObject.has("mkid"))
				item.setMkid(jsonObject.getString("mkid").split(","));
			if (jsonObject.has("effect"))
				item.setEffect(jsonObject.getString("effect").split(","));
			if (jsonObject.has("uid"))
				item.setUid(jsonObject.getString("uid"));
			if (jsonObject.has("data"))
				item.setDate(jsonObject.getString("data"));
			if (jsonObject.has("package"))
				item.setPackageName(jsonObject.getString("package"));
		} catch (JSONException e) {
			e.printStackTrace();
			item = null;
		}

		return item;
    }
    
    /**
     * Parses the string and hands the object to the JSONObject overload, so the same field and
     * button-state rules apply; null or invalid input returns null.
     */
    public static TYActivityItem getTYActivityItem(String json){
    	
    	TYActivityItem item = null;
    	
    	if(null == json)
    		return item;

		try {
			JSONObject jsonObject = new JSONObject(json);
			item = getTYActivityItem(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return item;
    }
}
