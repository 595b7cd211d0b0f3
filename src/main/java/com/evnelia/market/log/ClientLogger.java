/*
 * Gathers static logging entry points, each taking a Context plus event details such as a Page, an
 * index, an application id, a package name or the list shown. The one method that chooses between
 * others is addDisplayListLog, which maps a list-type string onto a display method for Asset
 * lists. Four private helpers turn Asset, Banner, SubNews and Event lists into Integer id lists.
 * Download state goes out through the HttpService instance from getInstance, and any exception is
 * caught inside the logger, so nothing is thrown back to the calling code.
 */
package com.evnelia.market.log;

import android.content.Context;
import android.os.Handler;

import com.evnelia.market.model.Asset;
import com.evnelia.market.model.Banner;
import com.evnelia.market.model.Event;
import com.evnelia.market.model.NewsContent;
import com.evnelia.market.online.HttpService;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so no state is shared between calls, and every member is reached statically
 * without an instance.
 */
public class ClientLogger {

    public static void addActionLaunchLog(Context context, String launchFrom){
    }
    public static void addActionExitLog(Context context, String button){
    }
    public static void addActionTabClickLog(Context context, int tabId){
    }

    public static void addActionTab2ClickLog(Context context, String tabId, int realid){
    }

    /**
     * Takes applicationId as an int, while the news variant below takes packageId as a String, so
     * news rows and app rows are logged with different id types.
     */
    public static void addActionListClickLog(Context context, Page page, String module, int index, int applicationId){
    }

    public static void addActionNewsListClickLog(Context context, Page page, String module, int index, String packageId){
    }

    /**
     * Overloaded with the next method on the sixth argument: a boolean picks this one and a String
     * picks the next, and a null literal can only match the String version.
     */
    public static void addActionListDLClickLog(Context context, Page page, String module, int index, int applicationId, boolean isUpdate){
    }

    public static void addActionListDLClickLog(Context context, Page page, String module, int index, int applicationId, String actionType){
    }

    public static void addActionSearchLog(Context context, String searchType, String keyword){
    }

    public static void addActionMoreHotWordsLog(Context context){
    }

    public static void addActionNewsGuidLog(Context context, Page page, String content){
    }

    public static void addActionDetailCollectLog(Context context, Page page){
    }

    public static void addActionDetailCancleCollectLog(Context context, Page page){
    }

    public static void addActionDetailShareLog(Context context, Page page){
    }

    public static void addActionDetailInstallLog(Context context, Page page){
    }

    public static void addActionDetailUninstallLog(Context context, Page page){
    }

    public static void addActionDetailLaunchLog(Context context, Page page){
    }

    public static void addActionDetailCancelDownloadLog(Context context, Page page){
    }

    public static void addActionDetailFeedbackLog(Context context, Page page){
    }

    public static void addActionDetailSubmitFeedbackLog(Context context, Page page){
    }

    public static void addActionDetailReportErrorLog(Context context, Page page){
    }

    public static void addActionDetailSubmitReportErrorLog(Context context, Page page){
    }

    public static void addActionDetailSendmailLog(Context context, Page page){
    }

    public static void addActionDetailScreenshotLog(Context context, Page page){
    }

    public static void addActionDetailMoreDescriptionLog(Context context, Page page){
    }

    public static void addActionDetailMoreRelativeLog(Context context, Page page){
    }

    public static void addActionAddCommentLog(Context context, int applicationId){
    }

    public static void addActionSubmitCommentLog(Context context, int applicationId){
    }

    /**
     * The reply and delete methods take a second int before applicationId, and with two ints in a
     * row a swapped call still compiles.
     */
    public static void addActionAddReplyLog(Context context, int parentId, int applicationId){
    }

    public static void addActionSubmitReplyLog(Context context, int parentId, int applicationId){
    }

    public static void addActionDeleteCommentLog(Context context, int commentId, int applicationId){
    }

    public static void addActionManageToolClickLog(Context context, String toolName){
    }

