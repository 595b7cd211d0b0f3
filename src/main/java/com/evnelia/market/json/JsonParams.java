/*
 * Builds the JSON request bodies that a market client sends to its server, and returns each one as
 * the text of a single JSONObject. Most public builders make a fresh object and stamp it with a
 * protocol version and the device GUID through one of the private append helpers. They then write
 * the server operation name under "type", followed by that operation's own arguments, so the class
 * keeps no mutable state between calls. A JSONException from any put is caught and printed, and
 * the builder still returns whatever keys it added before the failure. Favourite actions pass
 * through three builders in order: getJsonFavoriteAction or getAddAllFavorites make the entries,
 * getFavoriteActions joins queued entries into array text, and getFavoriteActionParams wraps that
 * text into the request.
 */
package com.evnelia.market.json;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.Log;

import com.evnelia.market.iu.util.IncrementUpdateUtils;
import com.evnelia.market.iu.util.MessageUtil;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static builders and constants, so it is used without creating an instance. The three
 * key names that most builders share are kept as constants, while the builders further down spell
 * the same keys as string literals.
 */
public class JsonParams {

    /**
     * Key under which every request names its server operation. The builders that use
     * appendBasePair write the same "type" key as a literal, so renaming this constant alone would
     * give the two groups different keys.
     */
    private static final String LABEL_TYPE = "type";

    /**
     * Key for the protocol version. The three appendBasicParamater variants store it as a JSON
     * string ("1", "2" or "3"), whereas appendBasePair stores the number 1, so the serialized
     * bodies differ as "apiVer":"1" versus "apiVer":1.
     */
    private static final String LABEL_API_VERSION = "apiVer";

    /**
     * Key for the per-install identifier returned by GlobalUtil.getUUIDString. The inbox,
     * personal-message, news-count and read-callback builders set apiVer by hand and write no guid
     * at all.
     */
    private static final String LABEL_GUID = "guid";

    /**
     * Writes version "1" and the GUID into the caller's object. Each builder calls it before any
     * other put, so a JSONException thrown here jumps to that builder's catch and leaves the
     * returned body with no type or arguments.
     */
    private static void appendBasicParamater(Context context, JSONObject jsonObj)
            throws JSONException {
        jsonObj.put(LABEL_API_VERSION, "1");
        jsonObj.put(LABEL_GUID, GlobalUtil.getUUIDString(context));
    }

    /**
     * Same as the version-1 helper but writes "2". The news list, app and news comment lists,
     * reply list, both search builders, app detail and show list use it; every other market
     * builder uses version "1".
     */
    private static void appendBasicParamaterV2(Context context, JSONObject jsonObj)
            throws JSONException {
        jsonObj.put(LABEL_API_VERSION, "2");
        jsonObj.put(LABEL_GUID, GlobalUtil.getUUIDString(context));
    }

    /**
     * Version "3" variant. Among the builders in this class, only getNewsContentParams calls it.
     */
    private static void appendBasicParamaterV3(Context context, JSONObject jsonObj)
            throws JSONException {
        jsonObj.put(LABEL_API_VERSION, "3");
        jsonObj.put(LABEL_GUID, GlobalUtil.getUUIDString(context));
    }

