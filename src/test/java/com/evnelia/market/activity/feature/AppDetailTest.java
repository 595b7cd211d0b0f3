/*
 * Robolectric tests open the app detail screen through GlobalUtil.startDetailActivity from the
 * collect screen and check its related tab, collect star, comment dialog, comment-list failure
 * handling and guides list, plus the report form, all against a MarketServer started and stopped
 * around each test. detailStartedBy builds the detail activity from the intent the previous screen
 * started and waits until its asset has snapshot URLs, which shows the detail answer has been
 * applied. The local waitFor alternates short sleeps, which give the server and worker threads
 * time, with idling the main looper, which runs the callbacks they post. After each test the
 * Account singleton is logged out, because one test signs in and the singleton outlives the test.
 */
package com.evnelia.market.activity.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.text.format.Formatter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.market.activity.ActivityCollect;
import com.evnelia.market.activity.strategy.ActivityListStrategy;
import com.evnelia.market.Polling;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountInfo;
import com.evnelia.market.model.account.TYAccountInfo;
import com.evnelia.market.util.GlobalUtil;
import com.weldarix.tycushotapps.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MarketServer;

// The app detail page, its collect star and the report form.
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

    private MarketServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
    }

    @After
    public void stopServer() {
        Account.getInstance(RuntimeEnvironment.getApplication()).logout();
        mServer.stop();
    }

    /** Runs the main looper until done says so, for at most ten seconds. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // 200 rounds of 50 ms; the condition is checked again after the loop so a timeout fails
        // with an assertion rather than passing silently.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** The detail page the given activity started, once the server's detail has arrived. */
    private static ActivityAppDetail detailStartedBy(Activity from) throws Exception {
        // Consumes the next started intent, so calling this twice on one activity reads two
        // successive starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        final ActivityAppDetail detail = Robolectric.buildActivity(ActivityAppDetail.class, intent).setup().get();
        // snapshotUrls is set only once the server's detail has been parsed into mAsset.
        waitFor(() -> detail.mAsset.snapshotUrls != null);
        return detail;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void relatedRowOpensItsDetailAndCollectListsIt() throws Exception {
        Activity collect = Robolectric.buildActivity(ActivityCollect.class).setup().get();
        Asset notes = new Asset();
        notes.id = 101;
        notes.pkgName = "org.sample.notes";
        notes.name = "Quick Notes";
        GlobalUtil.startDetailActivity(collect, notes, "test", "01");
        ActivityAppDetail detail = detailStartedBy(collect);

        // Related tab: the first row is the most downloaded other app of the same group.
        detail.findViewById(R.id.tab_relative).performClick();
        final ListView related = (ListView) detail.findViewById(R.id.lv_recommands);
        waitFor(() -> related.getAdapter() != null && related.getAdapter().getCount() > 0);
        // Position 0 is the first related row, which the server orders by downloads within the
        // same group.
        related.performItemClick(related.getChildAt(0), 0, 0);
        ActivityAppDetail torch = detailStartedBy(detail);

        assertEquals("Pocket Torch", text(torch, R.id.asset_info_title));
        // The expected size is the served apk's length on disk, formatted with the torch screen as
        // context so the units match what the screen shows.
        long size = new File("stubs/server/data/files/org.sample.torch.apk").length();
        assertEquals(Formatter.formatFileSize(torch, size), text(torch, R.id.app_size));
        assertEquals("2.0", text(torch, R.id.tv_descVersionValue));
        assertEquals(1, ((GridView) torch.findViewById(R.id.gallery)).getNumColumns());

        // Collecting stores the app, so a collect screen built afterwards lists it as its only
        // row.
        torch.findViewById(R.id.ty_iv_collect).performClick();
        ActivityCollect list = Robolectric.buildActivity(ActivityCollect.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.lv);
        assertEquals(1, rows.getAdapter().getCount());
        Asset row = (Asset) rows.getAdapter().getItem(0);
        assertEquals("Pocket Torch", row.name);
        // One-key install downloads each row from its link: the package's apk.
        InputStream in = new URL(row.apkUrl).openStream();
        // The buffer is one byte longer than the file, so an over-long download would fill it to
        // size + 1 and fail the final check.
        byte[] apk = new byte[(int) size + 1];
        int n = 0;
        // Reads until the buffer is full or read returns -1 at end of stream; n ends as the number
        // of bytes received.
        for (int r; n < apk.length && (r = in.read(apk, n, apk.length - n)) > 0; n += r) {
        }
        in.close();
        assertEquals(size, n);
    }

    @Test
    public void reportWithoutReasonIsRefusedAndWithOneIsSent() throws Exception {
        Activity from = Robolectric.buildActivity(ActivityCollect.class).setup().get();
        Asset torch = new Asset();
        torch.pkgName = "org.sample.torch";
        torch.name = "Pocket Torch";
        torch.version = "2.0";
        torch.iconUrl = "http://127.0.0.1:8765/files/icon_red.png";
        GlobalUtil.setStartFromActivity(); // as the main screen does: toasts show
        GlobalUtil.startReportActivity(from, torch);
        final Activity report = Robolectric.buildActivity(ActivityAppReport.class,
                shadowOf(from).getNextStartedActivity()).setup().get();

        // The reasons and buttons are labelled; "Other" needs its reason written out.
        assertEquals("Other", ((TextView) report.findViewById(R.id.report_type_6)).getText().toString());
        assertEquals("OK", ((TextView) report.findViewById(R.id.ok_button)).getText().toString());
        // "Other" with no reason written is refused with the reason_hint toast and sends nothing,
        // as the empty reports list shows.
        report.findViewById(R.id.report_type_6).performClick();
        report.findViewById(R.id.ok_button).performClick();
        assertEquals(report.getString(R.string.reason_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(mServer.reports.isEmpty());

        // A predefined reason needs no text: the form sends, the server records the package and
        // the reason's label, and the form finishes.
        report.findViewById(R.id.report_type_2).performClick();
        report.findViewById(R.id.ok_button).performClick();
        waitFor(() -> report.isFinishing());
        assertEquals(1, mServer.reports.size());
        assertEquals("org.sample.torch", mServer.reports.get(0).getString("package"));
        assertEquals("Crashes or does not run", mServer.reports.get(0).getString("reason"));
    }

    @Test
    public void commentFromTheCommentsPageShowsThereWithTheNewScore() throws Exception {
        Polling.installPackage(RuntimeEnvironment.getApplication(), "org.sample.notes", 14, "1.4");
        AccountInfo info = new AccountInfo();
        // The chained assignments set uid, ticket and nickname all to "alice".
        info.uid = info.ticket = info.nickName = "alice";
        info.accountType = Account.TYPE_TY;
        Account.getInstance(RuntimeEnvironment.getApplication()).login(info);
        TYAccountInfo ty = new TYAccountInfo();
        ty.tyid = ty.token = "alice";
        Account.getInstance(RuntimeEnvironment.getApplication()).loginTY(ty);
        Activity from = Robolectric.buildActivity(ActivityCollect.class).setup().get();
        Asset notes = new Asset();
        notes.id = 101;
        notes.pkgName = "org.sample.notes";
        GlobalUtil.startDetailActivity(from, notes, "test", "01");
        ActivityAppDetail detail = detailStartedBy(from);

        // On the comments page the big button writes a comment: two stars and a text.
        detail.findViewById(R.id.tab_comment).performClick();
        // On the comments tab this button opens the comment dialog, which the next line takes as
        // the latest dialog.
        detail.findViewById(R.id.ty_btn_start_cancel).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.comment_content)).setText("Too few fonts");
        ((android.view.ViewGroup) dialog.findViewById(R.id.user_comment_star)).getChildAt(1).performClick();
        dialog.findViewById(R.id.ty_send_comment).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the sending dialog, closed on the answer

        // The detail screen is opened again so its comment list is loaded anew from the server.
        GlobalUtil.startDetailActivity(from, notes, "test", "01");
        final ListView list = (ListView) detailStartedBy(from).findViewById(R.id.ty_comment_lists);
        // The loading view is a sibling of the list, found through the list's parent.
        final View loading = ((View) list.getParent()).findViewById(R.id.ty_fullscreen_loading);
        waitFor(() -> loading.getVisibility() == View.GONE);
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Score: 2.0", ((TextView) header.findViewById(R.id.comment_score)).getText().toString());
        assertEquals("1 ratings", ((TextView) header.findViewById(R.id.comment_score_counts)).getText().toString());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Too few fonts", ((TextView) row.findViewById(R.id.ty_commentcontent)).getText().toString());
    }

    @Test
    public void commentsPageDropsItsLoadingViewWhenTheListFails() throws Exception {
        Activity from = Robolectric.buildActivity(ActivityCollect.class).setup().get();
        Asset gone = new Asset();
        gone.pkgName = "org.sample.gone"; // no longer listed: the server answers nothing for it
        GlobalUtil.startDetailActivity(from, gone, "test", "01");
        Activity detail = Robolectric.buildActivity(ActivityAppDetail.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) detail.findViewById(R.id.ty_comment_lists);
        final View loading = ((View) list.getParent()).findViewById(R.id.ty_fullscreen_loading);
        // Each of the request's retries waits a second of the looper clock.
        waitFor(() -> {
            // Advances the looper clock one second per poll; with 200 polls that allows up to 200
            // seconds of scheduled retries.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return loading.getVisibility() == View.GONE;
        });
    }

    @Test
    public void tappingTheGuideListsLoadingFooterOpensNothing() throws Exception {
        Activity from = Robolectric.buildActivity(ActivityCollect.class).setup().get();
        Asset blocks = new Asset();
        blocks.id = 105;
        blocks.pkgName = "org.sample.blocks";
        GlobalUtil.startDetailActivity(from, blocks, "test", "01");
        ActivityAppDetail detail = detailStartedBy(from);
        detail.findViewById(R.id.tab_relative).performClick();
        View more = detail.findViewById(R.id.iv_strategyOpen); // the guides section's "more"
        // The "more" control becomes visible only after the guides section has loaded.
        waitFor(() -> more.isShown());
        more.performClick();
        // Resumed, its first page not yet handled (the host runs the main looper from visible() on):
        // the list holds only its loading footer.
        ActivityController<ActivityListStrategy> guides = Robolectric.buildActivity(ActivityListStrategy.class,
                shadowOf(detail).getNextStartedActivity()).create().start().resume();
        ListView list = (ListView) guides.get().findViewById(android.R.id.list);
        // Only the loading footer is present, so the list's last position is that footer.
        assertEquals(1, list.getFooterViewsCount());
        // Clicking the footer while the list has no data rows must not start any screen.
        list.performItemClick(null, list.getCount() - 1, 0); // the footer row
        guides.visible();
        // After visible() the first page is handled and the list grows to three rows.
        waitFor(() -> list.getCount() == 3);
        assertNull(shadowOf(guides.get()).getNextStartedActivity());
    }
}