    public static void addActionSettingChangeLog(Context context, String key, String newValue){
    }

    /**
     * Overloaded on the last argument: an int application id picks this method, and a String
     * package name picks the next one.
     */
    public static void addActionManageListClickLog(Context context, String action, Page page, int index, int application_id){
    }

    public static void addActionManageListClickLog(Context context, String action, Page page, int index, String packagename){
    }

    public static void addActionManageButtonClickLog(Context context, String action, Page page){
    }

    public static void addActionErrorLog(Context context, String errorParams){
    }

    public static void addActionNotificationClickLog(Context context, String alertType, String appId){
    }

    public static void addActionAccountItemClickLog(Context context, String itemName){
    }

    public static void addDisplayListBannerLog(Context context, Page parentPage, int start, int count, List<Banner> recordList){
    }

    public static void addDisplayListFeaturedLog(Context context, Page parentPage, int start, int count, List<Asset> assetList){
    }

    public static void addDisplayListLatestLog(Context context, Page parentPage, int start, int count, List<Asset> assetList){
    }

    public static void addDisplayListRankLog(Context context, Page parentPage, int start, int count, List<Asset> assetList){
    }

    public static void addDisplayListFastLog(Context context, Page parentPage, int start, int count, List<Asset> assetList){
    }

    public static void addDisplayListCategoryLog(Context context, Page parentPage, int start, int count, List<Asset> assetList){
    }

    public static void addDisplayListCategoryBannerLog(Context context, Page parentPage, int start, int count, List<Asset> assetList){
    }

    public static void addDisplayListNewEventLog(Context context, Page parentPage, int start, int count, List<Event> eventList){
    }

    public static void addDisplayListPreinstallLog(Context context, Page parentPage, int start, int count, List<Asset> assetList){
    }

    public static void addDisplayListSearchHotwordLog(Context context, Page parentPage, int start, int count, List<String> hotwordList){
    }

    public static void addDisplayListSearchResultLog(Context context, Page parentPage, int start, int count, List<Asset> assetList){
    }

    public static void addDisplayListUpdateLog(Context context, Page parentPage, int start, int count, List<Asset> assetList){
    }

    public static void addDisplayListDetailLog(Context context, Page parentPage, int start, int count, List<Asset> assetList){
    }

    public static void addDisplayListRelativeLog(Context context, Page parentPage, int start, int count, List<Asset> assetList){
    }

    /**
     * Takes NewsContent.SubNews items, and the banner and event variants take their own element
     * types, so none of these three can be reached through addDisplayListLog, whose list is
     * List<Asset>.
     */
    public static void addDisplayListNewsLog(Context context, Page parentPage, int start, int count, List<NewsContent.SubNews> newsList){
    }

    // 按列表类型分发到对应的展示日志
    public static void addDisplayListLog(Context context, Page page, int start, int count, List<Asset> recordList, String type) {
        // type must be non-null, since equals is called on it. Matching is exact and
        // case-sensitive, so "latest" misses the "Latest" branch and logs nothing.
        if(type.equals("feature")){
            addDisplayListFeaturedLog(context, page, start, count, recordList);
        }else if(type.equals("app.list.category")){
            // Two type strings share the category log: both "app.list.category" and "showlist"
            // reach addDisplayListCategoryLog with the same arguments.
            addDisplayListCategoryLog(context, page, start, count, recordList);
        }else if(type.equals("showlist")){
            addDisplayListCategoryLog(context, page, start, count, recordList);
        }else if(type.equals("app.list.fast")){
            addDisplayListFastLog(context, page, start, count, recordList);
        }else if(type.equals("app.list.rank")){
            addDisplayListRankLog(context, page, start, count, recordList);
        }else if(type.equals("Latest")){
            addDisplayListLatestLog(context, page, start, count, recordList);
        }else if(type.equals("relative_app")){
            addDisplayListRelativeLog(context, page, start, count, recordList);
        }else if(type.equals("search")){
            // There is no final else, so an unlisted type such as "app.list.update" returns
            // without logging, and addDisplayListUpdateLog is reached only by a direct call.
            addDisplayListSearchResultLog(context, page, start, count, recordList);
        }
    }

