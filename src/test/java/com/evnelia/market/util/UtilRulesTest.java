package com.evnelia.market.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evnelia.market.json.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the helpers that sign-up, likes, search, the MM zone and the reply parsers rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void likesAreForbiddenForOneMinuteFromTheForbiddenStart() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(PreferenceUtil.isInDurationForbiddenOperate(context, 7));
        PreferenceUtil.saveForbiddenOperationStartTime(context, 7, System.currentTimeMillis() - 50 * 1000);
        assertTrue(PreferenceUtil.isInDurationForbiddenOperate(context, 7));
        assertFalse(PreferenceUtil.isInDurationForbiddenOperate(context, 8));
        PreferenceUtil.saveForbiddenOperationStartTime(context, 7, System.currentTimeMillis() - 61 * 1000);
        assertFalse(PreferenceUtil.isInDurationForbiddenOperate(context, 7));
    }

    @Test
    public void registerTakesAMobileNumberOrAnEmailAsLoginName() {
        assertTrue(StringUtil.validatePhone(" 13812345678 "));
        assertFalse(StringUtil.validatePhone("12812345678"));
        assertFalse(StringUtil.validatePhone("1381234567"));
        assertTrue(StringUtil.validateEmail("alice@example.cn"));
        assertFalse(StringUtil.validateEmail("alice@"));
        assertFalse(StringUtil.validateEmail(null));
        assertFalse(StringUtil.validateUserName("  "));
    }

    @Test
    public void badNumbersParseAsZero() {
        assertEquals(12, NumberUtil.toInt(" 12 "));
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
        assertTrue(hex.matches("([0-9a-f]{16})+"));
        assertEquals("uid=alice&t=1", new String(des.decrypt(Des.hexStrToByteArr(hex.toUpperCase()), key), "UTF-8"));
    }

    @Test
    public void searchInitialsKeepLettersAndDigitsAndDropTheRest() {
        assertEquals("nhwx2", Cn2py.cn2pyf("你好 Wx-2"));
        assertEquals("", Cn2py.cn2pyf(null));
    }

    @Test
    public void commonResultIsNullForNoDataOrBadCodeAndReadsTheCodeInOrder() {
        assertNull(JsonUtils.getCommonReqResult("{}"));
        assertNull(JsonUtils.getCommonReqResult("<html>"));
        assertNull(JsonUtils.getCommonReqResult("{\"resultid\":\"no\"}"));
        Pair<Integer, String> result = JsonUtils.getCommonReqResult("{\"retCode\":3,\"result\":0,\"message\":\"taken\"}");
        assertEquals(3, (int) result.first);
        assertEquals("taken", result.second);
        assertEquals(-1, (int) JsonUtils.getCommonReqResult("{\"message\":\"m\"}").first);
    }

    @Test
    public void assetShowListIsNullForAnErrorOrMalformedReply() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(JsonUtils.getAssetShowList(context, "[]"));
        assertNull(JsonUtils.getAssetShowList(context, "{\"resultid\":500,\"message\":\"busy\"}"));
        assertNull(JsonUtils.getAssetShowList(context, "{\"total\":1,\"list\":[1]}"));
    }
}
