/*
 * Checks the account screens against one MarketServer shared by the whole class, so each test
 * registers its own login. tearDown clears the Weibo and QQ test identities, resets the start flag
 * and logs out, because the Account singleton and those static hooks outlive each test. Tests type
 * into fields and click, then use await, which sleeps 20 ms and advances the main looper by 250 ms
 * per round so replies from worker threads and delayed posts are delivered. register reads the
 * captcha the server issued and completes sign-up, leaving an account signed in for the later
 * steps. The camera test fetches the uploaded picture back from the server by URL.
 */
package com.evnelia.market.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.market.MarketConstants;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.provider.TYMessageInfo;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.weldarix.tycushotapps.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.MarketServer;

/** Account jobs against the replacement server: register, Weibo sign-in, login form, nickname, inbox. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Static and started once for the class, so accounts registered by one test stay on the server
     * for the rest.
     */
    private static MarketServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @After
    public void tearDown() {
        // Clears the static test replies set by the sign-in tests so they cannot answer for a
        // later test.
        SsoHandler.setTestIdentity(null);
        AsyncWeiboRunner.setTestReply("users/show.json", null);
        UMSocialService.setTestIdentity(null, null, null);
        // Undoes the setStartFromActivity call made in emptyPasswordIsRefused.
        GlobalUtil.setExitFromMainActivity();
        // The Account singleton outlives the test's application: leave no one signed in.
        Account.getInstance(RuntimeEnvironment.getApplication()).logout();
    }

    /** Runs the main looper until done holds; the HTTP replies come from HttpManager's workers. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds. Each one sleeps 20 ms in real time and then advances the looper clock
        // by 250 ms, so posted delays such as countdowns also run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void type(Activity a, int id, String text) {
        // The View overload reaches fields that sit inside compound widgets, found under the view
        // passed in.
        type(a.getWindow().getDecorView(), id, text);
    }

    private static void type(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Registers login with the captcha the server sent, as the register screen asks for it. */
    private static void register(String login, String nickname) throws InterruptedException {
        Activity reg = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        type(reg, R.id.widget_username_edit_text, login);
        type(reg, R.id.nickname_input_edittext, nickname);
        reg.findViewById(R.id.get_captcha_button).performClick();
        // Waits until the server holds a captcha for this login and the screen has written a
        // message into its error text view.
        await(() -> sServer.captcha(login) != null && text(reg, R.id.regist_error_textview).length() > 0);
        // Once the captcha has been requested, its button stays unclickable.
        assertFalse(reg.findViewById(R.id.get_captcha_button).isClickable());
        type(reg, R.id.captcha_input_edittext, sServer.captcha(login));
        // The password field is a widget nested in regist_password_edittext, so the View overload
        // is used.
        type(reg.findViewById(R.id.regist_password_edittext), R.id.widget_password_edit_text, "secret1");
        reg.findViewById(R.id.register_button).performClick();
        // The register screen finishing marks success and leaves the new account signed in, which
        // the callers rely on.
        await(reg::isFinishing);
    }

    private static Activity accountCenter() {
        return Robolectric.buildActivity(TYActivityAccountCenter.class).setup().get();
    }

    @Test
    public void registerShowsNicknameInAccountCentreThenLogOut() throws Exception {
        register("ann@example.com", "Ann");
        Activity center = accountCenter();
        // The nickname given at registration shows as the account centre's title.
        assertEquals("Ann", text(center, R.id.id_name_title_tv));
        center.findViewById(R.id.btn_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After logout the not-logged-in button shows and Account reports no login.
        assertEquals(View.VISIBLE, center.findViewById(R.id.id_unlogin__btn).getVisibility());
        assertFalse(Account.getInstance(center).isAccountLogin());
    }

    @Test
    public void weiboSignInReachesMarketLogin() throws Exception {
        Bundle identity = new Bundle();
        identity.putString("uid", "5551");
        identity.putString("access_token", "wb-token");
        identity.putString("expires_in", "3600");
        // The SSO hook returns this bundle as the Weibo identity, and the users/show.json reply
        // supplies the profile, so no real Weibo call is made.
        SsoHandler.setTestIdentity(identity);
        AsyncWeiboRunner.setTestReply("users/show.json", "{\"id\":\"5551\",\"screen_name\":\"Bee\",\"profile_image_url\":\"\"}");
        Activity login = Robolectric.buildActivity(TYActivityLogin.class).setup().get();
        login.findViewById(R.id.weibo_login).performClick();
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode()); // the caller goes on
        Account account = Account.getInstance(login);
        assertEquals("weibo", account.getAccountType());
        // A market login after Weibo gives a non-empty TY id, and the centre then shows the Weibo
        // screen name.
        assertTrue(account.getTYID().length() > 0);
        assertEquals("Bee", text(accountCenter(), R.id.id_name_title_tv));
    }

    @Test
    public void qqSignInWithIncompleteProfileClosesTheWaitDialog() throws Exception {
        Bundle auth = new Bundle();
        auth.putString("uid", "7771");
        auth.putString("access_token", "qq-token");
        Map<String, Object> profile = new HashMap<String, Object>();
        profile.put("screen_name", "Cee");
        profile.put("profile_image_url", ""); // no "gender"
        UMSocialService.setTestIdentity(SHARE_MEDIA.QQ, auth, profile);
        Activity login = Robolectric.buildActivity(TYActivityLogin.class).setup().get();
        login.findViewById(R.id.qq_login).performClick();
        // A wait dialog opens on the click. It must close even though the profile has no gender,
        // while the login screen stays open and no one is signed in.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        assertFalse(Account.getInstance(login).isAccountLogin());
    }

    @Test
    public void emptyPasswordIsRefused() {
        GlobalUtil.setStartFromActivity();
        Activity login = Robolectric.buildActivity(TYActivityLogin.class).setup().get();
        type(login.findViewById(R.id.usernameEditText), R.id.widget_username_edit_text, "ann@example.com");
        // No password is typed, so the click must stop at the password format toast, with nothing
        // cached under yyh_account_cache.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(login.getString(R.string.account_login_psw_formal_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceUtil.getStringFromOldSettingPrefs(login, "yyh_account_cache", ""));
    }

    @Test
    public void changedNicknameShows() throws Exception {
        register("bob@example.com", "Bob");
        // The change screen takes the signed-in account's ticket as an extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChangeNickname.class)
                .putExtra(ActivityChangeNickname.EXTRA_ACCOUNT_TICKET, Account.getInstance(RuntimeEnvironment.getApplication()).getTicket());
        Activity change = Robolectric.buildActivity(ActivityChangeNickname.class, intent).setup().get();
        type(change, R.id.binding_binding_edittext, "Bobby");
        change.findViewById(R.id.binding_btn).performClick();
        await(change::isFinishing);
        assertEquals("Bobby", text(accountCenter(), R.id.id_name_title_tv));
    }

    /** A camera picture, card in (written to the file handed over) or out (handed back as "data"), cropped and uploaded. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the card's file as a phone does
    public void cameraPictureIsCroppedAndBecomesTheProfilePicture() throws Exception {
        register("cam@example.com", "Cam");
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xff3366cc);
        // Runs twice, first with storage mounted and then removed, so both ways of returning the
        // camera picture are covered.
        for (boolean card : new boolean[] {true, false}) {
            ShadowEnvironment.setExternalStorageState(card ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
            Activity edit = Robolectric.buildActivity(ActivityEditAccountInfo.class).setup().get();
            edit.findViewById(R.id.account_edit_portrait_view).performClick();
            // The capture option receives an ACTION_UP touch at 0,0 instead of performClick.
            ShadowDialog.getLatestDialog().findViewById(R.id.picupload_tv_from_capture)
                    .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            // The camera intent is only recorded; its result is delivered by hand with
            // receiveResult.
            Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
            Intent result = new Intent();
            if (card) {
                // With the card in, the picture is written as PNG bytes to HeadPicture.jpg under
                // IMG_HEAD_PICTURE_CAMERA.
                try (FileOutputStream out = new FileOutputStream(new File(MarketConstants.IMG_HEAD_PICTURE_CAMERA, "HeadPicture.jpg"))) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } else {
                result.putExtra("data", shot);
            }
            shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, result);
            Activity crop = Robolectric.buildActivity(ActivityCutPicture.class, shadowOf(edit).getNextStartedActivity())
                    .setup().get();
            ArrayList<View> ok = new ArrayList<View>();
            // The crop screen's confirm button is found by its btn_text_sure text.
            crop.getWindow().getDecorView().findViewsWithText(ok, crop.getString(R.string.btn_text_sure), View.FIND_VIEWS_WITH_TEXT);
            ok.get(0).performClick();
            await(crop::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
            // The account's picture is the server's copy of the crop.
            Bitmap got = BitmapFactory.decodeStream(new URL(Account.getInstance(crop).getAccountInfo().avatarUrl).openStream());
            // The server's copy is 48 pixels wide, so the 400 × 300 shot was cut down; its pixel
            // at 24,24 keeps the fill colour 0xff3366cc.
            assertEquals(48, got.getWidth());
            assertEquals(0xff3366cc, got.getPixel(24, 24));
        }
    }

    @Test
    public void serverMessageShowsInInboxAndIsMarkedReadWhenOpened() throws Exception {
        // A notice for user 0 must not show, so only the notice with a null target fills the
        // list's single row.
        sServer.notice("0", "For someone else", "Not shown");
        int id = sServer.notice(null, "Welcome", "Hello from the market");
        Activity inbox = Robolectric.buildActivity(ActivityMessage.class).setup().get();
        ListView list = (ListView) inbox.findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(inbox).getNextStartedActivity();
        assertEquals("Welcome", open.getStringExtra("title"));
        Activity detail = Robolectric.buildActivity(ActivityMessageDetail.class, open).setup().get();
        assertEquals("Welcome", text(detail, R.id.header_title_tv));
        // Opening the detail reports the notice as read to the server; the local provider then
        // holds exactly one row with is_seen=1.
        await(() -> sServer.noticeRead(id));
        Cursor c = detail.getContentResolver().query(TYMessageInfo.MessageColumns.CONTENT_URI, null, "is_seen=1", null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void signedOutInboxKeepsPersonalMessagesHidden() throws Exception {
        // A personal (type 2) message stored from an earlier session.
        TYMessageInfo.insert(RuntimeEnvironment.getApplication().getContentResolver(), 2,
                JsonUtils.getTYInboxMessage("{\"total\":1,\"list\":[{\"id\":9,\"title\":\"Private\","
                        + "\"details\":\"For Ann only\",\"start\":\"2020/01/01\",\"end\":\"2099/12/31\"}]}"));
        ActivityMessage inbox = Robolectric.buildActivity(ActivityMessage.class).setup().get();
        FragmentMyMessage mine = (FragmentMyMessage) inbox.getViewPageAdapter().getItem(1); // the "my messages" page
        ListView list = (ListView) mine.getView().findViewById(android.R.id.list);
        // While signed out, the stored personal message stays hidden at start and after the update
        // broadcast, and the not-logged-in layout shows instead.
        assertEquals(View.GONE, list.getVisibility());
        inbox.sendBroadcast(new Intent("action_update_message")); // as after the system inbox's reply
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.unlogin_layout).getVisibility());
    }
}
