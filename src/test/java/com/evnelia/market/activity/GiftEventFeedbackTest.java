/*
 * Robolectric tests of the gift bag screens, the events list and its detail pages, the feedback
 * form and the ring page's script bridge. They run against a MarketServer started fresh for each
 * test on its fixed port. signIn stores an account the way sign-in does, and @After logs out, so
 * no account carries over to the next test. The helpers read list adapters directly, and until
 * pumps the main looper while HTTP replies come in on worker threads. Two tests synchronize on the
 * server object so that a screen acts before the server's reply lands.
 */
package com.evnelia.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.market.StartMain;
import com.evnelia.market.activity.account.TYActivityGiftAddress;
import com.evnelia.market.activity.feature.ActivityListTyactivity;
import com.evnelia.market.activity.feature.ActivityNewEventDetail;
import com.evnelia.market.activity.feature.ActivityTyactivityDetail;
import com.evnelia.market.activity.gift.MyGiftBagDetail;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.GiftBagItemBean;
import com.evnelia.market.model.TYActivityItem;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountInfo;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.MarketServer;

// Gift bags, events and feedback.
@RunWith(RobolectricTestRunner.class)
public class GiftEventFeedbackTest {
    private MarketServer server;

    @Before
    public void startServer() throws Exception {
        // Binding is not retried here: if the port is held, the test fails at once with a
        // BindException.
        server = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
    }

    @After
    public void stopServer() {
        // Logout comes before stop so the next test starts signed out, whatever this one did.
        Account.getInstance(RuntimeEnvironment.getApplication()).logout();
        server.stop();
    }

    /** Runs the main looper until done holds (HTTP replies come from worker threads), at most 5 s. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of idling, each followed by a 50 ms sleep, about 5 s in all; the last check
        // fails the test if done never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Stores a login as the sign-in code does (account with ticket and type, then the TY id and token). */
    private static void signIn(String uid) {
        AccountInfo info = new AccountInfo();
        info.uid = uid;
        // Ticket and nickname are derived from uid, so users u1 and u2 differ in each field.
        info.ticket = "ticket-" + uid;
        info.nickName = uid;
        info.accountType = Account.TYPE_TY;
        Account.getInstance(RuntimeEnvironment.getApplication()).login(info);
    }

