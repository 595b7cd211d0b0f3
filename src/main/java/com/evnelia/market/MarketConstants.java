/*
 * Computes the market's storage paths once, when the class is loaded. The store folder takes the
 * name of the image cache's parent folder: if YYHImageCache.mCacheDir were /x/store/images,
 * DEFAULT_DIR would be SDCARD_ROOT_DIR/store, and the cache folder's own location would play no
 * part. Every path is absolute and fixed for the life of the process. The last two fields are
 * mutable statics that other code writes.
 */
package com.evnelia.market;

import java.io.File;

import android.os.Environment;

import com.evnelia.imageloader.YYHImageCache;

/**
 * Constants shared across the market: its own package name and the paths it keeps on external
 * storage. The store folder below SDCARD_ROOT_DIR is the one the apk and ring paths use.
 */
public final class MarketConstants {

    /** The market's own package; equals the applicationId. */
    public static final String PACKAGE_NAME_PNAME = "com.weldarix.tycushotapps";

    public static final String SDCARD_ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Store folder, the one the image cache sits in: apks are under DEFAULT_DIR + "/apk", rings
     * under DEFAULT_DIR + "/ring".
     */
    public static final String DEFAULT_DIR = SDCARD_ROOT_DIR + "/"
            + new File(YYHImageCache.mCacheDir).getParentFile().getName();

    /** The server replies cached for offline start; cleared on a version upgrade. */
    public static final String API_CACHE_DIR = DEFAULT_DIR + "/apicache";

    // Absolute paths of the list caches that SyncCacheService and the list screens write and read.
    public static final String CACHE_FILE_BANNER = API_CACHE_DIR + "/banner";
    /**
     * Each list has its own file under API_CACHE_DIR. For example, the editor list is
     * DEFAULT_DIR/apicache/editor.
     */
    public static final String CACHE_FILE_EDITOR = API_CACHE_DIR + "/editor";
    public static final String CACHE_FILE_NEWS = API_CACHE_DIR + "/news";
    public static final String CACHE_FILE_RECOMMAND_GAME = API_CACHE_DIR + "/recommand_game";
    public static final String CACHE_FILE_FAST = API_CACHE_DIR + "/fast";
    public static final String CACHE_FILE_HOT = API_CACHE_DIR + "/hot";
    public static final String CACHE_FILE_LATEST = API_CACHE_DIR + "/latest";
    public static final String CACHE_FILE_CAT_APP = API_CACHE_DIR + "/cat_app";
    public static final String CACHE_FILE_CAT_SUBJECT = API_CACHE_DIR + "/cat_subject";
    public static final String CACHE_FILE_CAT_GAME = API_CACHE_DIR + "/cat_game";
    public static final String CACHE_FILE_SEARCH_TAG = API_CACHE_DIR + "/search_tag";
    public static final String CACHE_FILE_NEWS_RECORD = API_CACHE_DIR + "/news_record";
    public static final String CACHE_GAME_BANNER = API_CACHE_DIR + "/game_banner";
    public static final String CACHE_GAME_TOPIC = API_CACHE_DIR + "/game_topic";
    public static final String CACHE_INNER_TOPIC = API_CACHE_DIR + "/inner_topic";

    /** While this marker file exists the scheduled cache sync is skipped. */
    public static final String CACHE_FILE_NOCACHE = API_CACHE_DIR + "/.nocache";

    /**
     * Kept directly in the store folder, outside the API cache.
     */
    public static final String MINI_SPIRIT_DIR = DEFAULT_DIR + "/minispirit";
    /**
     * Sits inside API_CACHE_DIR, so the category files go with it whenever the API cache is
     * cleared.
     */
    public static final String TY_CATE_FILE_DIR = API_CACHE_DIR + "/category";
    /**
     * Camera head pictures are kept in the store folder, outside the API cache.
     */
    public static final String IMG_HEAD_PICTURE_CAMERA = DEFAULT_DIR + "/head";

    /** Topic id of the essential-apps topic, as the featured list last received it. */
    public static int ESSENTIAL_APPS_TOPIC_ID = -1;

    /** Set when the upgrade check finds no network. */
    public static boolean isOffLine = false;
}
