/*
 * Holds key-like string literals as public static final fields. Most values repeat their field
 * name, and several keys exist in both camelCase and snake_case spellings, or differ only in
 * letter case, because each spelling is a separate string. Editing a value changes the text that
 * every user of that constant gets, while renaming a field changes only the Java reference.
 */
package com.evnelia.market.json;

/**
 *
 * @功能描述：常用的字符串资源
 *
 * 1、尽量让这里的字符串按照字典排序，方便查看、但是需要注意冲突
 * 2、可能带来字符串冲突的全部加上前缀
 *
 */
public class StringConstants {
    /**
     * Fields are grouped under letter comments by field name. In this block every value equals its
     * field name except xpkSize, whose value is "sizeExtracted". Pairs such as appinfo/appInfo,
     * userId/userid and action_type/actionType are distinct fields, because Java identifiers and
     * string comparison are case-sensitive, so neither member of a pair can stand in for the
     * other. All fields here are compile-time constants, which javac copies into the classes that
     * use them, so a changed value reaches those classes only when they are recompiled.
     */
    public static final String
            // A
            action = "action",
            actionProps = "actionProps",
            actions = "actions",
            actionType = "actionType",
            action_type = "action_type",
            adsScanStatus = "adsScanStatus",
            app = "app",
            appid = "appid",
            appinfo = "appinfo",
            appInfo = "appInfo",
            appList = "appList",
            application_id = "application_id",
            apkUrl = "apkUrl",
            apkSize = "apkSize",
            xpkSize = "sizeExtracted",
            author = "author",
            avatarUrl = "avatarUrl",
            bigAvatarUrl = "bigAvatarUrl",
            // B
            block_id = "block_id",
            blocks = "blocks",
            bothLike = "bothLike",
            bothLikeCount = "bothLikeCount",
            both_like = "both_like",
            both_like_count = "both_like_count",
            // C
            catid = "catid",
            cats = "cats",
            categoryName = "categoryName",
            children = "children",
            comment = "comment",
            comments = "comments",
            commentContent = "commentContent",
            content = "content",
            count = "count",
            // D 
            date = "date",
            description = "description",
            developer = "developer",
            developerNickName = "developerNickName",
            deviceName = "deviceName",
            dislikeTimes = "dislikeTimes",
            down = "down",
            downloadMax = "downloadMax",
            downloadMin = "downloadMin",
            // E
            email = "email",
            emailBound = "emailBound",
            en_name ="en_name",
            expenseType = "expenseType",
            // F
            foucusArticleCount = "foucusArticleCount",
            frequency = "frequency",
            // G
            guid = "guid",
            // H 
            hot = "hot",
            headImage = "headImage",
            bigHeadImage = "bigHeadImage",
            highlight = "highlight",
            // I
            icon_url = "icon_url",
            iconUrl = "iconUrl",
            id = "id",
            image = "image",
            imgUrl = "imgUrl",
            img_url = "img_url",
            inPreviousList = "inPreviousList",
            installTime = "installTime",
            imei_hashcode = "imei_hashcode",
            isStaring = "isStaring",
            // L
            language = "language",
            lastRankChange = "lastRankChange",
            lastUpdate = "lastUpdate",
            latestReplys = "latestReplys",
            likeAppCount = "likeAppCount",
            likeTime = "likeTime",
            likeTimes = "likeTimes",
            list = "list",
            listname = "listname",
            // M
            marketName = "marketName",
            message = "message",
            // N 
            name = "name",
            networkType = "networkType",
            news = "news",
            news_url = "news_url",
            newsheader = "newsheader",
            nextIndexStart = "nextIndexStart",
            nextStart = "nextStart",
            nickName = "nickName",
            notifyDescription = "notifyDescription",
            notifyTitle = "notifyTitle",
            notifyid = "notifyid",
            // O
            official = "official",
            ordinal = "ordinal",
            // P
            package_id = "package_id",
            package_name = "package_name",
            packageName = "packageName",
            parentCommentId = "parentCommentId",
            permissions = "permissions",
            phone = "phone",
            phoneBound = "phoneBound",
            promotionId = "promotionId",
            promotionText = "promotionText",
            pubkeyHash = "pubkeyHash",
            // Q
            quotas = "quotas",
            // R
            rank = "rank",
            rating = "rating",
            ratingCount = "ratingCount",
            replys = "replys",
            replyCount = "replyCount",
            result = "result",
            resultid = "resultid",
            retCode = "retCode",
            rootId = "rootId",
            // S
            searchCount = "searchCount",
            searchText = "searchText",
            searchWord = "searchWord",
            sendCommentCount = "sendCommentCount",
            shorDesc = "shorDesc",
            showOptProps= "showOptProps",
            showProps="showProps",
            signature = "signature",
            size = "size",
            small_picture_path = "small_picture_path",
            snapshotUrls = "snapshotUrls",
            starting = "starting",
            status = "status",
            subnews = "subnews",
            subscribe_size = "subscribe_size",
            subtitle = "subtitle",
            summary = "summary",
            // T
            tasks = "tasks",
            text = "text",
            ticket = "ticket",
            ticketStatus = "ticketStatus",
            time = "time",
            title = "title",
            totalReply = "totalReply",
            type = "type",
            // U
            uid = "uid",
            url = "url",
            up = "up",
            useQiuqiu = "useQiuqiu",
            updateAppList = "updateAppList",
            updateMsg = "updateMsg",
            update_size = "update_size",
            userId = "userId",
            userid = "userid",
            // V
            version = "version",
            versionCode = "versionCode",
            versionName = "versionName",
            version_code="version_code",
            version_name = "version_name",
            virusScanStatus = "virusScanStatus",
            visit = "visit",
            // W
            weiboId = "weiboId",
            // X
            xpk = "xpk",
            // OTHERS
            big_img_url = "big_img_url";

    /**
     * A second declaration holding account_-prefixed keys, two upper-case markers and string
     * fragments. NULL_STR is the four-letter text "null", not a null reference, so comparing with
     * it will not catch a missing value. The REPLACEMENT constants come in target/new pairs of
     * path segments. Replacing ICON_URL_REPLACEMENT_TARGET with ICON_URL_REPLACEMENT_NEW in
     * ".../48/icon.png" gives ".../72/icon.png", and the snapshot pair turns "/snapshots/" into
     * "/screenshots/" the same way.
     */
    public static final String
            // 登录渠道
            account_type = "account_type",
            account_login = "account_login",
            account_name = "account_name",
            account_userid = "account_userid",
            account_profileImgUrl = "account_profileImgUrl",
            p_account_name = "p_account_name",
            p_comment_content = "p_comment_content",
            YYH_ACCOUNT = "YYH_ACCOUNT",
            WEIBO_SINA_ACCOUNT = "WEIBO_SINA_ACCOUNT",
            is_update = "is_update",
            picture_path = "picture_path",
            accountType = "accountType",
            NULL_STR = "null",
            ICON_URL_REPLACEMENT_TARGET = "/48/",
            ICON_URL_REPLACEMENT_NEW = "/72/",
            SNAPSHOT_REPLACEMENT_TARGET = "/snapshots/",
            SNAPSHOT_REPLACEMENT_NEW = "/screenshots/",
            NEW_STR = "new";
}
