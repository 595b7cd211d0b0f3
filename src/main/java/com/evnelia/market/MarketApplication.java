/*
 * Holds process-wide state for the market app as its Application subclass. At startup it pauses
 * all downloads when background downloading is turned off in preferences, starts the TCAgent
 * analytics and publishes itself as a static context. Screens then reach shared helpers through
 * it: a bitmap LruCache sized from the device memory class, an image downloader and a signature
 * checker that are each created on first use, and user id and ticket values read fresh from
 * Account. It also relays configuration-change, exit and manual-upgrade events to single
 * registered listeners. Favorite actions are turned into JSON, queued on a background thread and
 * handed to CloudSyncManager.
 */
package com.evnelia.market;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.tendcloud.tenddata.TCAgent;
import com.evnelia.imageloader.BitmapCache;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.json.JsonParams;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.widget.TimeCounter;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MarketApplication extends Application {
    public static int hasClickAllStart=0;
    public static int hasClickCollectAllStart=0;
    /**
     * Null until onCreate runs, then points at this Application for static callers.
     */
    public static Context sPackageContext;
    private ImageDownloader mVolleyImageDownloader;
    private boolean mExitSignal;
    private boolean mUpgradeFinish;
    private OnExitListener mOnExitListener;
    private onConfigurationChangeListener mOnChangeListener;
    private OnManulCheckUpgradeListener mOnManulCheckUpgradeListener;
    private String mSelfUpdateMessage;
    private boolean mSelfUpdate;
    private boolean mSelfUpdateMust;
    private String mSelfUpdateUrl;
    private SignatureCheckerNew mSignatureChecker;
    /**
     * Created by the first addSignatureUninstallApp call and keyed by package name, so adding the
     * same package again replaces the earlier Asset.
     */
    private ConcurrentHashMap<String, Asset> mSignatureUninstallAppMap;
    private ConcurrentLinkedQueue<Integer> mAttitudeCommentIds;
    /**
     * Built in the constructor, so the getter never returns null; it is a plain HashMap shared
     * with callers.
     */
    private HashMap<String, TimeCounter> incrementUpdateTimeCounters ;
    private ConcurrentLinkedQueue<Integer> mAttitudeNewsCommentIds;
    private ConcurrentLinkedQueue<String> mFavoriteActions;
    private String mUserId;
    private String mUserTicket;
    private boolean mLeadUser = false;
    /**
     * Holds whatever context was last passed to setCurrentContext, or null if none was set.
     */
    private static Context mCurrentContext;
    public static Context getCurrentContext() {
        return mCurrentContext;
    }
    public static void setCurrentContext(Context context) {
        mCurrentContext = context;
    }
public  HashMap<String, TimeCounter> getIncrementUpdateTimeCounters(){
	return this.incrementUpdateTimeCounters;
}
    public MarketApplication() {
    	incrementUpdateTimeCounters= new HashMap<String, TimeCounter>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The preference defaults to true, so downloads are paused only after the user has turned
        // background downloading off; the pause runs as an AsyncTask and does not block startup.
        if (!PreferenceUtil.getBoolean(this, "checkbox_download_in_background", true)) {
            new PauseAllDownloadTask(this).execute();
        }

        TCAgent.init(this);

       sPackageContext=this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // This purges the imageloader's BitmapCache singleton; the LruCache returned by
        // getBitmapCache is a separate cache and is left as it is.
        BitmapCache.getInstance(this).purgeNow();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // clear bitmap caches
        BitmapCache.getInstance(this).purgeNow();
    }

    /**
     * Synchronized so that two threads asking at the same moment share one cache instead of each
     * building its own.
     */
    public synchronized LruCache<String, Bitmap> getBitmapCache() {
        if (lruCache == null) {
            buildCache();
        }
        return lruCache;
    }

    private void buildCache() {
        final int memClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                .getMemoryClass();

        // Use 1/10 of the memory class (in MB), clamped to 6..15 MB.
        final int divisor = 10;

        final int max = 15;
        final int min = 6;
        // Integer division then clamping: a memory class of 64 gives 6 MB, 32 gives 3 and is
        // raised to 6, and 256 gives 25 and is cut to 15.
        int cacheSize = memClass / divisor;
        cacheSize = Math.max(min, cacheSize);
        cacheSize = Math.min(max, cacheSize);

        Log.i("zzw", (memClass / divisor) + " " + cacheSize);
        // Capacity is in bytes to match sizeOf, so a size of 15 becomes 15,728,640; for example, a
        // 100x100 ARGB_8888 bitmap has 400 row bytes and is charged 40,000 against it.
        lruCache = new LruCache<String, Bitmap>(1024 * 1024 * cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size is measured in bytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }

        };
    }

    private LruCache<String, Bitmap> lruCache;

    public interface onConfigurationChangeListener {
        void onChange();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The registered listener is told before the framework's own handling runs; with no
        // listener only super is called.
        if (mOnChangeListener != null) {
            mOnChangeListener.onChange();
        }
        super.onConfigurationChanged(newConfig);
    }

    public String getSelfUpdateMessage() {
        return mSelfUpdateMessage;
    }

    public void setSelfUpdateMessage(String message) {
        this.mSelfUpdateMessage = message;
    }

    public boolean isSelfUpdate() {
        return mSelfUpdate;
    }

    public void setSelfUpdate(boolean flag) {
        this.mSelfUpdate = flag;
    }

    public boolean isSelfUpdateMust() {
        return mSelfUpdateMust;
    }

    public void setSelfUpdateMust(boolean flag) {
        this.mSelfUpdateMust = flag;
    }

    public String getSelfUpdateUrl() {
        return mSelfUpdateUrl;
    }

    public void setSelfUpdateUrl(String url) {
        this.mSelfUpdateUrl = url;
    }

    public void setUpgradeFinish(boolean b) {
        this.mUpgradeFinish = b;
    }

    public boolean isUpgradeFinish() {
        return mUpgradeFinish;
    }

    public void setLeadUser(boolean flag) {
        this.mLeadUser = flag;
    }

    public boolean getLeadUser() {
        return mLeadUser;
    }

    public boolean getExitSignal() {
        return this.mExitSignal;
    }

    /**
     * Nothing clears the flag again, so once it is set getExitSignal stays true for the life of
     * this process; the exit listener is called last, after GlobalUtil has recorded the exit.
     */
    public void setExitSignal() {
        this.mExitSignal = true;
        GlobalUtil.setExitFromMainActivity();
        if (this.mOnExitListener != null) {
            this.mOnExitListener.onExit();
        }
    }

    public void setOnExitListener(OnExitListener l) {
        this.mOnExitListener = l;
    }

    /**
     * Does nothing unless a listener was registered through setOnManulCheckUpgradeListener.
     */
    public void onManulCheck() {
        if (this.mOnManulCheckUpgradeListener != null) {
            mOnManulCheckUpgradeListener.onCheck();
        }
    }

    public void setOnManulCheckUpgradeListener(OnManulCheckUpgradeListener l) {
        this.mOnManulCheckUpgradeListener = l;
    }

    public void setOnChangeListener(onConfigurationChangeListener l) {
        this.mOnChangeListener = l;
    }

    public interface OnExitListener {
        public void onExit();
    }

    public interface OnManulCheckUpgradeListener {
        public void onCheck();
    }

    /**
     * Made on the first call and then reused, so every caller gets the same downloader.
     */
    public ImageDownloader getImageDownloader() {
        if (mVolleyImageDownloader == null) {
            mVolleyImageDownloader = new ImageDownloader(this);
        }
        return mVolleyImageDownloader;
    }

    public SignatureCheckerNew getSignatureChecker() {
        if (mSignatureChecker == null) {
            mSignatureChecker = new SignatureCheckerNew();
        }
        return mSignatureChecker;
    }

    public Account getAccount() {
        return Account.getInstance(getApplicationContext());
    }

    /**
     * Read again from Account on every call, which overwrites the field: a logged-in user gets
     * their uid and anyone else gets "def", so a value stored by setUserId lasts only until the
     * next call.
     */
    public String getUserId_2() {
        if (Account.getInstance(this).isAccountLogin()) {
            mUserId = Account.getInstance(this).getAccountInfo().uid;
        } else {
            mUserId = "def";
        }
        return mUserId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    /**
     * Rebuilt on every call the same way, giving an empty string when no account is logged in.
     */
    public String getUserTicket() {
        Account account = Account.getInstance(this);
        if (account.isAccountLogin()) {
            mUserTicket = account.getAccountInfo().ticket;
        } else {
            mUserTicket = "";
        }
        return mUserTicket;
    }

    public void setUserTicket(String mUserTicket) {
        this.mUserTicket = mUserTicket;
    }

    /**
     * A null asset is ignored, but the map is still created.
     */
    public void addSignatureUninstallApp(Asset asset) {
        if (mSignatureUninstallAppMap == null) {
            mSignatureUninstallAppMap = new ConcurrentHashMap<String, Asset>();
        }
        if (asset != null) {
            mSignatureUninstallAppMap.put(asset.pkgName, asset);
        }
    }

    /**
     * Returns null when nothing was ever added or when the package is not in the map.
     */
    public Asset removeSignatureUninstallApp(String pkgName) {
        if (mSignatureUninstallAppMap == null) {
            return null;
        } else {
            return mSignatureUninstallAppMap.remove(pkgName);
        }
    }

    public ConcurrentLinkedQueue<Integer> getAttitudedCommentIds() {
        if (mAttitudeCommentIds == null) {
            mAttitudeCommentIds = new ConcurrentLinkedQueue<Integer>();
        }
        return mAttitudeCommentIds;
    }

    /**
     * The queue is only created by getAttitudedCommentIds, so that getter must have run at least
     * once before this is called.
     */
    public void addAttitudedCommentId(int commentId) {
        mAttitudeCommentIds.add(commentId);
    }
    public ConcurrentLinkedQueue<Integer> getAttitudedNewsCommentIds() {
        if (mAttitudeNewsCommentIds == null) {
            mAttitudeNewsCommentIds = new ConcurrentLinkedQueue<Integer>();
        }
        return mAttitudeNewsCommentIds;
    }

    /**
     * Has the same rule as addAttitudedCommentId: getAttitudedNewsCommentIds must have created the
     * queue first.
     */
    public void addAttitudedNewsCommentId(int commentId) {
        mAttitudeNewsCommentIds.add(commentId);
    }

    /**
     * Returns null until the first addJsonFavoriteAction creates the queue.
     */
    public ConcurrentLinkedQueue<String> getFavoriteActions() {
        return mFavoriteActions;
    }

    /**
     * Each action is queued first and then sync is marked as manually started, so whether it
     * activates a running CloudSyncManager or starts a stopped one, the new action is already
     * waiting in the queue.
     */
    public void addJsonFavoriteAction(String action) {
        if (mFavoriteActions == null) {
            mFavoriteActions = new ConcurrentLinkedQueue<String>();
        }
        mFavoriteActions.add(action);
        CloudSyncManager.setManualStart(true);

        if (CloudSyncManager.getInstance(this).isStart()) {
            CloudSyncManager.getInstance(this).active();
        } else {
            CloudSyncManager.getInstance(this).start();
        }
    }

    /**
     * The JSON is built on the calling thread with the current time; queueing it and starting sync
     * happen on an AsyncTask background thread.
     */
    public void addFavoriteAction(String identification, int appId) {
        String jsonStr = JsonParams.getJsonFavoriteAction(
                identification,
                appId,
                System.currentTimeMillis());
        new WriteActionTask().execute(jsonStr);
    }

    class WriteActionTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... actions) {
            addJsonFavoriteAction(actions[0]);
            return null;
        }
    }
    
    /**
     * Static and replaced wholesale by the setter, which keeps a reference to the caller's map and
     * does not copy it.
     */
    private static HashMap<String, StringBuilder> tyactivityAppInfoMap = null;
    
    public void setTYActivityAppInfo(HashMap<String, StringBuilder> tempAddInfoMap){
    	tyactivityAppInfoMap = tempAddInfoMap;
    }
    
    /**
     * Returns null for an empty package name, an unset or empty map, or a missing or empty entry;
     * TextUtils.isEmpty accepts the StringBuilder because it is a CharSequence.
     */
    public static String getTYActivityIdByPackageName(String pkgName) {
    	if(!TextUtils.isEmpty(pkgName) && tyactivityAppInfoMap != null && tyactivityAppInfoMap.size() > 0){
    		StringBuilder tempValue = tyactivityAppInfoMap.get(pkgName);
    		return !TextUtils.isEmpty(tempValue)?tempValue.toString():null;
    	}
    	return null;
    }
    
}