    public static void addDisplayNotificationLog(Context context, String pushType, String packageId) {
    }

    /**
     * Same overload split as above: a boolean third argument picks this method, and a String,
     * including null, picks the next.
     */
    public static void addInfoDLStartLog(Context context, String packageName, boolean needUpdate){
    }

    public static void addInfoDLStartLog(Context context, String packageName, String actionType){
    }

    public static void addInfoDLPauseLog(Context context, String packageName){
    }

    public static void addInfoDLResumeLog(Context context, String packageName){
    }

    public static void addInfoDLCancelLog(Context context, String packageName){
    }

    public static void addInfoDLRetryLog(Context context, String packageName){
    }

    public static void addInfoDLDoneLog(Context context, String packageName){
    }

    public static void addInfoAPIResponseTimeLog(Context context, long responseTime, long serverTime){
    }

    public static void addInfoNetworkChangeLog(Context context){
    }

    /**
     * A null list gives an empty list, and null elements are skipped while the rest keep their
     * order, so the result can be shorter than the input; for example, [a, null, b] yields [a.id,
     * b.id].
     */
    private static List<Integer> getIdListFromAsset(List<Asset> assetList){
        List<Integer> packageIdList = new ArrayList<Integer>();
        if(assetList!=null){
            for(Asset asset : assetList){
                if(asset!=null){
                    packageIdList.add(asset.id);
                }
            }
        }
        return packageIdList;
    }

    /**
     * Same rules as the Asset helper, reading each Banner's id.
     */
    private static List<Integer> getIdListFromBanner(List<Banner> bannerList){
        List<Integer> packageIdList = new ArrayList<Integer>();
        if(bannerList!=null){
            for(Banner banner : bannerList){
                if(banner!=null){
                    packageIdList.add(banner.id);
                }
            }
        }
        return packageIdList;
    }

    /**
     * Reads package_id rather than id, and dereferences the list and every element, so both must
     * be non-null; a two-item list gives two ids.
     */
    private static List<Integer> getIdListFromNews(List<NewsContent.SubNews> newsList){
        List<Integer> packageIdList = new ArrayList<Integer>();
        for(NewsContent.SubNews news:newsList){
            packageIdList.add(news.package_id);
        }
        return packageIdList;
    }

    /**
     * Skips null events but iterates the list itself directly, so the list must be non-null.
     */
    private static List<Integer> getIdListFromNewEvent(List<Event> newEventList){
        List<Integer> packageIdList = new ArrayList<Integer>();
        for(Event newEvent:newEventList){
            if(newEvent!=null){
                packageIdList.add(newEvent.id);
            }
        }
        return packageIdList;
    }

    /**
     *推送包名和下载状态到TY服务器
     */
    public static void addDownloadStateLogToTY(Context context, String packageName,String appVersion,int downloadState,int disposition,Handler mHandler, String actioncode, String actionid){
        // getInstance and the send share one try, so any Exception from either is printed and
        // swallowed, and the caller gets no return value or exception in either case.
        try {
            //得到HttpService,用于发送HTTP请求
            HttpService mHttpService = HttpService.getInstance(context);
            //发送操作统计HTTP请求
            mHttpService.addDownloadStateLogToTY(context, packageName, appVersion, downloadState, disposition,mHandler, actioncode, actionid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *推送包名和下载状态到TY服务器
     */
    public static void addDownloadStateLogToTY(Context context, String packageName,String appVersion,int downloadState,int disposition,Handler mHandler){
        // Delegates with empty strings for actioncode and actionid, so both overloads reach
        // HttpService through the same try block.
        addDownloadStateLogToTY(context, packageName, appVersion, downloadState, disposition,mHandler, "","");
    }
}
