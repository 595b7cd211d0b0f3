package com.evnelia.market.log;

/**
 * Intent_Value_Key_log_enginee action键名称
 * @value 点击动作触发点的名字
 **/
public class Action {
    /**
     * All actions from LISTCLICK to MANAGE_INSTALL form one declaration. A constant added anywhere
     * but the end therefore needs a trailing comma, and only the last one ends with a semicolon.
     * The values are the recorded action names, so keep them as they are even where they differ
     * from the constant name. NEWS_DETAIL_RESUME_DOWNLOAD holds "news_detail_continue_download",
     * and ACCOUNT_CENTER_MY_INSTALLE_HISTORY holds "myHistoryApps". Changing a value splits the
     * same action under two names in the logs.
     */
    public static final String LISTCLICK = "listClick", //列表页列表项被点击
            NEWSLISTCLICK = "newsListClick",// 列表页新闻资讯列表项被点击
            LISTDLCLICK = "listDLClick", //列表页列表项中的下载按钮被点击
            TABCLICK = "tabClick", //底部TAB项被点击
            TAB2CLICK = "tab2Click", //列表内部页面的TAB项被点击
            SEARCH = "search", //搜索按钮被点击
            SEARCH_BY_HOTWORD = "searchByHotword", //热门搜索词被点击
            SEARCH_BY_DEVELOPER = "searchByDeveloper", //开发者被点击
            SEARCH_BY_KEYWORD = "searchByKeyword", //点击“搜索”触发搜索，或键盘搜索键触发搜索
            SEARCH_MORE_HOTWORDS = "searchMoreHotwords", //搜索页的“更多热门搜索”按钮被点击
            LAUNCH = "launch", //应用启动
            SETTING_CHANGE = "settingChange", //更改设置
            NOTIFICATION_CLICK = "notificationClick", //通知被点击。点击通知栏通知项或弹出框
            EXIT = "exit", //退出应用
            ERROR = "error", //错误信息
            NEWS_GUID = "newsGuid",// 资讯页引导按钮被点击
            NEWS_DETAIL_CANCEL_DOWNLOAD = "news_detail_cancel_download", // 资讯详情页取消下载
            NEWS_DETAIL_PAUSE_DOWNLOAD = "news_detail_pause_download", // 资讯详情页暂停下载
            NEWS_DETAIL_RESUME_DOWNLOAD = "news_detail_continue_download", // 继续下载应用


    //ACCOUNT_CENTER. 账号中心
    ACCOUNT_CENTER_LOG_IN = "login", //登录
            ACCOUNT_CENTER_LOG_OUT = "logout", //登出
            ACCOUNT_CENTER_EDIT = "edit", //编辑个人档案
            ACCOUNT_CENTER_MY_COLLECTED_APPS = "myCollectedApps", //我收藏的资源
            ACCOUNT_CENTER_MY_INSTALLE_HISTORY = "myHistoryApps", //我安装过的资源
            ACCOUNT_CENTER_MY_FAVORITE_APPS = "myFavorites",// 我关注的应用
            ACCOUNT_CENTER_MY_COMMENTS = "myComments", //我的评论
            ACCOUNT_CENTER_REPLY_ME = "replyMe", //回复我的
            ACCOUNT_CENTER_VISITOR_COMMENTS = "visitorComments",//访客评论
            ACCOUNT_CENTER_MY_RECOMMEND_COMMENTS = "myRecomendComments", //我推荐的
            ACCOUNT_CENTER_MY_VOTEUP_COMMENTS = "myVoteUpComments", //我赞同的
            ACCOUNT_CENTER_MY_APP_ALBUMS = "myAppAlbums", //应用专辑

            //APP.应用详情页
            DETAIL_SHARE = "detailShare", //分享
            DETAIL_COLLECT = "detailCollect", //收藏
            DETAIL_CANCLE_COLLECT = "detailCancleCollect", //取消收藏
            DETAIL_INSTALL = "detailInstall", //安装
            DETAIL_UNINSTALL = "detailUninstall", //卸载
            DETAIL_CANCEL_DOWNLOAD = "detailCancelDownload", //取消下载
            DETAIL_SENDMAIL = "detailSendMail",
            DETAIL_LAUNCH = "detailLaunch", // 启动应用
            DETAIL_FEEDBACK = "detailFeedback",//反馈问题
            DETAIL_SUBMIT_FEEDBACK = "detailSubmitFeedback", //提交反馈
            DETAIL_REPORT_ERROR = "detailReportError", //报告错误
            DETAIL_SUBMIT_REPORT_ERROR = "detailSubmitReportError", //提交错误
            DETAIL_SCREENSHOT = "detailScreenshot", //浏览截屏
            DETAIL_MORE_RELATIVE = "detailMoreRelative", //查看更多相关
            DETAIL_MORE_DESCRIPTION = "detailMoreDescription", //查看更多描述

            //COMMENT. 评论回复
            ADD_COMMENT = "addComment", //点击"发表评论"按钮
            ADD_REPLY = "addReply", //点击"评论回复
            SUBMIT_COMMENT = "submitComment", //提交评论
            SUBMIT_REPLY = "submitReply", //提交回复
            DELETE_COMMENT = "deleteComment", //删除评论

            //MANAGER.已安装、升级、下载等的管理操作
            MANAGE_TRANSFER = "manageTransfer", //点击"转移"按钮
            MANAGE_TOOL_CLICK = "manageToolClick", //点击工具栏的 扫描 删除 全选等菜单
            MANAGE_DELETEALL = "manageDeleteAll", //点击“全部删除”
            MANAGE_UPDATE_ALL = "manageUpdateAll", //点击“全部升级”
            MANAGE_UPDATE = "manageUpdate", //点击“升级”按钮
            MANAGE_INCREMENTAL_UPDATE = "manageIncrementalUpdate", //点击“增量升级”
            MANAGE_LAUNCH = "manageLaunch", //点击“启动”按钮
            MANAGE_BACKUP = "manageBackup", //点击“备份”按钮
            MANAGE_DELETE = "manageDelete", //点击“删除”按钮
            MANAGE_CANCEL = "manageCancel", //取消“卸载”
            MANAGE_UNINSTALL = "manageUninstall", //确定“卸载”
            MANAGE_PAUSE = "managePause", //点击“暂停”
            MANAGE_RESUME = "manageResume", //点击“继续”
            MANAGE_IGNORE_UPDATE = "manageIgnoreUpdate", //忽略升级
            MANAGE_IGNORE_ALL_UPDATE = "manageIgnoreAllUpdate", //忽略全部升级
            MANAGE_IGNORE_CANCEL = "manageIgnoreCancel", //取消忽略
            MANAGE_INSTALL = "manageInstall";//安装


}
