/*
 * Drives the search screen and the QR capture screen under Robolectric against a MarketServer
 * serving stub data, made anew for each test. openSearch waits for the hot words to load. submit
 * types a query and presses Enter. results waits for the embedded ActivityListApp child to finish
 * loading before reading Asset names from its list. Replies arrive from HTTP worker threads, so
 * until idles the main looper between short sleeps. The QR test encodes a code into a camera
 * preview frame and follows the search intent the scan starts into a fresh search screen.
 */
package com.evnelia.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.market.MarketConstants;
import com.evnelia.market.StartMain;
import com.evnelia.market.activity.feature.ActivityListApp;
import com.evnelia.market.activity.feature.CaptureActivity;
import com.evnelia.market.model.Asset;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.util.GlobalUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weldarix.tycushotapps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.MarketServer;

// Search (hot words, autocomplete, results, empty suggestion) and the QR scan.
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MarketServer server;

    @Before
    public void startServer() throws Exception {
        server = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
    }

    @After
    public void stopServer() {
        server.stop();
        // The hot words screen caches its reply where later tests of this JVM would read it.
        new File(MarketConstants.CACHE_FILE_SEARCH_TAG).delete();
    }

    /** Runs the main looper until done holds (HTTP replies come from worker threads), at most 5 s. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Makes 100 rounds of 50 ms. The final assert fails the test if the condition never held,
        // instead of letting a later step read stale views.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the search screen as the header's search button does, once its hot words show. */
    private static ActivityTab4Search openSearch() throws InterruptedException {
        ActivityTab4Search search = Robolectric.buildActivity(ActivityTab4Search.class).setup().get();
        // The hot word chess appearing among the visible texts shows that the hot words reply has
        // been handled.
        until(() -> StartMain.visibleTexts(search.getWindow().getDecorView()).contains("chess"));
        return search;
    }

    /** Types the query and presses Enter. */
    private static void submit(ActivityTab4Search search, String query) {
        ((AutoCompleteTextView) search.findViewById(R.id.search_text)).setText(query);
        // Only the ACTION_DOWN of Enter is dispatched, and the search starts from it.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Delivers the search broadcast, which puts the results list back into its loading state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the apps in the results child, once it has loaded. */
    private static List<String> results(ActivityTab4Search search) throws InterruptedException {
        View root = search.getWindow().getDecorView();
        // Requires both the switch to the ActivityListApp child and a hidden loading indicator.
        // submit puts the list back into its loading state, so an earlier result list cannot be
        // read by mistake.
        until(() -> search.getLocalActivityManager().getCurrentActivity() instanceof ActivityListApp
                && StartMain.find(root, R.id.asset_list_fullscreen_loading_indicator).getVisibility() == View.GONE);
        ListView list = (ListView) StartMain.find(root, android.R.id.list);
        List<String> names = new ArrayList<String>();
        // Counts only Asset rows, so rows of any other type are left out of the names.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Asset) {
                names.add(((Asset) list.getItemAtPosition(i)).name);
            }
        }
        return names;
    }

    @Test
    public void prefixShowsCompletionsAndQueryShowsOnlyMatchingApps() throws Exception {
        ActivityTab4Search search = openSearch();
        AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.search_text);
        box.setText("Bl");
        // The completion adapter fills after the prefix request's reply, so its count is polled.
        until(() -> box.getAdapter() != null && box.getAdapter().getCount() > 0);
        // A null parent is enough to inflate a row and read its text.
        View row = box.getAdapter().getView(0, null, null);
        assertEquals("Block Puzzle", ((TextView) row.findViewById(R.id.suggestion_word)).getText().toString());

        submit(search, "Quick");
        assertEquals(Arrays.asList("Quick Notes"), results(search));
        // The submitted query becomes the newest search history word, at index 0.
        assertEquals("Quick", GlobalUtil.getSearchHistoryWords(search)[0]);
    }

    @Test
    public void hotWordShowsItsAppAndNoMatchShowsEmptySuggest() throws Exception {
        ActivityTab4Search search = openSearch();
        StartMain.find(search.getWindow().getDecorView(), R.id.search_tv_00).performClick(); // "chess"
        assertEquals(Arrays.asList("Mini Chess"), results(search));

        submit(search, "nothing like this");
        // No match gives an empty results list, and the empty suggestion view must be on screen.
        assertEquals(0, results(search).size());
        View empty = StartMain.find(search.getWindow().getDecorView(), R.id.search_list_empty);
        assertTrue(empty.isShown());

        // The suggest button asks for an app. The hint check tests only the name's shape, because
        // which app comes back is not fixed.
        empty.findViewById(R.id.empty_suggest_btn).performClick();
        TextView hint = (TextView) empty.findViewById(R.id.empty_hint);
        // An app's name (the data set's names are two capitalised words) replaces the prompt.
        until(() -> hint.getText().toString().matches("[A-Z][a-z]+ [A-Z][a-z]+"));

        // A later reply without any app leaves nothing to open: a tap on the icon does nothing.
        Handler handler = ReflectionHelpers.getField(empty, "mHandler");
        HttpManager.QueuedRequest none = new HttpManager.QueuedRequest();
        none.requestId = 101; // CACHE_ID_RAND_APP
        none.result = "{\"total\":0,\"list\":[]}";
        // Sent with what 1 and the QueuedRequest as obj. After an empty list the view has no app
        // to open, so the icon tap must start no activity.
        handler.sendMessage(handler.obtainMessage(1, none));
        shadowOf(Looper.getMainLooper()).idle();
        empty.findViewById(R.id.empty_rand_app_imgview).performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void qrFrameWithTextSearchesIt() throws Exception {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // mCamera is the camera the capture screen opened, under its Robolectric shadow; its
        // preview size sets the frame's dimensions.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview frame: the code's modules as the luminance (Y) plane, then the chroma half.
        BitMatrix qr = new QRCodeWriter().encode("Mini Chess", BarcodeFormat.QR_CODE, size.width, size.height);
        // YUV 4:2:0 sizing: width × height luminance bytes plus half that again for chroma. For
        // example, 640 × 480 gives 307200 + 153600 = 460800 bytes. The chroma part is left at
        // zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and light ones 255, dark on light in the Y plane; the cast
                // wraps 255 to a byte of -1.
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        // Delivering the frame must decode the text and finish the capture screen.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());

        Intent started = shadowOf(capture).getNextStartedActivity();
        assertEquals("com.evnelia.market.yuyin.search", started.getAction());
        assertEquals("Mini Chess", started.getStringExtra("search_key_word"));
        // The captured intent is handed to a new search screen, which must search its keyword
        // extra when it starts.
        ActivityTab4Search search = Robolectric.buildActivity(ActivityTab4Search.class, started).setup().get();
        assertEquals(Arrays.asList("Mini Chess"), results(search));
    }
}