    /**
     * 获取应用分类列表
     * 
     * @param context
     * @param categoryType 分类类型
     * @return
     */
    public static String getAppCategoryParams(Context context, String categoryType, boolean isForCache) {
        // Sends the fixed type "category.list" with the caller's category kind under "subType".
        // Note the mixed JSON types: "isNew" is the string "y", "ver" is the number 1 and
        // "forCache" is a JSON boolean, so the server receives three different kinds of value.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "category.list");
            jsonObj.put("subType", categoryType);
            jsonObj.put("isNew", "y");
            jsonObj.put("ver", 1);
            jsonObj.put("forCache", isForCache);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * @param type 列表类型：排行/新品/最新版本
     * @param tag 标签
     * @param start 起始序号
     * @param size 个数
     * @return
     */
    public static String getAppListParams(Context context, String type, String tag, int start,
            int size, boolean isForCache) {
        // The caller supplies the operation name, so one builder serves several list kinds. tag
        // goes under "cat", and paging is the start and size pair as given, with no range check. A
        // null tag leaves "cat" out, because Android's JSONObject.put removes a name whose value
        // is null.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, type);
            jsonObj.put("cat", tag);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
            jsonObj.put("forCache", isForCache);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Version-1 body with a caller-chosen type, the number of suggestions under "size" and the
     * typed text under "query". A null query drops the "query" key for the same reason null values
     * drop keys elsewhere.
     */
    public static String getAutoCompleteParams(Context context, String type, int size, String query) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, type);
            jsonObj.put("size", size);
            jsonObj.put("query", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * @param type 列表类型：排行/新品/最新版本
     * @param cat 标签ID
     * @param tag 排序方式
     * @param start 起始序号
     * @param size 个数
     * @return
     */
    public static String getAppListParams(Context context, String type, int cat, String tag,
            int start, int size, boolean isForCache) {
        // Differs from the overload with a String tag only in its key names and types. The int
        // category goes under "id" and the ordering string goes under "sort", where that overload
        // uses "cat" for its tag.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, type);
            jsonObj.put("id", cat);
            jsonObj.put("sort", tag);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
            jsonObj.put("forCache", isForCache);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * @param type 列表类型：专题推荐　/首页推荐
     * @param cat 标签ID，没有可传０
     * @param start 起始序号
     * @param size 个数
     * @return
     */
    public static String getAppListParams(Context context, String type, int cat, int start,
            int size) {
        // Sends no sort key and no forCache flag. A category of 0 is written as "id":0 like any
        // other number, so the server, not this method, decides what 0 means.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, type);
            jsonObj.put("id", cat);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * @param type 列表类型：首页推荐，热门搜索
     * @param start 起始序号
     * @param size 个数
     * @return
     */
    public static String getAppListParams(Context context, String type, int start, int size) {
        // Smallest list overload: the caller's type plus start and size. The Java compiler picks
        // it over the five-argument overloads purely by parameter count and types.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, type);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * @param size 个数
     * @return
     */
    public static String getRandAppListParams(Context context, int size) {
        // Fixed type "app.list.randapp" with only a count. No start offset is sent, so repeated
        // calls build identical bodies apart from anything the helpers read from the device.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "app.list.randapp");
            jsonObj.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * @param packageName 应用包名
     * @param start 起始序号
     * @param size 个数
     * @return
     */
    public static String getAppRelativeListParams(Context context, String packageName, int start,
            int size) {
        // Lists apps related to one package. The package name goes under "package", with start and
        // size paging; a null package name leaves that key out.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "app.list.relative");
            jsonObj.put("package", packageName);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Uses protocol version "2", unlike most neighbouring builders. forCache is passed through as
     * a JSON boolean next to start and size.
     */
    public static String getNewsListParams(Context context, int start, int size, boolean isForCache) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamaterV2(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "news.list");
            jsonObj.put("start", start);
            jsonObj.put("size", size);
            jsonObj.put("forCache", isForCache);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Subscribed-news page for the signed-in account, identified by the accountType and ticket
     * strings. A null ticket removes the "ticket" key instead of sending null.
     */
    public static String getSubscribeNewsListParams(Context context, String accountType,
            String ticket, int start, int size) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "news.get.subscribe.news");
            jsonObj.put("accountType", accountType);
            jsonObj.put("ticket", ticket);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Fetches another user's news: userid names the owner and myid, sent as "myuserid", names the
     * viewer. Both are strings here, whereas the like and comment builders below take user ids as
     * longs.
     */
    public static String getSubscribeNewsListByUseridParams(Context context, String userid,
            String myid, int start, int size) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "news.get.news.byuserid");
            jsonObj.put("userid", userid);
            jsonObj.put("myuserid", myid);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * The two images map crosswise: headPixel goes under "picture" and head goes under
     * "small_picture". Swapping the two arguments therefore swaps which value each key carries.
     */
    public static String getParamsForHeadPictureUpload(Context context, String head,
            String headPixel, String ticket) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.changePicture");
            jsonObj.put("ticket", ticket);
            jsonObj.put("picture", headPixel);
            jsonObj.put("small_picture", head);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Hot-search keywords page. "version" is the fixed number 1, separate from the "apiVer" string
     * "1" that the helper sets, so the body carries both keys.
     */
    public static String getTopKeywordsParams(Context context, int start, int size,
            boolean isForCache) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "app.hotSearchWords");
            jsonObj.put("version", 1);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
            jsonObj.put("forCache", isForCache);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 开启服务
     * 
     * @param context
     * @return
     */
    public static String getCreateSessionParams(Context context, String isFirst) {
        // Gathers a device profile for the "client.launch" request. It holds model, screen size as
        // width x height, IMEI and IMSI, SDK level, this client's version code, channel, density,
        // Android id, serial, local IP, network info, CPU ABIs, MAC address and an MD5 for this
        // app's own package. A JSONException partway through leaves off every field after the
        // failing one.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "client.launch");
            jsonObj.put("hardware", DeviceUtil.getDeviceModel());// 硬件描述
            jsonObj.put("resolution", getResolution(context));
            jsonObj.put("deviceId", DeviceUtil.getIMEI(context));
            jsonObj.put("sdkVersion", DeviceUtil.getSDKVersionInt());// sdk版本
            jsonObj.put("IMSI", DeviceUtil.getIMSI(context));
            jsonObj.put("clientVersionCode", PackageInfoUtil.getSelfVersionCode(context));
            jsonObj.put("channel", GlobalUtil.getChannel(context));
            jsonObj.put("dpi", DeviceUtil.getScreenDensityDpi(context));
            jsonObj.put("androidId", DeviceUtil.getAndroidId(context));
            jsonObj.put("serialNumber", DeviceUtil.getSerialNumber());
            jsonObj.put("ipAddress", NetworkUtil.getLocalIpAddress());
            // isFirst is forwarded as the caller's string and not converted to a JSON boolean, so
            // "true" arrives as text.
            jsonObj.put("isFirst", isFirst);
            // Network info is used only when the util returns exactly three entries. A null array,
            // or one of any other length such as two entries, writes empty strings for all three
            // keys, so the server always receives them.
            String[] netInfo = NetworkUtil.getNetWorkInfo(context);
            if (null != netInfo && netInfo.length == 3) {
                jsonObj.put("networkType", netInfo[0]); // 网络类型
                jsonObj.put("networkExtraInfo", netInfo[1]); // APN类型，扩展网络类型
                jsonObj.put("networkSubType", netInfo[2]); // 子网络类型
            } else {
                jsonObj.put("networkType", "");
                jsonObj.put("networkExtraInfo", "");
                jsonObj.put("networkSubType", "");
            }
            jsonObj.put("abi", DeviceUtil.getABI()); // 当前cpu_abi
            jsonObj.put("abi2", DeviceUtil.getABI2()); // 当前cpu_abi2
            jsonObj.put("macAddress", DeviceUtil.getLocalMacAddress(context)); // mac_address
            // context.getPackageName() makes the hash refer to this client's own installed package
            // rather than to any other app.
            jsonObj.put("md5", IncrementUpdateUtils.getMD5ByPkgName(context, context.getPackageName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 开启服务
     * 
     * @param context
     * @return
     */
    public static String getDumbParams(Context context) {
        // Builds the same device profile as the launch request but typed "client.dumb", and
        // without the isFirst flag or the package MD5. The two field lists are written out
        // separately, so a field added to one does not reach the other.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "client.dumb");
            jsonObj.put("hardware", DeviceUtil.getDeviceModel());// 硬件描述
            jsonObj.put("resolution", getResolution(context));
            jsonObj.put("deviceId", DeviceUtil.getIMEI(context));
            jsonObj.put("sdkVersion", DeviceUtil.getSDKVersionInt());// sdk版本
            jsonObj.put("IMSI", DeviceUtil.getIMSI(context));
            jsonObj.put("clientVersionCode", PackageInfoUtil.getSelfVersionCode(context));
            jsonObj.put("channel", GlobalUtil.getChannel(context));
            jsonObj.put("dpi", DeviceUtil.getScreenDensityDpi(context));
            jsonObj.put("androidId", DeviceUtil.getAndroidId(context));
            jsonObj.put("serialNumber", DeviceUtil.getSerialNumber());
            jsonObj.put("ipAddress", NetworkUtil.getLocalIpAddress());
            String[] netInfo = NetworkUtil.getNetWorkInfo(context);
            if (null != netInfo && netInfo.length == 3) {
                jsonObj.put("networkType", netInfo[0]); // 网络类型
                jsonObj.put("networkExtraInfo", netInfo[1]); // APN类型，扩展网络类型
                jsonObj.put("networkSubType", netInfo[2]); // 子网络类型
            } else {
                jsonObj.put("networkType", "");
                jsonObj.put("networkExtraInfo", "");
                jsonObj.put("networkSubType", "");
            }
            jsonObj.put("abi", DeviceUtil.getABI()); // 当前cpu_abi
            jsonObj.put("abi2", DeviceUtil.getABI2()); // 当前cpu_abi2
            jsonObj.put("macAddress", DeviceUtil.getLocalMacAddress(context)); // mac_address
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 关联查询Json结构
     * 
     * @param context
     * @param taskType 显示时机
     * @param taskId 任务id
     * @param notifyId 推送id
     * @param getUpdate boolean 是否获取更新应用列表
     * @return
     */
    public static String getTaskParams(Context context, int taskType, int taskId, int notifyId,
            boolean getUpdate) {
        // Carries the task type, the task id under "id" and the push id under "notifyid", all as
        // numbers.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "client.task");
            jsonObj.put("taskType", taskType);
            jsonObj.put("id", taskId);
            jsonObj.put("notifyid", notifyId);
            // The installed-package list is fetched and attached as "packages" only when getUpdate
            // is true. When it is false the key is missing entirely, not sent as an empty array.
            if (getUpdate) {
                ArrayList<Pair<String, Integer>> pairs = PackageInfoUtil.getCheckUpdatePackages(
                        context, true, true);
                addJsonPackages(jsonObj, pairs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String string = jsonObj.toString();
        return string;
    }

    /**
     * 反馈服务
     * 
     * @param context
     * @param isUpgrade boolean 是否进行升级 true 或 false
     * @param newVisionCode long 服务器端版本号
     * @return
     */
    public static String getFeedBackLogParams(Context context, boolean isUpgrade, long newVisionCode) {
        // Sends the self-update choice under "mSelfUpdate", next to this client's version code and
        // the long server version code. The long is written as a JSON number, so large codes are
        // not truncated to int.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "log.debugfeedback");
            jsonObj.put("mSelfUpdate", isUpgrade);
            jsonObj.put("clientVersionCode", PackageInfoUtil.getSelfVersionCode(context));
            jsonObj.put("serverVersionCode", newVisionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 应用安装确认
     * 
     * @param context
     * @param packageName 包名
     * @param versionCode 版本
     * @return
     */
    public static String getAppInstallParams(Context context, String packageName, int versionCode) {
        // Confirms an install with the package name and an int version code. It matches the
        // uninstall builder below except for the type string.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "client.installApk");
            jsonObj.put("package", packageName);
            jsonObj.put("versionCode", versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 应用卸载确认
     * 
     * @param context
     * @param packageName 包名
     * @param versionCode 版本
     * @return
     */
    public static String getAppUninstallParams(Context context, String packageName, int versionCode) {
        // Mirror of the install confirmation, using type "client.uninstallApk" with the same two
        // keys.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "client.uninstallApk");
            jsonObj.put("package", packageName);
            jsonObj.put("versionCode", versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 精选列表
     * 
     * @param context
     * @param cat
     * @param start
     * @param size
     * @param sortType
     * @return
     */
    public static String getAppListParams(Context context, int cat, int start, int size, int sortType) {
        // Sends the fixed type "app.list.featured" together with the start and size it is given.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "app.list.featured");
            jsonObj.put("start", start);
            jsonObj.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 排行
     * 
     * @param context
     * @param type
     * @param cat
     * @param period
     * @param start
     * @param size
     * @param isForCache
     * @return
     */
    public static String getAppRankingListParams(Context context, String type, String cat,
            String period, int start, int size, boolean isForCache) {
        // Ranking list: the caller chooses the type, and the category and period strings pass
        // through unchanged under "cat" and "period", followed by paging and the cache flag.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, type);
            jsonObj.put("cat", cat);
            jsonObj.put("period", period);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
            jsonObj.put("forCache", isForCache);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 资讯内容
     * 
     * @param context
     * @return
     */
    public static String getNewsContentParams(Context context, String newsUrl) {
        // The only request stamped with version "3". The article address is sent as the plain
        // string "newsUrl", without encoding beyond JSON escaping.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamaterV3(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "news.content");
            jsonObj.put("newsUrl", newsUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 评论列表
     * 
     * @param context
     * @param appId
     * @param start
     * @param size
     * @return
     */
    public static String getAppCommentV1Params(Context context, int appId, int start, int size) {
        // Comment list for one app by numeric id under "appid", stamped with version "2".
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamaterV2(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "accountcomment.list");
            jsonObj.put("appid", appId);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 
     * @param context
     * @param commentId
     * @param start
     * @param size
     * @param type 请求类型
     * @return
     */
    public static String getCommentV1ReplysParams(Context context, int commentId, int start,
            int size, String type) {
        // Reply paging uses its own key names, "replyStart" and "replySize", instead of start and
        // size, so reusing the generic keys here would change what the server reads. The caller
        // also picks the type string.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamaterV2(context, jsonObj);
            jsonObj.put(LABEL_TYPE, type);
            jsonObj.put("commentid", commentId);
            jsonObj.put("replyStart", start);
            jsonObj.put("replySize", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 
     * @param context
     * @param commentId
     * @param attitude
     * @param type
     * @return
     */
    public static String getCommentAttitudeParams(Context context, int commentId, int attitude,
            String type) {
        // Records a stance on a comment: attitude and commentId are ints, and the caller supplies
        // the type, so one builder can serve several related operations.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, type);
            jsonObj.put("attitude", attitude);
            jsonObj.put("commentid", commentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 新闻评论列表
     * 
     * @param context
     * @param newsId
     * @param start
     * @param size
     * @return
     */
    public static String getNewsCommentParams(Context context, int newsId, int start, int size) {
        // News comment list keyed by "newsid", stamped with version "2" like the app comment list.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamaterV2(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "news.accountcomment.list");
            jsonObj.put("newsid", newsId);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Event list with fixed type "activity.list" and start and size paging.
     */
    public static String getNewEventsParams(Context context, int start, int size) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "activity.list");
            jsonObj.put("start", start);
            jsonObj.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * downloadInfo must hold at least four entries. Indices 0 to 3 become the start time, pending
     * time, last-modify time and percent inside a nested "downloadInfo" object. A shorter array or
     * a null one throws an unchecked exception that the JSONException catch does not stop, so it
     * reaches the caller.
     */
    public static String getReportErrorParams(Context context, int id, int errorType,
            long reportTime, String contactInfo, String feedbackInfo, String[] downloadInfo,
            String[] netInfo, String[] versionInfo) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "app.reportBugs");
            jsonObj.put("id", id);
            jsonObj.put("errorType", errorType);
            jsonObj.put("reportTime", reportTime);
            jsonObj.put("contactInfo", contactInfo);
            jsonObj.put("feedbackInfo", feedbackInfo);

            // The nested object is put into the outer one only after its four keys are set, so a
            // failure while filling it leaves "downloadInfo" out of the body.
            JSONObject downloadInfoJsonObj = new JSONObject();
            downloadInfoJsonObj.put("downloadStartTime", downloadInfo[0]);
            downloadInfoJsonObj.put("downloadPendingTime", downloadInfo[1]);
            downloadInfoJsonObj.put("downloadLastModifyTime", downloadInfo[2]);
            downloadInfoJsonObj.put("downloadPercent", downloadInfo[3]);
            jsonObj.put("downloadInfo", downloadInfoJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 搜索
     * 
     * @param context
     * @param query
     * @return
     */
    public static String getSearchParams(Context context, String query, int indexStart, int size) {
        // Search with the query, page size and the "indexStart" offset. The GPU type from
        // GlobalUtil is added as well, as in the filtered search, app detail and show-list
        // builders.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamaterV2(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "app.list.search");
            jsonObj.put("query", query);
            jsonObj.put("size", size);
            jsonObj.put("indexStart", indexStart);
            jsonObj.put("gpuType", GlobalUtil.getGpuType(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 带过滤条件的搜索
     * 
     * @param context
     * @param sortType
     * @param fileSizeType
     * @param query 查询word
     * @param indexStart
     * @param size
     * @param searchType 搜索类型（0: market ; 其他: spider）
     * @return
     */
    public static String getSearchFilterParams(Context context, int sortType, int fileSizeType,
            String query, int indexStart, int size, int searchType) {
        // Extends the plain search body with "sortType" and a nested "filter" object. The filter
        // holds an optional byte-size band and a one-element markets array.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamaterV2(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "app.list.search");
            jsonObj.put("query", query);
            jsonObj.put("size", size);
            jsonObj.put("indexStart", indexStart);
            jsonObj.put("sortType", sortType);
            jsonObj.put("gpuType", GlobalUtil.getGpuType(context));

            JSONObject filterObj = new JSONObject();
            // Size filtering applies only when fileSizeType is above 0. Values 1 to 4 select the
            // byte bands 0–3 MiB, 3–10 MiB, 10–50 MiB and 50 MiB upward. Any other positive value,
            // such as 7, falls to default and writes minSize 0 and maxSize 0.
            if (fileSizeType > 0) {
                int minSize = 0;
                int maxSize = 0;
                switch (fileSizeType) {
                    case 1:
                        minSize = 0;
                        // 3 * 1024 * 1024 is 3,145,728 bytes. The largest product in this switch
                        // is 52,428,800, far below Integer.MAX_VALUE, so the int arithmetic cannot
                        // overflow.
                        maxSize = 3 * 1024 * 1024;
                        break;
                    case 2:
                        minSize = 3 * 1024 * 1024;
                        maxSize = 10 * 1024 * 1024;
                        break;
                    case 3:
                        minSize = 10 * 1024 * 1024;
                        maxSize = 50 * 1024 * 1024;
                        break;
                    case 4:
                        minSize = 50 * 1024 * 1024;
                        // The top band uses Integer.MAX_VALUE, 2,147,483,647 bytes, as its
                        // maxSize, the largest value an int key can carry.
                        maxSize = Integer.MAX_VALUE;
                        break;
                    default:
                        break;
                }
                filterObj.put("minSize", minSize);
                filterObj.put("maxSize", maxSize);
            }
            // The markets array always holds exactly one entry: "market" when searchType is 0, and
            // "spider" for any other value, negatives included.
            JSONArray ja = new JSONArray();
            if (searchType == 0) {
                ja.put("market");
            } else {
                ja.put("spider");
            }
            // filter is always sent, even when no size band was chosen; in that case it holds only
            // the markets array.
            filterObj.put("markets", ja);
            jsonObj.put("filter", filterObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 获取app detail by package or appId # app.detail
     * 
     * @param context
     * @param appId 没有可传 0
     * @param packagename 没有可传 null
     * @return
     */
    public static String getAppDetailParams(Context context, int appId, String packagename) {
        // Looks up one app either by id or by package, plus the GPU type, stamped with version
        // "2".
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamaterV2(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "app.detail");
            // An appId of 0 selects lookup by package name; any non-zero id wins and the package
            // name is not sent. With appId 0 and a null package name, neither key is written,
            // because put removes null values.
            if (appId == 0) {
                jsonObj.put("packagename", packagename);
            } else {
                jsonObj.put("id", appId);
            }
            jsonObj.put("gpuType", GlobalUtil.getGpuType(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * client.currentApk
     * 
     * @param context
     * @param pairs 已安装的应用列表
     * @return
     */
    public static String getInstalledAppDetailParams(Context context,
            ArrayList<Pair<String, Integer>> pairs) {
        // Sends the caller's package and version pairs as "packages". A null or empty list still
        // produces an empty array, because addJsonPackages always writes the key.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "client.currentApk");
            addJsonPackages(jsonObj, pairs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * accountcomment.add
     * 
     * @param context
     * @param rating
     * @param accountType
     * @param ticket
     * @param parentId
     * @param appId
     * @param versionCode
     * @param versionName
     * @param commentContent
     * @return
     */
    public static String getSendCommentAddAndReplyParams(Context context, int rating,
            String accountType, String ticket, int parentId, int appId, int versionCode,
            String versionName, String commentContent) {
        // Posts a new comment or a reply under a single type. parentId is written exactly as
        // given, and this method does not treat the two cases differently.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "accountcomment.add");
            jsonObj.put("accountType", accountType);
            jsonObj.put("ticket", ticket);
            jsonObj.put("parentId", parentId);
            jsonObj.put("appid", appId);
            jsonObj.put("versionCode", versionCode);
            jsonObj.put("versionName", versionName);
            jsonObj.put("commentContent", commentContent);
            // isPostWeibo is the string "false" here, whereas the news comment builder sends a
            // real JSON boolean under the same key.
            jsonObj.put("isPostWeibo", "false");
            // rating is written only when it is positive, so a rating of 0 or below leaves the
            // "rating" key out.
            if (rating > 0) {
                jsonObj.put("rating", rating);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    public static String getSendNewsCommentAddAndReplyParams(Context context, String accountType,
            String yyhTicket, int parentId, int newsId, String commentContent,
            boolean isPostWeibo, String deviceName) {
        // Unlike the app comment builder, this one sends the session ticket under "yyhTicket" and
        // isPostWeibo as a JSON boolean. deviceName is included as given.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "news.accountcomment.add");
            jsonObj.put("accountType", accountType);
            jsonObj.put("yyhTicket", yyhTicket);
            jsonObj.put("parentId", parentId);
            jsonObj.put("newsid", newsId);
            jsonObj.put("commentContent", commentContent);
            jsonObj.put("isPostWeibo", isPostWeibo);
            jsonObj.put("deviceName", deviceName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * weibo.share
     * 
     * @param context
     * @param sina_weiboTicket
     * @param appid 应用id
     * @param content 评论内容
     * @return
     */
    public static String getSendWebboShareParams(Context context, String sina_weiboTicket,
            int appid, String content) {
        // Sends the ticket under the key "sina_weiboTicket", together with the numeric app id and
        // the text under "content", using type "weibo.share".
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "weibo.share");
            jsonObj.put("sina_weiboTicket", sina_weiboTicket);
            jsonObj.put("appid", appid);
            jsonObj.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * weibo.img.share
     * 
     * @param context
     * @param sina_weiboTicket
     * @param totSpace
     * @param savedSpace
     * @param content
     * @param isFollow
     * @return
     */
    public static String getSendWeiboShareParams(Context context, String sina_weiboTicket,
            String totSpace, String savedSpace, String content, boolean isFollow) {
        // totSpace and savedSpace are strings, passed on exactly as the caller formatted them;
        // isFollow goes out as a JSON boolean.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "weibo.img.share");
            jsonObj.put("sina_weiboTicket", sina_weiboTicket);
            jsonObj.put("totSpace", totSpace);
            jsonObj.put("savedSpace", savedSpace);
            jsonObj.put("content", content);
            jsonObj.put("isFollow", isFollow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Reads the screen rectangle and formats its right edge by its bottom edge. For example, a
     * Rect of (0, 0, 1080, 1920) gives "1080x1920"; the leading empty string turns the int
     * additions into string concatenation.
     */
    private static String getResolution(Context context) {
        Rect rect = DeviceUtil.getScreenRect(context);
        return "" + rect.right + "x" + rect.bottom;
    }

    public static String getRecommendAppParams(Context context, int catId, int start, int size,
            int sortType) {
        // Apps by category: sortType goes under its own name and the category id under
        // "categoryId", with type "appbycategory".
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "appbycategory");
            jsonObj.put("start", start);
            jsonObj.put("size", size);
            jsonObj.put("sortType", sortType);
            jsonObj.put("categoryId", catId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    public static String getInstallUpdateLogParams(Context context, String eventType,
            String from_page, int category_id, int type, int periodType, int downloadAppId) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "log");
            // "time" is System.currentTimeMillis at the moment the body is built, so it records
            // when the request was assembled.
            jsonObj.put("time", System.currentTimeMillis());
            // The event nests inside "event" as {"type":eventType,"data":{...}}. Inside data,
            // "fromPage" is always present and the four int fields are optional.
            JSONObject jsonEvent = new JSONObject();
            jsonEvent.put("type", eventType);
            JSONObject jsonData = new JSONObject();
            jsonData.put("fromPage", from_page);
            // -9999 marks an absent value: each of the four ints is written only when it differs
            // from -9999. For example, downloadAppId 1203 with the other three at -9999 gives data
            // holding fromPage and downloadAppId only, while 0 is still written.
            if (downloadAppId != -9999) {
                jsonData.put("downloadAppId", downloadAppId);
            }
            if (category_id != -9999) {
                jsonData.put("categoryId", category_id);
            }
            if (type != -9999) {
                jsonData.put("rankingType", type);
            }
            if (periodType != -9999) {
                jsonData.put("periodType", periodType);
            }
            jsonEvent.put("data", jsonData);
            jsonObj.put("event", jsonEvent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Wraps an already serialized log block as the string "data" with a long sequence index.
     * getTYLogParam builds the same shape using appendBasePair.
     */
    public static String getLogParams(Context context, String data, long index) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "log.block");
            jsonObj.put("data", data);
            jsonObj.put("index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Builds one favourite action entry with no version or GUID, because getAddAllFavorites and
     * getFavoriteActions parse it back into an element of the array that getFavoriteActionParams
     * sends. It is returned as text so that entries can sit in a string queue.
     */
    public static String getJsonFavoriteAction(String action, int id, long time) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("action", action);
            jsonObj.put("id", id);
            jsonObj.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Uses a do-while loop, so the cursor must already be on a valid row: the current row is read
     * before moveToNext is tried. Column 0 supplies the id. Each entry is serialized by
     * getJsonFavoriteAction and parsed back, so the array holds objects rather than quoted
     * strings.
     */
    public static String getAddAllFavorites(Cursor cursor) {
        JSONArray jsonArray = new JSONArray();// 存放实例对象的数组
        do {
            try {
                JSONObject jsonObj = null;
                jsonObj = new JSONObject(getJsonFavoriteAction("add", cursor.getInt(0),
                        System.currentTimeMillis()));
                jsonArray.put(jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } while (cursor.moveToNext());
        return jsonArray.toString();
    }

    /**
     * Drains the queue: each poll removes one action, so a second call made right after returns
     * "[]". An entry that fails to parse as a JSON object is printed and dropped, and the
     * remaining entries are still added.
     */
    public static String getFavoriteActions(ConcurrentLinkedQueue<String> actions) {
        JSONArray jsonArray = new JSONArray();// 存放实例对象的数组
        while (!actions.isEmpty()) {
            try {
                JSONObject jsonObj = null;
                jsonObj = new JSONObject(actions.poll());
                jsonArray.put(jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    public static String getFavoriteActionParams(Context context, String ticket,
            String actionString) {
        // actionString must be JSON array text, such as the output of getFavoriteActions. If it
        // does not parse, the catch leaves the body without "actions", because that key is written
        // last.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "favourite.operation");
            jsonObj.put("ticket", ticket);
            jsonObj.put("actions", new JSONArray(actionString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    public static String getFavoriteListParams(Context context, String ticket) {
        // Requests the favourite list for the session ticket, using type "favourite.list".
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "favourite.list");
            jsonObj.put("ticket", ticket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 喜欢的应用列表
     * 
     * @param context
     * @param ticket
     * @param start
     * @param size
     * @param accountType
     * @return
     */
    public static String getFavoriteAppsListParams(Context context, String ticket, int start,
            int size, String accountType) {
        // The account type goes under the lower-case key "accounttype" here, while the news and
        // comment-add builders use "accountType"; the server sees these as different names.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "like.apps.list");
            jsonObj.put("ticket", ticket);
            jsonObj.put("accounttype", accountType);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * get the like(喜欢) list of a user by userId
     * 
     * @param context
     * @param visitorUserId 访问者的userId
     * @param hostUserId 被访问者的userId
     * @param start
     * @param size
     * @param accountType
     * @return
     */
    public static String getFavoriteAppsListParams(Context context, long visitorUserId,
            long hostUserId, int start, int size, String accountType) {
        // Visitor and host ids are longs sent as numbers. myuserid is the visitor and userid is
        // the host, the same pairing as in getSubscribeNewsListByUseridParams.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "like.apps.list.byuserid");
            jsonObj.put("myuserid", visitorUserId);
            jsonObj.put("userid", hostUserId);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
            jsonObj.put("accounttype", accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Builds one install-record entry: always the action "add", with the package, the version
     * string and the install time in milliseconds. Like the favourite entries, it carries no
     * version or GUID stamp.
     */
    public static String getJsonInstallRecordAction(String packageName, String version,
            long installTime) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("action", "add");
            jsonObj.put("package", packageName);
            jsonObj.put("version", version);
            jsonObj.put("installTime", installTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    public static String getInstallRecordActionParams(Context context, String ticket,
            String actionString, String accounttype) {
        // actionString must parse as a JSON array. "actions" is written last, so a parse failure
        // drops only that key and keeps the ticket and accounttype.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "install.operation");
            jsonObj.put("ticket", ticket);
            jsonObj.put("accounttype", accounttype);
            jsonObj.put("actions", new JSONArray(actionString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    public static String getInstallRecordListParams(Context context, String ticket,
            String accounttype) {
        // Install-record list for the session ticket and account type.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "install.list");
            jsonObj.put("ticket", ticket);
            jsonObj.put("accounttype", accounttype);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * account.getCaptcha
     * 
     * @param context
     * @param captcha_type
     * @param login
     * @param nickname
     * @return
     */
    public static String getCaptchaparams(Context context, String captcha_type, String login,
            String nickname) {
        // Requests a captcha for a login and nickname; captcha_type keeps its own name as the key.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.getCaptcha");
            jsonObj.put("login", login);
            jsonObj.put("nickname", nickname);
            jsonObj.put("captcha_type", captcha_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * account.phoneEmailRegister
     * 
     * @param context
     * @param captcha_type
     * @param login
     * @param nickname
     * @param password
     * @param captcha
     * @return
     */
    public static String getRegisterParams(Context context, String captcha_type, String login,
            String nickname, String password, String captcha) {
        // The captcha kind passed in is sent again as "register_type", and the password goes into
        // the body as given.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.phoneEmailRegister");
            jsonObj.put("login", login);
            jsonObj.put("nickname", nickname);
            jsonObj.put("password", password);
            jsonObj.put("captcha", captcha);
            jsonObj.put("register_type", captcha_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * account.login
     * 
     * @param context
     * @param login
     * @param password
     * @return
     */
    public static String getLoginParams(Context context, String login, String password) {
        // Password login: login name and password under type "account.login", stamped with version
        // "1".
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.login");
            jsonObj.put("login", login);
            jsonObj.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * account.syncGexinId
     * 
     * @param context
     * @param client_id
     * @param ticket
     * @return
     */
    public static String getGexinSyncParams(Context context, String client_id, String ticket) {
        // Links a push client id to the session: client_id goes under its own key, next to the
        // ticket.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.syncGexinId");
            jsonObj.put("client_id", client_id);
            jsonObj.put("ticket", ticket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * account.deleteGexinId
     * 
     * @param context
     * @param ticket
     * @return
     */
    public static String getGexinDeleteParams(Context context, String ticket) {
        // Removes the push client id linked to the session; only the ticket is sent.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.deleteGexinId");
            jsonObj.put("ticket", ticket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * account.weibologin
     * 
     * @param context
     * @param access_token
     * @param expirein
     * @return
     */
    public static String getSinaWeiboLoginParams(Context context, String access_token,
            long expirein) {
        // The long expirein is sent as a number next to the access token, under type
        // "account.weibologin".
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.weibologin");
            jsonObj.put("access_token", access_token);
            jsonObj.put("expirein", expirein);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * account.changeNickname
     * 
     * @param context
     * @param ticket
     * @param nickname
     * @return
     */
    public static String getChangeNicknameParams(Context context, String ticket, String nickname) {
        // Renames the account: the ticket identifies the session and nickname carries the new
        // name.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.changeNickname");
            jsonObj.put("ticket", ticket);
            jsonObj.put("nickname", nickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * refresh userinfo account.getAccountInfo
     * 
     * @param context
     * @param ticket
     * @return
     */
    public static String getAccountInfoParams(Context context, String ticket) {
        // Account info for the current session, located by ticket.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.getAccountInfo");
            jsonObj.put("ticket", ticket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 按用户id获取userinfo
     * 
     * @param context
     * @param userId
     * @return
     */
    public static String getAccountInfoParams(Context context, long userId) {
        // The long overload is chosen by argument type. It looks an account up by numeric user id
        // under a different type and needs no ticket.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.userinfo.byuserid");
            jsonObj.put("userid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * get the contact of the account account.checkemailphoneexist
     * 
     * @param context
     * @param ticket
     * @return
     */
    public static String getAccountContactParamsByTicket(Context context, String ticket) {
        // Asks for the contact details bound to the ticket's account.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.checkemailphoneexist");
            jsonObj.put("ticket", ticket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * get the email or phone of the account account.emailphone_bindcheck
     * 
     * @param context
     * @param login
     * @return
     */
    public static String getAccountContactParamsByUserId(Context context, String login) {
        // Same purpose, but the account is named by its login string instead of a ticket.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.emailphone_bindcheck");
            jsonObj.put("login", login);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * check whether you like the app or not
     * 
     * @param context
     * @param ticket
     * @param packagename
     * @param accountType
     * @return
     */
    public static String checkLikeState(Context context, String ticket, String packagename,
            String accountType) {
        // Builds the body for "like.check_if_app_liked", keyed by package name together with
        // ticket and accounttype; nothing is checked locally.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "like.check_if_app_liked");
            jsonObj.put("ticket", ticket);
            jsonObj.put("accounttype", accountType);
            jsonObj.put("packagename", packagename);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 喜欢/取消喜欢应用
     * 
     * @param context
     * @param ticket
     * @param packageName
     * @param actiontype
     * @param accountType
     * @return
     */
    public static String getReqLikeParams(Context context, String ticket, String packageName,
            int actiontype, String accountType) {
        // One type string serves both directions, and actiontype carries the choice as an int.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "like.app");
            jsonObj.put("ticket", ticket);
            jsonObj.put("packagename", packageName);
            jsonObj.put("actiontype", actiontype);
            jsonObj.put("accounttype", accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    public static String getRequestMyCommentsParams(Context context, int commentType,
            String ticket, String accountType, int start, int size) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "accountcomment.list.byuser");
            // commentType is optional: a value of 0 or below omits "commenttype". The count
            // builder below applies the same rule, so the list and its count match.
            if (commentType > 0) {
                jsonObj.put("commenttype", commentType);
            }
            jsonObj.put("ticket", ticket);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
            jsonObj.put("accounttype", accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * get list of the someone's comments
     * 
     * @param context
     * @param accountType
     * @param userId
     * @param start
     * @param size
     * @return
     */
    public static String getRequestCommentsParams(Context context, String accountType, long userId,
            int start, int size) {
        // Comment list for any user by long id. No ticket is sent, so no session is needed.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "accountcomment.list.byuserid");

            jsonObj.put("userid", userId);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
            jsonObj.put("accounttype", accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    public static String getMyCommentsCountParams(int commentType, String accountType,
            Context context, String ticket) {
        // The parameter order differs from its siblings: commentType and accountType come before
        // the Context, so callers must not copy the argument order from another builder.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "accountcomment.byuser.count");
            if (commentType > 0) {
                jsonObj.put("commenttype", commentType);
            }
            jsonObj.put("ticket", ticket);
            jsonObj.put("accounttype", accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * get the comment count of someone
     * 
     * @param context
     * @param accountType
     * @param userId
     * @return
     */
    public static String getCommentsCountParams(Context context, String accountType, long userId) {
        // Comment count for a user given by long id, with the account type.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "accountcomment.byuserid.count");
            jsonObj.put("userid", userId);
            jsonObj.put("accounttype", accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * get the count of the comments that reply to me
     * 
     * @param context
     * @param accountType
     * @param ticket
     * @return
     */
    public static String getReplyMeCountParams(Context context, String accountType, String ticket) {
        // Count of replies to the session's comments, identified by ticket.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "accountcomment.replyme.count");
            jsonObj.put("ticket", ticket);
            jsonObj.put("accounttype", accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * get the list of the comments that reply to me
     * 
     * @param context
     * @param ticket
     * @param accountType
     * @param start
     * @param size
     * @return
     */
    public static String getRequestReplyMeParams(Context context, String ticket,
            String accountType, int start, int size) {
        // Paged list of replies to the session's comments.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "accountcomment.replyme");
            jsonObj.put("ticket", ticket);
            jsonObj.put("start", start);
            jsonObj.put("size", size);
            jsonObj.put("accounttype", accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * get unread message count
     * 
     * @param context
     * @param accountType
     * @param ticket
     * @return
     */
    public static String getUnreadReplyMeCountParams(Context context, String accountType,
            String ticket) {
        // Unread reply count for the session, using type "accountcomment.unReadReplymeCount".
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "accountcomment.unReadReplymeCount");
            jsonObj.put("ticket", ticket);
            jsonObj.put("accounttype", accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * change password account.changepassword
     * 
     * @param context
     * @param ticket
     * @param oldpassword
     * @param newpassword
     * @return
     */
    public static String getResetPasswordParams(Context context, String ticket,
            String oldpassword, String newpassword) {
        // Password change: the old and new passwords are sent as given alongside the ticket.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.changepassword");
            jsonObj.put("ticket", ticket);
            jsonObj.put("oldpassword", oldpassword);
            jsonObj.put("newpassword", newpassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 找回密码 account.post_passwdrecover_url
     * 
     * @param context
     * @param login
     * @param client_type
     * @return
     */
    public static String getRequestNewPswParams(Context context, String login, String client_type) {
        // client_type goes under the key "access", not under its own name.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.post_passwdrecover_url");
            jsonObj.put("login", login);
            jsonObj.put("access", client_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * report report.illegalApp
     * 
     * @param context
     * @param pkg
     * @param versionCode
     * @param signature
     * @param phone_type
     * @param illegal_type
     * @param description
     * @param contact_info
     * @param file_is_deleted
     * @return
     */
    public static String getReport(Context context, String pkg, String versionCode,
            String signature, String phone_type, String illegal_type, String description,
            String contact_info, String file_is_deleted) {

        // Several arguments are renamed on the way out: versionCode becomes "version", phone_type
        // becomes "phoneType", illegal_type becomes "reason", contact_info becomes "contact" and
        // file_is_deleted becomes "apkStatus". All of them are strings.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "report.illegalApp");
            jsonObj.put("package", pkg);
            jsonObj.put("version", versionCode);
            jsonObj.put("signature", signature);
            jsonObj.put("phoneType", phone_type);
            jsonObj.put("reason", illegal_type);
            jsonObj.put("description", description);
            jsonObj.put("contact", contact_info);
            jsonObj.put("apkStatus", file_is_deleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    public static String getNumParams(Context context, String type, String ticket,
            String accountType) {
        // Generic count request for the signed-in user: the caller names the type and identifies
        // the user by ticket.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, type);
            jsonObj.put("ticket", ticket);
            jsonObj.put("accounttype", accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    public static String getUgcNumParams(Context context, String type, long userId,
            String accountType) {
        // Same as getNumParams, except the user is identified by a long id instead of a ticket.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, type);
            jsonObj.put("userid", userId);
            jsonObj.put("accounttype", accountType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * @param context
     * @param showPlace 状态类型
     * @param distictID 推广id
     * @param version 版本
     * @param start 起始序号
     * @param size 个数
     * @param isForCache 是否缓存首屏
     * @return
     */
    public static String getAppShowListParams(Context context, String showPlace, int distictID,
            int version, int start, int size, boolean isForCache) {
        // Placement and paging go in a nested "params" object with the keys showPlace, distinctId,
        // version, indexStart and size, while forCache and gpuType stay at the top level.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamaterV2(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "showlist");
            JSONObject paramas = new JSONObject();
            paramas.put("showPlace", showPlace);
            paramas.put("distinctId", distictID);
            paramas.put("version", version);
            paramas.put("indexStart", start);
            paramas.put("size", size);
            // The nested object is attached only after it is filled, so a JSONException inside it
            // leaves both "params" and the later top-level keys out.
            jsonObj.put("params", paramas);
            jsonObj.put("forCache", isForCache);
            jsonObj.put("gpuType", GlobalUtil.getGpuType(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * guess
     * 
     * @param context
     * @param pairs
     * @param size
     * @return
     */
    public static String getAppGuessListParams(Context context,
            ArrayList<Pair<String, Integer>> pairs, int size) {
        // Guess list: a count plus the installed package pairs, which addJsonPackages turns into
        // the "packages" array.
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "app.list.guess");
            jsonObj.put("size", size);
            addJsonPackages(jsonObj, pairs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Always writes "packages", even as [] for a null or empty list. Each pair becomes
     * {"package":first,"versionCode":second}, and a null first or second drops that key from its
     * own entry. A JSONException here passes up to the calling builder's catch.
     */
    private static void addJsonPackages(JSONObject jsonObj, ArrayList<Pair<String, Integer>> pairs)
            throws JSONException {

        JSONArray ja = new JSONArray();

        if (null != pairs && pairs.size() > 0) {
            int n = pairs.size();
            for (int i = 0; i < n; i++) {
                Pair<String, Integer> pair = pairs.get(i);
                JSONObject packageJson = new JSONObject();
                packageJson.put("package", pair.first);
                packageJson.put("versionCode", pair.second);
                ja.put(packageJson);
            }
        }
        jsonObj.put("packages", ja);
    }

    /**
     * 资讯阅读记录
     * 
     * @param urlList
     * @return
     */
    public static String getNewReadRecordParams(HashMap<String, String> urlList) {
        // Writes no version, GUID or type, only "content". Each map entry becomes
        // {"url":key,"status":value}, and HashMap iteration order is unspecified, so the array
        // order need not match insertion. An empty map gives {"content":[]}, and a null map throws
        // NullPointerException to the caller.
        JSONObject jsonObj = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject ob;
        int i = 0;
        try {
            for (Iterator<Map.Entry<String, String>> iter = urlList.entrySet().iterator(); iter
                    .hasNext();) {
                ob = new JSONObject();
                Map.Entry<String, String> entry = iter.next();
                ob.put("url", entry.getKey());
                ob.put("status", entry.getValue());
                // i always equals the array's current length, so put(i, ob) appends exactly as
                // put(ob) would.
                array.put(i, ob);
                i++;
            }
            jsonObj.put("content", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 订阅/取消订阅资讯
     * 
     * @param context
     * @param type
     * @param accountType
     * @param ticket
     * @param componentId
     * @param isPostWeibo
     * @param clientId
     * @return
     */
    public static String getNewsSubscribeAndUnsubscribeParams(Context context, String type,
            String accountType, String ticket, int componentId, boolean isPostWeibo,
            String clientId) {
        // One builder serves both subscribe and unsubscribe, with the caller supplying the type.
        // componentId is sent as "newsid" and clientId as "clientid".
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, type);
            jsonObj.put("accountType", accountType);
            jsonObj.put("ticket", ticket);
            jsonObj.put("newsid", componentId);
            jsonObj.put("isPostWeibo", isPostWeibo);
            jsonObj.put("clientid", clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 是否已订阅资讯
     * 
     * @param context
     * @param accountType
     * @param ticket
     * @param componentId
     * @return
     */
    public static String getNewsIsSubscribeParams(Context context, String accountType,
            String ticket, int componentId) {
        // Asks whether the session is subscribed to one news item, keyed by "newsid".
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "news.check.if_subscribe");
            jsonObj.put("accountType", accountType);
            jsonObj.put("ticket", ticket);
            jsonObj.put("newsid", componentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Second stamping helper, used by the TY builders. Its argument order is reversed from
     * appendBasicParamater (object first, then context), and it stores apiVer as the number 1
     * rather than a string.
     */
    private static void appendBasePair(JSONObject o, Context context) throws JSONException {
        o.put("apiVer", 1);
        o.put("guid", GlobalUtil.getUUIDString(context));
    }

    // 得到TY应用的分类列表
    public static String getTYCategoryContent(Context context) {
        // Category list with the fixed subType "category". Unlike getAppCategoryParams, it sends
        // no isNew, ver or forCache keys.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("type", "category.list");
            o.put("subType", "category");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY应用的推荐列表
    public static String getTYRecommendList(Context context, int start, int size) {
        // Featured list for TY, with start and size.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("start", start);
            o.put("size", size);
            o.put("type", "app.list.featured");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到插入的专题列表
    public static String getInnerTopicList(Context context) {
        // Carries only the stamp and the type "topic.applist.insert".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("type", "topic.applist.insert");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到插入的游戏专题列表
    public static String getGameTopicList(Context context) {
        // appNum is fixed at 4 for every call.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("type", "topicgame.applist.insert");
            o.put("appNum", 4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到所有的专题的列表
    public static String getAllTopicList(Context context, int start, int size) {
        // Paged history of all topics.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("start", start);
            o.put("size", size);
            o.put("type", "topic.list.history");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 获取我的礼包列表
    public static String getMyGiftBagsList(Context context, Account account, int start, int size) {
        // account and its getAccountInfo() result must both be non-null here. Unlike the other
        // gift builders, this one has no null branch, so a null account throws
        // NullPointerException past the JSONException catch.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("start", start);
            o.put("size", size);
            o.put("type", "app.list.mygift");
            o.put("uid", account.getAccountInfo().uid);
            o.put("tyid", account.getTYID());
            o.put("token", account.getTYToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 获取全部礼包列表
    public static String getAllGiftBagsList(Context context, Account account, int start, int size) {
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("start", start);
            o.put("size", size);
            o.put("type", "app.list.gift");
            // For a guest the three keys are put with null, which Android's JSONObject.put treats
            // as removal, so the body simply lacks uid, tyid and token.
            if (account == null) {
                o.put("uid", null);
                o.put("tyid", null);
                o.put("token", null);
            } else {
                o.put("uid", account.getAccountInfo().uid);
                o.put("tyid", account.getTYID());
                o.put("token", account.getTYToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 获取某个应用的礼包列表
    public static String getPackageGiftBagsList(Context context, Account account, Asset appInfo) {
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("type", "app.info.gift");
            // appInfo must be non-null, because its pkgName is read before the account check. A
            // null pkgName only leaves "package" out.
            o.put("package", appInfo.pkgName);
            if (account == null) {
                o.put("uid", null);
                o.put("tyid", null);
                o.put("token", null);
            } else {
                o.put("uid", account.getAccountInfo().uid);
                o.put("tyid", account.getTYID());
                o.put("token", account.getTYToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 领取礼包
    public static String drawGiftBag(Context context, Account account, String giftId,
            String packageName) {
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("type", "app.list.getgift");
            // giftId must be decimal integer text. Integer.parseInt throws NumberFormatException
            // for input such as "12a", and this catch does not handle it; "0042" parses to 42.
            o.put("giftid", Integer.parseInt(giftId));
            o.put("package", packageName);
            if (account == null) {
                o.put("uid", null);
                o.put("tyid", null);
                o.put("token", null);
            } else {
                o.put("uid", account.getAccountInfo().uid);
                o.put("tyid", account.getTYID());
                o.put("token", account.getTYToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY游戏的列表
    public static String getTYGameList(Context context, int start, int size) {
        // Paged TY game list, using type "app.list.tygame".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("start", start);
            o.put("size", size);
            o.put("type", "app.list.tygame");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY热门App的列表
    public static String getTYHotAPPList(Context context, int start, int size) {
        // Monthly ranking: period is always "month", and no category is sent, unlike
        // getNewTYHotAPPList.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("start", start);
            o.put("size", size);
            o.put("type", "app.list.rank");
            o.put("period", "month");
            o.put("start", start);
            o.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到应用详情（根据包名）
    public static String getTYAppDetailParams(Context mContext, int applicationId,
            String packageName) {
        // Looks an app up by package name under "packagename", with type "app.detail".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "app.detail");
            o.put("packagename", packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到应用详情页的推荐列表
    public static String getTYAppDetailRecommandParams(Context mContext, int catID,
            String pakageName) {
        // Always asks for four items. The package key here is camel-case "packageName", unlike
        // "packagename" in the detail requests.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "app.list.recommended");
            o.put("packageName", pakageName);
            o.put("categoryId", catID);
            o.put("size", 4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is serialized twice, once for the verbose log and once for the return value,
        // and both give the same text.
        Log.v("JsonParamsDebug", "DetailRecommandParams=" + o.toString());
        return o.toString();
    }

    // 得到TYBanner的列表
    public static String getTYBannerList(Context mContext, int start, int size) {
        // Paged banner list, using type "app.list.banner".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "app.list.banner");
            o.put("start", start);
            o.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY专题Banner的列表
    public static String getTYTopicBannerList(Context mContext, int start, int size) {
        // Paged topic banner list, using type "app.list.tybanner".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "app.list.tybanner");
            o.put("start", start);
            o.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到GameBanner的列表
    public static String getTYGameBannerList(Context mContext, int start, int size) {
        // Paged game banner list, using type "app.list.tygamebanner".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "app.list.tygamebanner");
            o.put("start", start);
            o.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY专题的列表
    public static String getTYTopicList(Context mContext) {
        // Carries only the stamp and the type "app.list.topic".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "app.list.topic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY专题的详情
    public static String getTYTopicDetail(Context mContext, int topickId) {
        // The topic id goes under "id", with type "app.detail.topic".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "app.detail.topic");
            o.put("id", topickId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY游戏专题的详情
    public static String getTYGameTopicDetail(Context mContext, int topickId) {
        // Same shape as the topic detail, but with type "app.detail.topicgame".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "app.detail.topicgame");
            o.put("id", topickId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY分类下的列表
    public static String getTYCategoryAppList(Context mContext, int start, int size, int categoryId) {
        // sort is always "default", and the category id goes under "id" after the paging keys.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "app.list.category");
            o.put("sort", "default");
            o.put("start", start);
            o.put("size", size);
            o.put("id", categoryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v("JsonParamsDebug", "getTYCategoryAppList_o.toString()=" + o.toString());
        return o.toString();
    }

    // 得到TY热门搜索的列表
    public static String getTYSearchHotKeywords(Context mContext, int start, int size) {
        // Carries only the stamp and the type "app.hotSearchWords.new".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "app.hotSearchWords.new");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY应用的评论列表
    public static String getTYAPPCommentsForPackage(Context mContext, int start, int size,
            String pkgName) {
        // Comments for one package, under the camel-case key "packageName".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "accountcomment.list");
            o.put("start", start);
            o.put("size", size);
            o.put("packageName", pkgName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v("JsonParamsDebug", "o.toString()=" + o.toString());
        return o.toString();
    }

    // 得到TY推荐APK下载的URL参数
    public static String getTYApkUrlParams(Context mContext, String pkgName) {
        // Builds the same body as getTYAppDetailParams, type "app.detail" keyed by "packagename",
        // so both give identical text for the same package.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "app.detail");
            o.put("packagename", pkgName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY评论的参数
    public static String SendTYCommentParams(Context mContext, String pkgName,
            String commentContent, int scoreLevel, String tyid, int appversionCode) {
        // Adds the device model as "phonetype" and this client's version name as "selfversion" to
        // the comment. score is the caller's int, with no range check here.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "accountcomment.add.score");
            o.put("packagename", pkgName);
            o.put("phonetype", DeviceUtil.getDeviceModel());
            o.put("commentContent", commentContent);
            o.put("score", scoreLevel);
            o.put("tyid", tyid);
            o.put("appversion", appversionCode);
            o.put("selfversion", PackageInfoUtil.getSelfVersionName(mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY日志记录的参数
    public static String getTYLogParam(Context mContext, String tylogString, long index) {
        // Logged at error level on every call, and the log line includes the whole data block.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "log.block");
            o.put("data", tylogString);
            o.put("index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("JsonParamsLog", o.toString());
        return o.toString();
    }

    public static String getTYSessionParam(Context mContext) {
        // A slimmer launch profile than getCreateSessionParams: it has no IMEI, IMSI, channel,
        // Android id, serial, ABIs, MAC, MD5 or isFirst, and its apiVer is numeric.
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "client.launch");
            o.put("hardware", DeviceUtil.getDeviceModel());
            o.put("sdkVersion", DeviceUtil.getSDKVersionInt());
            o.put("resolution", getResolution(mContext));
            o.put("clientVersionCode", PackageInfoUtil.getSelfVersionCode(mContext));
            o.put("ipAddress", NetworkUtil.getLocalIpAddress());
            o.put("dpi", DeviceUtil.getScreenDensityDpi(mContext));
            // Same rule as the market launch request: exactly three entries fill the network keys,
            // and anything else writes three empty strings.
            String[] netInfo = NetworkUtil.getNetWorkInfo(mContext);
            if (null != netInfo && netInfo.length == 3) {
                o.put("networkType", netInfo[0]);
                o.put("networkExtraInfo", netInfo[1]);
                o.put("networkSubType", netInfo[2]);
            } else {
                o.put("networkType", "");
                o.put("networkExtraInfo", "");
                o.put("networkSubType", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * 排行
     */
    public static String getNewTYHotAPPList(Context context, String cat, int start, int size) {
        // Monthly ranking like getTYHotAPPList, with the caller's category string added under
        // "cat".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, context);
            o.put("start", start);
            o.put("size", size);
            o.put("type", "app.list.rank");
            o.put("period", "month");
            o.put("start", start);
            o.put("size", size);
            o.put("cat", cat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Stamped with the string "1" like the market login, and reuses the type "account.login". It
     * sends uid, login type, token, nickname and the IMEI in place of a password.
     */
    public static String getTYLoginParams(Context context,
                                          String accessToken, String type, String uid, String nick) {
        JSONObject jsonObj = new JSONObject();
        try {
            appendBasicParamater(context, jsonObj);
            jsonObj.put(LABEL_TYPE, "account.login");
            jsonObj.put("uid", uid);
            jsonObj.put("logintype", type);
            jsonObj.put("token", accessToken);
            jsonObj.put("nickName", nick);
            jsonObj.put("imei", DeviceUtil.getIMEI(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Stamped by hand without a GUID. maxid is what MessageUtil.getCursorMaxId returns for
     * argument 1, the same call that fills "smaxid" in getTYNewsCountParams.
     */
    public static String getTYInboxParams(Context context) {
        JSONObject o = new JSONObject();

        try {
            o.put(LABEL_API_VERSION, "1");
            o.put("type", "account.notice.systemnew");
            o.put("maxid", MessageUtil.getCursorMaxId(context, 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * maxid comes from getCursorMaxId with argument 2, matching "pmaxid" in the count request,
     * while tyid, uid and token identify the account.
     */
    public static String getTYPersonalMsgParams(Context context, String
            token, String uid, String id) {
        JSONObject o = new JSONObject();

        try {
            o.put(LABEL_API_VERSION, "1");
            o.put("type", "account.notice.private");
            o.put("tyid", id);
            o.put("uid", uid);
            o.put("token", token);
            o.put("maxid", MessageUtil.getCursorMaxId(context, 2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Joins the default-zone calendar fields as year-month-day, a space, then the hour followed by
     * ":00:00". The fields are not zero-padded, so hour 9 appears as "9:00:00".
     */
    private static String getCurrentTime() {
        Calendar c = Calendar.getInstance();

        return new StringBuilder().append(c.get(Calendar.YEAR))
                .append("-").append(c.get(Calendar.MONTH)).append("-")
                .append(c.get(Calendar.DAY_OF_MONTH)).append(" ")
                .append(c.get(Calendar.HOUR_OF_DAY)).append(":00:00").toString();
    }

    /**
     * Asks for both counts in one request, passing arguments 1 and 2 for smaxid and pmaxid, the
     * same arguments the inbox and personal-message builders use.
     */
    public static String getTYNewsCountParams(Context context, String
            token, String uid, String tyid) {
        JSONObject o = new JSONObject();

        try {
            o.put(LABEL_API_VERSION, "1");
            o.put("type", "account.notice.count");
            o.put("tyid", tyid);
            o.put("uid", uid);
            o.put("token", token);
            o.put("smaxid", MessageUtil.getCursorMaxId(context, 1));
            o.put("pmaxid", MessageUtil.getCursorMaxId(context, 2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * 返回下载状态的日志
     *
     *
     * log.add
     *
     * @param state
     *            下载状态
     */
    public static String getDownloadStateLog(Context context, String
            packageName, String versioncode, String uid, String
            tyid, int state, String actioncode, String actionid,
            String mkid) {
        // apiVer here is this client's own version code rather than a fixed protocol number.
        // versioncode, actioncode, actionid and mkid are strings passed through unchanged, and
        // state is an int.
        JSONObject o = new JSONObject();
        try {
            o.put("apiVer", PackageInfoUtil.getSelfVersionCode(context));
            o.put("guid", GlobalUtil.getUUIDString(context));
            o.put("type", "log.add");
            o.put("tyid", tyid);
            o.put("uid", uid);
            o.put("package", packageName);
            o.put("phonetype", DeviceUtil.getDeviceModel());
            o.put("versioncode", versioncode);
            o.put("state", state);
            o.put("imei", DeviceUtil.getIMEI(context));
            o.put("actioncode", actioncode);// 行为代码
            o.put("actionid", actionid);// 行为ID
            o.put("mkid", mkid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * 站内已读信息上传
     *
     *
     * notice.private.callback
     *
     * @param id
     *            已读信息的id
     */
    public static String getInboxReadedParams(Context context, int id) {
        // No GUID is sent; the body carries only the read message's int id under "id".
        JSONObject o = new JSONObject();
        try {
            o.put(LABEL_API_VERSION, "1");
            o.put("type", "notice.private.callback");
            o.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    // 得到TY活动推荐APK列表
    public static String getTYActivityAppsParam(Context mContext) {
        // Carries only the stamp and the type "marking.active".
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "marking.active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Latest activity for the user whose uid is given.
     */
    public static String getTYActivityInfoParam(Context mContext, String uid) {
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "marking.last");
            o.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * The int activity id goes under "mkid", the same key name the download-state log uses.
     */
    public static String getTYActivityDetailParam(Context mContext, int tyactivityId, String uid) {
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "marking.one");
            o.put("uid", uid);
            o.put("mkid", tyactivityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * startIndex and perCount are sent as "start" and "size".
     */
    public static String getTYActivityAllParam(Context mContext, String uid, int startIndex, int perCount) {
        JSONObject o = new JSONObject();
        try {
            appendBasePair(o, mContext);
            o.put("type", "marking.list");
            o.put("uid", uid);
            o.put("start", startIndex);
            o.put("size", perCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

}
