/*
 * Robolectric tests drive the comment, reply and news screens against a MarketServer started on
 * MarketServer.PORT for each test, with the notes package installed at version code 14 beforehand.
 * Each test builds activities, clicks their views and polls with Polling.waitFor until the
 * server's answers show up in lists, dialogs or started intents, then checks texts, extras and
 * request codes. Sign-in state lives in the Account singleton: signIn writes it directly,
 * signInWithQQ goes through the login screen's QQ button, and tearDown logs out and clears the QQ
 * test identity so the next test starts signed out. The private helpers read a view's text, check
 * sign-in redirects and flatten view trees into strings for contains-style assertions.
 */
package com.evnelia.market.activity.comment;

import static com.evnelia.market.Polling.waitFor;
import static com.evnelia.market.Polling.installPackage;
import static com.evnelia.market.Polling.readyToDownload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.market.activity.account.TYActivityLogin;
import com.evnelia.market.activity.feature.ActivityAppComments;
import com.evnelia.market.activity.feature.ActivityCommentNews;
import com.evnelia.market.activity.feature.ActivityDetailNews;
import com.evnelia.market.activity.feature.ActivityListNews;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountInfo;
import com.evnelia.market.model.account.TYAccountInfo;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.GlobalUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.weldarix.tycushotapps.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * Used both by installPackage in setUp and as the package_name extra; the tests pair it with
     * app_id 101.
     */
    private static final String PKG = "org.sample.notes"; // app 101, score 4 on the server

    private Context mContext;
    private MarketServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        GlobalUtil.setStartFromActivity(); // the app shows its toasts from then on
        // Started before installPackage and before any activity is built, so every request the
        // screens send has a server to answer it; tearDown stops it again.
        mServer = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
        // Version code 14 and name "1.4" match the version_code extra openComments sends, so the
        // comments screen treats the app as installed at that version.
        installPackage(mContext, PKG, 14, "1.4");
    }

    @After
    public void tearDown() {
        Account.getInstance(mContext).logout(); // the account singleton outlives the test
        // Undoes signInWithQQ's identity so a later test's QQ click does not reuse it.
        UMSocialService.setTestIdentity(null, null, null);
        mServer.stop();
    }

    /** Signs in as the account code stores a login: ticket and type, and the TY id. */
    private static void signIn(Context context, String user) {
        // One string fills uid, ticket, nickname, tyid and token alike, and both the plain account
        // record (type TYPE_TY) and the TY record are stored, login first, then loginTY.
        AccountInfo info = new AccountInfo();
        info.uid = user;
        info.ticket = user;
        info.nickName = user;
        info.accountType = Account.TYPE_TY;
        Account.getInstance(context).login(info);
        TYAccountInfo ty = new TYAccountInfo();
        ty.tyid = user;
        ty.token = user;
        Account.getInstance(context).loginTY(ty);
    }

    /** Signs in with QQ as a user does: the login screen's QQ button, then the market's account.login. */
    private static void signInWithQQ(String uid, String nickname) throws Exception {
        Bundle auth = new Bundle();
        auth.putString("uid", uid);
        // The token is derived from the uid, e.g. "qq-2002" gives "qqtoken-qq-2002".
        auth.putString("access_token", "qqtoken-" + uid);
        Map<String, Object> profile = new HashMap<String, Object>();
        profile.put("gender", "");
        profile.put("screen_name", nickname);
        profile.put("profile_image_url", "");
        // Whatever the social service hands the login screen next comes from this auth bundle and
        // profile map rather than a real QQ exchange.
        UMSocialService.setTestIdentity(SHARE_MEDIA.QQ, auth, profile);
        final Activity login = Robolectric.buildActivity(TYActivityLogin.class).setup().get();
        login.findViewById(R.id.qq_login).performClick();
        // The login screen finishes only after it has handled the QQ identity, so returning here
        // means the account is stored.
        waitFor(() -> login.isFinishing());
    }

    /** Signed out, the screen opened the sign-in screen for the request code its onActivityResult handles. */
    private static Intent askedToSignIn(Activity screen, int requestCode) {
        // Consumes the next started-for-result intent, so a later call sees the one after it; the
        // intent is returned so callers can pass it to receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TYActivityLogin.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ActivityAppComments openComments() throws Exception {
        // version_code 14 matches what setUp installed; asset_title only labels the screen.
        Intent intent = new Intent().putExtra("package_name", PKG).putExtra("asset_title", "Quick Notes")
                .putExtra("version_code", 14);
        final ActivityAppComments activity = Robolectric.buildActivity(ActivityAppComments.class, intent).setup().get();
        // The full-screen loading view goes GONE once the first comment page has been handled, so
        // callers can read the list right away.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.ty_fullscreen_loading).getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    @Test
    public void commentWithStarsTopsTheAppsListWithTheNewScore() throws Exception {
        signIn(mContext, "alice");
        ActivityAppComments activity = openComments();
        EditText input = (EditText) activity.findViewById(R.id.ty_inputcomment_content);
        input.requestFocus();
        ViewGroup stars = (ViewGroup) activity.findViewById(R.id.user_comment_star);
        // Child index 1 is the second star, so the comment carries a rating of 2.
        stars.getChildAt(1).performClick(); // two stars
        input.setText("Too few fonts");
        activity.findViewById(R.id.ty_send_comment).performClick();
        final EditText sent = input;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The input is emptied only after the send succeeded, so waiting for length 0
                // means the server has stored the comment.
                return sent.getText().length() == 0; // cleared once the server took it
            }
        });

        // A freshly opened screen loads from the server again, so the list shows the server's
        // state after the post, not the first screen's local state.
        ListView list = (ListView) openComments().findViewById(R.id.ty_comment_lists);
        // Position 0 is the score header and position 1 the first comment row: with only this
        // rating of 2, the header reads "Score: 2.0" and "1 ratings", and the new comment tops the
        // list.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Score: 2.0", text(header, R.id.comment_score));
        assertEquals("1 ratings", text(header, R.id.comment_score_counts));
        assertEquals("Too few fonts", text(list.getAdapter().getView(1, null, list), R.id.ty_commentcontent));
    }

    @Test
    public void emptyCommentIsRefused() throws Exception {
        signIn(mContext, "alice");
        // list_type "accountcomment.add" with app_id 101 opens the add-comment form for the notes
        // app.
        Intent intent = new Intent().putExtra("list_type", "accountcomment.add").putExtra("app_id", 101)
                .putExtra("package_name", PKG);
        Activity activity = Robolectric.buildActivity(ActivityCommentsAdd.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.comment_text)).setText("   ");
        activity.findViewById(R.id.header_right_btn).performClick();
        // Three spaces count as no comment: the form shows the warning toast (visible because
        // setUp called setStartFromActivity) and sends nothing.
        assertEquals(mContext.getString(R.string.warning_comment), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }
    @Test
    public void replyShowsInTheThreadAndInTheAuthorsRepliesToMe() throws Exception {
        signIn(mContext, "alice");
        Intent add = new Intent().putExtra("list_type", "accountcomment.add").putExtra("app_id", 101)
                .putExtra("package_name", PKG);
        final Activity adding = Robolectric.buildActivity(ActivityCommentsAdd.class, add).setup().get();
        ((EditText) adding.findViewById(R.id.comment_text)).setText("Syncs well");
        adding.findViewById(R.id.header_right_btn).performClick();
        // The add form finishes only once the server accepted the comment, so the next screen can
        // list it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adding.isFinishing();
            }
        });

        // Alice's own comments: the row opens its thread.
        final ActivityMyCommentsList mine = Robolectric.buildActivity(ActivityMyCommentsList.class,
                new Intent()).setup().get();
        final ListView myList = (ListView) mine.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count must exceed the header count, i.e. at least one real row is loaded.
                return myList.getAdapter() != null && myList.getAdapter().getCount() > myList.getHeaderViewsCount();
            }
        });
        // The first data row sits just after the headers; clicking its my_comment_to_app view
        // starts the thread screen, whose intent is taken next.
        myList.getAdapter().getView(myList.getHeaderViewsCount(), null, myList).findViewById(R.id.my_comment_to_app).performClick();
        Intent thread = shadowOf(mine).getNextStartedActivity();

        // Signed out before the thread opens, so the first reply click takes the sign-in path.
        Account.getInstance(mContext).logout();
        final ActivityListReplay replies = Robolectric.buildActivity(ActivityListReplay.class, thread).setup().get();
        final ListView replyList = (ListView) replies.findViewById(R.id.replay_list_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return replyList.getHeaderViewsCount() == 1;
            }
        });
        replies.findViewById(R.id.comment_v1_f1_reply_button).performClick();
        // askedToSignIn consumes this intent and no result is delivered; the QQ sign-in that
        // follows stores the account on its own, and the same button is then clicked again while
        // signed in.
        askedToSignIn(replies, 101); // REQUEST_CONDE_VISIT_ACCOUNT_CENTER
        signInWithQQ("qq-2002", "Bob");
        replies.findViewById(R.id.comment_v1_f1_reply_button).performClick();
        ((EditText) replies.findViewById(R.id.reply_input_box)).setText("Mine too");
        replies.findViewById(R.id.reply_send_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Three adapter rows: the header, Bob's reply and the footer.
                return replyList.getAdapter().getCount() == 3; // header, the reply, footer
            }
        });
        View row = replyList.getAdapter().getView(1, null, replyList);
        // dump joins every text under the row, so author and content are found whichever child
        // holds them; the message argument shows the flattened text on failure.
        assertTrue(dump(row), dump(row).contains("Bob") && dump(row).contains("Mine too"));

        // Signed out meanwhile (as the account centre does), a reply is not sent and opens no sending dialog.
        replies.findViewById(R.id.comment_v1_f1_reply_button).performClick();
        Account.getInstance(mContext).logout();
        int dialogs = ShadowDialog.getShownDialogs().size();
        ((EditText) replies.findViewById(R.id.reply_input_box)).setText("Me too");
        replies.findViewById(R.id.reply_send_btn).performClick();
        // Runs everything posted to the main looper so a dialog the send would show is already
        // counted before comparing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Alice again, since the replies-to-me screen lists replies to the signed-in user's
        // comments, and Bob replied to hers.
        signIn(mContext, "alice");
        ActivityReplyMe replyMe = Robolectric.buildActivity(ActivityReplyMe.class).setup().get();
        final ListView meList = (ListView) replyMe.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return meList.getAdapter() != null && !meList.getAdapter().isEmpty();
            }
        });
        View reply = meList.getAdapter().getView(0, null, meList);
        assertEquals("Mine too", text(reply, R.id.comment_fm_content));
        // startsWith because the author field may hold more than the name.
        assertTrue(text(reply, R.id.comment_fm_author).startsWith("Bob"));
    }

    @Test
    public void newsOpensFromTheListAndSubscribingListsIt() throws Exception {
        ActivityListNews news = Robolectric.buildActivity(ActivityListNews.class,
                new Intent().putExtra("list_type", "news.list")).setup().get();
        final ListView list = news.getListView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && !list.getAdapter().isEmpty();
            }
        });
        assertTrue(list.getHeight() > 0); // the list has the page, not the header it hides
        // Position 0 is the first news item; the click starts the detail screen with the item's id
        // "501" as EXTRA_NEWS_URL.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(news).getNextStartedActivity();
        assertEquals("501", open.getStringExtra(ActivityDetailNews.EXTRA_NEWS_URL));

        final ActivityDetailNews detail = Robolectric.buildActivity(ActivityDetailNews.class, open).setup().get();
        final ListView parts = (ListView) detail.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Three rows once loaded: the title row and the article's two parts.
                return parts.getAdapter() != null && parts.getAdapter().getCount() == 3; // title and two parts
            }
        });
        assertEquals("Three puzzle games for a rainy day", text(parts.getAdapter().getView(0, null, parts), R.id.news_title));
        // The first part's app (Block Puzzle): once its details are in, its Download button downloads it.
        readyToDownload(mContext);
        // Row 1 is rebuilt on each poll because the app_info block becomes VISIBLE only after that
        // part's app details have arrived.
        waitFor(() -> parts.getAdapter().getView(1, null, parts).findViewById(R.id.app_info).getVisibility() == View.VISIBLE);
        parts.getAdapter().getView(1, null, parts).findViewById(R.id.news_download).performClick();
        // The click changes the package's stored state to INSTALL_DOWNLOADING, which
        // readyToDownload made possible beforehand.
        assertEquals(PackageState.INSTALL_DOWNLOADING, PackageInfos.getPackageState(mContext, "org.sample.blocks"));
        // Signed out, subscribing asks to sign in; signed in there, the article opens again.
        detail.findViewById(R.id.header_right_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_btn_2).performClick();
        Intent login = askedToSignIn(detail, 111); // REQUEST_CODE_TO_LOGIN
        signIn(mContext, "carol");
        // A RESULT_OK for that request makes the detail screen start itself again for the same
        // news id, taken as the next started intent.
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, null);
        Intent again = shadowOf(detail).getNextStartedActivity();
        assertEquals("501", again.getStringExtra(ActivityDetailNews.EXTRA_NEWS_URL));
        // The reopened screen is signed in as carol, so this click subscribes instead of asking to
        // sign in.
        Robolectric.buildActivity(ActivityDetailNews.class, again).setup().get()
                .findViewById(R.id.header_right_btn).performClick();

        // The subscribed list, opened again until the subscription (sent on its own worker) has landed.
        ListView mine = null;
        // At most 20 fresh list screens are opened, each waited on until its adapter is set; the
        // loop stops early once one has rows, since the subscription is sent on its own worker and
        // may land late.
        for (int i = 0; i < 20 && (mine == null || mine.getAdapter().isEmpty()); i++) {
            final ListView opened = Robolectric.buildActivity(ActivityListNews.class,
                    new Intent().putExtra("list_type", "news.get.subscribe.news")).setup().get().getListView();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return opened.getAdapter() != null;
                }
            });
            mine = opened;
        }
        // Exactly one subscribed item, the article opened above.
        assertEquals(1, mine.getAdapter().getCount());
        assertTrue(dump(mine.getAdapter().getView(0, null, mine)).contains("Three puzzle games for a rainy day"));
    }

    @Test
    public void signedOutNewsCommentAsksToSignInThenOpensTheCommentForm() throws Exception {
        Activity comments = Robolectric.buildActivity(ActivityCommentNews.class,
                new Intent().putExtra("news_url", 501)).setup().get();
        comments.findViewById(R.id.header_right_btn).performClick();
        // Signed out, the add button asks to sign in under request code 10003.
        Intent login = askedToSignIn(comments, 10003); // REQUEST_CODE_ADD_COMMENT_TO_LOGIN
        signIn(mContext, "dave");
        // Delivering RESULT_OK for that request makes the screen go on to the comment form without
        // a second click.
        shadowOf(comments).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(ActivityCommentsAdd.class.getName(),
                shadowOf(comments).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newsCommentsOpenedFromALinkAddToThatNews() throws Exception {
        signIn(mContext, "dave");
        Activity comments = Robolectric.buildActivity(ActivityCommentNews.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tycushotapps://newscomment?news_url=501"))).setup().get();
        comments.findViewById(R.id.header_right_btn).performClick();
        // Read as an int with default 0, so 501 shows the link's query string was turned into the
        // int extra the comment form receives.
        assertEquals(501, shadowOf(comments).getNextStartedActivity().getIntExtra("news_url", 0));
    }

    /**
     * Flattens a view tree depth-first into text: a TextView, including its subclasses, gives its
     * text plus "|", a ViewGroup concatenates its children in order, and any other view gives "".
     * A row holding "Bob" and "Mine too" gives "Bob|Mine too|".
     */
    private static String dump(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(dump(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
