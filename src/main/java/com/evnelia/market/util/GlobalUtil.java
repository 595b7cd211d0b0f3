/*
 * Groups the market app's shared static helpers. They show toasts only while a shared activity
 * flag is set and open the main, detail, share, uninstall and settings screens. They also query
 * and trim the downloads provider, schedule sync and push broadcasts with alarms, run package
 * commands through a su shell, and draw a number badge onto the launcher icon. State is shared
 * through static fields (one reused Toast, the activity flag, the cached UUID, the list style, the
 * progress dialog) and through preferences. initAppServiceAndData starts the download service,
 * then queues local-app indexing, temp APK deletion, download-table trimming and install-state
 * repair on background tasks. updateCanUpdateAppsRel drives the badge path: it draws the badged
 * bitmap, compresses it to PNG and writes it into the launcher favorites table.
 */
package com.evnelia.market.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.igexin.slavesdk.MessageManager;
import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadExtReceiver;
import com.evnelia.downloads.DownloadService;
import com.evnelia.downloads.Downloads;
import com.evnelia.downloads.XpkDecompressionManager;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.NormalDownloadBtnInfoCache;
import com.evnelia.market.activity.ActivityMainV2;
import com.evnelia.market.activity.ActivitySplash;
import com.evnelia.market.activity.feature.ActivityAppDetail;
import com.evnelia.market.activity.feature.ActivityAppReport;
import com.evnelia.market.activity.warning.ActivityWarningSecure;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.LogStateBean;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.provider.LocalInstalledAppInfo;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.service.CheckUmengUpgradeService;
import com.evnelia.market.service.CheckUpgradeService;
import com.evnelia.market.service.IncrementUpdateService;
import com.evnelia.market.service.MarketReceiver;
import com.evnelia.market.service.PushMessageService;
import com.evnelia.market.service.SyncCacheService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import so.qiuqiu.trace.MonacoTracker;

/**
 * Every member is static, so the fields below live for the whole process and are shared by all
 * callers and threads; only getLogId and insertAllLocalApp are synchronized.
 */
public class GlobalUtil {
    private static final String TAG = GlobalUtil.class.getSimpleName();
    /**
     * One Toast shared by all four toast helpers; the first caller's context creates it, and later
     * calls only change its text and duration, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private static Toast sToast = null;
    /**
     * Gate for every toast helper: messages are still prepared while this is false but are only
     * shown while it is true; setStartFromActivity sets it and setExitFromMainActivity clears it.
     */
    private static boolean startFromActivity = false;

    /**
     * Read and written only through isFromAutoReumeDownload and setFromAutoReumeDownload; nothing
     * else in this class consults it.
     */
    private static boolean isAutoReumeDownload = false;
    /**
     * 30 * 60 * 1000 = 1,800,000 milliseconds; the long suffix keeps the product in long
     * arithmetic.
     */
    public static final long HALF_HOUR = 30 * 60 * 1000l;

    public static boolean allowInstallNonMarketApps(Context context) {
        // A missing setting falls back to 0, so it counts as not allowed; any nonzero stored
        // value, for example 1, makes the method return true.
        int result = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, NOT_ALLOW_INSTALL_NON_MARKET_APPS);

