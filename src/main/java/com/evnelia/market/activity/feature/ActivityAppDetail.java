/*
 * Shows the detail screen for one app and drives its download, install, open and comment button.
 * handleIntent resolves the app from a serialized Asset, a view URI or plain extras;
 * addDetailRequest then asks one of several detail services, and replies come back on
 * mHttpHandler, where processHttpResponse parses them, may fall back to another service, and
 * finally calls setupDatas to fill the header and the three pager fragments (detail, comments,
 * related). The button state is recomputed by setupButtonState whenever message 106 reaches
 * mDetailHandler; content observers on the package-info row and the download row post 106 and 107.
 * Button clicks dispatch on the string tag that setupButtonState stored on the button. onCreate
 * must parse the intent before creating handlers, views and requests, because all of them read the
 * fields it sets.
 */
package com.evnelia.market.activity.feature;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.downloads.Downloads;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownloadBtnInfoCache;
import com.evnelia.market.activity.ActivityTab4Search;
import com.evnelia.market.activity.account.CommentDialog;
import com.evnelia.market.activity.comment.ActivityCommentsAdd;
import com.evnelia.market.activity.comment.ActivityCommentsReply;
import com.evnelia.market.activity.comment.ActivityListReplay;
import com.evnelia.market.activity.share.ActivityAppShareChoiceDialog;
import com.evnelia.market.iu.util.InstallUtil;
import com.evnelia.market.iu.util.Util;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.BaseCommentV1;
import com.evnelia.market.model.LogStateBean;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.model.TYAppDetailRecommand;
import com.evnelia.market.model.TYResult;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.provider.CollectAppInfo;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.provider.SyncDataInfo;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.DensityUtil;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.SQLUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.util.UpdateUtil;
import com.evnelia.market.view.CornerImageView;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.StickyNavLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements ICountInfo so addCountEvent can pass this activity to CountUtils, which then gets the
 * page name and the type code built from parentType.
 */
public class ActivityAppDetail extends FragmentActivity implements ICountInfo {
    private static final String TAG = ActivityAppDetail.class.getSimpleName();

    /**
     * Request id for the last-resort detail lookup by package name only; a null parse for this id
     * ends the screen.
     */
    private final int YYH_CACHE_ID_APP_DETAILS = 103;
    /**
     * Request id whose reply is a bare status number; any reply other than 0 causes
     * report_error_params to be logged.
     */
    private final int CACHE_ID_SEND_REPORT = 102;

    /**
     * Request id of a comment upload; its reply closes the progress dialog opened in
     * doCommentClick.
     */
    private final int REQUEST_ID_SENDCOMMENT = 125;

    /**
     * Read by column index in updateProgress (0 = download row id, 1 = bytes so far, 2 = total
     * bytes), so the order must stay as it is.
     */
    private static final String[] PROJECTION = new String[]{"_id", "current_bytes", "total_bytes"};
    public static final String EXTRA_COMMENT_ITEM = "comment_item";
    /**
     * Of these request codes, only REQUEST_CODE_ADD_COMMENT_TO_LOGIN is acted on in
     * onActivityResult; the others are only passed to startActivityForResult.
     */
    public static final int REQUEST_CODE_ADD_COMMENT = 401;
    private static final int REQUEST_CODE_REPLY_COMMENT = 402;
    public static final int REQUEST_CODE_REPLY_TO_LOGIN = 405;//回复登录
    public static final int REQUEST_CODE_ADD_COMMENT_TO_LOGIN = 406;//添加评论登录
    public static final int REQUEST_CONDE_VISIT_ACCOUNT_CENTER = 407;

    // 下载按钮的状态标记
    private final String STATUS_NORMAL_DO_DOWNLOAD = "normal_go_download";
    /**
     * Each status string is stored as the download button's tag by setupButtonState and compared
     * again in doClickEvent, showDownloadBtnText and TYButtonClickListener, so a value changed
     * here must match in all of them.
     */
    private final String STATUS_DOWNLOADING_DO_PAUSE = "downloading";
    private final String STATUS_DOWNLOAD_PAUSED_DO_GOONTODOWNLOAD = "download_paused";
    private final String STATUS_WAITING_DO_PAUSE = "waiting";
    private final String STATUS_WAIT_INGNORED_DO_GOONTODOWNLOAD = "wait_ingnored";
    private final String STATUS_WAIT_UPDATE_DO_UPDATE = "wait_to_update";
    private final String STATUS_WAIT_UPDATE_DO_INSTALL = "wait_to_install";
    private final String STATUS_APK_INSTALLING = "status_apk_installing";
    private final String STATUS_OPENAPP = "openapp";

    private static final int TITLE_NUM = 3;
    /**
     * Horizontal start of the tab cursor in pixels; initCursor sets it to 0, so the cursor starts
     * at the left edge.
     */
    private int offset = 0;
    /**
     * Width of one tab slot, which is the screen width split evenly by the number of tabs; it is
     * also the cursor's scaled bitmap width.
     */
    private int bmpW;//图片宽度

    /**
     * While true, touches on the pager that fall inside the detail fragment's screenshot gallery
     * band are forwarded to the gallery; it is true only while the detail tab is shown and the
     * pager is at rest on it.
     */
    private boolean canForceToScreenSort = true;
    public boolean isNeedSetupButton;

    /**
     * Replaced by each successful detail parse in processHttpResponse, so any field set on the
     * launch asset survives only if setupDatas or the response branch copies it back.
     */
    public Asset mAsset = null;

    /**
     * 0 means the id is not known yet; setupDatas and initAssetDatas take the id from the parsed
     * asset only when this is still 0 or less.
     */
    public int mAssetId = 0;
    /**
     * -1 means the app was not opened from a topic; addTYCount is then given an empty action id
     * instead of this number.
     */
    public int mParentTopicId = -1;
    private String mAssetTitle;
    public String mPackageName;

    private String mAssetApkUrl;
    /**
     * Last tag handled by doClickEvent; the reply to request 317 replays it so the click continues
     * after the apk URL is fetched.
     */
    private String mClickTag;

    public String mFromPage;
    public String mAttr;

    /**
     * Built once in onCreate from the identity handleIntent found; it tags every log, download
     * page and display entry this screen sends.
     */
    private Page mPage;

    private RelativeLayout mBackImgBtn;
    private ImageView mShareIamgeView;


    private TextView mAppTitle;
    private CornerImageView mThumnailView;
    private TextView mTitle;
    private TextView appSize;
    private LinearLayout mLayoutStar;
    public ProgressBar mDownloadProgress;
    private View mLoadingIndicator, mRetryView;
    private Button mRetryButton;
    private LinearLayout checkInfoView;
    private ImageView checkExpend;
    private TextView mDetailTab, mCommentsTab, mRelativeTab;
    private ImageView ivCollect;

    // 下载中启动进度条
    public Handler mDetailHandler;

    private ArrayList<Fragment> mFragmeList;

    private FragmentAppDetail mFragmentAppDetail;
    private FragmentAppComments3 mFragmentAppComments;
    private FragmentAppRelative mFragmentAppRelative;

    /**
     * Index of the visible pager page (0 detail, 1 comments, 2 related); on page 1 an idle button
     * turns into a comment prompt.
     */
    private int currentPager;
    private ViewPager mPager;
    private MyAdapter mAdapter;
    private ImageView mCursorImgView;
    private StickyNavLayout mAppDetailContainer;

    /**
     * Read from the push_id query parameter of a view URI and handed to GlobalUtil.backToMain when
     * the back button is pressed.
     */
    private int mPushId;
    /**
     * Selects the detail service in addDetailRequest: 2 and 3 pick their own lookups, other values
     * the default one; 6 also shows the full-screen loading indicator and sets the last flag of
     * getTYAppDetails.
     */
    private int mSearchType;
    /**
     * Stored at launch and written back onto each parsed asset in setupDatas, so the flag from the
     * launching list wins over the detail reply.
     */
    private boolean mAssetHasGiftBag;
    /**
     * Version the detail screen offers; setupButtonState marks the app as updatable when this
     * exceeds the installed versionCode. The extras path defaults to -1, which never triggers an
     * update.
     */
    public int mVersionCode;

    public TextView mDownloadStatus;
    private ImageDownloader mImageDownloader;
    private ContentResolver contentResolver;
    private SyncDataInfo mSyncDataInfo;
    private Button btnDownloadCancel;
    LinearLayout mIndicator;

    public String parentType;
    public final int ERROR_DOWNLOAD_TYPE = 0;
    public final int ERROR_INSTALL_TYPE = 1;
    public final int FEEDBACK_TYPE = 2;
    /**
     * When non-null, it is logged as an action error on any HTTP error and on a report reply that
     * is not 0.
     */
    public String report_error_params = null;
    /**
     * Request that failed while the loading indicator was visible; the retry button resubmits it.
     */
    private HttpManager.QueuedRequest failedHttpRequest = null;


    public TYAppDetailRecommand mRecommandAsset;
    private Context mContext;
    private MarketApplication mMarketApplication;
    private HttpService mHttpService;

    private Handler mHttpHandler;
    public PackageInfos mPackageInfos;
    /**
     * Download count taken from the launching asset in initPager; when greater than 0, setupDatas
     * copies it over both counts of the parsed asset.
     */
    private int mDownloadCount = -1;

