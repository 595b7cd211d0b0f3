/*
 * Holds camelCase string labels, one per list or screen kind, as compile-time constants that javac
 * copies into any class using them.
 */
package com.evnelia.market.log;

public class Display {
    /**
     * APPLIST_CATEGORYBANNER's value is "appListCatfeatured", so search by value, not by field
     * name, when tracing that label.
     */
    public static final String APPLIST_BANNER = "appListBanner", //首页banner
            APPLIST_FEATURED = "appListFeatured", //精品推荐
            APPLIST_RANK = "appListRank", //排行榜
            APPLIST_FAST = "appListFast", // 快速列表
            APPLIST_CATEGORY = "appListCategory", //分类
            APPLIST_CATEGORYBANNER = "appListCatfeatured", //分类内banner
            APPLIST_LATEST = "appListLatest", //最新
            APPLIST_RECOMMEND = "appListRecommend", //推荐
            APPLIST_UPDATE = "appListUpdate", //升级
            APPLIST_SEARCH = "appListSearch", //搜索
            HOTSEARCHWORDS = "hotSearchWords", //热门搜索
            APP_DETAIL = "appDetail", //应用详情
            NEW_EVENT = "newEvent", //新事件提醒
            NEW_EVENT_DETAIL = "newEventDetail",
            APPLIST_RELATIVE = "appListRelative", //相关
            NEWS_CONTENT = "newsContent";
}
