/*
 * Robolectric tests of the helpers that the market's screens rest on. They cover the like throttle
 * reached through FragmentAppDetail against a local MarketServer, entry digests of a commented
 * zip, an empty CompressManager round trip, login-name validation, number parsing, DES hex round
 * trips, pinyin initials and the JSON reply parsers. Each test stands alone; only the first needs
 * the server and a signed-in account, and it undoes both in finally.
 */
package com.evnelia.market.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.evnelia.market.Polling.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.evnelia.market.activity.feature.ActivityAppDetail;
import com.evnelia.market.iu.util.ZipUtils;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountInfo;
import com.weldarix.tycushotapps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.MarketServer;

/** The rules of the helpers that sign-up, likes, search, the MM zone and the reply parsers rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /** FragmentAppDetail sends a like once the sign-in it asked for is done; the third in a minute starts a one-minute ban. */
    @Test
    public void thirdLikeInAMinuteForbidsLikesForAMinute() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MarketServer server = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
        try {
            AccountInfo info = new AccountInfo();
            info.uid = info.ticket = info.nickName = "alice";
            info.accountType = Account.TYPE_TY;
            // Signing in an account first means the like requests are sent instead of asking for a
            // sign-in.
            Account.getInstance(context).login(info);
            GlobalUtil.setStartFromActivity(); // toasts show
            Asset notes = new Asset();
            notes.id = 101;
            notes.pkgName = "org.sample.notes";
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            // The detail screen is built from the intent that startDetailActivity recorded, so it
            // receives the asset's extras.
            GlobalUtil.startDetailActivity(from, notes, "test", "01");
            ActivityAppDetail detail = Robolectric.buildActivity(ActivityAppDetail.class,
                    shadowOf(from).getNextStartedActivity()).setup().get();
            // The fragment is read from the activity's private field so that onActivityResult can
            // be called on it directly.
            Fragment fragment = ReflectionHelpers.getField(detail, "mFragmentAppDetail");
            Intent like = new Intent().putExtra("actionType", 1);
            String forbidden = context.getString(R.string.msg_forbidden_request_like);
            // Likes 1 to 3 are sent, like 4 falls inside the ban and shows the forbidden toast,
            // and like 5 is sent again.
            for (int i = 1; i <= 5; i++) {
                if (i == 5) { // the ban is over a minute later
                    // The key 101 is the asset's id, matching notes.id. Backdating the start by 61
                    // seconds puts the ban just past its minute.
                    PreferenceUtil.saveForbiddenOperationStartTime(context, 101, System.currentTimeMillis() - 61 * 1000);
                }
                // The toast count is taken before each like, so waitFor waits for a new toast
                // rather than seeing one left from the round before.
                int shown = ShadowToast.shownToastCount();
                // Request code 110 with RESULT_OK and actionType 1 is the sign-in answer that
                // makes the fragment send the like.
                fragment.onActivityResult(110, Activity.RESULT_OK, like);
                // A sent like ends in a toast of the server's answer (one of a ticket it never issued, here).
                waitFor(() -> ShadowToast.shownToastCount() > shown);
                assertEquals(i == 4, forbidden.equals(ShadowToast.getTextOfLatestToast()));
            }
        } finally {
            // Signing out and stopping the server run even after a failed assertion, so other
            // tests do not inherit the account or the port.
            Account.getInstance(context).logout();
            server.stop();
        }
    }

    @Test
    public void entryDigestsAreReadBehindAZipComment() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "commented.zip");
        byte[] data = new byte[600];
        // A fixed seed gives the same 600 bytes on every run.
        new Random(7).nextBytes(data);
        // An 86- to 88-character comment puts the end record's signature across the boundary of
        // the first two windows that the search for it reads backward from the file's end.
        char[] comment = new char[87];
        Arrays.fill(comment, 'c');
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write(data);
            out.closeEntry();
            out.setComment(new String(comment));
        }
        // The digest map is keyed by entry name and must hold exactly the one entry, even with the
        // comment in the way.
        assertEquals(Collections.singleton("a.txt"), ZipUtils.getEntryMd5(zip.getPath()).keySet());
    }

    @Test
    public void compressDataWritesAStreamThatDecompressDataReads() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.z");
        CompressManager manager = new CompressManager();
        // The same file is written and then read back; the test expects an empty array from both
        // calls.
        assertEquals(0, manager.compressData(new FileOutputStream(file)).length);
        assertEquals(0, manager.decompressData(new FileInputStream(file)).length);
    }

    @Test
    public void registerTakesAMobileNumberOrAnEmailAsLoginName() {
        // Surrounding spaces are accepted. A number starting 128 is rejected, and so is one only
        // 10 digits long.
        assertTrue(StringUtil.validatePhone(" 13812345678 "));
        assertFalse(StringUtil.validatePhone("12812345678"));
        assertFalse(StringUtil.validatePhone("1381234567"));
        assertTrue(StringUtil.validateEmail("alice@example.cn"));
        assertFalse(StringUtil.validateEmail("alice@"));
        assertFalse(StringUtil.validateEmail(null));
        // A name of spaces only is rejected.
        assertFalse(StringUtil.validateUserName("  "));
    }

    @Test
    public void badNumbersParseAsZero() {
        assertEquals(12, NumberUtil.toInt(" 12 "));
        // Trailing letters, null and the empty string all give 0 instead of throwing.
        assertEquals(0, NumberUtil.toInt("12a"));
        assertEquals(0, NumberUtil.toInt(null));
        assertEquals(0, NumberUtil.toLong(""));
    }

    @Test
    public void desCipherTextSurvivesTheHexRoundTrip() throws Exception {
        Des des = new Des();
        String key = "mmzone-key";
        byte[] plain = "uid=alice&t=1".getBytes("UTF-8");
        String hex = Des.byteArrToHexStr(des.encrypt(plain, key));
        // Lowercase hex in groups of 16 characters means whole 8-byte blocks; the 13 plaintext
        // bytes therefore need at least two.
        assertTrue(hex.matches("([0-9a-f]{16})+"));
        // The hex is uppercased before decoding, so hexStrToByteArr must accept either case.
        assertEquals("uid=alice&t=1", new String(des.decrypt(Des.hexStrToByteArr(hex.toUpperCase()), key), "UTF-8"));
    }

    @Test
    public void searchInitialsKeepLettersAndDigitsAndDropTheRest() {
        // Each Chinese character gives its initial, the Latin letters are lowercased, the digit
        // stays, and the space and dash are dropped.
        assertEquals("nhwx2", Cn2py.cn2pyf("你好 Wx-2"));
        assertEquals("", Cn2py.cn2pyf(null));
    }

    @Test
    public void commonResultIsNullForNoDataOrBadCodeAndReadsTheCodeInOrder() {
        // An empty object, text that is not JSON and a resultid that is not a number all give
        // null.
        assertNull(JsonUtils.getCommonReqResult("{}"));
        assertNull(JsonUtils.getCommonReqResult("<html>"));
        assertNull(JsonUtils.getCommonReqResult("{\"resultid\":\"no\"}"));
        // Pair comes from this package. retCode is read ahead of result, so the code is 3 even
        // though result is 0.
        Pair<Integer, String> result = JsonUtils.getCommonReqResult("{\"retCode\":3,\"result\":0,\"message\":\"taken\"}");
        assertEquals(3, (int) result.first);
        assertEquals("taken", result.second);
        // With a message but no code, the code comes back as -1.
        assertEquals(-1, (int) JsonUtils.getCommonReqResult("{\"message\":\"m\"}").first);
    }

    @Test
    public void assetShowListIsNullForAnErrorOrMalformedReply() {
        Context context = RuntimeEnvironment.getApplication();
        // A top-level array, an error resultid of 500 and a list whose items are not objects all
        // give null.
        assertNull(JsonUtils.getAssetShowList(context, "[]"));
        assertNull(JsonUtils.getAssetShowList(context, "{\"resultid\":500,\"message\":\"busy\"}"));
        assertNull(JsonUtils.getAssetShowList(context, "{\"total\":1,\"list\":[1]}"));
    }
}
