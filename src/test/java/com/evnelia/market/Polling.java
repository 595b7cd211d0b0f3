/*
 * Holds static helpers shared by the download and browse tests; none keeps state of its own. They
 * set Robolectric's shadows of the package manager, connectivity, storage and main looper, or
 * clear AsyncTaskNotifier's singleton by reflection. Call them before the code under test reads
 * what they set.
 */
package com.evnelia.market;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** What the job tests share: waiting for the app's worker threads, an installed package, the active network, room to download, the notifier. */
public final class Polling {

    /** Runs the main looper until done holds (the app's HTTP and database work runs on its own threads); bounded. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Runs at most 1000 rounds of idle plus a 10 ms sleep, about 10 seconds. done is checked
        // before each round, so if it already holds, no round runs. The final assert fails the
        // test if done is still false.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Installs a package of that name and version in the package manager, as the system would. */
    public static void installPackage(Context context, String pkg, int versionCode, String versionName) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.versionName = versionName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // sourceDir takes the /data/app/<pkg>.apk form, so code that reads the installed APK path
        // gets one.
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        shadowOf(context.getPackageManager()).installPackage(pi);
    }

    /** Drops the notifier singleton, which keeps the first context it gets (an earlier test's one is gone). */
    public static void freshNotifier() throws Exception {
        Field instance = AsyncTaskNotifier.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so null is passed as the target object.
        instance.set(null, null);
    }

    /** Makes a connected network of that type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE) the active one. */
    public static NetworkInfo connect(Context context, int type) {
        // Builds a network info that is connected, of the given type, with subtype 0, and
        // available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return info;
    }

    /** What a download needs on the phone: Wi-Fi on, the card mounted and with room. */
    public static void readyToDownload(Context context) {
        connect(context, ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total, free and available blocks for the external storage directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }
}
