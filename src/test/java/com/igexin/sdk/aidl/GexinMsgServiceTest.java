/*
 * Checks when the push service runs: GlobalUtil.initGexinService starts GexinMsgService only while
 * an account is signed in, and stopGexinService asks for it to stop. The test signs out and
 * expects no start, signs in and expects a start plus a non-null binder from onBind, then expects
 * the stop request and destroys the built service.
 */
package com.igexin.sdk.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountInfo;
import com.evnelia.market.util.GlobalUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GexinMsgServiceTest {

    @Test
    public void startsAfterSignInAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Account.getInstance(app).logout(); // the singleton may keep an earlier test's sign-in
        GlobalUtil.initGexinService(app);
        assertNull("no push service without an account", shadowApp.getNextStartedService());

        AccountInfo info = new AccountInfo();
        info.uid = "7";
        info.ticket = "t7";
        info.nickName = "seven";
        info.accountType = Account.TYPE_TY;
        Account.getInstance(app).login(info);
        GlobalUtil.initGexinService(app);
        Intent started = shadowApp.getNextStartedService();
        assertEquals(GexinMsgService.class.getName(), started.getComponent().getClassName());
        // The service is built and bound with the very intent the app started it with.
        ServiceController<GexinMsgService> controller = Robolectric.buildService(GexinMsgService.class, started)
                .create().startCommand(0, 1);
        assertNotNull(controller.get().onBind(started));

        GlobalUtil.stopGexinService(app);
        assertEquals(GexinMsgService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // The shadow only records the stop request, so the built service is destroyed by hand to
        // run onDestroy.
        controller.destroy();
    }
}
