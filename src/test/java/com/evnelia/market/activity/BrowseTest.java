/*
 * Robolectric tests that walk the browsing screens against a local MarketServer serving the stub
 * data under stubs/server/data. They cover the featured list, the tab pages, a category and its
 * paged app list, the retry views while the server is down, and recovery after a gateway error
 * page. A server starts on MarketServer.PORT before each test and is stopped after it. Tests that
 * take it down put their own listener on the port and then start a new server, which @After stops.
 * Screens embedded in tab hosts are reached through the host's LocalActivityManager, and waitFor
 * drives the main looper while replies arrive on other threads.
 */
package com.evnelia.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.activity.feature.ActivityAppDetail;
import com.evnelia.market.Polling;
import com.evnelia.market.activity.feature.ActivityListApp;
import com.evnelia.market.activity.warning.ActivityWarningXpk;
import com.evnelia.market.model.Asset;
import com.evnelia.market.util.GlobalUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private MarketServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = startServer(MarketServer.PORT);
    }

    /** The port is shared with other test runs on this host: wait a bounded time for it. */
    static MarketServer startServer(int port) throws Exception {
        // Up to 601 tries 200 ms apart, about two minutes. Only a BindException, meaning another
        // run holds the port, is retried, and it is rethrown after the last try.
        for (int i = 0; ; i++) {
            try {
                return new MarketServer(port, new File("stubs/server/data"));
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void featuredListShowsTheServersApps() throws Exception {
        Activity main = Robolectric.buildActivity(ActivityMainV2.class).setup().get();
        // The main screen's "featured" tab is itself a tab host, and it embeds the "recommend"
        // list.
        ActivityListApp featured = (ActivityListApp) embedded(embedded(main, "featured"), "recommend");
        ListView list = (ListView) featured.findViewById(android.R.id.list);
        waitFor(() -> names(list).size() > 0);
        assertEquals(Arrays.asList("Quick Notes", "Book Reader", "Block Puzzle", "Sky Runner", "Desk Clock"),
                names(list).subList(0, 5));
        // Every row binds, the inserted topic row and the rows' download buttons too. Sky Runner's
        // button downloads a data pack, which first asks about its unpacked size.
        Polling.readyToDownload(main);
        // getView is called for every position so that every row type binds; only the Sky Runner
        // row's operation button is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Asset && "Sky Runner".equals(((Asset) item).name)) {
                row.findViewById(R.id.operation).performClick();
            }
        }
        // The click starts ActivityWarningXpk rather than a download, and getNextStartedActivity
        // reports that start.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityWarningXpk.class.getName(), asked.getComponent().getClassName());
        // Block Puzzle has a gift bag: its row shows the gift badge, and its detail page the gift section.
        int blocks = 0;
        // Steps past non-Asset rows such as the topic row to reach Block Puzzle's position; the
        // list must contain it, or the scan runs off the end.
        while (!(list.getAdapter().getItem(blocks) instanceof Asset)
                || !((Asset) list.getAdapter().getItem(blocks)).name.equals("Block Puzzle")) {
            blocks++;
        }
        View row = list.getAdapter().getView(blocks, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.isGiftBag).getVisibility());
        // The item click only records the detail intent, so the test builds ActivityAppDetail from
        // that intent itself.
        list.performItemClick(row, blocks, 0);
        Activity detail = Robolectric.buildActivity(ActivityAppDetail.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The detail page loads its data over HTTP, so the gift section is awaited before it is
        // read.
        waitFor(() -> detail.findViewById(R.id.giftbag_titile).isShown());
        View gifts = detail.findViewById(R.id.giftbag_tablelayout);
        assertEquals("Ten extra hints", ((TextView) gifts.findViewById(R.id.giftbag_description)).getText().toString());
    }

    /** Featured: News and Games, Top: Popular (all ranks) and Latest; each is built when first chosen. */
    @Test
    public void tabPagesShowTheirListsOnTheFirstVisit() throws Exception {
        TabActivity main = Robolectric.buildActivity(ActivityMainV2.class).setup().get();
        // Each pair is the outer tab tag, then the inner page tag. 1 + i % 2 picks inner tab 1 for
        // a tab's first page and tab 2 for its second: i = 2 ("top", "hot") selects 1, and i = 3
        // selects 2.
        String[][] pages = {{"featured", "news"}, {"featured", "game"}, {"top", "hot"}, {"top", "lastupdate"}};
        ListView games = null;
        for (int i = 0; i < pages.length; i++) {
            main.getTabHost().setCurrentTabByTag(pages[i][0]);
            TabActivity tabs = (TabActivity) embedded(main, pages[i][0]);
            tabs.getTabHost().setCurrentTab(1 + i % 2);
            String tag = pages[i][1];
            // The inner page's activity exists only once its tab has been chosen, so the test
            // waits for the manager to hold it.
            waitFor(() -> embedded(tabs, tag) != null);
            View page = embedded(tabs, tag).getWindow().getDecorView();
            ListView list = (ListView) page.findViewById(android.R.id.list);
            waitFor(() -> list.isShown() && list.getChildCount() > 0);
            // The host draws no frames: run the pager's scroll as frames would, then the page
            // must lie where the pager shows.
            ViewPager pager = (ViewPager) tabs.findViewById(R.id.vPager);
            // Ten 100 ms steps give a second of scrolling, and computeScroll moves the pager on
            // after each step.
            for (int f = 0; f < 10; f++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                pager.computeScroll();
            }
            // The tag is the assertion message, naming the page whose offset is wrong.
            assertEquals(tag, pager.getScrollX(), page.getLeft());
            // i == 1 is the ("featured", "game") page, and its list is kept for the check after
            // the loop.
            games = i == 1 ? list : games;
        }
        // Only the Games page's apps are compared by name; the other pages need only have shown
        // rows.
        assertEquals(Arrays.asList("Block Puzzle", "Sky Runner", "Mini Chess"), names(games));
    }

    @Test
    public void aCategoryShowsOnlyItsApps() throws Exception {
        Activity main = Robolectric.buildActivity(ActivityMainV2.class).setup().get();
        Activity categories = embedded(main, "category");
        // The category tab's apps grid, whose laid-out child views are read below, not just its
        // adapter.
        GridView apps = (GridView) categories.findViewById(R.id.ty_sub_category_listview_app);
        // The apps grid (Tools, Reading) lays out its cells; a cell's name lies in the block a user taps.
        waitFor(() -> apps.getChildCount() > 0);
        View tap = apps.getChildAt(0).findViewById(R.id.category_asset_item);
        assertTrue(tap.getHeight() > 0 && tap.findViewById(R.id.category_listitem_title).isShown());
        tap.performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityListApp tools = Robolectric.buildActivity(ActivityListApp.class, open).setup().get();
        ListView list = (ListView) tools.findViewById(android.R.id.list);
        waitFor(() -> names(list).size() > 0 && list.getChildCount() > 0);
        assertEquals(Arrays.asList("Pocket Torch", "Quick Notes", "Desk Clock"), names(list));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // The first page brings 20 apps. Selecting the last row, index 19, must load the next
        // page, which brings the list to 22.
        ListView list = (ListView) categoryList(23).findViewById(android.R.id.list);
        waitFor(() -> names(list).size() == 20);
        list.setSelection(19);
        waitFor(() -> names(list).size() == 22);
        assertEquals("Wallpaper Twentytwo", names(list).get(21));
    }

    @Test
    public void withTheServerDownTheRetryViewShowsAndRetryLoads() throws Exception {
        // Down: the port stays held (so no parallel run's server takes it) and drops each connection.
        mServer.stop();
        // Bound right after stop so the port is never free, and on loopback only, as the server
        // binds.
        ServerSocket down = new ServerSocket(MarketServer.PORT, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    // Each connection is accepted and closed at once, so every request fails as a
                    // dropped connection rather than a refused one.
                    down.accept().close();
                }
            } catch (IOException e) {
                // closed: the server is back
            }
        }).start();
        Activity reading = categoryList(22);
        View retry = reading.findViewById(R.id.retry_layout);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // The categories tab too: its retry area replaces the full-screen loading view.
        Activity categories = Robolectric.buildActivity(ActivityTab3Category.class).setup().get();
        View categoriesRetry = categories.findViewById(R.id.retry_layout);
        waitFor(() -> categoriesRetry.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, categories.findViewById(R.id.category_http_loading).getVisibility());
        // Closing the socket ends the accept thread and frees the port. mServer is replaced, so
        // @After stops the new server.
        down.close();
        mServer = startServer(MarketServer.PORT);
        // The click reloads the same category 22, now served, and the retry view must go.
        reading.findViewById(R.id.retry_button).performClick();
        ListView list = (ListView) reading.findViewById(android.R.id.list);
        waitFor(() -> names(list).size() > 0);
        assertEquals(Arrays.asList("Book Reader"), names(list));
        assertEquals(View.GONE, retry.getVisibility());
        categories.findViewById(R.id.retry_button).performClick();
        GridView apps = (GridView) categories.findViewById(R.id.ty_sub_category_listview_app);
        waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 0);
        assertEquals(View.GONE, categoriesRetry.getVisibility());
    }

    @Test
    public void aCategoryErrorPageIsNotKeptForTheNextVisit() throws Exception {
        // A gateway answers the category request with its error page once.
        mServer.stop();
        // The JDK's built-in HttpServer answers every path with status 502 and an HTML page
        // instead of the expected data.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", MarketServer.PORT), 0);
        gateway.createContext("/", x -> {
            byte[] page = "<html>502 Bad Gateway</html>".getBytes("UTF-8");
            x.sendResponseHeaders(502, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        gateway.start();
        GlobalUtil.setStartFromActivity(); // as the main screen does: toasts show
        Robolectric.buildActivity(ActivityTYCategory.class).setup();
        // Waits until the toast that reports the bad reply has shown.
        waitFor(() -> "服务器返回数据出错".equals(ShadowToast.getTextOfLatestToast()));
        gateway.stop(0);
        // The second screen must fill its list from the real server; had the error page been
        // stored for reuse, the list would stay empty and waitFor would fail.
        mServer = startServer(MarketServer.PORT);
        ListView list = (ListView) Robolectric.buildActivity(ActivityTYCategory.class).setup().get()
                .findViewById(R.id.ty_category_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    /** A category's app list, as a category cell opens it. */
    private static Activity categoryList(int id) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityListApp.class)
                .putExtra("list_type", "app.list.category.ty").putExtra("ty_category_id", id);
        return Robolectric.buildActivity(ActivityListApp.class, open).setup().get();
    }

    /** The activity that a tab host embeds under tag. */
    private static Activity embedded(Activity host, String tag) {
        // mActivityManager is a private field of the tab host and is read by reflection.
        // getActivity gives null while nothing is embedded under tag, which the tab test waits on.
        LocalActivityManager lam = ReflectionHelpers.getField(host, "mActivityManager");
        return lam.getActivity(tag);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        // The adapter is checked on every round, so a list with no adapter yet gives an empty
        // result; non-Asset rows such as topic rows are left out.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Asset) {
                names.add(((Asset) item).name);
            }
        }
        return names;
    }

    /** Runs the main looper until done holds; HTTP answers come from HttpManager's threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds, each advancing the looper 200 ms and sleeping 20 ms of real time
        // (about 4 s plus work). The final assertTrue fails the test if done never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
