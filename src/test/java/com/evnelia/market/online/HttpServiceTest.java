/*
 * Tests call HttpService and HttpManager the way screens do, handing in a Handler on the main
 * looper and reading the messages posted back, against one MarketServer shared by the whole class.
 * The handler copies each Message into mReplies, and reply polls that list while pushing the fake
 * clock forward so delayed retries fire, then checks the message code and request id. The reply's
 * QueuedRequest carries the raw response string in result, which the tests parse with JsonUtils
 * before checking package names, counts and fields. The plain Application in Config keeps the
 * app's own Application class out of the test setup.
 */
package com.evnelia.market.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.Category;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.MarketServer;

// HttpService as the screens call it, against the replacement server on the port of the HOST_* strings.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpServiceTest {

    private static MarketServer sServer;

    /**
     * Filled on the main looper by mHandler and drained in order by reply.
     */
    private final List<Message> mReplies = new ArrayList<Message>();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain copies the message, because the looper recycles the original once
            // handleMessage returns.
            mReplies.add(Message.obtain(msg));
        }
    };
    private Context mContext;
    private HttpService mService;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mService = HttpService.getInstance(mContext);
    }

    /** Waits for the reply on the caller's Handler; the fake clock runs on so that retries fire. */
    private HttpManager.QueuedRequest reply(int what, int id) throws InterruptedException {
        // At most 400 rounds of 20 ms sleep and 250 ms of looper time, about 8 seconds real and
        // 100 seconds fake; if nothing arrived, remove(0) throws and fails the test.
        for (int i = 0; i < 400 && mReplies.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        Message msg = mReplies.remove(0);
        assertEquals(what, msg.what);
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        assertEquals(id, qr.requestId);
        return qr;
    }

    private static String names(List<Asset> assets) {
        StringBuilder sb = new StringBuilder();
        for (Asset asset : assets) {
            // Joins package names with commas, e.g. "org.sample.chess" or "a,b,c" for three
            // assets.
            sb.append(sb.length() > 0 ? "," : "").append(asset.pkgName);
        }
        return sb.toString();
    }

    @Test
    public void gameRankingIsOrderedByDownloads() throws Exception {
        // 111 is the request id that comes back on the reply; the remaining arguments select the
        // game ranking.
        mService.getNewTYHotAppShowList("rank", 11008, 1, 0, 20, 111, mHandler, false, "game");
        Object[] objects = JsonUtils.getAssetShowList(mContext, (String) reply(HttpManager.MSGCODE_HTTP_RESPONSE, 111).result);
        assertEquals("org.sample.blocks,org.sample.runner,org.sample.chess", names((List<Asset>) objects[1]));
        // objects[3] holds the total count, 3 for the three ranked games.
        assertEquals(3, objects[3]);
    }

    @Test
    public void categoriesAndTheAppsOfOne() throws Exception {
        mService.requestTYCategory(mHandler, 1001);
        List<Category> games = JsonUtils.getTYCategoryList((String) reply(HttpManager.MSGCODE_HTTP_RESPONSE, 1001).result, 0);
        assertEquals("Puzzle", games.get(0).name);
        // The first category's id from the parsed list selects the apps to fetch, with request id
        // 112.
        mService.getTYCategoryAppList(0, 20, mHandler, 112, games.get(0).id);
        Object[] objects = JsonUtils.getAssetShowList(mContext, (String) reply(HttpManager.MSGCODE_HTTP_RESPONSE, 112).result);
        assertEquals("org.sample.blocks,org.sample.chess", names((List<Asset>) objects[1]));
    }

    @Test
    public void searchSendsTheKeywordEncoded() throws Exception {
        // The keyword contains a space, so it only matches if it reaches the server encoded.
        mService.getWeldarixSearchAppList("mini chess", 0, 0, 20, 100, 5, mHandler);
        HttpManager.QueuedRequest qr = reply(HttpManager.MSGCODE_HTTP_RESPONSE, 100);
        Object[] objects = JsonUtils.getResultListForWeldarixSearchKeywords(mContext, (String) qr.result);
        assertEquals("org.sample.chess", names((List<Asset>) objects[1]));
        // A keyword search leaves the search tag cache unfilled.
        assertNull(mService.getTYSearchTagListCache());
    }

    @Test
    public void detailByPackage() throws Exception {
        mService.getTYAppDetails("org.sample.reader", 31, 100, mHandler, false);
        Asset asset = JsonUtils.getDetailedAsset(mContext, (String) reply(HttpManager.MSGCODE_HTTP_RESPONSE, 100).result, "org.sample.reader");
        assertEquals("Book Reader", asset.name);
        assertEquals(1, asset.snapshotUrls.length);
    }

    /** Type 0 names no URL, so each of these six fails while its request is built. */
    @Test
    public void requestsStillGoOutAfterSixThatFailWhileBuilt() throws Exception {
        // A null handler and id 0 mean these six failures reach no caller; the test only checks
        // that the detail request after them is still answered.
        for (int i = 0; i < 6; i++) {
            HttpManager.getInstance(mContext).addTYApiReqest(new ArrayList<NameValuePair>(), null, 0, 0);
        }
        mService.getTYAppDetails("org.sample.reader", 31, 104, mHandler, false);
        reply(HttpManager.MSGCODE_HTTP_RESPONSE, 104);
    }

    @Test
    public void requestThatFailsWhileBuiltEndsInTheErrorMessage() throws Exception {
        HttpManager.getInstance(mContext).addTYApiReqest(new ArrayList<NameValuePair>(), mHandler, 105, 0);
        reply(HttpManager.MSGCODE_HTTP_ERROR, 105);
    }

    @Test
    public void unknownAppEndsInTheErrorMessage() throws Exception {
        mService.getAppDetails(0, "org.sample.none", 103, mHandler);
        // An unknown app yields the error message, and its QueuedRequest reports retry 0.
        assertEquals(0, reply(HttpManager.MSGCODE_HTTP_ERROR, 103).retry);
    }
}
