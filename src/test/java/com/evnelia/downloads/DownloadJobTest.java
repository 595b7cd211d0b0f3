/*
 * Runs the download path end to end against a local HttpServer that serves the byte array body on
 * a free loopback port. Each test sets body first, builds an Asset whose URL and size come from
 * it, clicks the list-row button, runs the DownloadService that the click started, and polls the
 * download provider row found by package name. The server holds a whole-file answer after 100000
 * bytes until the paused latch opens, which lets a test pause in the middle of a transfer. ranges
 * records each request's Range header for the resume check.
 */
package com.evnelia.downloads;

import static com.evnelia.market.Polling.readyToDownload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.PackageInfos;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Download job: row button → DownloadManager → provider row → DownloadService → DOWNLOAD_COMPLETED → installer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    private Application app;
    private HttpServer server;
    private byte[] body;
    /**
     * Only the pause test counts this down, after its pause click. Until then, a whole-file answer
     * for a body over 100000 bytes stalls, and it stalls for at most 5 seconds if the latch never
     * opens.
     */
    private final CountDownLatch paused = new CountDownLatch(1);
    /**
     * Holds the Range header of each request in arrival order, with null for a whole-file request.
     * It is synchronized because the server's handler threads add to it while the test thread
     * reads it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sets up what a download needs (Wi-Fi, mounted storage with room) and allows installs
        // from outside a market, all before any click.
        readyToDownload(app);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        // Serves body; a whole-file request sends 100000 bytes, then the rest once the test paused.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Strips every non-digit, so "bytes=100000-" gives from = 100000. With no header, from
            // is 0 and the answer is 200; with a header the answer is 206. Either way the length
            // is body.length - from.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            x.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            OutputStream out = x.getResponseBody();
            try {
                // Only a whole-file request for a body over 100000 bytes is split. The 300000-byte
                // body sends 100000 bytes, waits on the latch, then sends the other 200000 from
                // offset 100000. A range request, or a smaller body, goes out in one write.
                if (from == 0 && body.length > 100000) {
                    out.write(body, 0, 100000);
                    out.flush();
                    paused.await(5, TimeUnit.SECONDS);
                    from = 100000;
                }
                out.write(body, from, body.length - from);
            } catch (Exception e) {
                // the client went away
            }
            // Closes the exchange even when the write failed because the client dropped the
            // connection, as it does after a pause.
            x.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops without waiting for open exchanges, including one still blocked on the latch.
        server.stop(0);
    }

    /**
     * Requires body to be set first: size is body.length, and the URL carries the port the server
     * actually bound, under /<pkg>.apk.
     */
    private Asset asset(String pkg) {
        Asset asset = new Asset();
        asset.pkgName = pkg;
        asset.name = "Clock";
        asset.versionCode = 3;
        asset.size = body.length;
        asset.apkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + pkg + ".apk";
        return asset;
    }

    private void click(Asset asset, String action) {
        NormalDownBtnHandler.handleListItemBtnClick(app, null, asset, action, 0, new Page(), "");
    }

    /** Runs the DownloadService that the click started. */
    private ServiceController<DownloadService> service(ServiceController<DownloadService> running) {
        // Skips started-service intents for other components until it reaches the DownloadService
        // one. With running null, it builds and creates a new service from that intent; otherwise
        // it reuses the given controller, so a resume reaches the same instance. Either way it
        // delivers one start command with flags 0 and start id 1.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!DownloadService.class.getName().equals(started.getComponent().getClassName()));
        if (running == null) {
            running = Robolectric.buildService(DownloadService.class, started).create();
        }
        return running.startCommand(0, 1);
    }

    /** Waits until the package's download row has the status and at least the bytes given. */
    private File await(String pkg, int status, long bytes, boolean idle) throws Exception {
        // Polls up to 500 times, 10 ms apart (about 5 seconds), finding the row by the package
        // name kept in notificationextras. Once the status matches and current_bytes is at least
        // bytes, it returns the file named in _data; otherwise it fails with an AssertionError.
        // With idle set, it runs the main looper each round.
        for (int i = 0; i < 500; i++) {
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Cursor c = app.getContentResolver().query(Downloads.CONTENT_URI,
                    new String[] { "status", "current_bytes", "_data" }, "notificationextras=?", new String[] { pkg }, null);
            try {
                if (c.moveToFirst() && c.getInt(0) == status && c.getLong(1) >= bytes) {
                    return new File(c.getString(2));
                }
            } finally {
                c.close();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("download of " + pkg + " did not reach " + status);
    }

    @Test
    public void downloadButtonEndsInInstallerIntent() throws Exception {
        body = Files.readAllBytes(Paths.get(getClass().getResource("clock.apk").toURI())); // aapt-built
        Asset asset = asset("org.sample.clock");
        click(asset, "download");
        service(null);
        // Waits for status 200 with every byte written, idling the main looper so completion
        // handling can run.
        File apk = await(asset.pkgName, 200, body.length, true);
        Intent install = null;
        // Up to 500 rounds of 10 ms: sleep, idle, then take the next started activity. install
        // stays null if no activity starts, and the assertions below then fail.
        for (int i = 0; i < 500 && install == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle(); // DOWNLOAD_COMPLETED reaches DownloadExtReceiver
            install = shadowOf(app).getNextStartedActivity();
        }

        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
        assertEquals(PackageState.INSTALL_WAIT, PackageInfos.getPackageState(app, asset.pkgName));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void pauseThenResumeRunningDownload() throws Exception {
        // Builds 300000 bytes of the repeating pattern 0..255 (cast to signed bytes). The size is
        // past the 100000-byte split, so the first answer stalls partway through.
        body = new byte[300000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        Asset asset = asset("org.sample.big");
        click(asset, "download");
        ServiceController<DownloadService> running = service(null);
        // Waits for status 192 with at least 65536 bytes. Since 65536 is below 100000, the
        // transfer is still inside the first, stalled answer.
        await(asset.pkgName, 192, 65536, false);

        // Pauses while the server still holds the first answer. Counting down afterwards lets the
        // handler write the rest to a client that may be gone, and the handler's catch absorbs
        // that.
        click(asset, "pause");
        paused.countDown();
        assertEquals(PackageState.INSTALL_DOWNLOADING_PAUSED_BY_USER, PackageInfos.getPackageState(app, asset.pkgName));
        // Waits for status 197, with any byte count.
        await(asset.pkgName, 197, 0, false);

        click(asset, "continue");
        // Continue starts the service again, and the same controller receives the new start
        // command.
        service(running);
        File apk = await(asset.pkgName, 200, body.length, false);
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
        // Expects exactly two requests: the whole-file one, and one resume whose Range value
        // begins with "bytes=".
        assertEquals(2, ranges.size());
        assertTrue(ranges.get(1).startsWith("bytes="));
    }
}