    public boolean isPause = false;
    private boolean hasCollected = false;
    /**
     * Installed flag used for comment eligibility and comment-page labels; set in onCreate and
     * changed by mApplicationsReceiver. setupButtonState keeps a separate local with the same
     * name.
     */
    private boolean isInstall = false;

    /**
     * Setup order matters: the intent fields must exist before setPage, the views and the detail
     * request, and both handlers must exist before setUpViews and initData post to them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        mContext = this;
        mHttpService = HttpService.getInstance(mContext);

        this.parentType = "";

        // When handleIntent fails, nothing else is set up, including the package receiver;
        // unregisterIntentReceivers therefore tolerates a receiver that was never registered.
        if (!handleIntent(getIntent())) {
            finish();
        } else {
            try {
                // getPackageInfo throws when the package is not installed or the name is null; the
                // empty catch then leaves isInstall false.
                PackageInfo packageInfo = mContext.getPackageManager()
                        .getPackageInfo(mPackageName, 0);
                isInstall = packageInfo.versionCode > 0 ? true : false;
            } catch (Exception e) {
            }
            mMarketApplication = (MarketApplication) this.getApplication();
            mImageDownloader = mMarketApplication.getImageDownloader();
            mPage = setPage();
            contentResolver = mContext.getContentResolver();
            registerIntentReceivers();
            // The handlers are created before setUpViews and initData, since the detail request
            // and the first button refresh deliver their messages to them.
            initHanler();
            setUpViews();
            initData();
        }
    }

    /**
     * Neither super nor the bundle is touched, so no fragment state is saved, and a recreated
     * activity builds its pager again from the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onResume() {
        // The orientation is applied before super.onResume so the screen resumes in the
        // orientation GlobalUtil selects.
        GlobalUtil.setScreenOrientation(ActivityAppDetail.this);
        super.onResume();
        CountUtils.onResume(ActivityAppDetail.this);
        MarketApplication.setCurrentContext(ActivityAppDetail.this);

        // 第一次进来的时候还没有初始化分页 mDownloadProgress 为空
        if (mDownloadProgress != null && btnDownloadCancel != null) {
            // Message 106 recomputes the button, since the package may have been installed,
            // removed or downloaded while the screen was hidden.
            mDetailHandler.sendEmptyMessage(106);
        }

        // The collect state is rechecked only when it was true, so an entry removed elsewhere
        // turns the star off here; an entry added elsewhere is only picked up by the next
        // setupDatas.
        if (hasCollected && mAsset != null) {
            hasCollected = haveCollected(mAsset.pkgName);
            if (hasCollected) {
                ivCollect.setImageResource(R.drawable.ic_favorite_active);
            } else {
                ivCollect.setImageResource(R.drawable.ic_favorite_normal);
            }
        }
    }

    protected void onPause() {
        super.onPause();
        CountUtils.onPause(ActivityAppDetail.this);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        super.onBackPressed();
    }

    protected void onDestroy() {
        super.onDestroy();
        // The package-info observer, the download-progress observer and the package receiver are
        // released here.
        release();
        if (mPackageInfosObserver != null) {
            getContentResolver().unregisterContentObserver(mPackageInfosObserver);
        }
        // A push-started screen, marked by the tracking extra, reports RESULT_OK to whoever
        // started it.
        if (getIntent().hasExtra("msg.push.track")) {
            setResult(RESULT_OK);
        }
        unregisterIntentReceivers();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returning false keeps the system search from opening; the search key is handled in
     * dispatchKeyEvent instead.
     */
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is checked, so each press of the search key opens ActivityTab4Search once
        // and the key-up goes to the normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // 搜索键打开搜索页
                case KeyEvent.KEYCODE_SEARCH:
                    Intent intent = new Intent();
                    intent.setClass(mContext, ActivityTab4Search.class);
                    startActivity(intent);
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Sets the "with_asset" action so handleIntent reads the serialized asset; that branch takes
     * id, title, package, gift flag and version from the asset itself, so the matching extras here
     * are not read for it. Nothing starts when the context, the asset or the from page is null.
     */
    public static void launch(Context context, Asset asset, String from_page, String parent_type) {
        if (context == null || asset == null || from_page == null)
            return;
        Intent intent = new Intent();
        intent.setAction("with_asset");
        intent.putExtra("asset_object", asset);
        intent.setClassName(context, ActivityAppDetail.class.getName());
        intent.putExtra("app_id", asset.id);
        intent.putExtra("asset_title", asset.name);
        intent.putExtra("package_name", asset.pkgName);
        intent.putExtra("from_page", from_page);
        intent.putExtra("has_giftbag", asset.hasGiftBag);
        intent.putExtra("version_code", asset.versionCode);
        intent.putExtra("parent_type", parent_type);
        context.startActivity(intent);
    }


    /**
     * 跳转安智市场的应用详情
     */
    public static void launchAnzhiDetail(Context context, Asset asset, int type, String from_page, String parent_type) {
        if (context == null || asset == null || from_page == null)
            return;
        Intent intent = new Intent();
        intent.setAction("with_asset");
        intent.putExtra("asset_object", asset);
        intent.setClassName(context, ActivityAppDetail.class.getName());
        intent.putExtra("app_id", asset.id);
        intent.putExtra("asset_title", asset.name);
        intent.putExtra("package_name", asset.pkgName);
        intent.putExtra("from_page", from_page);
        intent.putExtra("search_type", type);
        intent.putExtra("parent_type", parent_type);
        context.startActivity(intent);
    }

    /**
     * 跳转应用汇的应用详情
     */
    public static void launchYYHDetail(Context context, Asset asset, int type, String from_page, String parent_type) {
        if (context == null || asset == null || from_page == null)
            return;
        Intent intent = new Intent();
        intent.setAction("with_asset");
        intent.putExtra("asset_object", asset);
        intent.setClassName(context, ActivityAppDetail.class.getName());
        intent.putExtra("app_id", asset.id);
        intent.putExtra("asset_title", asset.name);
        intent.putExtra("package_name", asset.pkgName);
        intent.putExtra("from_page", from_page);
        intent.putExtra("search_type", type);
        intent.putExtra("parent_type", parent_type);
        context.startActivity(intent);
    }

    /**
     * 推送启动
     */
    public static void pushLaunch(Context context, Intent arguIntent, boolean isUmengPush) {
        try {
            Intent intent = new Intent();
            intent.setClassName(context, ActivityAppDetail.class.getName());
            intent.putExtra("package_name", arguIntent.getStringExtra("package_name"));
            intent.putExtra("asset_title", arguIntent.getStringExtra("asset_title"));
            intent.putExtra("parent_type", "13");

            if (arguIntent.hasExtra("msg.push.track")) {
                intent.putExtra("msg.push.track", arguIntent.getStringExtra("msg.push.track"));
            }
            // search_type 6 makes the screen show its loading indicator and sets the last flag of
            // getTYAppDetails.
            if (isUmengPush) {
                intent.putExtra("search_type", 6);
            }
            // NEW_TASK lets a context that is not an activity start the screen; CLEAR_TOP reuses
            // an existing instance on top of the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(intent);
        } catch (Exception e) {
        }

    }

    /**
     * Second attempt to drop the download observer in case onDestroy did not run; release clears
     * the field, so a second call does nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    /**
     * Only the download-progress observer is released here; the package-info observer is
     * unregistered separately in onDestroy.
     */
    public void release() {
        if (mObserver != null) {
            mObserver.unregister();
            mObserver = null;
        }
    }