    /** The gift items a gift list (all or mine) shows. */
    private static List<GiftBagItemBean> gifts(ListView list) {
        List<GiftBagItemBean> items = new ArrayList<GiftBagItemBean>();
        // Header and footer rows fail the type check and are skipped, and a list with no adapter
        // yields nothing.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof GiftBagItemBean) {
                items.add((GiftBagItemBean) list.getItemAtPosition(i));
            }
        }
        return items;
    }

    private static int indexOf(ListView list, String app) {
        List<GiftBagItemBean> items = gifts(list);
        for (int i = 0; i < items.size(); i++) {
            // The index counts gift items only; callers then use it as the adapter position.
            if (items.get(i).mAsset.name.equals(app)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens "my gifts" and taps "get" on the first gift of app in the all-gifts page; returns the all-gifts list. */
    private static ListView draw(MyGiftBagDetail gifts, String app) throws InterruptedException {
        ListView all = (ListView) StartMain.find(gifts.getWindow().getDecorView(), R.id.all_giftbag_lv);
        // The all-gifts list arrives over HTTP, so the test waits until app's gift is in it.
        until(() -> indexOf(all, app) >= 0);
        int position = indexOf(all, app);
        // getView builds a row bound to that item, so clicking its button draws that gift without
        // the list being laid out.
        View row = all.getAdapter().getView(position, null, all);
        row.findViewById(R.id.btn_draw_giftbag).performClick();
        return all;
    }

    @Test
    public void signedInUserGetsOneCodeThatShowsUnderMyGifts() throws Exception {
        signIn("u1");
        MyGiftBagDetail gifts = Robolectric.buildActivity(MyGiftBagDetail.class).setup().get();
        ListView all = draw(gifts, "Block Puzzle");
        GiftBagItemBean blocks = gifts(all).get(indexOf(all, "Block Puzzle"));
        // The draw reply is written into this same GiftBagItemBean, so the test polls its first
        // code.
        until(() -> "BLOCKS-0001".equals(blocks.listdata.get(0).code));

        ListView mine = (ListView) StartMain.find(gifts.getWindow().getDecorView(), R.id.my_giftbag_lv);
        // After the draw, the my-gifts list must hold just this one gift.
        until(() -> gifts(mine).size() == 1);
        assertEquals("BLOCKS-0001", gifts(mine).get(0).listdata.get(0).code);
        View row = mine.getAdapter().getView(0, null, mine);
        assertEquals("BLOCKS-0001", ((TextView) row.findViewById(R.id.giftbag_giftcode_tv)).getText().toString());
        // Copy puts the code on the clipboard, and it is checked as the first item of the primary
        // clip.
        row.findViewById(R.id.giftbag_copy_btn).performClick();
        ClipboardManager clip = (ClipboardManager) gifts.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("BLOCKS-0001", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // A second try for the same gift answers with the code already given, not a new one.
        List<Object[]> replies = new ArrayList<Object[]>();
        // Sends the draw request directly for the Block Puzzle package. The raw reply goes through
        // JsonUtils.drawGiftBag, as the screen's handler would parse it.
        HttpService.getInstance(gifts).drawGiftBagRequst(Account.getInstance(gifts), "1", "org.sample.blocks", 7,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        replies.add(JsonUtils.drawGiftBag(gifts,
                                (String) ((HttpManager.QueuedRequest) msg.obj).result));
                    }
                }, false);
        until(() -> replies.size() == 1);
        // In the parsed reply, element 1 is false and element 2 carries the code u1 was already
        // given.
        assertEquals(false, replies.get(0)[1]);
        assertEquals("BLOCKS-0001", replies.get(0)[2]);
    }

    @Test
    public void whenTheCodesRunOutTheGiftShowsGone() throws Exception {
        signIn("u1");
        MyGiftBagDetail first = Robolectric.buildActivity(MyGiftBagDetail.class).setup().get();
        // Signed in as u1, the first screen draws Mini Chess's code; a second user then draws on a
        // new screen.
        ListView all = draw(first, "Mini Chess");
        GiftBagItemBean chess = gifts(all).get(indexOf(all, "Mini Chess"));
        until(() -> "CHESS-0001".equals(chess.listdata.get(0).code));

        signIn("u2");
        MyGiftBagDetail second = Robolectric.buildActivity(MyGiftBagDetail.class).setup().get();
        ListView list = draw(second, "Mini Chess");
        View row = list.getAdapter().getView(indexOf(list, "Mini Chess"), null, list);
        // The count text is compared exactly as a freshly bound row shows it once no codes are
        // left.
        assertEquals("剩余0份", ((TextView) row.findViewById(R.id.giftbagnum)).getText().toString());
        until(() -> "礼包已领完".equals(ShadowToast.getTextOfLatestToast()));
        // The run-out reply leaves u2 signed in and the gift's code empty.
        assertTrue(Account.getInstance(second).isAccountLogin());
        assertEquals("", gifts(list).get(indexOf(list, "Mini Chess")).listdata.get(0).code);
    }

    @Test
    public void eventOpensWithItsApps() throws Exception {
        signIn("u1");
        ActivityListTyactivity events = Robolectric.buildActivity(ActivityListTyactivity.class).setup().get();
        ListView list = (ListView) events.findViewById(android.R.id.list);
        // More than two events must arrive; the first two are opened below, and the second is an
        // ended one.
        until(() -> list.getAdapter() != null && list.getCount() > 2);
        assertTrue(list.getHeight() > 0); // not squeezed out by the shared layout's pinned bar
        TYActivityItem first = (TYActivityItem) list.getItemAtPosition(0);
        assertEquals("Summer games", first.getTitle());

        // performItemClick with a null view still calls the item listener, which starts the detail
        // activity.
        list.performItemClick(null, 0, 0);
        ActivityTyactivityDetail detail = Robolectric.buildActivity(ActivityTyactivityDetail.class,
                shadowOf(events).getNextStartedActivity()).setup().get();
        ListView apps = (ListView) detail.findViewById(android.R.id.list);
        until(() -> appNames(apps).size() == 2);
        assertEquals(Arrays.asList("Block Puzzle", "Mini Chess"), appNames(apps));

        // Downloading a listed app is reported (log.add); the reply marks it as counting for the event.
        Asset blocks = (Asset) apps.getItemAtPosition(1);
        // Marked mounted before the tap, since downloading needs external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        apps.getAdapter().getView(1, null, apps).findViewById(R.id.operation).performClick();
        until(() -> blocks.isEffect == 1);

        // An ended event shows its winners instead of apps.
        list.performItemClick(null, 1, 1);
        ActivityTyactivityDetail ended = Robolectric.buildActivity(ActivityTyactivityDetail.class,
                shadowOf(events).getNextStartedActivity()).setup().get();
        TextView winners = (TextView) ended.findViewById(R.id.award_result);
        until(() -> winners.isShown());
        assertEquals("Winners: reader01 (tablet), reader02 (book card)", winners.getText().toString());

        // An event web page's share link opens the system share sheet with its text.
        Intent page = new Intent().putExtra("event_url", "about:blank");
        // about:blank gives the WebView nothing to load; the share URL is fed straight to its
        // WebViewClient instead.
        ActivityNewEventDetail web = Robolectric.buildActivity(ActivityNewEventDetail.class, page).setup().get();
        WebView view = (WebView) web.findViewById(R.id.events_detail);
        // The share text sits between braces, URL-encoded; the chooser's inner intent must carry
        // it decoded, with %20 turned into spaces.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "share:{Join%20Summer%20games}");
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Join Summer games",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    private static List<String> appNames(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Asset) {
                names.add(((Asset) list.getItemAtPosition(i)).name);
            }
        }
        return names;
    }

    @Test
    public void feedbackMessageShowsInTheConversation() throws Exception {
        UserRebckAcctivity feedback = Robolectric.buildActivity(UserRebckAcctivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.user_input)).setText("The chess board is too small");
        feedback.findViewById(R.id.user_commit).performClick();
        // One idle runs what the submit posted; the screen must already be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());
        // The conversation is kept as JSON text in the feedback preferences, and both the
        // message's content and a sent flag must be there.
        String kept = feedback.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE).getString("conversation", "");
        assertTrue(kept, kept.contains("\"content\":\"The chess board is too small\",") && kept.contains("\"sent\":true"));
    }

    @Test
    public void anUnreadableDrawReplyLeavesTheGiftToDrawAgain() throws Exception {
        signIn("u1");
        MyGiftBagDetail gifts = Robolectric.buildActivity(MyGiftBagDetail.class).setup().get();
        ListView all = (ListView) StartMain.find(gifts.getWindow().getDecorView(), R.id.all_giftbag_lv);
        // The row must be laid out, not just present in the adapter, because the real child view's
        // button is clicked and checked.
        until(() -> indexOf(all, "Block Puzzle") >= 0 && all.getChildCount() > indexOf(all, "Block Puzzle"));
        View button = all.getChildAt(indexOf(all, "Block Puzzle")).findViewById(R.id.btn_draw_giftbag);
        // The list wraps its adapter in a HeaderViewListAdapter. mHttpHandler is the inner
        // adapter's private reply handler, reached by reflection.
        Object adapter = ((HeaderViewListAdapter) all.getAdapter()).getWrappedAdapter();
        Handler handler = ReflectionHelpers.getField(adapter, "mHttpHandler");
        HttpManager.QueuedRequest reply = new HttpManager.QueuedRequest();
        reply.requestId = 211; // DRAW_GIFTBAG
        // An empty result stands for a reply that cannot be parsed.
        reply.result = "";
        synchronized (server) { // holds the server's own reply: an unreadable one comes instead
            button.performClick();
            // The button is disabled while a draw is pending.
            assertFalse(button.isEnabled());
            handler.sendMessage(handler.obtainMessage(1, reply));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the empty reply is handled, the button is enabled again so the gift can be drawn
        // once more.
        assertTrue(button.isEnabled());
    }

    @Test
    public void myGiftsResumedBeforeTheirListArrivesShowEachGiftOnce() throws Exception {
        signIn("u1");
        MyGiftBagDetail first = Robolectric.buildActivity(MyGiftBagDetail.class).setup().get();
        ListView all = draw(first, "Block Puzzle");
        GiftBagItemBean blocks = gifts(all).get(indexOf(all, "Block Puzzle"));
        until(() -> "BLOCKS-0001".equals(blocks.listdata.get(0).code));

        ActivityController<MyGiftBagDetail> again;
        synchronized (server) { // holds the gift lists' replies until the screen has paused and resumed
            // Setup, the pause and the resume all run while replies are held, so whatever requests
            // they make are answered only afterwards.
            again = Robolectric.buildActivity(MyGiftBagDetail.class).setup();
            again.pause().resume();
        }
        ListView mine = (ListView) StartMain.find(again.get().getWindow().getDecorView(), R.id.my_giftbag_lv);
        until(() -> gifts(mine).size() >= 1);
        // A further second of idling lets any late duplicate reply land before the count is
        // checked; the gift must still show only once.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, gifts(mine).size());
    }

    @Test
    public void ringPageAskingToSetARingShowsTheSetRingDialog() throws Exception {
        TYActivityGiftAddress rings = Robolectric.buildActivity(TYActivityGiftAddress.class).setup().get();
        WebView page = (WebView) rings.findViewById(R.id.id_address_webview);
        // The object registered under "KuYinExt" is fetched from the shadow WebView and called the
        // way page script would call it.
        TYActivityGiftAddress.KuYinExt bridge = (TYActivityGiftAddress.KuYinExt) shadowOf(page).getJavascriptInterface("KuYinExt");
        Thread call = new Thread(() -> bridge.setRing("1", "http://127.0.0.1:8765/files/morning.mp3", "Morning"));
        call.start(); // the page's script reaches the bridge on a thread of its own, not the main one
        call.join();
        // Idling runs what the bridge posted to the main looper, after which the set-ring dialog
        // must be showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