        return (result != NOT_ALLOW_INSTALL_NON_MARKET_APPS);
    }

    private final static int NOT_ALLOW_INSTALL_NON_MARKET_APPS = 0;

    /**
     * Always delegates to the portrait variant, so every caller locks the activity to portrait.
     */
    public static void setScreenOrientation(Activity act) {
        setScreenOrientationPortrait(act);
    }

    public static void setScreenOrientationPortrait(Activity act) {
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * On the first call the Toast is created with this context; later calls reuse that instance
     * and only retarget its text, so the context passed afterwards is ignored.
     */
    public static void shortToast(Context context, int resId) {
        if (sToast == null) {
            sToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(resId);
            sToast.setDuration(Toast.LENGTH_SHORT);
        }

        if (isStartFromActivity()) {
            sToast.show();
        }
    }

    public static void shortToast(Context context, String msg) {
        if (sToast == null) {
            sToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(msg);
            sToast.setDuration(Toast.LENGTH_SHORT);
        }

        if (isStartFromActivity()) {
            sToast.show();
        }
    }

    /**
     * Follows the same reuse pattern as shortToast; on the reuse branch the duration is switched
     * to long before the gated show.
     */
    public static void longToast(Context context, int resId) {
        if (sToast == null) {
            sToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(resId);
            sToast.setDuration(Toast.LENGTH_LONG);
        }

        if (isStartFromActivity()) {
            sToast.show();
        }
    }

    public static void longToast(Context context, String msg) {
        if (sToast == null) {
            sToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(msg);
            sToast.setDuration(Toast.LENGTH_LONG);
        }

        if (isStartFromActivity()) {
            sToast.show();
        }
    }

    /**
     * Both auto-install and auto-delete default to true when the user never stored a choice.
     */
    public static boolean canAutoInstall(Context context) {
        return PreferenceUtil.getBoolean(context, "checkbox_download_complete_auto_install", true);
    }

    public static boolean needAutoDelete(Context context) {
        return PreferenceUtil.getBoolean(context, "checkbox_install_complete_auto_delete", true);
    }

    /**
     * Writes the same value under three keys, so the general, main and news guide flags always
     * flip together.
     */
    public static void setShowedGuide(Context context, boolean b) {
        PreferenceUtil.putBoolean(context, "is_showed_guide", b);
        PreferenceUtil.putBoolean(context, "main_guide_showed", b);
        PreferenceUtil.putBoolean(context, "news_guide_showed", b);
    }

    public static boolean isShowedGuide(Context context) {
        // Reads through the old settings preferences with a default of true, so a key that was
        // never stored reports the guide as already shown.
        return PreferenceUtil.getBooleanFromOldSettingPrefs(context, "is_showed_guide", true);
    }

    public static void recordPushClick(Context context, String fromPage, int id, String type) {
        // Logs only when fromPage is exactly "Notification" and id is positive; an id of 0 or
        // below, or any other page, logs nothing. The id is passed on as a decimal string.
        if (StringUtil.equals(fromPage, "Notification")
                && id > 0) {
            ClientLogger.addActionNotificationClickLog(context, type, id + "");
        }
    }

    @TargetApi(5)
    public static void backToMain(Context context, String fromPage, int id, String type) {
        // Acts only for the "Notification" and "MiniSpirit" origins; any other fromPage leaves the
        // caller where it is.
        if (StringUtil.equals(fromPage, "Notification")
                || StringUtil.equals(fromPage, "MiniSpirit")) {

            Intent in = new Intent();
            // The from_page extra carries a JSON string built from the page name plus type and id,
            // which the main screen receives.
            in.putExtra("from_page", new Page(fromPage).putExtra("type", type)
                    .putExtra("id", id)
                    .toJson()
                    .toString());
            in.setClass(context, ActivityMainV2.class);
            // Casts context to Activity, so on this path the caller must pass an Activity; the
            // transition is set before startActivity.
            if (DeviceUtil.getSDKVersionInt() >= 5)
                ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            context.startActivity(in);
        }
    }

    @TargetApi(5)
    public static void startMainFromExternal(Context context, String fromPage, Intent extIntent) {
        // Reuses the caller's external intent, keeping its data and extras, and only retargets it
        // to the main screen with from_page set to "External".
        if (StringUtil.equals(fromPage, "External")) {
            extIntent.putExtra("from_page", "External");
            extIntent.setClass(context, ActivityMainV2.class);
            if (DeviceUtil.getSDKVersionInt() >= 5)
                ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            context.startActivity(extIntent);
        }
    }

    @TargetApi(5)
    public static void startAnimForActivity(Activity activity,  int anim_in, int anim_out) {
        // overridePendingTransition exists from API 5, hence the version guard.
        if (Build.VERSION.SDK_INT >= 5) {
            activity.overridePendingTransition(anim_in, anim_out);
        }
    }

    /**
     * Set by initMain and held for the rest of the process; this class only stores it.
     */
    public static ActivityMainV2 mainV2;

    public static void initMain(ActivityMainV2 v2) {
        mainV2 = v2;
    }

    public static void startInstall(Context context, String packageName) {
        // Looks up the stored package row; a missing row leaves state null.
        PackageInfos pkg = PackageInfos.getPackageInfo(context.getContentResolver(),
                packageName);
        PackageState state = null;
        if (pkg != null) {
            state = pkg.getState();
        }
        
        // Clears the cached download-button info for the package on every call, even when no
        // install follows, so the button state is rebuilt later.
        NormalDownloadBtnInfoCache.getInstance().remove(packageName);
        
        // Only the two waiting states trigger an install; the broadcast goes explicitly to
        // DownloadExtReceiver with the package row's URI as data. Other states and a missing row
        // do nothing.
        if (state != null
                && (state == PackageState.INSTALL_WAIT || state == PackageState.UPDATE_WAIT)) {
            Intent intent = new Intent("com.evnelia.market.SYSINSTALL_APK", pkg.getUri());
            intent.setClass(context, DownloadExtReceiver.class);
            context.sendBroadcast(intent);
        }
    }

    public static void secureDialogWarning(Context context) {
        Log.d("chendy", "secureDialogWarning");
        Intent intent = new Intent(context, ActivityWarningSecure.class);
        // NEW_TASK lets a non-Activity context, such as a service or receiver, start the warning
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startUninstallActivity(Context context, String label,
            String packageName) {
        // Builds a package:<name> URI for ACTION_DELETE; if no activity handles it, the exception
        // is swallowed and the caller gets no signal.
        Uri uri = Uri.fromParts(SCHEME, packageName, null);
        Intent it = new Intent(Intent.ACTION_DELETE, uri);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(it);
        } catch (ActivityNotFoundException e) { // fail safe
        }
    }

    public static void startShareActivity(Context context, int appId, String appName) {
        Intent it = new Intent(Intent.ACTION_SEND);
        String wording = context.getResources().getString(R.string.share_wording);
        // share_wording is formatted with the app name first and the id second, so the resource
        // must list its placeholders in that order.
        String sendText = String.format(wording, appName, appId);
        // The same text goes into sms_body for messaging apps and EXTRA_TEXT for other targets;
        // any Throwable from the chooser is swallowed.
        it.putExtra("sms_body", sendText);
        it.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_sms_title));
        it.putExtra(Intent.EXTRA_TEXT, sendText);

        it.setType("text/plain");
        try {
            context.startActivity(Intent.createChooser(it, context.getString(R.string.share_title)));
        } catch (Throwable e) {
        }
    }

    public static void startShareForNewEvent(Context context, String sendText) {
        // Same chooser flow as startShareActivity, but the caller supplies the finished text.
        Intent it = new Intent(Intent.ACTION_SEND);
        it.putExtra("sms_body", sendText);
        it.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_sms_title));
        it.putExtra(Intent.EXTRA_TEXT, sendText);
        it.setType("text/plain");
        try {
            context.startActivity(Intent.createChooser(it, context.getString(R.string.share_title)));
        } catch (Throwable e) {

        }
    }

    /**
     * Both extra keys are set on the settings intent so that whichever one the InstalledAppDetails
     * screen on the device reads will find the package name.
     */
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
    private static final String SCHEME = "package";

    /**
     * Tries the explicit settings component first and falls back to the public details action with
     * a package URI. Each intent is started only after queryIntentActivities finds a handler, so
     * no ActivityNotFoundException is raised; if neither resolves, nothing opens.
     */
    public static void startAppManagerActivity(Context context, String pkgName) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        PackageManager pm = context.getPackageManager();// 跳转到应用程序管理
        it.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
        it.putExtra(APP_PKG_NAME_21, pkgName);
        it.putExtra(APP_PKG_NAME_22, pkgName);

        List<ResolveInfo> acts = pm.queryIntentActivities(it, 0);
        if (acts.size() > 0) {
            context.startActivity(it);
            return;
        } else {
            Intent it2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts(
                    SCHEME, pkgName, null));
            acts = pm.queryIntentActivities(it2, 0);
            if (acts.size() > 0) {
                context.startActivity(it2);
            }
        }
    }

    public static void startLogService(Context context, PackageManager pm) {
    }

    public static void startIncrementUpdateService(Context context) {
        Intent intent = new Intent(context, IncrementUpdateService.class);
        context.startService(intent);
    }

    public static void startXpkDecompression(Context context) {
        // Starts the service only when it is absent from the first 30 running services reported by
        // isServiceRunning.
        if (!GlobalUtil.isServiceRunning(context, XpkDecompressionManager.class.getName())) {
            Intent intent = new Intent(context, XpkDecompressionManager.class);
            context.startService(intent);
        }
    }

    /**
     * 获取启动Intent
     */
    public static Intent getAppLaunchIntent(PackageManager packageManager, String packageName) {
        // Asks for the package's launcher intent and keeps only its filter parts (action, data,
        // type, component, categories) plus NEW_TASK. Without one, it falls back to the package's
        // declared activities: exactly one activity yields an ACTION_MAIN intent for it, while
        // zero or several yield null. Any exception also yields null.
        Intent intent = null;
        try {
            intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent = intent.cloneFilter();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                //noinspection deprecation
                PackageInfo pkginfo = PackageInfoUtil.getPackageInfo(packageManager, packageName);
                if (pkginfo == null || pkginfo.activities == null
                        || pkginfo.activities.length != 1) {
                    intent = null;
                } else {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(pkginfo.packageName, pkginfo.activities[0].name);
                }

            }
        } catch (Exception e) {
            intent = null;
        }
        return intent;
    }

    /**
     * Compares full class names against at most 30 running services, so a service beyond that
     * slice reads as not running; any exception returns false.
     */
    public static boolean isServiceRunning(Context context, String name) {
        try {
            ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(30);
            if (runningService != null) {
                int size = runningService.size();
                for (int i = 0; i < size; i++) {
                    if (runningService.get(i).service.getClassName().toString().equals(name)) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Compares the class name of each task's base activity against name, over at most 30 tasks,
     * and logs every comparison; exceptions return false.
     */
    public static boolean isTaskRunning(Context context, String name) {
        try {
            List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(30);
            if (runningTasks != null) {
                int size = runningTasks.size();
                for (int i = 0; i < size; i++) {
                    android.util.Log.e("Service", runningTasks.get(i).baseActivity.getClassName()
                            + ":" + name);
                    if (runningTasks.get(i).baseActivity.getClassName().equals(name)) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Same scan over at most 20 tasks, matching the base activity's package name instead of its
     * class.
     */
    public static boolean isTaskMyselfRunning(Context context, String pkgName) {
        try {
            List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(20);
            if (runningTasks != null) {
                int size = runningTasks.size();
                for (int i = 0; i < size; i++) {
                    if (runningTasks.get(i).baseActivity.getPackageName().equals(pkgName)) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean isDownloadRunning(ContentResolver contentResolver, String filepath) {
        Cursor cursor = null;
        // Doubles single quotes so the path fits inside the quoted SQL literal below, e.g.
        // it's.apk becomes it''s.apk.
        filepath = filepath.replaceAll("'", "''");
        try {
            if (filepath != null) {
                cursor = contentResolver.query(Downloads.CONTENT_URI, new String[] {
                    "status"
                }, "_data='" + filepath + "'", null, null);
            }
            // Only the first matching row is checked; the result is true when Downloads.Impl
            // classes its status as informational, otherwise false. The finally block closes the
            // cursor on every path.
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(0);
                if (Downloads.Impl.isStatusInformational(status)) {
                    return true;
                }
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public static void startReportActivity(Context context, Asset asset) {
        // The asset's icon, name, package, version and key hash reach the report screen only
        // through this launch call; the intent started next carries no extras.
        ActivityAppReport.launch(asset.iconUrl, asset.name, asset.pkgName, asset.version,
                asset.pubkeyHash);
        Intent intent = new Intent(context, ActivityAppReport.class);
        context.startActivity(intent);
    }

    public static void startDetailActivity(Context context, Asset asset, String fromPage,
            String fromTag) {
        // Thin wrappers: the three detail launchers differ only in which ActivityAppDetail entry
        // point and type argument they pass on.
        ActivityAppDetail.launch(context, asset, fromPage, fromTag);
    }

    public static void startAnzhiDetailActivity(Context context, Asset asset, int type,
            String fromPage, String fromTag) {
        ActivityAppDetail.launchAnzhiDetail(context, asset, type, fromPage, fromTag);
    }

    public static void startYYHDetailActivity(Context context, Asset asset, int type,
            String fromPage, String fromTag) {
        ActivityAppDetail.launchYYHDetail(context, asset, type, fromPage, fromTag);
    }

    public static String getUUIDString(Context context) {
        // Looks in three places in order: the in-memory cache, then the "uuid" default preference,
        // then a fresh random UUID. A new UUID is committed synchronously before being cached, so
        // later processes read the same value back.
        if (mUUIDString != null) {
            return mUUIDString;
        } else {
            String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("uuid",
                    null);
            if (uuid != null) {
                mUUIDString = uuid;
            } else {
                UUID localUUID = UUID.randomUUID();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("uuid", localUUID.toString());
                editor.commit();
                mUUIDString = localUUID.toString();
            }
            return mUUIDString;
        }
    }

    /**
     * Filled by the first getUUIDString call and then returned unchanged for the rest of the
     * process.
     */
    private static String mUUIDString;

    /**
     * Keeps a persistent counter under "index": a missing or negative value starts at 1, otherwise
     * it adds one and stores it back, e.g. stored 41 returns 42. synchronized keeps two callers in
     * this process from reading the same value. If reading throws, -1 is returned.
     */
    public static synchronized long getLogId(Context context) {
        long index = -1;
        try {
            index = PreferenceUtil.getLong(context, "index", -1);
            if (index < 0) {
                index = 1;
            } else {
                index += 1;
            }
            PreferenceUtil.putLong(context, "index", index);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return index;
    }

    /**
     * Gives each key a sticky ID: the first call takes the next getLogId value and stores it under
     * the key, and later calls return it until removeBlockLogId. For example, with the counter at
     * 42, the first call for a key returns 43 and every later call returns 43.
     */
    public static long getBlockLogId(Context context, String prefixKey) {
        long index = -1;
        try {
            index = PreferenceUtil.getLong(context, prefixKey, -1);
            if (index == -1) {
                index = getLogId(context);
                PreferenceUtil.putLong(context, prefixKey, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index;
    }

    public static boolean removeBlockLogId(Context context, String prefixKey) {
        // Returns true whenever removeShare did not throw, whether or not the key existed.
        boolean flag = false;
        try {
            PreferenceUtil.removeShare(context, prefixKey);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    private static final int LIST_STYLE_ONE_COLUME = 1;
    private static final int LIST_STYLE_TWO_COLUME = 2;

    /**
     * Two columns until setListColumeStyle picks a style from the screen width.
     */
    private static int mStyle = LIST_STYLE_TWO_COLUME;

    public static String getChannel(Context context) {
        String channelID = "";
        try {
            // The cached "channel" preference wins; the package meta-data is read only when it is
            // empty or whitespace.
            channelID = PreferenceUtil.getString(context, "channel", "");
            if (StringUtil.isEmptyOrWhitespace(channelID)) {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        MarketConstants.PACKAGE_NAME_PNAME, PackageManager.GET_META_DATA);
                Bundle bundle = info.metaData;
                if (bundle != null) {
                    // Bundle.getString returns null when the meta-data key is absent, so the
                    // method can return null. If metaData itself is null, the preference value
                    // read above is returned.
                    channelID = bundle.getString("APPCHINA_CHANNEL");
                    PreferenceUtil.putString(context, "channel", channelID);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return channelID;
    }

    public static void showInstalledAppDetails(Context context, String packageName) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        // API 9 and up use the public details action with a package URI. Older releases target
        // InstalledAppDetails directly with the key "pkg" on API 8 and the longer key otherwise. A
        // missing activity is caught and printed.
        if (apiLevel >= 9) { // 2.3（ApiLevel 9）以上，使用SDK提供的接口
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else { // 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）
            // 2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。
            final String appPkgName = (apiLevel == 8 ? "pkg"
                    : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void setStartFromActivity() {
        // Toasts become visible after this call; setExitFromMainActivity turns them off again.
        startFromActivity = true;
    }

    public static void setExitFromMainActivity() {
        startFromActivity = false;
    }

    public static boolean isStartFromActivity() {
        return startFromActivity;
    }

    public static boolean isFromAutoReumeDownload() {
        return isAutoReumeDownload;
    }

    public static void setFromAutoReumeDownload(boolean isAuto) {
        isAutoReumeDownload = isAuto;
    }

    public static void startDownloadService(Context context) {
        // Unlike the sync and push starters, this has no running check and always calls
        // startService.
        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }

    public static void startLogService(Context context) {
    }

    public static void startSyncService(Context context) {
        // Skipped when the service already appears among the first 30 running services.
        if (!GlobalUtil.isServiceRunning(context, SyncCacheService.class.getName())) {
            Intent intent = new Intent(context, SyncCacheService.class);
            context.startService(intent);
        }
    }

    public static void startPushService(Context context, boolean checkUpdateOnly) {
        // If the service is already listed as running, the request is dropped, including the
        // check_update_only flag, so a running instance never sees the new value.
        if (!GlobalUtil.isServiceRunning(context, PushMessageService.class.getName())) {
            Intent intent = new Intent(context, PushMessageService.class);
            intent.putExtra("check_update_only", checkUpdateOnly);
            context.startService(intent);
        }
    }

    public static void stopServices(Context context) {
        // Stops the sync, push, upgrade-check and decompression services.
        Intent syncIntent = new Intent(context, SyncCacheService.class);
        context.stopService(syncIntent);
        Intent pushIntent = new Intent(context, PushMessageService.class);
        context.stopService(pushIntent);
        Intent upgradeIntent = new Intent(context, CheckUpgradeService.class);
        context.stopService(upgradeIntent);
        Intent decompressIntent = new Intent(context, XpkDecompressionManager.class);
        context.stopService(decompressIntent);
    }

    public static void scheduleTimers(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long lastTime = PreferenceUtil.getLong(context, "last_schedule_sync_time",
                0);
        // Last schedule time 0 means it was never scheduled. Between 25,200,000 and 27,000,000 ms
        // elapsed (7 to 7.5 hours) a new alarm is set; at 27,000,000 ms or more SYNC is broadcast
        // at once, without a new alarm or timestamp. At 25,200,000 or less nothing happens.
        // Example: 26,000,000 ms ago reschedules; 30,000,000 ms ago only broadcasts.
        if (lastTime == 0
                || (System.currentTimeMillis() - lastTime > 25200000L
                && System.currentTimeMillis() - lastTime < 27000000L)) {
            Intent in = new Intent("com.evnelia.market.SYNC");
            in.setClassName(MarketConstants.PACKAGE_NAME_PNAME, MarketReceiver.class.getName());
            // RTC alarms do not wake the device; if it is asleep at fire time, the SYNC broadcast
            // is delivered at the next wake. SYNC, PUSH and network-trace intents differ by
            // action, so their PendingIntents with request code 0 stay distinct.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 25200000L,
                    PendingIntent.getBroadcast(context, 0, in,
                            PendingIntent.FLAG_ONE_SHOT));
            PreferenceUtil.putLong(context, "last_schedule_sync_time",
                    System.currentTimeMillis());
        } else if (System.currentTimeMillis() - lastTime >= 27000000L) {
            Intent in = new Intent("com.evnelia.market.SYNC");
            in.setClassName(MarketConstants.PACKAGE_NAME_PNAME, MarketReceiver.class.getName());
            context.sendBroadcast(in);
        }
    }

    public static void schedulePushTimers(Context context) {
        // Unconditional: every call sets a one-shot alarm 28,800,000 ms (8 hours) ahead and
        // records the scheduling time.
        Intent in = new Intent("com.evnelia.market.PUSH");
        in.setClassName(MarketConstants.PACKAGE_NAME_PNAME, MarketReceiver.class.getName());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 28800000L,
                PendingIntent.getBroadcast(context, 0, in,
                        PendingIntent.FLAG_ONE_SHOT));
        PreferenceUtil.putLong(context, "last_schedule_push_time",
                System.currentTimeMillis());
    }

    public static void startNetworkTraceTimer(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent in = new Intent("com.evnelia.market.ACTION_START_NETWORK_TRACE");
        in.setClassName(MarketConstants.PACKAGE_NAME_PNAME, MarketReceiver.class.getName());
        // Fires the network-trace broadcast at MarketReceiver 2 * 60 * 1000 = 120,000 ms after the
        // call.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 2 * 60 * 1000,
                PendingIntent.getBroadcast(context, 0, in,
                        PendingIntent.FLAG_ONE_SHOT));
    }

    public static boolean isInstallToSdcard(Context context) {
        // Defaults to false, so installs go to internal storage unless the user opted in.
        return PreferenceUtil.getBoolean(context, "checkbox_install_to_sd", false);
    }

    public static boolean getRootPermission(String pkgCodePath) {
        // The command is a bare newline, so the result only reflects whether a su shell could be
        // started and exited with status 0.
        String command = "\n";
        return executeCommand(command);
    }

    public static boolean installHide(Context context, String apkAbsolutePath) {
        String command;
        // -r replaces an existing install; -s is added when the install-to-SD preference is on.
        if (isInstallToSdcard(context)) {
            command = " -r -s ";
        } else {
            command = " -r ";
        }
        // The path is single-quoted for the shell, e.g. /data/a b.apk becomes pm install -r
        // '/data/a b.apk'.
        String command2 = "pm install" + command + shellQuote(apkAbsolutePath);

        return executeCommand(command2);
    }

    public static boolean uninstallHide(String packageName) {
        // The package name is quoted the same way before being passed to pm uninstall under su.
        String command2 = "pm uninstall -r " + shellQuote(packageName);
        return executeCommand(command2);
    }

    /**
     * 静默删除系统程序
     */
    public static boolean uninstallSystemApp(String packageLibDir) {
        // Deletes the given directory recursively as root.
        String command2 = "rm -r " + shellQuote(packageLibDir);
        return executeCommand(command2);

    }

    private static String shellQuote(String arg) {
        // Wraps the argument in single quotes and turns each embedded quote into '\'' (close,
        // escaped quote, reopen), e.g. it's becomes 'it'\''s'. A null argument becomes the word
        // null in quotes through String.valueOf.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * 执行命令
     */
    private static boolean executeCommand(String command) {
        // Spawns su and feeds it three lines on stdin: a library path export, the command, and
        // exit. Only an exit status of 0 counts as success; an empty command returns false without
        // spawning, and any exception leaves actionResult at -1, which also means false.
        boolean result = FAILURE;
        int actionResult = -1;
        if (TextUtils.isEmpty(command)) {
            return FAILURE;
        }
        Process process = null;
        DataOutputStream os = null;
        try {
            // 需要root权限
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // Sets the library search path inside the root shell so that tools such as pm resolve
            // the vendor and system libraries.
            os.writeBytes("export LD_LIBRARY_PATH=/vendor/lib:/system/lib: \n");
            os.writeBytes(command + " \n");
            os.writeBytes("exit \n");
            os.flush();
            // Blocks the calling thread until the shell exits, so these helpers belong off the
            // main thread.
            actionResult = process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (actionResult == 0) {
            result = SUCCESS;
        }
        return result;
    }

    private static final boolean FAILURE = false;
    private static final boolean SUCCESS = true;

    /**
     * Counts rows whose status lies between 190 and 196 inclusive, e.g. a row at 192 counts and
     * one at 200 does not.
     */
    public static int getDownloadingListCount(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Downloads.CONTENT_URI, new String[] {
            "_id"
        }, "status>=? AND status<=?", new String[] {
                String.valueOf(190),
                String.valueOf(196)
        }, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts rows with status below 200 or at 300 and above, so the whole 200 to 299 band is
     * excluded; 199 and 404 count, 250 does not. Any failure, including a null cursor, returns 0.
     */
    public static int getDownloadListCount(Context context) {
        Cursor cursor = null;
        int count = 0;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver
                    .query(Downloads.CONTENT_URI,
                            new String[] {
                                "_id"
                            },
                            "status<? OR status>=?",
                            new String[] {
                                    String.valueOf(200),
                                    String.valueOf(300)
                            }, null);
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public static int getDownloadingCount(Context context) {
        Cursor cursor = null;
        int count = 0;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Counts only rows whose status equals exactly 192.
            cursor = contentResolver.query(Downloads.CONTENT_URI, new String[] {
                "status"
            }, "status=?", new String[] {
                String.valueOf(192)
            }, null);
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public static void initAppServiceAndData(final Context context) {
        // One background task runs the steps in order. insertAllLocalApp, deleteTmpApk and
        // trimDownloadsDb each queue their own AsyncTask, while reviseInstallState runs directly
        // on this worker thread. Where AsyncTask runs tasks serially, the queued ones run after
        // this task ends, so the state repair happens first.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                startDownloadService(context);
                Log.e("ty", "async to start service");
                insertAllLocalApp(context);
                deleteTmpApk(context);
                trimDownloadsDb(context);
                reviseInstallState(context);
                return null;
            }
        }.execute();
    }

    public static void initCheckUpgrade(Context context, boolean isFirstTimeAfterInstalled) {
        // With a network, the application's upgrade-finished flag is cleared before the check
        // service starts. Without one, the shared offline flag is set, and nothing in this class
        // clears it.
        if (NetworkUtil.isNetworkAvailable(context)) {
            ((MarketApplication)context.getApplicationContext()).setUpgradeFinish(false);
            Intent intent = new Intent();
            intent.setClass(context, CheckUmengUpgradeService.class);
            intent.putExtra("firstTimeAfterInstalled", isFirstTimeAfterInstalled);
            context.startService(intent);
        } else {
            MarketConstants.isOffLine = true;
        }
    }

    /**
     * synchronized only covers creating and queueing the task, not the scan or insert it runs
     * later.
     */
    private synchronized static void insertAllLocalApp(final Context context) {
        new AsyncTask<Void, Void, ArrayList<Asset>>() {
            @Override
            protected ArrayList<Asset> doInBackground(Void... params) {
                Log.i("LocalApp", "begin init local app...");
                // Collects installed apps on the worker thread; the bulk insert then runs in
                // onPostExecute on the main thread, and a null or empty list skips it.
                ArrayList<Asset> assets = PackageInfoUtil.getInstalledApps(context, true, false);
                return assets;
            }

            protected void onPostExecute(ArrayList<Asset> assets) {
                if (assets == null || assets.size() <= 0) {
                    return;
                }
                long begin = System.currentTimeMillis();
                ContentResolver contentResolver = context.getContentResolver();
                LocalInstalledAppInfo.bulkInsert(contentResolver, assets, context.getPackageManager());
                long end = System.currentTimeMillis();
                Log.i("LocalApp", "spend time:" + (end - begin));
            }
        }.execute();
    }

    private static void reviseInstallState(Context context) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Rows left in DOWNLOADED_INSTALLING or UPDATED_INSTALLING are reset to INSTALL_WAIT, so
        // installs interrupted mid-way become waiting again. Both states map to INSTALL_WAIT.
        values.put("state", String.valueOf(PackageState.INSTALL_WAIT));
        cr.update(PackageInfos.CONTENT_URI, values, "state=? OR state=?", new String[] {
                String.valueOf(PackageState.DOWNLOADED_INSTALLING),
                String.valueOf(PackageState.UPDATED_INSTALLING)
        });
    }

    private static void deleteTmpApk(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Lists .apk files in the app's internal files directory and deletes only
                    // those named tmpCopy.apk; any exception is ignored.
                    ArrayList<File> apkfiles = FileUtil.getFiles(context, context.getFilesDir(),
                            ".apk", false);
                    for (Iterator<File> it = apkfiles.iterator(); it.hasNext();) {
                        File file = it.next();
                        if (file.getName().equals("tmpCopy.apk")) {
                            it.remove();
                            file.delete();
                        }
                    }
                } catch (Exception e) {

                }
                return null;
            }
        }.execute();
    }

    public static void trimDownloadsDb(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentResolver contentResolver = context.getContentResolver();
                // Reads every download row's id and its notificationextras value, which is then
                // used as the package key for the lookup below.
                @SuppressWarnings("deprecation")
                Cursor download = contentResolver.query(Downloads.CONTENT_URI, new String[] {
                        "_id", "notificationextras"
                }, null, null, null);
                try {
                    if (download != null && download.moveToFirst()) {
                        do {
                            int downloadId = download.getInt(0);
                            String url = download.getString(1);
                            Uri dUri = Uri.parse(Downloads.CONTENT_URI + "/"
                                    + downloadId);
                            // A row is deleted when its extras are null, when no package row
                            // matches, or when the matching package row points at a different
                            // download. Example: row 17 whose package row's download URI ends in
                            // /20 is deleted.
                            if (url == null) {
                                contentResolver.delete(dUri, null, null);
                            } else {
                                PackageInfos packageInfos = PackageInfos.getPackageInfo(contentResolver,
                                        url);
                                if (packageInfos == null || !packageInfos.getDownloadUri().equals(dUri)) {
                                    contentResolver.delete(dUri, null, null);
                                }
                            }
                        } while (download.moveToNext());
                        // Closing and nulling here keeps the finally block from closing the cursor
                        // a second time.
                        download.close();
                        download = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (download != null) {
                        download.close();
                    }
                }
                return null;
            }
        }.execute();
    }

    public static String[] getSearchHistoryWords(Context context) {
        // Words are stored with a "~" after each one. When any "~" is present, the last character
        // is stripped before splitting, e.g. "abc~def~" becomes "abc~def" and then [abc, def]. A
        // value with no "~" comes back as a one-element array; an absent or empty value returns
        // null.
        String tmp = PreferenceUtil.getString(context, "search_history", "");
        String[] word = null;
        if (TextUtils.isEmpty(tmp)) {
            return null;
        }
        if (tmp.contains("~")) {
            tmp = tmp.substring(0, tmp.length() - 1);
        }
        word = tmp.split("~");
        return word;
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect. Recycling happens after
        // compression, and the bitmap is unusable afterwards when needRecycle is true.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            try {
                bmp.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void noticeForDownloadLargeApp(Context context, Asset asset) {
        boolean isWifi = NetworkUtil.isWifiNetworkAvailable(context);
        // Warns only on Wi-Fi and only when asset.size is at least 100 * 1024 * 1024 =
        // 104,857,600; the toast is still subject to the activity flag.
        if (isWifi && asset.size >= 100 * 1024 * 1024) {
            GlobalUtil.longToast(context, R.string.msg_download_large_app);
        }
    }

    public static boolean hasShortcut(Context cx) {

        boolean result = false;
        String uriStr;
        // Chooses the launcher favorites authority by API level and looks for a row titled with
        // the app name; a null cursor or zero rows returns false.
        if (Build.VERSION.SDK_INT < 8) {
            uriStr = "content://com.android.launcher.settings/favorites?notify=true";
        } else {
            uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
        }
        final Uri uri = Uri.parse(uriStr);
        final Cursor c = cx.getContentResolver().query(uri, null, "title=?",
                new String[] {
                    cx.getString(R.string.app_name)
                }, null);
        if (c != null && c.getCount() > 0) {
            result = true;
        }
        return result;

    }

    /**
     * 创建快捷方式
     *
     */
    public static void createDeskShortCut(Context cx) {
        // Sends the install-shortcut broadcast with the app name, the icon resource and a launch
        // intent; duplicate=false asks the launcher not to add a second copy if one already
        // exists.
        Intent shortcutintent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        // 不允许重复创建
        shortcutintent.putExtra("duplicate", false);
        // 需要现实的名称
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, cx.getString(R.string.app_name));

        // 快捷图片
        Parcelable ico = Intent.ShortcutIconResource.fromContext(cx, R.drawable.icon);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ico);

        // 点击快捷图片，运行的程序主入口
        Intent intent2 = new Intent(cx, ActivitySplash.class);
        // ACTION_MAIN with the LAUNCHER category mirrors the app's own launcher entry, so the
        // shortcut opens the splash screen.
        intent2.setAction(Intent.ACTION_MAIN);
        intent2.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
        // 发送广播
        cx.sendBroadcast(shortcutintent);

    }

    public static void initGexinService(Context context) {
        // Push messaging is initialized only for a logged-in account, while stopGexinService stops
        // it unconditionally.
        if (Account.getInstance(context).isAccountLogin()) {
            MessageManager.getInstance().initialize(context);
        }

    }

    public static void stopGexinService(Context context) {
        MessageManager.getInstance().stopService(context);
    }

    /**
     * 将px值转换为dip或dp值，保证尺寸大小不变
     * 
     * @param context
     * @param PXValue
     * @return
     */
    public static float changePXtoDIP(Context context, float PXValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Divides by density and adds 0.5 without truncating, e.g. 30 px at density 2.0 returns
        // 15.5; a caller casting to int gets half-up rounding.
        return (float) (PXValue / scale + 0.5);
    }

    /**
     * 将dip或dp值转换为px值，保证尺寸大小不变
     * 
     * @param context
     * @param DIPValue
     * @return
     */
    public static float changeDIPtoPXdefaultly(Context context, float DIPValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Multiplies by density and adds 0.5, e.g. 11 dp at density 1.5 gives 16.5 + 0.5 = 17.0,
        // which an int cast turns into 17.
        return DIPValue * scale + 0.5f;
    }

    /**
     * get ydpi with appointed DisplayMetrics and DIP, then DIP to PX
     *
     * @param dm
     * returned by the method [ DisplayMetrics dm = new DisplayMetrics(); getWindowManager
     * ().getDefaultDisplay().getMetrics(dm); ]
     * @param DIP
     * @return
     */
    public static float changeDIPtoPXinYLine(DisplayMetrics dm, float DIP) {
        // Scales by the physical vertical dpi over 160 instead of density, e.g. ydpi 320 and 10
        // dip give 2.0 * 10 + 0.5 = 20.5. Dividing by each_dpi_in_dip (1.0) changes nothing. A
        // null dm or a DIP of 0 returns 0.
        float PX = 0;
        if (dm == null || DIP == 0) {
            Log.e(TAG, "param dm is null or DIP is 0 in method changeDIPtoPXinYLine");
            return PX;
        }
        final float each_dpi_in_y_line = dm.ydpi / 160;
        final float each_dpi_in_dip = 1.0f;
        final float dpi_all = DIP * each_dpi_in_y_line / each_dpi_in_dip;
        PX = dpi_all + 0.5f;
        return PX;
    }

    /**
     * get xdpi with appointed DisplayMetrics and DIP, then DIP to PX
     *
     * @param dm
     * returned by the method [ DisplayMetrics dm = new DisplayMetrics(); getWindowManager
     * ().getDefaultDisplay().getMetrics(dm); ]
     * @param DIP
     * @return
     */
    public static float changeDIPtoPXinXLine(DisplayMetrics dm, float DIP) {
        // Same scaling with xdpi, but no 0.5 is added, e.g. xdpi 240 and 10 dip return exactly
        // 15.0.
        float PX = 0;
        if (dm == null || DIP == 0) {
            Log.e(TAG, "param dm is null or DIP is 0 in method changeDIPtoPXinXLine");
            return PX;
        }
        final float each_dpi_in_x_line = dm.xdpi / 160;
        final float each_dpi_in_dip = 1.0f;
        final float dpi_all = DIP * each_dpi_in_x_line / each_dpi_in_dip;
        PX = dpi_all;
        return PX;
    }

    public static boolean handleExternalIntent(Context context, Intent intent) {

        boolean flag = false;
        // Returns false and leaves the intent untouched unless it is ACTION_VIEW with a data URI
        // that java.net.URI can parse.
        if (context == null || intent == null)
            return flag;
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri httpR = intent.getData();
            if (httpR == null) {
                return flag;
            }
            URI extSource;
            try {
                // URI.create throws IllegalArgumentException on characters such as unescaped
                // spaces, which ends handling with false.
                extSource = URI.create(httpR.toString());
            } catch (IllegalArgumentException e) {
                return flag;
            }
            Log.d("chendy", "handleExternalIntent extSource=" + extSource + " httpR=" + httpR);
            // Only this host is redirected: the same intent, data included, is retargeted to the
            // detail screen with from_page "External", and true is returned.
            if ("play.google.com".equals(extSource.getHost())) {
                flag = true;
                intent.putExtra("from_page", "External");
                intent.setClass(context, ActivityAppDetail.class);
                context.startActivity(intent);
            }
        }

        return flag;
    }
    
    public static void setListColumeStyle(int width) {
        // Widths up to 480 get one column, e.g. 480 yields 1 and 481 yields 2.
        if (width <= 480)
            mStyle = LIST_STYLE_ONE_COLUME;
        else
            mStyle = LIST_STYLE_TWO_COLUME;

        Log.d("chendy", "setListColumeStyle mStyle=" + mStyle + " width=" + width);
    }

    public static int getListColumeStyle() {
        return mStyle;
    }

    public static int getGpuType(Context context) {
        // Returns -1 when no GPU type has been stored.
        return PreferenceUtil.getInt(context, "gpu_type", -1);
    }

    public static void cancelDecompressTask(Context context) {
        // Cancels only when the decompression service appears among the first 30 running services.
        if (GlobalUtil.isServiceRunning(context, XpkDecompressionManager.class.getName())) {
            XpkDecompressionManager.cancelAllTask();
        }
    }

    public static void startNetworkTrace(Context context) {
        MonacoTracker tracker = new MonacoTracker(context);
        // getUUIDString may generate and persist the UUID if this is its first call in the
        // process.
        tracker.addExtraInfo("uid", getUUIDString(context));
        tracker.addExtraInfo("channel", getChannel(context));
        tracker.start();
    }

    @SuppressWarnings("deprecation")
    public static boolean isTimeBeforeDeadLine() {
        // Returns true only while the current time is before the fixed local-time moment built
        // here.
        java.util.Date date = new java.util.Date(113, 3, 14, 0, 0, 0);
        java.util.Date now = new java.util.Date();
        if (now.before(date)) {
            return true;
        } else {
            return false;
        }
    }

    public static Bitmap getNewIconWithMsgNum(Context context, Bitmap icon, int num) {
        if (num > 0) {
            // Counts above 99 are clamped, e.g. 150 shows as 99; zero or negative counts return
            // the input bitmap itself, with no badge.
            num = (num > 99) ? 99 : num;
            // The output is a square of the platform app-icon size, and the source icon is scaled
            // to fill it.
            int width_appicon = (int)context.getResources().getDimension(android.R.dimen.app_icon_size);
            Bitmap contact_icon = Bitmap.createBitmap(width_appicon, width_appicon,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(contact_icon);
            Paint icon_paint = new Paint();
            icon_paint.setDither(true);
            icon_paint.setFilterBitmap(true);
            Rect src_app_icon = new Rect(0, 0, icon.getWidth(), icon.getHeight());
            Rect dst_app_icon = new Rect(0, 0, width_appicon, width_appicon);
            Log.i("draw", "src icon is " + src_app_icon);
            Log.i("draw", "dst icon is " + dst_app_icon);
            canvas.drawBitmap(icon, src_app_icon, dst_app_icon, icon_paint);
            Bitmap red_circle = getJudgedRedCircleBitmap(context, R.drawable.badge_ifaux,
                    width_appicon, num);
            // The badge sits in the bottom-right corner, e.g. a 48 px icon with a 16 px badge
            // places it at (31, 32). The badge is recycled once drawn, while the input icon is
            // left alone.
            canvas.drawBitmap(red_circle, width_appicon - red_circle.getWidth() - 1,
                    width_appicon - red_circle.getHeight(), icon_paint);
            red_circle.recycle();
            return contact_icon;
        }
        return icon;
    }

    /**
     * get a RedCircleBitmap with a hint number to show, and the hint number is
     * automatically scaled according to the red circle.
     *
     * @param context
     * @param resId
     * @param w_h
     * @param num
     * @return
     */
    private static Bitmap getJudgedRedCircleBitmap(Context context, int resId, int w_h, int num) {
        Bitmap dst_bmp = null;
        if (context == null) {
            Log.e(TAG, "context is null in method getRedCircleBitmap");
            return dst_bmp;
        }
        Bitmap src_bmp = BitmapFactory.decodeResource(context.getResources(), resId);
        // Integer division sets the circle to a third of the icon side and the text to half the
        // circle, e.g. 72 gives a 24 px circle with 12 px text. A null context returns null.
        int dst_width = w_h / 3;
        int text_size = dst_width / 2;
        dst_bmp = Bitmap.createScaledBitmap(src_bmp, dst_width, dst_width, true);
        Canvas canvas = new Canvas(dst_bmp);
        Paint num_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        num_paint.setColor(Color.WHITE);
        num_paint.setTextSize(text_size);
        num_paint.setTypeface(Typeface.DEFAULT_BOLD);
        String str_num = String.valueOf(num);
        Rect bound = new Rect();
        num_paint.getTextBounds(str_num, 0, str_num.length(), bound);
        int str_width = bound.right - bound.left;
        int str_height = bound.bottom - bound.top;
        // Centers the digits using their measured bounds: x is (side - textWidth) / 2, and the
        // baseline is half the leftover height plus the text height.
        canvas.drawText(String.valueOf(num), (dst_width - str_width) / 2,
                (dst_width - str_height) / 2 + str_height, num_paint);
        // The decoded source is recycled once its scaled copy exists; only the scaled copy is
        // returned.
        src_bmp.recycle();
        return dst_bmp;
    }

    public static boolean updateShortCutIcon(Context context, int update_num) {
        boolean update_result = false;
        // Counts of zero or below return false without decoding or touching the launcher.
        if (update_num <= 0) {
            update_num = 0;
        }
        if (context == null || update_num == 0) {
            return update_result;
        }
        // The launcher icon is decoded fresh on each call, and the badged result is handed on to
        // be written.
        Bitmap oldBM_HOMEICON = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon);
        Bitmap newBM_HOMEICON = getNewIconWithMsgNum(context, oldBM_HOMEICON, update_num);
        update_result = updateIconWithBitmap(context, newBM_HOMEICON);
        return update_result;
    }

    private static boolean updateIconWithBitmap(Context context, Bitmap bitmap) {
        Log.w(TAG, "unknow Uri in method updateIconInImageBytes");
        boolean update_result = false;
        if (bitmap == null || context == null) {
            Log.e(TAG, "param context is null or bitmap is null in method updateIconWithBitmap");
            return update_result;
        }
        // Compresses to PNG, then recycles the bitmap, so the caller's bitmap is consumed even if
        // the launcher update fails.
        ByteArrayOutputStream byte_os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byte_os);
        byte[] bytes = byte_os.toByteArray();
        try {
            byte_os.close();
        } catch (IOException e) {
        }
        bitmap.recycle();
        update_result = updateIconInImageBytes(context, bytes);
        return update_result;
    }

    public static boolean updateIconInImageBytes(Context context, byte[] icon_bytes) {
        boolean update_result = false;
        if (icon_bytes == null || icon_bytes.length == 0) {
            Log.e(TAG, " param icon_bytes is null in method updateIconInImageBytes ");
            return update_result;
        }
        String uriStr;
        if (Build.VERSION.SDK_INT < 8) {
            uriStr = "content://com.android.launcher.settings/favorites?notify=true";
        } else {
            uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
        }
        final Uri uri = Uri.parse(uriStr);
        // Stores the PNG bytes in the icon column with an empty iconResource and iconType 1,
        // matching rows whose title equals the app name.
        ContentValues values = new ContentValues();
        values.put("icon", icon_bytes);
        values.put("iconResource", "");
        values.put("iconType", 1);
        String where = " title =?";
        String selectionArgs[] = {
            context.getResources().getString(R.string.app_name)
        };
        int update_res_rows = 0;
        try {
            // Any exception from the provider is logged and counts as zero updated rows, so the
            // method returns false.
            update_res_rows = context.getContentResolver().update(uri, values, where, selectionArgs);
        } catch (Exception e) {
            Log.w(TAG, "unknow Uri in method updateIconInImageBytes");
        }
        if (update_res_rows != 0)
            update_result = true;
        return update_result;
    }

    public static void updateCanUpdateAppsRel(Context context, int update_size) {
        if (context == null) {
            Log.e(TAG, "context is null in method updateCanUpdateAppsRel");
            return;
        }
        // The count is stored only after a successful icon update, so a failed update is retried
        // on the next call with the same size. For a size of 0, updateShortCutIcon returns false,
        // so the stored count stays as it was.
        int persis_count = PreferenceUtil.getInt(context, "update_avaliable_nums", 0);
        if (persis_count == update_size) {

        } else {
            if (GlobalUtil.updateShortCutIcon(context, update_size)) {
                PreferenceUtil.putInt(context, "update_avaliable_nums", update_size);
            }
        }
    }

    public static void exeSyncTask(final Runnable runnable) {
        // Returns at once; the runnable runs on an AsyncTask worker thread, and its result or
        // exceptions never reach the caller.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        }.execute();
    }

    /**
     * Holds only the latest dialog: showDialog replaces the reference without dismissing an
     * earlier one, so dismissDialog closes just the most recent.
     */
    private static ProgressDialog mDialog = null;

    public static void showDialog(String msg, Context context) {
        mDialog = new ProgressDialog(context);
        mDialog.setTitle(null);
        mDialog.setMessage(msg);
        mDialog.setIndeterminate(true);
        // Back can cancel the dialog but an outside touch cannot; no cancel listener is set, so a
        // cancel is not reported.
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(null);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    public static void dismissDialog() {
        // The reference is not cleared after dismissing, so a later call dismisses the same dialog
        // again.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public static void handleLogState(Context context, LogStateBean logState){
        try {
            // Broadcasts only when the bean is non-null, hasEffect is true and its package name is
            // non-empty. The bean is serialized under "logstate" in an implicit broadcast, so any
            // receiver registered for "action_update_star" gets it.
            if(logState != null && logState.hasEffect() && !TextUtils.isEmpty(logState.getPackageName())){
                Intent intent = new Intent("action_update_star");
                Bundle b = new Bundle();
                b.putSerializable("logstate", logState);
                intent.putExtras(b);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
