/*
 * Robolectric tests that drive the market's services against a local MarketServer. They cover an
 * update that is found, downloaded while idle on Wi-Fi and cancelled when mobile data takes over,
 * a silent install through a bound companion service, and the unpacking of xpk data packs into
 * their data folder. Robolectric only records started services, so run and started take the next
 * matching intent from the shadow application and build that service by hand. setUp and tearDown
 * share the server, the Wi-Fi state and the static lastPath of SilentInstallStandIn, and they
 * reset all three.
 */
package com.evnelia.market.service;

import static com.evnelia.market.Polling.connect;
import static com.evnelia.market.Polling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.TextView;

import cn.weldarix.silentinstall.SilentInstallStandIn;

import com.evnelia.downloads.DownloadManager;
import com.evnelia.downloads.DownloadService;
import com.evnelia.downloads.Downloads;
import com.evnelia.downloads.XpkDecompressionManager;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.activity.warning.ActivityWarningXpk;
import com.evnelia.market.iu.util.InstallUtil;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.UpdateUtil;
import com.weldarix.tycushotapps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.MarketServer;

/** Idle Wi-Fi downloads, silent install through the companion installer, xpk data packs. */
@RunWith(RobolectricTestRunner.class)
public class IdleWifiSilentXpkTest {

    /**
     * Fresh for each test; every helper reads services, broadcasts and the package manager through
     * its shadow.
     */
    private Application app;
    /**
     * Serves stubs/server/data on MarketServer.PORT. It is stopped in tearDown so the next test
     * can bind the same port.
     */
    private MarketServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
        // Mounted storage and registered StatFs figures let code that checks the external card and
        // its free space find both.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Sets the secure non-market-install setting to 1 for the install flows exercised below.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        // Static state can outlive a test, so it is cleared here; otherwise a path recorded
        // earlier could satisfy the silent-install assertion.
        SilentInstallStandIn.lastPath = null;
        // Wi-Fi becomes active without a broadcast, so no receiver reacts before a test asks it
        // to.
        network(ConnectivityManager.TYPE_WIFI, false);
    }

    @After
    public void tearDown() {
        server.stop();
        // Resets the flag that idleWifiDownloadsAnUpdateAndMobileDataStopsIt sets, so the next
        // test starts from the same state.
        GlobalUtil.setExitFromMainActivity();
    }


    /** Runs the next started service of the class, once something started it. */
    private <S extends Service> S run(Class<S> cls) throws Exception {
        // The recorded intent is passed to buildService, so the service sees its extras.
        // startCommand uses flags 0 and start id 1, and the service instance is returned for
        // inspection.
        return Robolectric.buildService(cls, started(cls)).create().startCommand(0, 1).get();
    }

    /** The next start of a service of the class. */
    private Intent started(final Class<?> cls) throws Exception {
        // A one-element array lets the anonymous Callable hand its result back to this method.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Drains the queue of started services until one of the class turns up. Intents
                // for other classes are consumed and lost, so a later call for their class will
                // not see them.
                for (Intent i; started[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                    if (cls.getName().equals(i.getComponent().getClassName())) {
                        started[0] = i;
                    }
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Makes the network of the type the active one; broadcast tells the receivers of the change. */
    private void network(int type, boolean broadcast) {
        // The returned NetworkInfo becomes the broadcast extra, so receivers read the same type
        // that was just made active.
        NetworkInfo info = connect(app, type);
        if (broadcast) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
            // Running the main looper delivers the broadcast before the method returns, so callers
            // can assert its effects at once.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void install(String pkg, int versionCode) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // Registering the PackageInfo makes later package-manager lookups of this name report the
        // given versionCode.
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** The companion installer app is there, and its service answers the binding with the result given. */
    private void companion(int result) {
        install("cn.weldarix.silentinstall", 1);
        // The result has to be set before the service is built and its binder taken, because that
        // binder answers with the result.
        SilentInstallStandIn.setTestResult(result);
        // Any bindService call to this component gets the binder of a freshly created
        // SilentInstallStandIn.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("cn.weldarix.silentinstall", SilentInstallStandIn.class.getName()),
                Robolectric.buildService(SilentInstallStandIn.class).create().get().onBind(null));
    }

    @Test
    public void idleWifiDownloadsAnUpdateAndMobileDataStopsIt() throws Exception {
        final String pkg = "org.sample.notes"; // 14 on the server
        // Installed at 10 against the 14 the server offers, so the update check counts the package
        // as updatable.
        install(pkg, 10);
        Robolectric.buildService(UpdatePackagesServices.class, new Intent()).create().startCommand(0, 1);
        // The row in IgnoredPkgsInfo is used as the sign that the update check has finished with
        // this package.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = app.getContentResolver().query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, null,
                        "pkgname=?", new String[] { pkg }, null);
                boolean found = c.getCount() == 1;
                c.close();
                return found;
            }
        });
        PreferenceUtil.putBoolean(app, "checkbox_wlan_leisure", true);
        GlobalUtil.setExitFromMainActivity(); // no screen open: the phone idles

        // The Wi-Fi broadcast is meant to start WlanLeisureDownloadService, which run picks up
        // from the started-service queue.
        network(ConnectivityManager.TYPE_WIFI, true);
        run(WlanLeisureDownloadService.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PackageInfos.getPackageState(app, pkg) == PackageState.UPDATE_DOWNLOADING;
            }
        });
        assertTrue(UpdateUtil.isWlanLeisureApp(app, pkg));
        assertEquals(1, GlobalUtil.getDownloadingListCount(app));
        // The download itself goes through DownloadService, which must have been started for this
        // update.
        assertNotNull(started(DownloadService.class));

        // Looper idling inside network() means the switch to mobile has already cleared the state
        // and the download list when the next lines run.
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertNull(PackageInfos.getPackageState(app, pkg));
        assertEquals(0, GlobalUtil.getDownloadingListCount(app));
        assertNull(shadowOf(app).getNextStartedActivity()); // no 3G warning: only idle downloads ran
    }

    @Test
    public void silentInstallReportsSuccessThroughTheObserver() throws Exception {
        companion(1);
        Asset asset = new Asset();
        asset.pkgName = "org.sample.clock";
        asset.name = "Desk Clock";
        asset.versionCode = 12;
        // Points at the local server so the download reads the stub apk.
        asset.apkUrl = "http://127.0.0.1:" + MarketServer.PORT + "/files/org.sample.clock.apk";
        DownloadManager.getInstance(app).scheduleDownload(asset);
        // Completing the download is expected to start SilentInstallService, which is run next.
        run(DownloadService.class);
        run(SilentInstallService.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // One unbound connection shows that the install service bound the companion, got
                // its answer and released it.
                return shadowOf(app).getUnboundServiceConnections().size() == 1;
            }
        });
        // lastPath holds the path handed to the companion, which must be the apk's spot under
        // MarketConstants.DEFAULT_DIR.
        assertEquals(MarketConstants.DEFAULT_DIR + "/apk/org.sample.clock.apk", SilentInstallStandIn.lastPath);
        assertEquals(PackageState.SILENT_INSTALLING, PackageInfos.getPackageState(app, asset.pkgName));
        // With a success result, no dialog may appear.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signatureConflictShowsTheDialog() throws Exception {
        // -104 is the result this test expects to lead SilentInstallService to show the
        // update_warning dialog.
        companion(-104);
        GlobalUtil.setStartFromActivity();
        File apk = new File(app.getCacheDir(), "clock.apk");
        // Copying into the cache gives startInstall a file of its own; the stub apk is left
        // untouched.
        Files.copy(new File("stubs/server/data/files/org.sample.clock.apk").toPath(), apk.toPath());
        InstallUtil.startInstall(app, "Desk Clock", "org.sample.clock", apk, false, null);
        run(SilentInstallService.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.update_warning),
                ((TextView) dialog.findViewById(R.id.dlg_title)).getText().toString());
        // The message opens with the app name passed to startInstall.
        assertTrue(((TextView) dialog.findViewById(R.id.dlg_msg)).getText().toString().startsWith("Desk Clock"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go before their folder because a folder with contents cannot be deleted.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** The next activity started, once one is. */
    private Intent startedActivity() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (started[0] == null) {
                    // Unlike started(), this takes whatever activity starts next, whatever its
                    // class.
                    started[0] = shadowOf(app).getNextStartedActivity();
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Zips the entries into Sky Runner's pack and unpacks it as a finished download of the pack leaves it. */
    private void unpackDownloadedPack(String[] names, byte[][] bodies) throws Exception {
        File xpk = new File(app.getCacheDir(), "org.sample.runner.xpk");
        // Entries are written in array order. A name ending in "/" with an empty body becomes a
        // folder entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xpk))) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(bodies[i]);
                zip.closeEntry();
            }
        }
        // The package's row and its download row.
        ContentResolver cr = app.getContentResolver();
        // The package row is created for version 23. The download row's _data column points at the
        // pack, and setDownloadUri links the two before commitChange stores the package row.
        PackageInfos info = PackageInfos.createNew(cr, "org.sample.runner", "Sky Runner", 23);
        ContentValues download = new ContentValues();
        download.put("_data", xpk.getPath());
        info.setDownloadUri(cr.insert(Downloads.CONTENT_URI, download));
        info.commitChange(cr);
        // The decompression service is created before addDecompressionTask is called; the helper
        // keeps that order.
        Robolectric.buildService(XpkDecompressionManager.class).create();
        XpkDecompressionManager.addDecompressionTask(xpk.getPath(), info);
    }

    @Test
    public void xmlFileInTheDataFolderIsUnpackedAsDataNotReadAsTheManifest() throws Exception {
        File obb = new File("/sdcard/Android/obb/org.sample.runner/main.23.org.sample.runner.obb");
        File made = obb.getParentFile();
        // Climbs to the topmost ancestor that does not exist yet, so the finally block deletes
        // only what unpacking created. Example: if /sdcard exists but /sdcard/Android does not,
        // made ends as /sdcard/Android.
        while (!made.getParentFile().exists()) {
            made = made.getParentFile();
        }
        // config.xml sits inside the data folder entry; the test checks that it lands there as a
        // plain file and that manifest.xml alone is read as the manifest.
        String[] names = { "manifest.xml", "org.sample.runner.apk", "org.sample.runner/",
                "org.sample.runner/" + obb.getName(), "org.sample.runner/config.xml" };
        byte[][] bodies = { ("<xpk><destination>" + obb.getParent() + "</destination></xpk>").getBytes("UTF-8"),
                Files.readAllBytes(new File("stubs/server/data/files/org.sample.runner.apk").toPath()), new byte[0],
                "Sky Runner levels\n".getBytes("UTF-8"), "<config><level>1</level></config>\n".getBytes("UTF-8") };
        unpackDownloadedPack(names, bodies);

        try {
            // A VIEW intent means the unpack finished and offered the apk.
            assertEquals(Intent.ACTION_VIEW, startedActivity().getAction());
            assertEquals("Sky Runner levels\n", new String(Files.readAllBytes(obb.toPath()), "UTF-8"));
            assertTrue(new File(obb.getParentFile(), "config.xml").isFile());
        } finally {
            delete(made);
        }
    }

    @Test
    public void packNamingAFolderOtherThanItsObbFolderLeavesThatFolderAlone() throws Exception {
        // A folder holding data of its own, which the pack's manifest names as its destination
        // even though its entries sit under org.sample.runner/.
        File folder = new File(app.getCacheDir(), "notes");
        File kept = new File(folder, "list.txt");
        folder.mkdirs();
        Files.write(kept.toPath(), "milk\n".getBytes("UTF-8"));
        String[] names = { "manifest.xml", "org.sample.runner.apk", "org.sample.runner/",
                "org.sample.runner/main.23.org.sample.runner.obb" };
        byte[][] bodies = { ("<xpk><destination>" + folder + "</destination></xpk>").getBytes("UTF-8"),
                Files.readAllBytes(new File("stubs/server/data/files/org.sample.runner.apk").toPath()), new byte[0],
                "Sky Runner levels\n".getBytes("UTF-8") };
        unpackDownloadedPack(names, bodies);

        // INSTALL_WAIT marks the end of the unpack; only then is the file checked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PackageInfos.getPackageState(app, "org.sample.runner") == PackageState.INSTALL_WAIT;
            }
        });
        // The named folder's own file must come through unchanged.
        assertEquals("milk\n", new String(Files.readAllBytes(kept.toPath()), "UTF-8"));
    }

    @Test
    public void xpkFromTheServerIsUnpackedAndItsApkOffered() throws Exception {
        // The data pack's manifest names this host path as the data folder; the test removes what it made.
        File obb = new File("/sdcard/Android/obb/org.sample.runner/main.23.org.sample.runner.obb");
        File made = obb.getParentFile();
        while (!made.getParentFile().exists()) {
            made = made.getParentFile();
        }
        final Message[] reply = new Message[1];
        HttpService.getInstance(app).getAppList("app.list.category", 12, 0, 20, null, 112,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Message.obtain(msg) copies the reply because the Looper recycles the
                        // original once handleMessage returns.
                        reply[0] = Message.obtain(msg);
                    }
                }, false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reply[0] != null;
            }
        });
        @SuppressWarnings("unchecked")
        List<Asset> apps = (List<Asset>) JsonUtils.getAssetList(app,
                (String) ((HttpManager.QueuedRequest) reply[0].obj).result)[1];
        Asset runner = apps.get(0);
        assertEquals("org.sample.runner", runner.pkgName);
        assertTrue(runner.isXpk);

        // Clicking download on an xpk item is expected to open ActivityWarningXpk instead of
        // starting the download.
        NormalDownBtnHandler.handleListItemBtnClick(app, null, runner, "download", 0, new Page(), "");
        Intent warning = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityWarningXpk.class.getName(), warning.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(ActivityWarningXpk.class, warning).setup().get();
        // The first dialog button confirms; the download is then run, and after it the
        // decompression service it starts.
        dialog.findViewById(R.id.dlg_btn_1).performClick();
        run(DownloadService.class);
        run(XpkDecompressionManager.class);

        Intent install = startedActivity();
        try {
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The VIEW intent's data path is the unpacked apk, which the package manager must
            // parse as org.sample.runner.
            File apk = new File(install.getData().getPath());
            assertEquals("org.sample.runner", app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).packageName);
            // The pack must be gone from beside the apk once it is unpacked.
            assertFalse(new File(apk.getParent(), "org.sample.runner.xpk").exists());
            assertEquals("Sky Runner levels\n", new String(Files.readAllBytes(obb.toPath()), "UTF-8"));
        } finally {
            delete(made);
        }
    }
}
