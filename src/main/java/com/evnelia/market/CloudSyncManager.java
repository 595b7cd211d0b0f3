/*
 * Keeps a user's installed-app records and favorites in step between a local SyncDataInfo database
 * and a server reached through HttpService. Install records are built from PackageManager data,
 * saved locally, and sent as JSON action arrays tagged with a request id. Replies are expected on
 * a main-looper Handler, which hands parsing and database work to AsyncTasks. A successful action
 * reply updates record ids and, unless manual start is set, fetches the server's install list,
 * which then overwrites local records and sets the sync time and status in preferences. Failed
 * actions are stored so sendStoredInstallActions can later merge them into one request.
 */
package com.evnelia.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evnelia.market.json.JsonParams;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.SimpleAsset;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.provider.SyncDataInfo;
import com.evnelia.market.util.DateUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSyncManager {
    
    private static final String TAG = CloudSyncManager.class.getSimpleName();
    
    /**
     * Request ids passed with each HTTP call and read back from QueuedRequest.requestId to route
     * the reply in processHttpResponse and processHttpError.
     */
    public static final int CACHE_ID_FAVORITE_ACTION = 2;
    public static final int CACHE_ID_FAVORITE_LIST = 3;
    public static final int CACHE_ID_INSTALL_ACTION = 4;
    public static final int CACHE_ID_INSTALL_LIST = 5;
    
    /**
     * Values written per user through PreferenceUtil.putInstallRecordSyncStatus after an
     * install-list reply is parsed.
     */
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAILED = "failed";
    
    /**
     * Single shared instance, created lazily by getInstance under the class lock.
     */
    private static CloudSyncManager mSyncInstance = null;
    
    //HTTP
    private HttpService mHttpService;
    /**
     * Receives request outcomes as messages whose what is 1 for success or 0 for error, with an
     * HttpManager.QueuedRequest in obj.
     */
    private Handler mHttpHandler;
    
    //Sync thread
    private SyncThread mSyncThread;
    /**
     * Set to true only by start and not reset by any code here.
     */
    private boolean mStarted = false;
    
    //Application instance
    private MarketApplication mMarketApplication;
    
    // Sync data info.
    private static SyncDataInfo mSyncDataInfo;
    
    
    private CloudSyncManager(Context context) {
        this.mHttpService = HttpService.getInstance(context);
        // The responses are handled on the main thread, whichever thread (an AsyncTask's, too)
        // makes the first getInstance call.
        this.mHttpHandler  = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
               // 0: request error, 1: request ok
               switch (msg.what) {
                    // Success replies go to processHttpResponse and failures to processHttpError,
                    // both on the main thread, so any slow work there must be moved off it.
                    case 1:
                        processHttpResponse(msg);
                        break;       
                    case 0:
                        processHttpError(msg);
                        break;
                    default:
                        break;
               }
            } 
        };
        // The application object must be a MarketApplication, or this cast throws
        // ClassCastException.
        this.mMarketApplication = (MarketApplication) context.getApplicationContext();
        // The field is static, so this assignment is what lets the static restoreLocalFavorites
        // reach the database once an instance exists.
        this.mSyncDataInfo = new SyncDataInfo(context);
        this.mSyncDataInfo.getWritableDatabase();
        Log.i(TAG, "sync data manager init complete.");
    }
    
    /**
     * Only the context from the first call is used; later calls return the same instance whatever
     * context they pass.
     */
    public synchronized static CloudSyncManager getInstance(Context context) {
        if (mSyncInstance == null) {
            mSyncInstance = new CloudSyncManager(context);
        }
        return mSyncInstance;
    }
    
    /**
     * When true, a successful install-action reply does not trigger a fetch of the server install
     * list.
     */
    private static boolean mManualStart = false;
    
    public static void setManualStart(boolean manual) {
        mManualStart = manual;
    }
    
    public synchronized boolean isStart() {
        return mStarted;
    }

    /**
     * Starts the sync thread at most once; since mSyncThread is never cleared here, repeated calls
     * do nothing after the first.
     */
    public synchronized void start() {
        if (mSyncThread == null) {
            mSyncThread = new SyncThread();
            mSyncThread.start();
            mStarted = true;
        }
    }
    
    /**
     * The method is synchronized on this, and only getInstance creates mSyncInstance, so notifyAll
     * is called while holding that object's monitor and wakes any thread waiting on it.
     */
    public synchronized void active() {
        if (mSyncThread != null) {
            mSyncInstance.notifyAll();
        } else {
            start();
        }
    }
    
    /**
     * Rebuilds the helper from the application if the static field is null, and in either branch
     * calls getWritableDatabase before returning it.
     */
    public SyncDataInfo getSyncDataInfo() {
        if (mSyncDataInfo == null) {
            mSyncDataInfo = new SyncDataInfo(mMarketApplication);
            this.mSyncDataInfo.getWritableDatabase();
        } else {
            this.mSyncDataInfo.getWritableDatabase();
        }
        return mSyncDataInfo;
    }
    
    /**
     * Closes the shared helper; a later getSyncDataInfo call reopens it through
     * getWritableDatabase on the same object.
     */
    public void closeDb() {
        this.mSyncDataInfo.close();
    }
    
    
    /**
     * Favorite replies are ignored; install replies have their JSON parsing and database writes
     * moved to AsyncTasks.
     */
    protected void processHttpResponse(Message msg) {
        final HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        switch (qr.requestId) {
            case CACHE_ID_FAVORITE_ACTION:
                break;
            case CACHE_ID_FAVORITE_LIST:
                break;
            case CACHE_ID_INSTALL_ACTION: {
                Log.i(TAG, "CACHE_ID_INSTALL_ACTION===qr.result: " + (String)qr.result);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The list fetch is issued before the reply is parsed, so it runs whether
                        // or not the action succeeded.
                        if (!mManualStart) {
                            //sync after first sending action by user
                            getInstallRecordList(); 
                        }
                        // resultInfo[0] holds a Boolean success flag and resultInfo[1] the
                        // returned list; a null array or a false flag sends the original request
                        // parameters to storage for a later resend.
                        Object[] resultInfo = JsonUtils.getInstallActionResult((String)qr.result);
                        if (resultInfo != null) {
                            if (resultInfo[0] != null && (Boolean)resultInfo[0]) {
                                @SuppressWarnings("unchecked")
                                ArrayList<SimpleAsset> installList = (ArrayList<SimpleAsset>) resultInfo[1];
                                updateInstallRecordId(installList);
                            } else {
                                //json error data or no common data
                               storeFailedInstallActions(qr.nameValuePairs);
                            }
                        } else {
                            //request error and any else error
                            storeFailedInstallActions(qr.nameValuePairs);
                        }
                        return null;
                    }
                }.execute();
                break;
            }
            case CACHE_ID_INSTALL_LIST: {
                Log.i(TAG, "CACHE_ID_INSTALL_LIST===qr.result: " + (String)qr.result);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Object[] resultInfo = JsonUtils.getInstallAppList((String)qr.result);
                        if (resultInfo != null) {
                            // The sync time is recorded whenever parsing returned an array, even
                            // when the status below ends up failed.
                            PreferenceUtil.putInstallRecordSyncTime(mMarketApplication, 
                                    mMarketApplication.getUserId_2(), DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
                            if (resultInfo[0] != null && (Boolean)resultInfo[0]) {
                                @SuppressWarnings("unchecked")
                                ArrayList<SimpleAsset> syncList = (ArrayList<SimpleAsset>) resultInfo[1];
                                overwriteInstallRecordList(syncList);
                                PreferenceUtil.putInstallRecordSyncStatus(mMarketApplication, mMarketApplication.getUserId_2(), STATUS_SUCCESS);
                            } else {
                                //json error or no common data or any else error
                                PreferenceUtil.putInstallRecordSyncStatus(mMarketApplication, mMarketApplication.getUserId_2(), STATUS_FAILED);
                            }
                        }
                        return null;
                    }
                }.execute();
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Only failed install actions are kept for retry; errors for any other request id are dropped.
     */
    protected void processHttpError(Message msg) {
        final HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        switch (qr.requestId) {
            case CACHE_ID_INSTALL_ACTION: {
                //network error etc., store actions.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        storeFailedInstallActions(qr.nameValuePairs);
                        return null;
                    }
                }.execute();
                break;
            }
            default:
                break;
        }
    }
    
    private class SyncThread extends Thread {
        public SyncThread() {
            super("SyncThread");
        }

        /**
         * Lowers its own priority and logs, then returns, so the thread ends right after starting.
         */
        @Override
        public void run() {
            Log.i(TAG, "sync thread start...");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }
        
    }
    
    @SuppressWarnings("unused")
    private void sendGetFavoriteListMessage(Handler handler) {
        // Posts a fake success reply with an empty JSON body under the favorite-action id;
        // processHttpResponse does nothing for that id.
        HttpManager.QueuedRequest qr = new HttpManager.QueuedRequest();
        qr.requestId = CACHE_ID_FAVORITE_ACTION;
        qr.result = "{}";
        Message msg = handler.obtainMessage(1, qr);
        handler.sendMessage(msg);
    }
    
    /**
     * Posts a fake success reply under the install-action id, so with mHttpHandler the list fetch
     * still runs unless manual start is set; if nameValuePairs stays null, the failure path stores
     * nothing.
     */
    private void sendGetInstallListMessage(Handler handler) {
        HttpManager.QueuedRequest qr = new HttpManager.QueuedRequest();
        qr.requestId = CACHE_ID_INSTALL_ACTION;
        qr.result = "{}";
        Message msg = handler.obtainMessage(1, qr);
        handler.sendMessage(msg);
    }
    
    /**
     * If local data exists, restore after login
     * @param context
     */
    public static void restoreLocalFavorites(Context context) {
        Log.i(TAG, "restoreLocalFavorites start...");
        // Each value holds "~"-separated fields; indices 0 to 5 and 10 are read, so a value needs
        // at least eleven parts, e.g. "i~n~v~100~7~p~a~b~c~d~u" gives size 100, id 7 and apkUrl
        // "u".
        SharedPreferences sp = context.getSharedPreferences("app_collect_state", 0);
        if (sp != null && sp.getAll().size() > 0) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> tMap = (HashMap<String, String>) sp.getAll();
            // One Asset object is refilled on each pass, so its fields are overwritten per entry
            // before addNewFavorite is called.
            Asset tAsset = new Asset();
            for (String key : tMap.keySet()) {
                final String[] iteminfo = tMap.get(key).split("~");
                tAsset.iconUrl = iteminfo[0];
                tAsset.name = iteminfo[1];
                tAsset.version = iteminfo[2];
                // Integer.valueOf throws NumberFormatException on a non-numeric field, which ends
                // the loop before the preferences are cleared.
                tAsset.size = Integer.valueOf(iteminfo[3]);
                tAsset.id = Integer.valueOf(iteminfo[4]);
                tAsset.pkgName = iteminfo[5];
                tAsset.apkUrl = iteminfo[10];
                
                // Uses the static field, so getInstance must have run first, or this call meets a
                // null helper.
                mSyncDataInfo.addNewFavorite(tAsset, 
                        ((MarketApplication)context.getApplicationContext()).getUserId_2());
            }
            // Clearing happens only after every entry was added, so the same favorites are not
            // restored again at the next login.
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();
        }
    }
    
    /**
     * Overwrite the local favorite list
     * @param syncList sync list
     */
    public void overwriteLocalFavoriteList(ArrayList<Asset> syncList) {
        Log.i(TAG, "overwriteLocalFavoriteList...");
        // Replaces all stored favorites for the current user with the given list.
        getSyncDataInfo().updateAllFavorites(syncList, mMarketApplication.getUserId_2());
    }
    
    /**
     * Send install action, and on response update recordId
     * @param nowList now install list
     */
    private void sendInstallRecordAction(String nowList) {
        Log.i(TAG, "sendInstallRecordAction...");
        // Passes mHttpHandler, so the reply comes back through processHttpResponse or
        // processHttpError under CACHE_ID_INSTALL_ACTION.
        mHttpService.sendInstallRecordAction(mMarketApplication.getUserTicket(),
                nowList, CACHE_ID_INSTALL_ACTION, mHttpHandler, 
                Account.getInstance(mMarketApplication).getAccountType());
    }
    
    /**
     * Get install record list
     */
    private void getInstallRecordList() {
        Log.i(TAG, "getInstallRecordList...");
        // The reply to this request is routed as CACHE_ID_INSTALL_LIST and overwrites local
        // install records on success.
        mHttpService.getInstallRecordList(mMarketApplication.getUserTicket(), 
                CACHE_ID_INSTALL_LIST, mHttpHandler, 
                Account.getInstance(mMarketApplication).getAccountType());
    }
    
    /**
     * Update install record id when send action finished
     * @param syncList sync list info
     */
    public void updateInstallRecordId(ArrayList<SimpleAsset> syncList) {
        Log.i(TAG, "updateInstallRecordId...");
        // Each returned asset is written back so its local record gets the server-assigned id.
        if (syncList.size() > 0) {
            for (SimpleAsset asset : syncList) {
                //TODO log record id
                getSyncDataInfo().updateInstallRecordId(asset);
            }
        }
    }
    
    public void sendStoredInstallActions(HttpService service, Handler handler) {
        //send new install item
        Log.i(TAG, "sendStoredInstallActions...");
        // Column 0 is the row id and column 1 a stored JSON array of actions for the current user.
        Cursor cursor = getSyncDataInfo().getAllInstallActions(mMarketApplication.getUserId_2());
        if (cursor != null && cursor.moveToFirst()) {
            StringBuilder sb = new StringBuilder();
            do {
                // Strips the outer brackets of each stored array and joins the contents, e.g. rows
                // "[{a}]" and "[{b},{c}]" build "{a},{b},{c}," and then "[{a},{b},{c}]"; each row
                // is deleted as it is read, before the request is sent.
                sb.append(cursor.getString(1).substring(1, cursor.getString(1).length() - 1)).append(",");
                getSyncDataInfo().deleteInstallActionsById(cursor.getInt(0));
            } while (cursor.moveToNext());
            cursor.close();
            // Drops the trailing comma and wraps the joined items back into one JSON array.
            String action = "[" + sb.toString().substring(0, sb.length() - 1) + "]";
            service.sendInstallRecordAction(mMarketApplication.getUserTicket(), 
                    action, CACHE_ID_INSTALL_ACTION, handler,
                    Account.getInstance(mMarketApplication).getAccountType()); 
        } else {
            //no local record, get install list time now
            sendGetInstallListMessage(handler);
        }
    }
    
    /**
     * Send install list first login to sync the phone infos to server
     */
    public void initInstallListActions(HttpService service, Handler handler) {
        Log.i(TAG, "initInstallRecordList...manual sync");
        PackageManager pm = mMarketApplication.getPackageManager();
        // Flag 0 asks for the basic ApplicationInfo of every installed package; system apps are
        // skipped below.
        List<ApplicationInfo> infoList = pm.getInstalledApplications(0);
        if (infoList != null) {
            JSONArray actionArray = new JSONArray();
            final int size = infoList.size();
            for (int i = 0; i < size; i++) {
                ApplicationInfo appInfo = infoList.get(i);
                if (PackageInfoUtil.isSystemApp(appInfo)) {
                    continue;
                }
                SimpleAsset asset = getInstallRecordInfo(pm, appInfo.packageName);
                if (asset != null) {
                    // Each user app is saved locally and also added to the action array; an item
                    // whose JSON fails to build is kept locally but left out of the request.
                    getSyncDataInfo().addInstallRecord(asset, mMarketApplication.getUserId_2());
                    try {
                        JSONObject obj = new JSONObject(JsonParams.getJsonInstallRecordAction(
                                asset.packageName, asset.versionName, asset.installTime));
                        actionArray.put(obj);
                    } catch (JSONException e) {
                    }
                }
            }
            //send new install item
            service.sendInstallRecordAction(mMarketApplication.getUserTicket(), 
                    actionArray.toString(), CACHE_ID_INSTALL_ACTION, handler,
                    Account.getInstance(mMarketApplication).getAccountType()); 
        } else {
            //no installed app list, get install list time now
            sendGetInstallListMessage(handler);
        }
        // Set on both branches, so this first-login path runs only once per user as long as
        // callers check the flag.
        PreferenceUtil.putInstallRecordInitedFlag(mMarketApplication, mMarketApplication.getUserId_2(), true);
    }
    
    public void initInstallRecordList() {
        Log.i(TAG, "initInstallRecordList...account center");
        PackageManager pm = mMarketApplication.getPackageManager();
        List<ApplicationInfo> infoList = pm.getInstalledApplications(0);
        if (infoList != null) {
            final int size = infoList.size();
            for (int i = 0; i < size; i++) {
                ApplicationInfo appInfo = infoList.get(i);
                if (PackageInfoUtil.isSystemApp(appInfo)) {
                    continue;
                }
                SimpleAsset asset = getInstallRecordInfo(pm, appInfo.packageName);
                if (asset != null) {
                    // Local records are added without sending actions; the list fetch below then
                    // brings the server's copy, whose reply overwrites these records.
                    getSyncDataInfo().addInstallRecord(asset, mMarketApplication.getUserId_2());
                }
            }
        }
        //get install list directly since it's not the first time to log in
        getInstallRecordList();
        PreferenceUtil.putInstallRecordInitedFlag(mMarketApplication, mMarketApplication.getUserId_2(), true);
    }
    
    /**
     * 发送安装记录
     * @param pm
     * @param packageName
     */
    public void sendInstallAction(PackageManager pm, String packageName) {
        Log.i(TAG, "sendInstallAction...");
        // A package that cannot be read gives null and the method returns without storing or
        // sending anything.
        SimpleAsset asset = getInstallRecordInfo(pm, packageName);
        if (asset == null) {
            return;
        }
        getSyncDataInfo().addInstallRecord(asset, mMarketApplication.getUserId_2());
        //TODO map this asset(or recordId) into a local perference
        JSONArray actionArray;
        try {
            // Wraps the single action in an array so it matches the multi-item format built
            // elsewhere; a failed reply stores it for retry.
            actionArray = new JSONArray().put(new JSONObject(JsonParams.getJsonInstallRecordAction(
                            asset.packageName, asset.versionName, asset.installTime)));
            sendInstallRecordAction(actionArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 本地存储安装记录
     * @param pm
     * @param packageName
     */
    public void storeInstallAction(PackageManager pm, String packageName) {
        Log.i(TAG, "storeInstallAction...");
        SimpleAsset asset = getInstallRecordInfo(pm, packageName);
        if (asset == null) {
            return;
        }
        getSyncDataInfo().addInstallRecord(asset, mMarketApplication.getUserId_2());
        //TODO map this asset(or recordId) into a local perference
        JSONArray actionArray;
        try {
            actionArray = new JSONArray().put(new JSONObject(JsonParams.getJsonInstallRecordAction(
                            asset.packageName, asset.versionName, asset.installTime)));
            // Keeps the action only in the database, where a later sendStoredInstallActions call
            // merges it with other stored rows.
            getSyncDataInfo().storeInstallActions(actionArray.toString(), mMarketApplication.getUserId_2());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * install record asset
     * @param pm
     * @param packageName
     * @return
     */
    private SimpleAsset getInstallRecordInfo(PackageManager pm, String packageName) {
        // Returns null if any step throws, for example when the package is not found.
        SimpleAsset asset = null;
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages removed while their data was kept.
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            String versionName = pkgInfo.versionName;
            if (versionName == null ) {
                versionName = "";   
            }
            File file = new File(pkgInfo.applicationInfo.publicSourceDir);
            // The install time is taken from the APK file's last-modified time; File.lastModified
            // gives 0 if the file is missing.
            long firstInstallTime = file.lastModified();
            String appName = pkgInfo.applicationInfo.loadLabel(pm).toString();
            asset = new SimpleAsset(appName, packageName, versionName, firstInstallTime);
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return asset;
    }
    
    /**
     * Overwrite install record list
     * @param syncList sync list
     */
    public void overwriteInstallRecordList(ArrayList<SimpleAsset> syncList) {
        Log.i(TAG, "overwriteInstallRecordList...");
        if (syncList != null && mMarketApplication != null) {
            try {
                // Any exception from the bulk replace is logged and swallowed, leaving whatever
                // local state the helper left behind.
                getSyncDataInfo().updateAllInstallRecord(syncList, mMarketApplication.getUserId_2());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Store failed install actions
     * @param nameValuePairs name value pairs
     */
    public void storeFailedInstallActions(List<NameValuePair> nameValuePairs) {
        Log.i(TAG, "storeFailedInstallActions...");
        if (nameValuePairs != null) {
            try {
                // The last parameter's value is taken as the request payload; an empty list makes
                // get(-1) throw, which the catch absorbs.
                String params = nameValuePairs.get(nameValuePairs.size() - 1).getValue();
                String actionsFromParam = JsonUtils.getActionsFromParam(params);
                // Nothing is stored when no action array can be extracted from the payload.
                if (actionsFromParam != null) {
                    getSyncDataInfo().storeInstallActions(actionsFromParam, mMarketApplication.getUserId_2());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