    /**
     * Both handlers are bound to the looper of the thread that runs onCreate, so their messages
     * are processed on the UI thread.
     */
    private void initHanler() {

        mDetailHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 4:
                        setupButtonState();
                        break;
                    // Message 106 is skipped until a package name is known, because
                    // setupButtonState looks everything up by that name.
                    case 106:
                        if (!StringUtil.isEmpty(mPackageName)) {
                            setupButtonState();
                        }
                        break;
                    // 当下载程序存在时 程序进度条
                    case 107:
                        // A throwaway TextView meets updateProgress's need for at least one
                        // non-null target; updateProgress never writes to it.
                        updateProgress(mPackageInfos, mDownloadProgress, new TextView(ActivityAppDetail.this));
                        break;
                    default:
                        break;
                }
            }
        };

        mHttpHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // HttpService delivers what 0 for a failed request and 1 for a completed one, with
                // the queued request in obj in both cases.
                switch (msg.what) {
                    case 0:
                        processHttpError(msg);
                        break;
                    case 1:
                        processHttpResponse(msg);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 处理Intent
     */
    private boolean handleIntent(Intent intent) {
        String queryAction = intent.getAction();
        Log.e(TAG, "handleIntent queryAction=" + queryAction);
        // If reading the asset throws, the exception is printed and true is still returned with
        // whatever fields were set.
        if ("with_asset".equals(queryAction)) {
            try {
                mAsset = (Asset) intent.getSerializableExtra("asset_object");
                if (mAsset == null) {
                    return false;
                } else {
                    mAssetId = mAsset.id;
                    mAssetTitle = mAsset.name;
                    mPackageName = mAsset.pkgName;
                    mFromPage = intent.getStringExtra("from_page");
                    mSearchType = intent.getIntExtra("search_type", 0);
                    mAssetHasGiftBag = mAsset.hasGiftBag;
                    mVersionCode = mAsset.versionCode;
                    this.parentType = intent.getStringExtra("parent_type");
                    mParentTopicId = mAsset.parentTopicId;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (Intent.ACTION_VIEW.equals(queryAction)) {
            // View links must carry a non-blank encoded query; the id or package name is read from
            // its parameters.
            Uri query = intent.getData();
            if (query == null) {
                return false;
            }
            // 通过链接进入
            String queryContent = query.getEncodedQuery();
            if (queryContent == null || queryContent.trim().length() == 0) {
                return false;
            } else if (StringUtil.equals(
                    "appchina://".substring(0, "appchina://".length() - 3), query.getScheme())) {
                // With host "appdetail" only a numeric app id is read; NumberUtil.toInt turns it
                // into mAssetId.
                if (StringUtil.equals(query.getHost(), "appdetail")) {
                    mAssetId = NumberUtil.toInt(query.getQueryParameter("app_id"));
                } else {
                    // With host "details" the packagename parameter holds either a package name or
                    // a numeric id; a dot decides, so "com.example.app" sets mPackageName and
                    // "12345" sets mAssetId to 12345.
                    if (StringUtil.equals(query.getHost(), "details")) {
                        String appId = query.getQueryParameter("packagename");
                        if (appId.contains(".")) {
                            mPackageName = appId;
                        } else {
                            mAssetId = NumberUtil.toInt(appId);
                        }
                        mAttr = query.getQueryParameter("attr");
                    }
                }
            } else {
                // Links with any other scheme give the package name in the id parameter.
                mPackageName = query.getQueryParameter("id");
            }
            mFromPage = query.getQueryParameter("from_page");
            mPushId = NumberUtil.toInt(query.getQueryParameter("push_id"));
            // parentType still comes from the intent extras, so a link opened from outside usually
            // leaves it null.
            this.parentType = intent.getStringExtra("parent_type");

        } else {
            // Plain-extras launches such as pushLaunch get a minimal Asset built from the extras,
            // so the header and the pager have something to show before the detail reply arrives.
            mAssetId = intent.getIntExtra("app_id", 0);
            mAssetTitle = intent.getStringExtra("asset_title");
            mPackageName = intent.getStringExtra("package_name");
            mFromPage = intent.getStringExtra("from_page");
            mSearchType = intent.getIntExtra("search_type", 0);
            mAssetHasGiftBag = intent.getBooleanExtra("has_giftbag", false);
            mVersionCode = intent.getIntExtra("version_code", -1);


            this.parentType = intent.getStringExtra("parent_type");
            Log.d(TAG, "handleIntent mAssetTitle=" + mAssetTitle
                    + " mVersionCode=" + mVersionCode);
            if (mAsset == null) {
                mAsset = new Asset();
                mAsset.id = mAssetId;
                mAsset.name = mAssetTitle;
                mAsset.pkgName = mPackageName;
                mAsset.hasGiftBag = mAssetHasGiftBag;
                mAsset.versionCode = mVersionCode;
            }

        }
        try {
            // The tracking extra is a JSON push message; it is rebuilt into a UMessage and
            // reported as clicked. A parse failure is printed and does not stop the screen.
            if (intent.hasExtra("msg.push.track")) {
                String clickMsg = intent.getStringExtra("msg.push.track");
                Log.d(TAG, "clickMsg=" + clickMsg);
                UMessage msg = new UMessage(new JSONObject(clickMsg));
                UTrack.getInstance(this).trackMsgClick(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "handleIntent mAssetTitle=" + mAssetTitle + " parentType " + this.parentType);
        return true;
    }

    /**
     * Builds the "Detail" page tag from a positive asset id when one is known, otherwise from
     * whichever of mAssetId and mPackageName is set; for example asset id 0, mAssetId 0 and
     * package "a.b" give a page with only pkgName and from. putExtra returns the page, so each
     * result is reassigned.
     */
    private Page setPage() {
        Page page = new Page("Detail");
        if (mAsset != null && mAsset.id > 0) {
            page = page.putExtra("assetId", mAsset.id);
        } else {
            if (mAssetId != 0) {
                page = page.putExtra("assetId", mAssetId);
            }
            if (mPackageName != null) {
                page = page.putExtra("pkgName", mPackageName);
            }
        }
        return page.putExtra("from", mFromPage);
    }

    public Page getPage() {
        return mPage;
    }

    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry "package:" data URIs, so the filter needs this scheme to match
        // them at all.
        filter.addDataScheme("package");
        registerReceiver(mApplicationsReceiver, filter);
    }

    private void unregisterIntentReceivers() {
        if (mApplicationsReceiver != null) {
            try {
                unregisterReceiver(mApplicationsReceiver);
            } catch (IllegalArgumentException e) {
                // 未注册过（如intent无效时直接finish）
            }
        }
    }

    /**
     * Each lookup needs the content view set first; the cursor must be built before initPager
     * attaches the page listener that moves it, and the header is drawn now only if an asset was
     * known at launch.
     */
    private void setUpViews() {
        setContentView(R.layout.activity_app_detail);
        FullScreenTheme.initBar(this);

        //header
        mThumnailView = (CornerImageView) findViewById(R.id.thumbnail);
        mTitle = (TextView) findViewById(R.id.asset_info_title);
        mLayoutStar = (LinearLayout) findViewById(R.id.comment_star);
        appSize = (TextView) findViewById(R.id.app_size);
        checkExpend = (ImageView) findViewById(R.id.expand);
        // The tag holds the expand state as a Boolean; false matches the collapsed check-info
        // panel the layout starts with.
        checkExpend.setTag(false);
        checkInfoView = (LinearLayout) findViewById(R.id.checkInfo);
        checkExpend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isExpand = (Boolean) checkExpend.getTag();
                if (isExpand) {
                    checkInfoView.setVisibility(View.GONE);
                    checkExpend.setTag(false);
                    checkExpend.setImageResource(R.drawable.navigation_expandable);
                } else {
                    checkInfoView.setVisibility(View.VISIBLE);
                    checkExpend.setTag(true);
                    checkExpend.setImageResource(R.drawable.navigation_collapse);
                }
            }
        });

        //menubar
        mDownloadProgress = (ProgressBar) findViewById(R.id.pgb_download);
        btnDownloadCancel = (Button) findViewById(R.id.ty_btn_start_cancel);
        btnDownloadCancel.setOnClickListener(new TYButtonClickListener());
        ivCollect = (ImageView) findViewById(R.id.ty_iv_collect);
        ivCollect.setOnClickListener(new CollectClickListener());

        mShareIamgeView = (ImageView) findViewById(R.id.id_ty_iv_share);
        mShareIamgeView.setEnabled(true);
        mShareIamgeView.setImageResource(R.drawable.ty_btn_share);
        mShareIamgeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareUi();
            }
        });
        mAppDetailContainer = (StickyNavLayout) findViewById(R.id.app_detail_viewpager_container);
        mAppDetailContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mLoadingIndicator = findViewById(R.id.app_detail_fullscreen_loading_indicator);

        mRetryView = findViewById(R.id.retry_layout);
        mRetryButton = (Button) findViewById(R.id.retry_button);
        mRetryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the loading indicator again and resubmits the saved failed request; its
                // reply is again processed by mHttpHandler.
                switch (v.getId()) {
                    case R.id.retry_button:
                        mLoadingIndicator.setVisibility(View.VISIBLE);
                        mRetryView.setVisibility(View.GONE);
                        mHttpService.retryRequest(failedHttpRequest);
                        break;
                }
            }
        });

        mAppDetailContainer.setVisibility(View.VISIBLE);
        // Only search type 6 hides the provisional content behind a full-screen loader; other
        // launches show the header from the launch asset while details load.
        if(mSearchType == 6){
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }else{
            mLoadingIndicator.setVisibility(View.GONE);
        }

        // header
        initHeader();

        if (mAsset != null) {
            initHead();
        }
        // menu bar
        initBottomViews();
        //widget tab
        initTab();

        //cursor pic
        initCursor(3);

        //initViewPager
        initPager();
    }

    /**
     * The title comes from the launch data; where the back button leads is left to
     * GlobalUtil.backToMain.
     */
    private void initHeader() {
        mAppTitle = (TextView) findViewById(R.id.header_title_tv);
        Log.d("CDY", "initHeader mAssetTitle=" + mAssetTitle);
        mAppTitle.setText(mAssetTitle);
        mBackImgBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
        mBackImgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GlobalUtil.backToMain(ActivityAppDetail.this, mFromPage, mPushId, "pushMessage");
                finish();
            }
        });
    }

    /**
     * Draws the icon, the title, the stars and the size label from mAsset; called again by
     * setupDatas after each successful parse.
     */
    private void initHead() {
        mImageDownloader.download(mAsset.iconUrl, mThumnailView, ImageDownloader.IMAGE_TYPE_ICON);

        // An English name, when present, is joined to the name with two spaces, for example "Maps"
        // and "Map App" give "Maps  Map App".
        String iAssetTitle = !TextUtils.isEmpty(mAsset.en_name) ? new StringBuilder(String.valueOf(mAsset.name))
                .append(SPERATOR).append(mAsset.en_name).toString() : mAsset.name;
        mTitle.setText(iAssetTitle);

        // The stars are built only once; later calls with new data leave the existing stars in
        // place.
        if (mLayoutStar.getChildCount() <= 0) {
            // A score of 0 or less is replaced by 3 on the asset itself, so the default also
            // reaches the fragments and the collect row.
            if (mAsset.score <= 0)
                mAsset.score = 3;
            for (int i = 0; i < 5; i++) {
                ImageView image = new ImageView(mContext);
                LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LP.rightMargin = 5;

                // Stars below the score are lit; with score 3, stars 0 to 2 are lit and 3 and 4
                // are disabled.
                if (i < mAsset.score) {
                    image.setBackgroundResource(R.drawable.recommend_star_normal);
                } else {
                    image.setBackgroundResource(R.drawable.recommend_star_disable);
                }
                mLayoutStar.addView(image, LP);
            }
        }
        // 显示增量更新标签
        if (mAsset.incrementUpdateSize > 0) {
            appSize.setText(getString(R.string.increment_update_tag) + Formatter.formatFileSize(this, mAsset.incrementUpdateSize));
            appSize.setBackgroundResource(R.drawable.increment_update_tag);
        } else {
            appSize.setText(mAsset.sizeStr);
            appSize.setBackgroundDrawable(null);
        }
    }

    private void initBottomViews() {
    }

    /**
     * 初始化标签
     */
    private void initTab() {
        mDetailTab = (TextView) findViewById(R.id.tab_detail);
        mDetailTab.setTextColor(getResources().getColor(R.color.blue_font_color));
        mCommentsTab = (TextView) findViewById(R.id.tab_comment);
        mRelativeTab = (TextView) findViewById(R.id.tab_relative);

        mDetailTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mPager.setCurrentItem(0);
                canForceToScreenSort = true;
            }
        });
        mCommentsTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mPager.setCurrentItem(1);
                canForceToScreenSort = false;
            }
        });

        mRelativeTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mPager.setCurrentItem(2);
                canForceToScreenSort = false;
            }
        });

    }

    /**
     * 初始化标签线
     */
    private void initCursor(int titleNum) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;//获取分辨率宽度
        bmpW = dm.widthPixels / titleNum;//平分
        mCursorImgView = (ImageView) findViewById(R.id.cursor_img);
        Bitmap cursor = BitmapFactory.decodeResource(getResources(), R.drawable.tab_focused);
        Bitmap bmp = Bitmap.createScaledBitmap(cursor, bmpW, cursor.getHeight(), true);
        mCursorImgView.setImageBitmap(bmp);
        offset = 0;
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        mCursorImgView.setImageMatrix(matrix);
    }

    /**
     * 滚动时实时移动标签线
     */
    private void updateCursorRealTime(int position, float positionOffset, int positionOffsetPixels) {
        int one = offset * 2 + bmpW;
        Matrix matrix = new Matrix();
        if (position == 0) {//0->1
            matrix.postTranslate(offset + one * positionOffset, 0);
            mCursorImgView.setImageMatrix(matrix);
        } else if (position == 1) {//1->2
            matrix.postTranslate((bmpW) + one * positionOffset, 0);
            mCursorImgView.setImageMatrix(matrix);
        }
        // Gallery forwarding is allowed only when the pager rests exactly on the first page.
        if (position == 0 && positionOffset == 0)
            canForceToScreenSort = true;
        else
            canForceToScreenSort = false;
    }

    /**
     * 初始化FragmentPager
     */
    private void initPager() {
        mFragmeList = new ArrayList<Fragment>();

        mFragmentAppDetail = new FragmentAppDetail();
        mFragmentAppDetail.setParentType(getActivityType());
        mFragmentAppComments = new FragmentAppComments3();

        Bundle args = new Bundle();
        args.putString("packageName", mPackageName);
        mFragmentAppComments.setArguments(args);
        mFragmentAppRelative = new FragmentAppRelative();
        mFragmentAppRelative.setParentType(getActivityType());
        mFragmentAppRelative.setArguments(args);
        mFragmeList.add(mFragmentAppDetail);
        mFragmeList.add(mFragmentAppComments);
        mFragmeList.add(mFragmentAppRelative);

        mAdapter = new MyAdapter(getSupportFragmentManager(), mFragmeList);
        mPager = (ViewPager) findViewById(R.id.app_detail_pager);
        // The pager keeps 94 dp of bottom padding, so its content stops that far above its bottom
        // edge.
        int marginBottom = DensityUtil.dip2px(mContext, 94);
        mPager.setPadding(0, 0, 0, marginBottom);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // While forwarding is allowed, a touch whose raw Y lies inside the gallery's band is
        // handed to the gallery, and the gallery's result becomes the return value; when that
        // result is true the pager does not treat the touch as a swipe.
        mPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                if (canForceToScreenSort && event != null && mFragmentAppDetail.mScreenGallery != null) {
                    int[] location = new int[2];
                    mFragmentAppDetail.mScreenGallery.getLocationOnScreen(location);
                    if (event.getRawY() > location[1]
                            && (event.getRawY() - location[1]) < mFragmentAppDetail.mScreenGallery.getHeight())
                        ret = mFragmentAppDetail.mScreenGallery.dispatchTouchEvent(event);
                }

                return ret;
            }
        });
        currentPager = 0;

        // The launch asset's download count is saved here so setupDatas can keep it over the count
        // in the detail reply.
        if (mAsset != null) {
            mFragmentAppComments.setAsset(mAsset);
            mDownloadCount = mAsset.downloadCountMax;
        }
    }

    /**
     * fragmentPager变化
     */
    private void updateTab(int field) {
        switch (field) {
            case 0:
                mDetailTab.setTextColor(getResources().getColor(R.color.blue_font_color));
                mCommentsTab.setTextColor(getResources().getColor(R.color.black));
                mRelativeTab.setTextColor(getResources().getColor(R.color.black));
                canForceToScreenSort = true;
                currentPager = 0;
                showDownloadBtnText(0);
                // 第一次进来的时候还没有初始化分页 mDownloadProgress 为空
                if (mDownloadProgress != null && btnDownloadCancel != null) {
                    mDetailHandler.sendEmptyMessage(106);
                }
                break;
            case 1:
                mCommentsTab.setTextColor(getResources().getColor(R.color.blue_font_color));
                mDetailTab.setTextColor(getResources().getColor(R.color.black));
                mRelativeTab.setTextColor(getResources().getColor(R.color.black));
                canForceToScreenSort = false;
                currentPager = 1;
                showDownloadBtnText(1);
                break;
            case 2:
                mRelativeTab.setTextColor(getResources().getColor(R.color.blue_font_color));
                mDetailTab.setTextColor(getResources().getColor(R.color.black));
                mCommentsTab.setTextColor(getResources().getColor(R.color.black));
                canForceToScreenSort = false;
                currentPager = 2;
                showDownloadBtnText(2);
                break;
        }

    }

    /**
     * Only idle tags (not downloaded, installed, update) are relabeled; in-progress tags keep
     * their percentage or status text. On the comments page the label depends on isInstall,
     * elsewhere it goes back to install, open or update.
     */
    private void showDownloadBtnText(int page) {
        String tag = (String) (btnDownloadCancel.getTag());
        if (tag.equals(STATUS_NORMAL_DO_DOWNLOAD) || tag.equals(STATUS_OPENAPP) || tag.equals("update")) {
            mDownloadProgress.setProgress(100);
            if (page == 1) {
                if (isInstall) {
                    btnDownloadCancel.setText(getResources().getString(R.string.comment_installed_tip));
                } else {
                    btnDownloadCancel.setText(getResources().getString(R.string.comment_install_tip));
                }
            } else {
                if (tag.equals(STATUS_NORMAL_DO_DOWNLOAD)) {
                    btnDownloadCancel.setText(getString(R.string.install));
                } else if (tag.equals(STATUS_OPENAPP)) {
                    btnDownloadCancel.setText("打开");
                } else if (tag.equals("update")) {
                    btnDownloadCancel.setText(getString(R.string.update));
                }
            }
        }
    }

    /**
     * ViewPager适配器
     */
    public static class MyAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragmeList;

        public MyAdapter(FragmentManager fm, ArrayList<Fragment> mFragmeList) {
            super(fm);
            fragmeList = mFragmeList;
        }

        @Override
        public int getCount() {
            return fragmeList.size();
        }

        /**
         * 获取对应位置的Fragment
         */
        @Override
        public Fragment getItem(int position) {
            return fragmeList.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
        	super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
        	return super.instantiateItem(container, position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return super.isViewFromObject(arg0, arg1);
        }
    }

    /**
     * 当fragmentpager变化的监听
     */
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            updateCursorRealTime(arg0, arg1, arg2);
        }

        @Override
        public void onPageSelected(int position) {
            updateTab(position);
        }

    }

    /**
     * comment 类的Tab数字更新（现没使用）
     */
    public void updateCommentTabNum(int count) {
    }

    /**
     * The only data loading at startup is the detail request; everything else follows from its
     * reply.
     */
    private void initData() {
        addDetailRequest();
    }

    /**
     * 从不同来源数据请求详细数据
     */
    private void addDetailRequest() {
        if (mAssetId == 0 && TextUtils.isEmpty(mPackageName)) {
            GlobalUtil.shortToast(this, R.string.get_app_detail_failed);
            finish();
        } else {
            Log.d(TAG, "addDetailRequest mSearchType=" + mSearchType + " mVersionCode=" + mVersionCode);
            if (mSearchType == 2) {
                Log.v(TAG, "TYPE_SEARCH_ANZHI mAssetId " + mAssetId + " mPackageName " + mPackageName);
                mHttpService.getAnzhiAppDetails(mAssetId, mPackageName, 101, mHttpHandler);
            } else if (mSearchType == 3) {
                Log.v(TAG, "TYPE_SEARCH_YYH mAssetId " + mAssetId + " mPackageName " + mPackageName);
                mHttpService.getEvneLiaAppDetails(mAssetId, mPackageName, 120,
                        mHttpHandler);
            } else {
                Log.v(TAG, "TY_CACHE_ID_APP_DETAILS");
                if (mSearchType == 6) {
                    mHttpService.getTYAppDetails(mPackageName, mVersionCode,
                            TY_CACHE_ID_APP_DETAILS, mHttpHandler, true);
                } else {
                    mHttpService.getTYAppDetails(mPackageName, mVersionCode,
                            TY_CACHE_ID_APP_DETAILS, mHttpHandler, false);
                }
            }
        }
    }

    /**
     * Dispatches on the request id of the completed request; every detail branch replaces mAsset
     * with the parsed result before deciding what to do next.
     */
    private void processHttpResponse(Message msg) {

        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        int id = qr.requestId;
        Log.d(TAG, "processHttpResponse id=" + id);
        Log.i(TAG, "processHttpResponse 317 qr.result=" + qr.result);
        switch (id) {
            // A successful parse only copies identity fields and logs the display, then asks for
            // permissions as request 1002; the screen is filled when that reply arrives. A null
            // parse sends the same request again each time.
            case 101:

                mAsset = JsonUtils.getAnzhiDetailedAsset(mContext, (String) qr.result, mPackageName);

                if (mAsset != null) {
                    initAssetDatas();
                    List<Asset> appList = new ArrayList<Asset>();
                    appList.add(mAsset);
                    ClientLogger.addDisplayListDetailLog(getApplicationContext(), getPage(), 0, 1, appList);
                    mHttpService.getAnzhiAppPermissionDetails(mAssetId, mPackageName,
                            1002, mHttpHandler);
                } else {
                    mHttpService.getAnzhiAppDetails(mAssetId, mPackageName,
                            101, mHttpHandler);
                }
                break;
            case 120:
                // If the EvneLia parse yields null, the same request 120 is sent again with
                // the same arguments.
                mAsset = JsonUtils.getEvneLiaDetailedAsset(mContext, (String) qr.result, mPackageName);


                if (mAsset != null) {
                    setupDatas();
                    List<Asset> appList = new ArrayList<Asset>();
                    appList.add(mAsset);
                    ClientLogger.addDisplayListDetailLog(getApplicationContext(), getPage(), 0, 1, appList);
                } else {
                    mHttpService.getEvneLiaAppDetails(mAssetId, mPackageName,
                            120, mHttpHandler);
                }


                break;
            // A TY lookup that yields no asset falls back to request 103, with asset id 0, so the
            // second lookup goes by package name only. Results from the autocomplete search page
            // go to the EvneLia service; all others go to getAppDetails.
            case TY_CACHE_ID_APP_DETAILS:
                Log.v("liushan", "app_detail=" + (String) qr.result);
                mAsset = JsonUtils.getDetailedAsset(mContext, (String) qr.result, mPackageName);
                if (mAsset != null) {
                    // The topic id is copied from the launch data because the parsed asset is a
                    // new object that does not carry it.
                    mAsset.parentTopicId = mParentTopicId;
                } else {
                    if (mFromPage != null && mFromPage.equals("SearchAutoComplete")) {
                        mHttpService.getEvneLiaAppDetails(0, mPackageName,
                                YYH_CACHE_ID_APP_DETAILS, mHttpHandler);
                    } else {
                        mHttpService.getAppDetails(0, mPackageName,
                                YYH_CACHE_ID_APP_DETAILS, mHttpHandler);
                    }


                }
                // Checked separately so that after the fallback request is sent nothing is drawn;
                // the fallback reply arrives later as request 103.
                if (mAsset != null) {
                    setupDatas();
                    List<Asset> appList = new ArrayList<Asset>();
                    appList.add(mAsset);
                    ClientLogger.addDisplayListDetailLog(getApplicationContext(), getPage(), 0, 1, appList);
                }

                break;
            case YYH_CACHE_ID_APP_DETAILS:
                // Last lookup in the chain; if it also parses to null the user gets a toast and
                // the screen closes.
                mAsset = JsonUtils.getDetailedAsset(mContext, (String) qr.result, mPackageName);
                if (mAsset != null) {
                    Log.i("zzw", "setupDatas YYH_CACHE_ID_APP_DETAILS");
                    setupDatas();
                    List<Asset> appList = new ArrayList<Asset>();
                    appList.add(mAsset);
                    ClientLogger.addDisplayListDetailLog(getApplicationContext(), getPage(), 0, 1, appList);
                } else {
                    GlobalUtil.shortToast(this, R.string.get_app_detail_failed);
                    finish();
                }
                break;
            /* 安智权限 */
            case 1002:
                String[] permissions = JsonUtils.getAnzhiDetailedPermission(mContext, (String) qr.result);
                if (permissions != null) {
                    if (mAsset != null) {
                        mAsset.permissions = permissions;
                        setupDatas();
                    }
                }
                break;
            // The reply counts as success only if it begins with a digit and parses to 0; "0"
            // succeeds, while "1" or a JSON body leads to the error log.
            case CACHE_ID_SEND_REPORT:
                boolean success = false;
                String jsonObject = (String) qr.result;
                if (jsonObject.length() > 0) {
                    char char0 = jsonObject.charAt(0);
                    if (char0 >= '0' && char0 <= '9') {
                        int status = Integer.parseInt(jsonObject);
                        if (status == 0) {
                            success = true;
                        }
                    }
                }
                if (!success && report_error_params != null) {
                    ClientLogger.addActionErrorLog(getApplicationContext(), report_error_params);
                }
                break;

            // send comment
            case REQUEST_ID_SENDCOMMENT:
                // Closes the sending dialog shown by doCommentClick and shows the server's message
                // when the reply has one.
                GlobalUtil.dismissDialog();
                TYResult tyResult = JsonUtils.getTYCommentResult((String) qr.result);
                if (tyResult != null) {
                    if (tyResult.message != null) {
                        GlobalUtil.longToast(mContext, tyResult.message);
                    }
                }
                break;
            case 317:
                // An empty or null URL keeps the asset's existing apkUrl; the saved click is
                // replayed either way.
                String apkUrl = JsonUtils.getApkUrlFromDetailedAsset(mContext, (String) qr.result);
                if (apkUrl != null && !apkUrl.equals("")) {
                    mAsset.apkUrl = apkUrl;
                    Log.d(TAG, "apkUrl=" + apkUrl);
                }
                doClickEvent(mClickTag);
                break;
            case 888:
                // Reply to a state log sent by addTYCount; the parsed state is handed to
                // GlobalUtil.handleLogState, and any parse failure is only printed.
                Log.i("zzw", "addDownloadStateLogToTY detail" + qr.result);
                try {
                    LogStateBean logState = JsonUtils.getLogState(qr.result.toString());

                    GlobalUtil.handleLogState(mContext, logState);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理http请求发生的错误
     */
    protected void processHttpError(Message msg) {

        try {
            if (report_error_params != null) {
                ClientLogger.addActionErrorLog(getApplicationContext(),
                        report_error_params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mLoadingIndicator.getVisibility() == View.VISIBLE) {
            failedHttpRequest = (HttpManager.QueuedRequest) msg.obj;
            mLoadingIndicator.setVisibility(View.GONE);
            mRetryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Combines the package-info row, the downloaded file, the idle-time download list and the
     * installed version into one button label and tag. Active download states take priority, then
     * files waiting to install or update, then installing, and only then the installed-version
     * checks.
     */
    private void setupButtonState() {
        ContentResolver contentResolver = getContentResolver();

        mPackageInfos = PackageInfos.getPackageInfo(contentResolver, mPackageName);

        PackageState packageState;
        File downfile = null;
        if (mPackageInfos == null) {
            packageState = PackageState.INITIAL;
        } else {
            packageState = mPackageInfos.getState();
            downfile = mPackageInfos.getDownloadedApk(contentResolver);

            long packageInfoId = mPackageInfos.getLong("_id");
            // One package-info observer is kept per row id; when the row id changes, the old
            // observer is unregistered before a new one is registered, so changes are not reported
            // twice.
            if (mPackageInfosObserver == null) {
                registerPackageInfoObserver(packageInfoId);
            } else if (mPackageInfosObserver != null && mPackageInfosObserver.getId() != packageInfoId) {
                getContentResolver().unregisterContentObserver(mPackageInfosObserver);
                mPackageInfosObserver = null;
                registerPackageInfoObserver(packageInfoId);
            }
        }
        // An app queued by UpdateUtil as an idle-time download is shown as not started, so the
        // user can begin it manually.
        boolean isWlanLeisureApp = UpdateUtil.isWlanLeisureApp(this, mPackageName);
        if (isWlanLeisureApp) {
            packageState = PackageState.INITIAL;
        }

        // Computed fresh on every pass and independent of the isInstall field; without an
        // installed package both stay false.
        boolean isInstall = false;
        boolean isUpdate = false;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(mPackageName, 0);

            Field lastUpdateTimeField = null;
            Field firstInstallTimeField = null;
            long lastUpdateTime = 0;
            long firstInstallTime = 0;
            boolean isUserApp = true;

            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                isUserApp = false;
            }
            if (DeviceUtil.getSDKVersionInt() >= 10) {
                Class cls = PackageInfo.class;
                lastUpdateTimeField = cls.getDeclaredField("lastUpdateTime");
                firstInstallTimeField = cls.getDeclaredField("firstInstallTime");

                lastUpdateTime = lastUpdateTimeField.getLong(packageInfo);
                firstInstallTime = firstInstallTimeField.getLong(packageInfo);
            }

            // Updatable when the offered version is newer than the installed one, for example 120
            // against an installed 110; the default -1 never is.
            if (mVersionCode > packageInfo.versionCode) {
                isUpdate = true;
            } else {
                isUpdate = false;
            }

            isInstall = packageInfo.versionCode > 0 ? true : false;
        } catch (Exception e) {
        }
        Log.i(TAG, "packageState " + packageState + " tag " + btnDownloadCancel.getTag());
        // In-progress states: downloading starts at "0%" and updateProgress then writes the real
        // percentage; paused or failed shows continue; waiting shows a full bar with waiting text;
        // an ignored wait offers resume.
        if (packageState.isDownloading() || packageState.isDownloadingPaused()
                || packageState.isWaiting() || packageState.isWaitingIgnored()
                || packageState.isDownloadFailed())
        {
            if (packageState.isDownloading()) {
                btnDownloadCancel.setText("0%");
                updateProgress(mPackageInfos, mDownloadProgress, new TextView(this));
                btnDownloadCancel.setTag(STATUS_DOWNLOADING_DO_PAUSE);
            } else if (packageState.isDownloadingPaused() || packageState.isDownloadFailed()) {
                updateProgress(mPackageInfos, mDownloadProgress, new TextView(this));
                btnDownloadCancel.setText("继续");
                btnDownloadCancel.setTag(STATUS_DOWNLOAD_PAUSED_DO_GOONTODOWNLOAD);
            } else if (packageState.isWaiting()) {
                btnDownloadCancel.setTag(STATUS_WAITING_DO_PAUSE);
                btnDownloadCancel.setText(getString(R.string.download_status_waiting_limit));
                mDownloadProgress.setProgress(100);
            } else if (packageState.isWaitingIgnored()) {
                updateProgress(mPackageInfos, mDownloadProgress, new TextView(this));
                btnDownloadCancel.setTag(STATUS_WAIT_INGNORED_DO_GOONTODOWNLOAD);
                btnDownloadCancel.setText(getString(R.string.resume_wait));
            }
        } else if (packageState == PackageState.UPDATE_WAIT) {
            // A ready update needs its downloaded apk on disk; if the file is gone, the row is
            // marked UPDATE_FAILED, committed and 106 posted so the next pass works from the
            // changed state.
            if(downfile!=null&&downfile.exists()) {
                mDownloadProgress.setProgress(100);
                btnDownloadCancel.setText(getString(R.string.update));
                btnDownloadCancel.setTag(STATUS_WAIT_UPDATE_DO_UPDATE);
            }else{
                mPackageInfos.setState(PackageState.UPDATE_FAILED);
                mPackageInfos.commitChange(contentResolver);
                mDetailHandler.sendEmptyMessage(106);
            }
        } else if (packageState == PackageState.INSTALL_WAIT) {
            // Same check for a ready install: a missing file sets INSTALL_FAILED on the row and
            // triggers another pass.
            if(downfile!=null&&downfile.exists()){
                mDownloadProgress.setProgress(100);
                btnDownloadCancel.setText(getString(R.string.install));
                btnDownloadCancel.setTag(STATUS_WAIT_UPDATE_DO_INSTALL);
            }else{
                mPackageInfos.setState(PackageState.INSTALL_FAILED);
                mPackageInfos.commitChange(contentResolver);
                mDetailHandler.sendEmptyMessage(106);
            }
        } else if (packageState == PackageState.SILENT_INSTALLING || packageState.isInstalling()) {
            btnDownloadCancel.setText("安装中");
            mDownloadProgress.setProgress(100);
            btnDownloadCancel.setTag("apk_is_installing");
        } else {
            // Idle states in priority order: update available, installed, not installed. On the
            // comments page the label becomes the comment prompt, but the tag keeps the download
            // meaning for the click handler.
            if (isUpdate) {
                btnDownloadCancel.setTag("update");
                mDownloadProgress.setProgress(100);
                if (currentPager == 1) {
                    btnDownloadCancel.setText(getResources().getString(R.string.comment_installed_tip));
                } else {
                    btnDownloadCancel.setText(getString(R.string.update));
                }
            } else if (isInstall) {
                btnDownloadCancel.setTag(STATUS_OPENAPP);
                mDownloadProgress.setProgress(100);
                if (currentPager == 1) {
                    btnDownloadCancel.setText(getResources().getString(R.string.comment_installed_tip));
                } else {
                    btnDownloadCancel.setText("打开");
                }
                GlobalUtil.getAppLaunchIntent(getPackageManager(), mPackageName);
            } else {
                if (currentPager == 1) {
                    btnDownloadCancel.setText(getResources().getString(R.string.comment_install_tip));
                } else {
                    btnDownloadCancel.setText(getString(R.string.install));
                }
                mDownloadProgress.setProgress(100);
                btnDownloadCancel.setTag(STATUS_NORMAL_DO_DOWNLOAD);
            }
        }

    }

    /**
     * Fills only the identity fields still unknown, so values from the launch keep priority;
     * mPackageName must be set before the 106 posted at the end, which would otherwise do nothing.
     */
    private void setupDatas() {
        if (mAssetId <= 0) {
            mAssetId = mAsset.id;
        }
        mAssetTitle = mAsset.name;
        if (StringUtil.isEmpty(mPackageName)) {
            mPackageName = mAsset.pkgName;
        }

        if (mVersionCode <= 0) {
            mVersionCode = mAsset.versionCode;
        }


        // A positive count saved from the launch overrides both counts in the reply, so the number
        // matches the list the user came from.
        if (mDownloadCount > 0) {
            mAsset.downloadCountMax = mDownloadCount;
            mAsset.downloadCountMin = mDownloadCount;
        }
        mAsset.attr = mAttr;
        initHead();

        hasCollected = haveCollected(mAsset.pkgName);
        if (hasCollected) {
            ivCollect.setImageResource(R.drawable.ic_favorite_active);
        } else {
            ivCollect.setImageResource(R.drawable.ic_favorite_normal);
        }

        // The gift-bag flag from the launch replaces whatever the reply gave before the asset is
        // handed to the three fragments.
        mAsset.hasGiftBag = mAssetHasGiftBag;
        mFragmentAppDetail.setAsset(mAsset);
        mFragmentAppComments.setAsset(mAsset);
        mFragmentAppRelative.setAsset(mAsset);

        mAppDetailContainer.setVisibility(View.VISIBLE);
        mLoadingIndicator.setVisibility(View.GONE);

        mDetailHandler.sendEmptyMessage(106);
    }

    /**
     * The same identity fill as setupDatas without touching any view; used while the screen still
     * waits for the permission reply.
     */
    private void initAssetDatas() {
        if (mAssetId <= 0) {
            mAssetId = mAsset.id;
        }
        mAssetTitle = mAsset.name;
        if (StringUtil.isEmpty(mPackageName)) {
            mPackageName = mAsset.pkgName;
        }
        if (mVersionCode <= 0) {
            mVersionCode = mAsset.versionCode;
        }

        mAsset.attr = mAttr;
    }



    /**
     * 增加下载请求（状态下载）
     */
    public void addDownloadAndInstallRequest() {
        if (mAsset != null) {
            mAsset.downloadPage = Page.getDownloadPage(getPage(), 0);
            DownloadManager.getInstance(this)
                    .scheduleDownload(mAsset);
            GlobalUtil.noticeForDownloadLargeApp(ActivityAppDetail.this, mAsset);
            // 刷新按钮状态
            if (mDetailHandler != null) {
                mDetailHandler.sendEmptyMessage(106);
            }
            addCountEvent(this, "KEY_INSTALL", mAsset);
            isNeedSetupButton = true;
        }
    }

    /**
     * Sends the package and app name with the event; an ICountInfo context also gives CountUtils
     * its page name and type.
     */
    private static void addCountEvent(Context context, String id, Asset asset) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("pkgName", asset.pkgName);
        paramMap.put("apkName", asset.name);

        if (context instanceof ICountInfo)
            CountUtils.onEvent(context, id, paramMap, (ICountInfo) context);
        else
            CountUtils.onEvent(context, id, paramMap);
    }


    /**
     * Queries the favorites provider for the package and also stores the result in hasCollected;
     * if the query throws, the previous value of the field is returned. The cursor is closed in
     * every case.
     */
    private boolean haveCollected(final String packageName) {
        Uri uri = CollectAppInfo.CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, null, "package_name = ?",
                    new String[]{packageName}, null);
            hasCollected = (cursor != null) ? (cursor.getCount() > 0) : false;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasCollected;
    }

    /**
     * 分享调用ActivityAppShareChoiceDialog
     */
    private void showShareUi() {
        if (mAsset != null) {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("app_id", String.valueOf(mAsset.id));
            paramMap.put("pkg", String.valueOf(mAsset.pkgName));
            paramMap.put("apkName", mAsset.name);
            CountUtils.onEvent(mContext,
                    "KEY_SHARE_CLICK", paramMap);
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),
                    ActivityAppShareChoiceDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("asset_title", mAsset.name);
            intent.putExtra("asset_apk_url", mAsset.apkUrl);
            intent.putExtra("app_id", mAsset.id);
            intent.putExtra("icon_url", mAsset.iconUrl);
            intent.putExtra("asset_description", mAsset.description);
            startActivity(intent);
        }
    }


    /**
     * With external storage not mounted, only open and install-ready tags go on; every other tag
     * ends in a toast. A null tag also ends in a toast. Otherwise the tag is saved in mClickTag
     * and selects the action.
     */
    private void doClickEvent(String tag) {
        Log.d(TAG, "onClick tag=" + tag);
        if (!(Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED))
                && !(tag != null && (tag.equals(STATUS_OPENAPP) || tag.equals(STATUS_WAIT_UPDATE_DO_INSTALL)))) {// 存储卡不可用时只允许打开或安装
            GlobalUtil.longToast(
                    mContext,
                    mContext.getString(R.string.u_mode_tip) + getString(R.string.download));
        } else {
            if (tag == null) {
                GlobalUtil.longToast(mContext, mContext.getString(R.string.download_unstatr));
            } else {
                mClickTag = tag;
                if (tag.equals(STATUS_NORMAL_DO_DOWNLOAD)) {// 开始下载
                    UpdateUtil.deleteOneWlanLeisureObject(this.mContext.getContentResolver(), mAsset.pkgName);
                    // Only when SQLUtil reports no usable apk already on disk does this branch log
                    // and schedule a download; it is given mDetailHandler.
                    if (!SQLUtil.apkFileAlreadExist(this, mDetailHandler, mAsset)) {//send request
                        Log.d(TAG, "TYButtonClickListener onClick apkUrl=" + mAsset.apkUrl);
                        if (mAsset != null && mAsset.iconUrl != null && mAsset.iconUrl.contains("anzhi")) {
                        } else if (mAsset != null && mAsset.iconUrl != null && mAsset.iconUrl.contains("evnelia")) {
                        }
                        if (mAsset != null) {
                            // State code 4 is sent for a download start, 8 for an open and 2 for
                            // an update; the topic id is passed as the action id only when it is
                            // not -1.
                            if (mAsset.parentTopicId == -1) {
                                this.addTYCount(mContext, mAsset.pkgName, mAsset.versionCode,
                                        4, mHttpHandler, this.getActivityType(), "");
                            } else {
                                this.addTYCount(mContext, mAsset.pkgName, mAsset.versionCode,
                                        4, mHttpHandler, this.getActivityType(),
                                        String.valueOf(mAsset.parentTopicId));
                            }
                        }
                        addDownloadAndInstallRequest();
                    }// end apk exist
                } else if (tag.equals(STATUS_DOWNLOAD_PAUSED_DO_GOONTODOWNLOAD)) {
                    addDownloadAndInstallRequest();
                } else if (tag.equals(STATUS_WAIT_INGNORED_DO_GOONTODOWNLOAD)) {
                    addDownloadAndInstallRequest();
                } else if (tag.equals(STATUS_DOWNLOADING_DO_PAUSE)) {
                    // 暂停下载
                    DownloadManager.getInstance(mContext).pause(mPackageName, true);
                } else if (tag.equals(STATUS_WAITING_DO_PAUSE)) {
                    // 这个时候是忽略等待
                    DownloadManager.getInstance(mContext).ignoreWait(mPackageName);
                } else if (tag.equals(STATUS_APK_INSTALLING)) {

                } else if (tag.equals(STATUS_OPENAPP)) {
                    // 打开
                    if (mAsset.parentTopicId == -1) {
                        this.addTYCount(mContext, mAsset.pkgName, mAsset.versionCode,
                                8, mHttpHandler, this.getActivityType(), "");
                    } else {
                        this.addTYCount(mContext, mAsset.pkgName, mAsset.versionCode,
                                8, mHttpHandler, this.getActivityType(),
                                String.valueOf(mAsset.parentTopicId));
                    }
                    Util.openApp(mContext, mAsset.pkgName);
                    ClientLogger.addActionDetailLaunchLog(getApplicationContext(), getPage());
                } else if (tag.equals(STATUS_WAIT_UPDATE_DO_INSTALL)) {// 已下载，等待安装
                    GlobalUtil.startInstall(mContext, mAsset.pkgName);
                } else if (tag.equals(STATUS_WAIT_UPDATE_DO_UPDATE) || tag.equals("update")) {// 更新
                    UpdateUtil.deleteOneWlanLeisureObject(this.mContext.getContentResolver(), mAsset.pkgName);
                    // The stored package state chooses the route: no row, initial or failed states
                    // go through InstallUtil, and any other state resumes through
                    // addDownloadAndInstallRequest.
                    PackageState state = PackageInfos.getPackageState(mContext, mPackageName);
                    if (!SQLUtil.apkFileAlreadExist(this, mDetailHandler, mAsset)) {//send request
                        if (state == null || state == PackageState.INITIAL || state == PackageState.INSTALL_FAILED
                                || state == PackageState.UPDATE_FAILED) {
                            Asset asset = mAsset;
                            if (asset != null) {
                                mAsset.downloadPage = Page.getDownloadPage(getPage(), 0);
                                if (mDetailHandler != null) {
                                    mDetailHandler.sendEmptyMessage(106);
                                }

                                InstallUtil.addDownloadAndInstallRequest(mContext, asset);
                            }
                        } else {
                            addDownloadAndInstallRequest();

                        }
                        if (mAsset != null) {
                            if (mAsset.parentTopicId == -1) {
                                this.addTYCount(mContext, mAsset.pkgName, mAsset.versionCode,
                                        2, mHttpHandler, this.getActivityType(), "");
                            } else {
                                this.addTYCount(mContext, mAsset.pkgName, mAsset.versionCode,
                                        2, mHttpHandler, this.getActivityType(),
                                        String.valueOf(mAsset.parentTopicId));
                            }
                        }
                        // 存储省了的数据
                        if (mAsset.incrementUpdateSize > 0) {
                            long saved_size = PreferenceUtil.getLong(mContext,
                                    "increment_update_saved_size_total", 0L);
                            PreferenceUtil.putLong(mContext, "increment_update_saved_size_total",
                                    mAsset.size - mAsset.incrementUpdateSize + saved_size);

                            int saved_count = PreferenceUtil.getInt(mContext,
                                    "increment_update_saved_count", 0);
                            PreferenceUtil.putInt(mContext, "increment_update_saved_count", ++saved_count);

                            long size = PreferenceUtil.getLong(mContext, "increment_update_size_total", 0L);
                            PreferenceUtil.putLong(mContext, "increment_update_size_total", mAsset.incrementUpdateSize + size);
                        }
                        String refer = mAsset.incrementUpdateSize > 0 ? "incrementalUpdate" : "incrementalUpdate";

                        ClientLogger.addActionListDLClickLog(getApplicationContext(), getPage(), "", 0, mAsset.id, refer);
                    }

                }
            }
        }

    }

    /**
     * Comments are allowed only while isInstall is true; otherwise a toast explains why. The
     * dialog stays open until a non-blank comment is sent or the user cancels.
     */
    public void doCommentClick() {
        if (isInstall) {
            final CommentDialog confirmDialog = new CommentDialog(mContext);
            confirmDialog.show();

            confirmDialog.setClicklistener(new CommentDialog.ClickListenerInterface() {
                public void doConfirm() {
                    String mMyComment = confirmDialog.getContent();
                    int mCommentStarCounts = confirmDialog.getCommentStar();
                    // A comment that is only whitespace is cleared from the dialog; an empty one
                    // changes nothing.
                    if (mMyComment != null && !mMyComment.trim().equals("")) {

                        GlobalUtil.showDialog("发送中...", mContext);

                        // An empty id is sent when no account is logged in or reading the account
                        // throws.
                        String tyid = "";
                        try {
                            Account account = Account.getInstance(mContext);
                            if (account.isAccountLogin()) {
                                tyid = account.getTYID();
                            }
                        } catch (Exception e) {
                        }

                        mHttpService.sendTYCommentForAPP(mPackageName, mMyComment,
                                mCommentStarCounts, tyid, mVersionCode,
                                REQUEST_ID_SENDCOMMENT, mHttpHandler);

                        confirmDialog.dismiss();
                    } else if (mMyComment != null && mMyComment.length() != 0) {
                        confirmDialog.setContent("");
                    }
                }

                @Override
                public void doCancel() {
                    confirmDialog.dismiss();
                }

            });
        } else {
            Toast.makeText(mContext, R.string.app_comment_unInstall, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Request id of the default detail lookup; its reply may trigger the fallback lookup with id
     * 103.
     */
    private final int TY_CACHE_ID_APP_DETAILS = 100;
    /**
     * Two spaces placed between the name and the English name in the header title.
     */
    private static final String SPERATOR = "  ";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login started for adding a comment is handled; it opens the
        // add-comment screen with the asset's id, version and package.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 发评论需要登录，登录成功后打开评论框发评论
                case REQUEST_CODE_ADD_COMMENT_TO_LOGIN:
                    ActivityCommentsAdd.launchForResultApp(this, REQUEST_CODE_ADD_COMMENT,
                            mAsset.id, mAsset.versionCode, mAsset.version, mAsset.pkgName);
                    break;
            }
        }

    }

    /**
     * Opens the comment editor for the given app id and logs the add-comment action.
     */
    public void jumpToActivityCommentsAdd(final int app_id) {
        Intent intent = new Intent(mContext, ActivityCommentsAdd.class);
        intent.putExtra("app_id", app_id);
        startActivityForResult(intent, REQUEST_CODE_ADD_COMMENT);
        ClientLogger.addActionAddCommentLog(ActivityAppDetail.this.mContext.getApplicationContext(), app_id);
    }

    public void jumpToActivityAddCommentReply(BaseCommentV1 comment) {
        Intent intent = new Intent(mContext, ActivityCommentsReply.class);
        intent.putExtra(EXTRA_COMMENT_ITEM, comment);
        startActivityForResult(intent, REQUEST_CODE_REPLY_COMMENT);
        ClientLogger.addActionAddReplyLog(ActivityAppDetail.this.mContext.getApplicationContext(), comment.commentId, comment.appId);
    }

    /**
     * Uses the reply request code too, so it shares onActivityResult handling with the reply
     * screen.
     */
    public void jumpToActivityReplyList(BaseCommentV1 comment) {
        Intent intent = new Intent(mContext, ActivityListReplay.class);
        intent.putExtra("list_type", "accountcomment");
        intent.putExtra(EXTRA_COMMENT_ITEM, comment);
        startActivityForResult(intent, REQUEST_CODE_REPLY_COMMENT);
    }

    public void showAccountChoice(int requestCode) {
    }

    public void jumpToActivityNewLogin(int requestCode) {
    }


    /**
     * 获得系统自动跳转的activity的Intent
     */
    public static Intent getIntent(String packageName, PackageManager pm) {

        Intent baseIntent = new Intent(Intent.ACTION_MAIN);
        baseIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(baseIntent, 0);
        for (ResolveInfo info : list) {
            if (packageName.equals(info.activityInfo.packageName)) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setClassName(packageName,
                        info.activityInfo.name);
                return i;
            }
        }
        return null;

    }

    /**
     * Tracks install and removal of this screen's package to keep isInstall current; only the
     * comments page is relabeled here, since the other pages get their labels from the observers
     * and setupButtonState.
     */
    private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                    || action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // The data URI has the form "package:com.example.app", so the scheme-specific part
                // is the package name.
                String packageName = intent.getData()
                        .getEncodedSchemeSpecificPart();
                if (!TextUtils.isEmpty(mPackageName) && StringUtil.equals(packageName, mPackageName)) {
                    if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        isInstall = false;
                    } else {
                        isInstall = true;
                    }
                    if (currentPager == 1) {
                        showDownloadBtnText(currentPager);
                    }
                }
            }
        }
    };


    public PackageInfosObserver mPackageInfosObserver;
    private transient DownloadProgressObserver mObserver;

    /**
     * Posts 106 whenever the watched package-info row changes; the stored id lets setupButtonState
     * tell when it must watch a different row.
     */
    class PackageInfosObserver extends ContentObserver {

        private final long mId;

        public PackageInfosObserver(Handler handler, long id) {
            super(handler);
            mId = id;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mDetailHandler != null) {
                mDetailHandler.sendEmptyMessage(106);
            }
        }

        public long getId() {
            return mId;
        }
    }

    /**
     * On the comments page the idle tags open the comment dialog; for any other case the package's
     * cached button info is removed from NormalDownloadBtnInfoCache before the tag is handled as a
     * download action.
     */
    class TYButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            switch (v.getId()) {
                case R.id.ty_btn_start_cancel:
                    // 评论页时点击按钮为发表评论，否则为下载操作
                    if (currentPager == 1 && (tag.equals(STATUS_NORMAL_DO_DOWNLOAD)
                            || tag.equals(STATUS_OPENAPP)
                            || tag.equals("update"))) {
                        doCommentClick();
                    } else {
                        NormalDownloadBtnInfoCache.getInstance().remove(mPackageName);
                        doClickEvent(tag);
                    }
                    break;
            }
        }
    }


    /**
     * Watches the row and its descendants; onChange is delivered on mDetailHandler, which already
     * runs on the UI thread.
     */
    public void registerPackageInfoObserver(long packageInfoId) {
        mPackageInfosObserver = new PackageInfosObserver(mDetailHandler, packageInfoId);
        Uri uri = ContentUris.withAppendedId(PackageInfos.CONTENT_URI, packageInfoId);
        getContentResolver().registerContentObserver(uri, true, mPackageInfosObserver);
    }


    /**
     * 更新进度条
     */
    public void updateProgress(PackageInfos packageInfos, ProgressBar mDownloadProgressExportTo,
                               TextView mDownloadStatusExportTo) {
        if (mDownloadProgressExportTo == null && mDownloadStatusExportTo == null) {
            return;
        }
        PackageState packageState = null;
        if (packageInfos == null) {
            packageState = PackageState.INITIAL;
        } else {
            packageState = packageInfos.getState();
        }
        int id = -1;
        if (packageState.isDownloading() || packageState.isDownloadingPaused()
                || packageState.isWaitingIgnored()) {
            Cursor cursor = getContentResolver().query(packageInfos.getDownloadUri(), PROJECTION,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getInt(0);
                long currentBytes = cursor.getLong(1);
                long totalBytes = cursor.getLong(2);

                int progress = 0;
                if (totalBytes <= 0) {
                    progress = 0;
                } else {
                    progress = (int) ((currentBytes * 100) / totalBytes);
                }

                Object[] args = {progress, Formatter.formatFileSize(this, currentBytes),
                        Formatter.formatFileSize(this, totalBytes)};

                if (totalBytes == -1 && mAsset != null) {
                    Html.fromHtml(
                            getString(R.string.appstatus_downloading, "0", "0M", Formatter.formatFileSize(this, mAsset.size)));

                } else {
                    Html.fromHtml(
                            getString(R.string.appstatus_downloading, args));
                }

                mDownloadProgressExportTo.setProgress(progress);
                // Paused and installing states keep their own label, so the percentage is written
                // only while bytes are arriving.
                if (!packageState.isDownloadingPaused()
                        && !packageState.isInstalling()) {
                    btnDownloadCancel.setText(progress + "%");
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        // One download observer is kept at a time; when the download row id differs from the
        // watched one, the old observer is unregistered and a new one registered.
        if (mObserver == null && id >= 0) {
            mObserver = new DownloadProgressObserver(this, id);
            Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
            getContentResolver().registerContentObserver(uri, true, mObserver);
        } else if (mObserver != null && mObserver.mId != id) {
            mObserver.unregister();
            mObserver = null;

            mObserver = new DownloadProgressObserver(this, id);
            Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
            getContentResolver().registerContentObserver(uri, true, mObserver);
        }
    }

    // 观察下载进度变化
    class DownloadProgressObserver extends ContentObserver {
        private final Context mContext;
        private final int mId;

        public DownloadProgressObserver(Context context, int id) {
            super(new Handler());
            mContext = context;
            mId = id;
        }

        private void unregister() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mDetailHandler != null) {
                mDetailHandler.obtainMessage(107, mContext).sendToTarget();
            }
        }
    }

    /**
     * Sends a download-state log as request 888, so the reply ends in processHttpResponse's 888
     * branch; the version code is sent as text.
     */
    private void addTYCount(Context ct, String packageName, int versionCode,
                           int state, Handler handler, String actioncode,
                           String actionid) {
        ClientLogger.addDownloadStateLogToTY(ct, packageName, versionCode + "", state,
                888, handler, actioncode, actionid);
    }

    @Override
    public String getActivityName() {
        return "详情页";
    }

    @Override
    public String getActivityType() {
        return this.parentType + "02";
    }

    /**
     * Toggles the app in the favorites provider: the icon, the toast and the count event come
     * first, then the row is deleted or inserted and hasCollected flipped. Nothing happens while
     * mAsset is null.
     */
    private class CollectClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final ImageView ivC = (ImageView) v;

            if (mAsset != null) {
                if (hasCollected) {
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    paramMap.put("apkName", mAsset.name);
                    CountUtils.onEvent(mContext,
                            "KEY_UNCOLLECT_CLICK", paramMap);

                    ivC.setImageResource(R.drawable.ic_favorite_normal);
                    Toast.makeText(getApplicationContext(), R.string.collect_toast_cancel,
                            Toast.LENGTH_SHORT).show();

                    Uri uri = CollectAppInfo.CONTENT_URI;
                    contentResolver.delete(uri, "package_name = ?",
                            new String[]{mAsset.pkgName});
                    hasCollected = false;
                } else {
                    HashMap<String, String> paramMap = new HashMap<String, String>();
                    paramMap.put("apkName", mAsset.name);
                    CountUtils.onEvent(mContext,
                            "KEY_COLLECT_CLICK", paramMap);
                    ivC.setImageResource(R.drawable.ic_favorite_active);
                    Toast.makeText(getApplicationContext(), R.string.collect_toast_ok,
                            Toast.LENGTH_SHORT).show();
                    ContentValues values = new ContentValues();
                    values.put("app_id", mAsset.id);
                    values.put("app_name", mAsset.name);
                    values.put("package_name", mAsset.pkgName);
                    values.put("size", mAsset.size);
                    values.put("score", mAsset.score);
                    values.put("version", mAsset.version);
                    values.put("icon_url", mAsset.iconUrl);
                    values.put("desc_short", mAsset.description);

                    Uri uri = CollectAppInfo.CONTENT_URI;
                    contentResolver.insert(uri, values);
                    hasCollected = true;
                }
            }
        }
    }

}
