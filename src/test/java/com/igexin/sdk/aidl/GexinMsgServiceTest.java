package com.igexin.sdk.aidl;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GexinMsgServiceTest {

    @Test
    public void startsBindsAndStops() {
        ServiceController<GexinMsgService> controller = Robolectric.buildService(GexinMsgService.class).create().startCommand(0, 1);
        assertNotNull(controller.get().onBind(new Intent()));
        controller.destroy();
    }
}
