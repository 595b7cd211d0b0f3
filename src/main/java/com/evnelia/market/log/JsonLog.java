/*
 * Builds analytics events for a market app as JSON strings, one public static method per event.
 * Every event starts from a base object that LogUtil stamps with time and version, plus a channel
 * tag when a Context is passed. A category key then marks the kind of event: "a" holds the action
 * name for user actions, "d" holds the serialized page for displayed content, and "i" holds the
 * event name for background info such as downloads and network changes. Extra fields are chained
 * through LogUtil.addTag, with each result reassigned or returned, and the finished object is
 * turned into text with toString. The class keeps no fields, so the methods can be called in any
 * order and from any caller.
 */
package com.evnelia.market.log;

import android.content.Context;

import com.evnelia.market.util.DateUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JsonLog {

    /**
     * Context-free base with time and version but no channel tag; in this file it is reached only
     * through the launch log, which supplies its channel as a parameter instead.
     */
    private static JSONObject getBasicLog() {
        return LogUtil.addVersion(LogUtil.addTime(new JSONObject()));
    }

    /**
     * Same base as the Context-free overload, with LogUtil.addChannel applied last using the
     * Context; every builder that takes a Context starts here.
     */
    private static JSONObject getBasicLog(Context context) {
        return LogUtil.addChannel(LogUtil.addVersion(LogUtil.addTime(new JSONObject())), context);
    }

    /**
     * Action events store their action name under key "a"; being protected, these two overloads
     * are also open to subclasses and same-package classes for building further actions on the
     * same base.
     */
    protected static JSONObject getBasicActionLog(String action, Context context) {
        return LogUtil.addTag(getBasicLog(context), "a", action);
    }

    protected static JSONObject getBasicActionLog(String action) {
        return LogUtil.addTag(getBasicLog(), "a", action);
    }

    /**
     * Display event for a range of shown items: the page's JSON form goes under "d", then "type",
     * "start", "size" and the item list, added in that order. The raw List parameter is what lets
     * both the Integer ID lists and the String hotword list pass through. Numbers are stored as
     * given, so start 20 and size 10 appear as 20 and 10.
     */
    private static JSONObject getBasicDisplayLog(Page page, String type, int start, int size, List list, Context context) {
        JSONObject log = getBasicLog(context);
        log = LogUtil.addTag(LogUtil.addTag(log, "d", page.toJson()), "type", type);
        log = LogUtil.addTag(log, "start", start);
        log = LogUtil.addTag(LogUtil.addTag(log, "size", size), "list", list);
        return log;
    }

    /**
     * Single-item display variant that records an "id" instead of a start, size and list; in this
     * file only notifications use it.
     */
    private static JSONObject getBasicDisplayLog(Page page, String type, String id, Context context) {
        JSONObject log = getBasicLog(context);
        log = LogUtil.addTag(LogUtil.addTag(LogUtil.addTag(log, "d", page.toJson()), "type", type), "id", id);
        return log;
    }

    /**
     * Info events put their name under "i" instead of "a", which keeps background events apart
     * from user actions.
     */
    private static JSONObject getBasicInfoLog(String info, Context context) {
        JSONObject log = getBasicLog(context);
        log = LogUtil.addTag(log, "i", info);
        return log;
    }

    /**
     * Copies every map entry into an "exit" action log as its own top-level tag, in the key-set
     * iteration order; values reach addTag as plain Objects. The map must be non-null because
     * keySet is called on it directly.
     */
    public static String getDeviceStatus(Map<String, Object> map, Context context) {
        JSONObject log = getBasicActionLog("exit", context);
        for (String keyStr : map.keySet()) {
            log = LogUtil.addTag(log, keyStr, map.get(keyStr));
        }
        return log.toString();
    }

    /**
     * The launch event uses the Context-free base, so "channel" comes from the parameter rather
     * than from LogUtil.addChannel. offline is a boxed Integer, so a null can reach addTag here.
     */
    public static String getActionLaunchLog(int androidVersion, String resolution, String hardware, int clientVersionCode,
                                            String deviceID, String networkType, String networkExtraInfo, String networkSubType, String androidID, String serialNumber, String ipAddress, String channel, String IMSI, int dpi, String abi, Integer offline, String launchFrom) {

        JSONObject log = getBasicActionLog("launch");
        log = LogUtil.addTag(log, "hardware", hardware);
        log = LogUtil.addTag(LogUtil.addTag(log, "sdkVersion", androidVersion), "resolution", resolution);
        log = LogUtil.addTag(log, "dpi", dpi);
        log = LogUtil.addTag(LogUtil.addTag(LogUtil.addTag(log, "clientVersionCode", clientVersionCode), "channel", channel), "deviceId", deviceID);
        // Nested calls run innermost first, so "IMSI" is added first and "serialNumber" last.
        log = LogUtil.addTag(LogUtil.addTag(LogUtil.addTag(LogUtil.addTag(LogUtil.addTag(LogUtil.addTag(LogUtil.addTag(log, "IMSI", IMSI), "networkType", networkType), "networkSubType", networkSubType), "networkExtraInfo", networkExtraInfo), "ipAddress", ipAddress), "androidId", androidID), "serialNumber", serialNumber);
        log = LogUtil.addTag(log, "abi", abi);
        log = LogUtil.addTag(log, "offline", offline);
        log = LogUtil.addTag(log, "launchFrom", launchFrom);
        return log.toString();
    }


    /**
     * Exit action with the triggering button stored under "button".
     */
    public static String getActionExitLog(String button, Context context) {
        JSONObject log = getBasicActionLog("exit", context);
        return LogUtil.addTag(log, "button", button).toString();
    }

    public static String getActionTabClickLog(int index, Context context) {
        JSONObject log = getBasicActionLog("tabClick", context);
        return LogUtil.addTag(log, "index", index).toString();
    }

    /**
     * Second-level tab click; the module name goes under "name" here, whereas list clicks store it
     * under "module".
     */
    public static String getActionTab2ClickLog(String moudle, int index, Context context) {
        JSONObject log = getBasicActionLog("tab2Click", context);
        log = LogUtil.addTag(log, "name", moudle);
        return LogUtil.addTag(log, "index", index).toString();
    }

    /**
     * List item click: the page via LogUtil.addPage, then module, position in the list and the
     * numeric app ID under "applicationId".
     */
    public static String getActionListClickLog(Page page, String moudle, int index, int appID, Context context) {
        JSONObject log = getBasicActionLog("listClick", context);
        log = LogUtil.addTag(LogUtil.addPage(log, page), "module", moudle);
        log = LogUtil.addTag(log, "index", index);
        return LogUtil.addTag(log, "applicationId", appID).toString();
    }

    /**
     * News list click records the article url in place of an app ID.
     */
    public static String getActionNewsListClickLog(Page page, String moudle, int index, String url, Context context) {
        JSONObject log = getBasicActionLog("newsListClick", context);
        log = LogUtil.addTag(LogUtil.addPage(log, page), "module", moudle);
        return LogUtil.addTag(LogUtil.addTag(log, "index", index), "url", url).toString();
    }

    /**
     * The boolean overload maps true to "update" and false to "download"; the String overload
     * below writes any caller-given type unchanged, so both fill the same "type" key.
     */
    public static String getActionListDLClickLog(Page page, String moudle, int index, int appID, boolean isUpdate, Context context) {
        JSONObject log = getBasicActionLog("listDLClick", context);
        log = LogUtil.addTag(LogUtil.addPage(log, page), "module", moudle);
        log = LogUtil.addTag(log, "index", index);
        log = LogUtil.addTag(log, "applicationId", appID);
        return LogUtil.addTag(log, "type", isUpdate ? "update" : "download").toString();
    }

    public static String getActionListDLClickLog(Page page, String moudle, int index, int appID, String type, Context context) {
        JSONObject log = getBasicActionLog("listDLClick", context);
        log = LogUtil.addTag(LogUtil.addPage(log, page), "module", moudle);
        log = LogUtil.addTag(log, "index", index);
        return LogUtil.addTag(LogUtil.addTag(log, "applicationId", appID), "type", type).toString();
    }

    /**
     * type decides which key carries the search text: "keyword" for keyword and hotword searches,
     * "developer" for developer searches. Any other type logs only "searchType" and drops the
     * text. type must be non-null because equals is called on it.
     */
    public static String getActionSearchLog(String type, String keyword, Context context) {
        JSONObject log = getBasicActionLog("search", context);
        log = LogUtil.addTag(log, "searchType", type);
        if (type.equals("searchByKeyword") || type.equals("searchByHotword")) {
            log = LogUtil.addTag(log, "keyword", keyword);
        } else if (type.equals("searchByDeveloper")) {
            log = LogUtil.addTag(log, "developer", keyword);
        }
        return log.toString();
    }

    /**
     * Carries nothing beyond the base tags and the action name.
     */
    public static String getActionMoreHotWordsLog(Context context) {
        JSONObject log = getBasicActionLog("searchMoreHotwords", context);
        return log.toString();
    }

    /**
     * News guide action with the page and the pressed button.
     */
    public static String getActionNewsGuidLog(Page page, String button, Context context) {
        JSONObject log = getBasicActionLog("newsGuid", context);
        return LogUtil.addTag(LogUtil.addPage(log, page), "button", button).toString();
    }

    /**
     * Helper behind the detail-page builders below; the result holds only the base tags, the
     * action name and the page.
     */
    private static String getActionDetailClickLog(String action, Page page, Context context) {
        JSONObject log = getBasicActionLog(action, context);
        log = LogUtil.addPage(log, page);
        return log.toString();
    }

    /**
     * Each detail wrapper only fixes the action string, and the log holds that string, not the
     * method name: getActionDetailSendmailLog, for example, emits "detailSendMail".
     */
    public static String getActionDetailCollentLog(Page page, Context context) {
        return getActionDetailClickLog("detailCollect", page, context);
    }

    public static String getActionDetailCancleCollectLog(Page page, Context context) {
        return getActionDetailClickLog("detailCancleCollect", page, context);
    }

    public static String getActionDetailShareLog(Page page, Context context) {
        return getActionDetailClickLog("detailShare", page, context);
    }

    public static String getActionDetailInstallLog(Page page, Context context) {
        return getActionDetailClickLog("detailInstall", page, context);
    }

    public static String getActionDetailUninstallLog(Page page, Context context) {
        return getActionDetailClickLog("detailUninstall", page, context);
    }

    public static String getActionDetailLaunchLog(Page page, Context context) {
        return getActionDetailClickLog("detailLaunch", page, context);
    }

    public static String getActionDetailCancelDownloadLog(Page page, Context context) {
        return getActionDetailClickLog("detailCancelDownload", page, context);
    }

    public static String getActionDetailFeedbackLog(Page page, Context context) {
        return getActionDetailClickLog("detailFeedback", page, context);
    }

    public static String getActionDetailSubmitFeedbackLog(Page page, Context context) {
        return getActionDetailClickLog("detailSubmitFeedback", page, context);
    }

    public static String getActionDetailReportErrorLog(Page page, Context context) {
        return getActionDetailClickLog("detailReportError", page, context);
    }

    public static String getActionDetailSubmitReportErrorLog(Page page, Context context) {
        return getActionDetailClickLog("detailSubmitReportError", page, context);
    }

    public static String getActionDetailSendmailLog(Page page, Context context) {
        return getActionDetailClickLog("detailSendMail", page, context);
    }

    public static String getActionDetailScreenshotLog(Page page, Context context) {
        return getActionDetailClickLog("detailScreenshot", page, context);
    }

    public static String getActionDetailMoreDescriptionLog(Page page, Context context) {
        return getActionDetailClickLog("detailMoreDescription", page, context);
    }

    public static String getActionDetailMoreRelativeLog(Page page, Context context) {
        return getActionDetailClickLog("detailMoreRelative", page, context);
    }

    /**
     * Comment events identify the app only by its numeric ID.
     */
    public static String getActionAddCommentLog(int appID, Context context) {
        JSONObject log = getBasicActionLog("addComment", context);
        return LogUtil.addTag(log, "applicationId", appID).toString();
    }

    public static String getActionSubmitCommentLog(int appID, Context context) {
        JSONObject log = getBasicActionLog("submitComment", context);
        return LogUtil.addTag(log, "applicationId", appID).toString();
    }

    /**
     * Reply events put the replied-to ID under "parentId" next to the app ID.
     */
    public static String getActionAddReplyLog(int replyID, int appID, Context context) {
        JSONObject log = getBasicActionLog("addReply", context);
        log = LogUtil.addTag(log, "parentId", replyID);
        return LogUtil.addTag(log, "applicationId", appID).toString();
    }

    public static String getActionSubmitReplyLog(int replyID, int appID, Context context) {
        JSONObject log = getBasicActionLog("submitReply", context);
        log = LogUtil.addTag(log, "parentId", replyID);
        return LogUtil.addTag(log, "applicationId", appID).toString();
    }

    /**
     * Deletions name the removed comment under "commentId" rather than "parentId".
     */
    public static String getActionDeleteCommentLog(int commentID, int appID, Context context) {
        JSONObject log = getBasicActionLog("deleteComment", context);
        log = LogUtil.addTag(log, "commentId", commentID);
        return LogUtil.addTag(log, "applicationId", appID).toString();
    }

    /**
     * Uses a fixed "ManageTool" page and stores the tapped button under "module".
     */
    public static String addActionManageToolClickLog(String button, Context context) {
        JSONObject log = getBasicActionLog("manageToolClick", context);
        log = LogUtil.addPage(log, new Page("ManageTool"));
        return LogUtil.addTag(log, "module", button).toString();
    }

    /**
     * Settings changes use a fixed "Setting" page and record the key and its new value as strings.
     */
    public static String addActionSettingChangeLog(String key, String newValue, Context context) {
        JSONObject log = getBasicActionLog("settingChange", context);
        log = LogUtil.addPage(log, new Page("Setting"));
        log = LogUtil.addTag(log, "key", key);
        return LogUtil.addTag(log, "newValue", newValue).toString();
    }

    /**
     * The caller picks the action name; this overload records a numeric "applicationId", while the
     * one below records a "packageName" string instead.
     */
    public static String getActionManageListClickLog(String action, Page page, int index, int appID, Context context) {
        JSONObject log = getBasicActionLog(action, context);
        log = LogUtil.addPage(log, page);
        log = LogUtil.addTag(log, "index", index);
        return LogUtil.addTag(log, "applicationId", appID).toString();
    }

    public static String getActionManageListClickLog(String action, Page page, int index, String pkn, Context context) {
        JSONObject log = getBasicActionLog(action, context);
        log = LogUtil.addPage(log, page);
        return LogUtil.addTag(LogUtil.addTag(log, "index", index), "packageName", pkn).toString();
    }

    /**
     * Manage-page button: the action name and the page only.
     */
    public static String getActionManageButtonClickLog(String action, Page page, Context context) {
        JSONObject log = getBasicActionLog(action, context);
        log = LogUtil.addPage(log, page);
        return log.toString();
    }

    /**
     * Notification click stores type and id exactly as passed.
     */
    public static String getActionNotificationClickLog(String type, String id, Context context) {
        JSONObject log = getBasicActionLog("notificationClick", context);
        return LogUtil.addTag(LogUtil.addTag(log, "type", type), "id", id).toString();
    }

    /**
     * The action name comes from the caller; the page is always "AccountCenter".
     */
    public static String addActionAccountItemClickLog(String action, Context context) {
        JSONObject log = getBasicActionLog(action, context);
        return LogUtil.addPage(log, new Page("AccountCenter")).toString();
    }

    /**
     * Generic display event with a caller-chosen type; the named builders below differ only in
     * fixing type to a constant.
     */
    public static String getDisplayLog(Page page, String type, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, type, start, size, list, context);
        return log.toString();
    }

    public static String getDisplayListBannerLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appListBanner", start, size, list, context);
        return log.toString();
    }

    public static String getDisplayListFeaturedLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appListFeatured", start, size, list, context);
        return log.toString();
    }

    public static String getDisplayListLatestLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appListLatest", start, size, list, context);
        return log.toString();
    }

    public static String getDisplayListRankLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appListRank", start, size, list, context);
        return log.toString();
    }

    public static String getDisplayListFastLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appListFast", start, size, list, context);
        return log.toString();
    }

    public static String getDisplayListCategoryLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appListCategory", start, size, list, context);
        return log.toString();
    }

    /**
     * The type constant here, "appListCatfeatured", does not follow the method name, so match on
     * the string.
     */
    public static String getDisplayListCategoryBannerLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appListCatfeatured", start, size, list, context);
        return log.toString();
    }

    /**
     * Logged with type "appListRecommend", not a preinstall-named value.
     */
    public static String getDisplayListPreinstallLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appListRecommend", start, size, list, context);
        return log.toString();
    }

    /**
     * The only display builder taking a List<String>; the raw-List helper accepts it alongside the
     * Integer lists.
     */
    public static String getDisplayListSearchHotwordLog(Page page, int start, int size, List<String> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "hotSearchWords", start, size, list, context);
        return log.toString();
    }

    public static String getDisplayListSearchResultLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appListSearch", start, size, list, context);
        return log.toString();
    }

    public static String getDisplayListUpdateLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appListUpdate", start, size, list, context);
        return log.toString();
    }

    public static String getDisplayListDetailLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appDetail", start, size, list, context);
        return log.toString();
    }

    public static String getDisplayListRelativeLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "appListRelative", start, size, list, context);
        return log.toString();
    }

    /**
     * News display is logged with type "newsContent".
     */
    public static String getDisplayListNewsLog(Page page, int start, int size, List<Integer> list, Context context) {
        JSONObject log = getBasicDisplayLog(page, "newsContent", start, size, list, context);
        return log.toString();
    }

    /**
     * Notifications use the single-item display variant, with a fixed "Notification" page and the
     * message ID under "id".
     */
    public static String getDisplayNotificationLog(String type, String messageId, Context context) {
        JSONObject log = getBasicDisplayLog(new Page("Notification"), type, messageId, context);
        return log.toString();
    }

    /**
     * Download info events put the event name under "i" and store the stamp argument under
     * "packageName".
     */
    private static JSONObject getInfoDLLog(String type, String stamp, Context context) {
        JSONObject log = getBasicInfoLog(type, context);
        return LogUtil.addTag(log, "packageName", stamp);
    }

    /**
     * Same boolean mapping as the list download click: true gives "update", false gives
     * "download".
     */
    public static String getInfoDLStartLog(String stamp, boolean isUpdate, Context context) {
        JSONObject log = getInfoDLLog("download_start", stamp, context);
        return LogUtil.addTag(log, "type", isUpdate ? "update" : "download").toString();
    }

    public static String getInfoDLStartLog(String stamp, String type, Context context) {
        JSONObject log = getInfoDLLog("download_start", stamp, context);
        return LogUtil.addTag(log, "type", type).toString();
    }

    /**
     * Pause, resume, cancel, retry and done events add nothing beyond the event name and the
     * package name.
     */
    public static String getInfoDLPauseLog(String pkn, Context context) {
        JSONObject log = getInfoDLLog("download_pause", pkn, context);
        return log.toString();
    }

    public static String getInfoDLResumeLog(String pkn, Context context) {
        JSONObject log = getInfoDLLog("download_resume", pkn, context);
        return log.toString();
    }

    public static String getInfoDLCancelLog(String pkn, Context context) {
        JSONObject log = getInfoDLLog("download_cancel", pkn, context);
        return log.toString();
    }

    public static String getInfoDLRetryLog(String pkn, Context context) {
        JSONObject log = getInfoDLLog("download_retry", pkn, context);
        return log.toString();
    }

    public static String getInfoDLDoneLog(String pkn, Context context) {
        JSONObject log = getInfoDLLog("download_done", pkn, context);
        return log.toString();
    }

    /**
     * time is stored as passed, while st goes through DateUtil.format with the pattern "yyyy-MM-dd
     * HH:mm:ss", so "st" holds a formatted date string rather than the raw long.
     */
    public static String getInfoAPIResponseTimeLog(long time, long st, Context context) {
        JSONObject log = getBasicInfoLog("apiResponseTime", context);
        log = LogUtil.addTag(log, "time", time);
        return LogUtil.addTag(log, "st", DateUtil.format(st, "yyyy-MM-dd HH:mm:ss")).toString();
    }

    /**
     * Records the same four network fields as the launch log, under the same keys, chained
     * innermost first from "networkType" to "ipAddress".
     */
    public static String getInfoNetworkChangeLog(String networkType, String networkSubType, String networkExtraInfo, String ipAddress, Context context) {
        JSONObject log = getBasicInfoLog("networkChange", context);
        return LogUtil.addTag(LogUtil.addTag(LogUtil.addTag(LogUtil.addTag(log, "networkType", networkType), "networkSubType", networkSubType), "networkExtraInfo", networkExtraInfo), "ipAddress", ipAddress).toString();
    }

    /**
     * Errors are logged as an action named "error" with one "params" string, not as an info event.
     */
    public static String getReportErrorLog(String params, Context context) {
        JSONObject log = getBasicActionLog("error", context);
        return LogUtil.addTag(log, "params", params).toString();
    }
}
