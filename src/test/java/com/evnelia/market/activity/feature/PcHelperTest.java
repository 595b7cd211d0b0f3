/*
 * Drives the desktop-helper features over real loopback sockets. A GPU-probe activity hands off to
 * a service whose HTTP server lists installed apps, answers a ping and reports the renderer
 * string. A second activity serves a command protocol framed with a length and a CRC. A receiver's
 * trace action posts reports to the fake market server. Each test closes what it opened in a
 * finally block, so no listener outlives its test on the fixed ports, and the main looper is idled
 * by hand wherever work moves from a background thread to the main thread.
 */
package com.evnelia.market.activity.feature;

import static com.evnelia.market.Polling.freshNotifier;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.evnelia.market.AsyncTaskNotifier;
import com.evnelia.market.service.MarketReceiver;
import com.evnelia.market.service.MiniSpiritService;
import com.evnelia.market.util.GlobalUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.zip.CRC32;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.MarketServer;

// The PC helper's local server and the network trace.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PcHelperTest {

    /**
     * Returns the whole response body as one string: the \\A delimiter matches only at the start
     * of input, so next() returns everything, and an empty body makes next() throw
     * NoSuchElementException.
     */
    private static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            // Closing in finally releases the connection even when the Scanner throws; closing the
            // underlying stream is enough, as the Scanner holds no other resource.
            in.close();
        }
    }

    @Test
    public void miniSpiritStartsTheServerThatListsAppsAndAnswersPing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo app = new PackageInfo();
        app.packageName = "org.sample.clock";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.sourceDir = new File("stubs/server/data/files/org.sample.clock.apk").getAbsolutePath();
        // Registering the package with the shadow PackageManager is what makes it appear in the
        // /app/list reply asserted below; sourceDir points at an APK that exists on disk, so code
        // that opens the app's file finds one.
        shadowOf(context.getPackageManager()).installPackage(app);

        // No GL thread runs here, so the test plays the surface's first callback with a GL that
        // names every string "Mali".
        ActivityMiniSpirit activity = Robolectric.buildActivity(ActivityMiniSpirit.class).setup().get();
        // One handler answers every GL10 method, so glGetString and any other call get the same
        // fixed string; a method with a primitive return type would fail to unbox it, so the
        // callback must only query strings.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "Mali";
                    }
                });
        // The activity.new syntax is needed because GpuRenderer is a non-static inner class bound
        // to this activity instance.
        activity.new GpuRenderer().onSurfaceCreated(gl, null);
        // Runs whatever the callback posted to the main thread; the service start and the
        // finishing state are only visible after this idle.
        ShadowLooper.idleMainLooper();
        // Robolectric records a started service without creating it, so the captured intent is
        // replayed into buildService below.
        Intent started = shadowOf(activity).getNextStartedService();
        assertTrue(activity.isFinishing());

        freshNotifier();
        ServiceController<MiniSpiritService> service =
                Robolectric.buildService(MiniSpiritService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            assertNotNull(shadowOf(nm).getNotification(AsyncTaskNotifier.NOTIFY_ID_MINI_SERVICE_START));
            // Each request is a real loopback connection to port 45038, not a shadowed call, so
            // the service's server thread answers it.
            JSONArray apps = new JSONArray(get("http://127.0.0.1:45038/app/list"));
            assertTrue(apps.toString(), apps.toString().contains("\"package\":\"org.sample.clock\""));
            // The ping reply is a JSON object whose result field must be 1.
            assertEquals(1, new JSONObject(get("http://127.0.0.1:45038/api/ping")).getInt("result"));
            assertEquals("Mali", new JSONObject(get("http://127.0.0.1:45038/device/summary")).getString("glRenderer"));
            // Unplugging the phone ends the helper.
            context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            // Idling delivers the power-disconnect broadcast on the main looper; the service must
            // then stop itself and cancel its start notification, as the next two assertions
            // check.
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertNull(shadowOf(nm).getNotification(AsyncTaskNotifier.NOTIFY_ID_MINI_SERVICE_START));
        } finally {
            // destroy() runs even when an assertion fails, so the service's onDestroy always
            // follows its start in this test.
            service.destroy();
        }
    }

    @Test
    public void miniServerAnswersTheVersionCommand() throws Exception {
        // setup() takes the activity through create, start and resume, after which it must accept
        // connections on port 35038.
        ActivityController<ActivityMiniServer> controller = Robolectric.buildActivity(ActivityMiniServer.class).setup();
        // The command body is UTF-8 JSON; its length and CRC32 are computed over exactly these
        // bytes.
        byte[] command = "{\"type\":\"version\"}".getBytes("UTF-8");
        CRC32 crc = new CRC32();
        crc.update(command);
        Socket socket = new Socket("127.0.0.1", 35038);
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Frame layout: a 4-byte big-endian length, a 4-byte CRC32, then the body; for this
            // 18-character command the length field is 18.
            out.writeInt(command.length);
            // getValue() holds the unsigned 32-bit CRC in a long; the cast keeps its low 32 bits,
            // which writeInt sends unchanged.
            out.writeInt((int) crc.getValue());
            out.write(command);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The accepted connection is handed on through the main looper.
            for (int i = 0; i < 100 && in.available() == 0; i++) {
                // Polls at most 100 times, 50 ms apart (about 5 s), idling the looper each round
                // until reply bytes arrive; if none come, readInt below blocks.
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            // The reply uses the same frame, so its length field sizes the buffer.
            byte[] reply = new byte[in.readInt()];
            // The reply's CRC field is read and dropped; only the body is checked.
            in.readInt();
            in.readFully(reply);
            assertEquals("{\"version\":1}", new String(reply, "UTF-8"));
        } finally {
            socket.close();
            // The activity is paused, stopped and destroyed after the socket closes, so its
            // shutdown callbacks run even on failure.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void traceAlarmSendsTheTrackReportsToTheServer() throws Exception {
        // The fake market server collects posted trace reports in its traces collection.
        MarketServer server = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
        try {
            GlobalUtil.setStartFromActivity();
            // The receiver is called directly with the trace action, so no registration or looper
            // idle is needed for the trace to start.
            new MarketReceiver().onReceive(RuntimeEnvironment.getApplication(),
                    new Intent("com.evnelia.market.ACTION_START_NETWORK_TRACE"));
            TreeSet<String> tracks = new TreeSet<String>();
            // Polls every 100 ms for up to 30 s and stops once three distinct tracks are seen; the
            // TreeSet drops repeats and sorts, so the string comparison does not depend on arrival
            // order.
            for (int i = 0; i < 300 && tracks.size() < 3; i++) {
                Thread.sleep(100);
                // The server fills traces from its own threads, so it is read while holding its
                // lock.
                synchronized (server.traces) {
                    for (JSONObject report : server.traces) {
                        tracks.add(report.getString("track"));
                    }
                }
            }
            // The ping and the lookup go to the market host of the settings, 127.0.0.1.
            assertEquals("[dns, netmeter, ping]", tracks.toString());
        } finally {
            // Stopping in finally frees the server's fixed port for the next test.
            server.stop();
        }
    }
}
