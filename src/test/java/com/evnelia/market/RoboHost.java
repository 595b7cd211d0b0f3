/*
 * Collects Robolectric shadow classes as static nested types; each one applies once
 * robolectric.properties lists it. The empty ones replace Robolectric's default shadow for their
 * class and declare no method, so the platform's own methods run. The other two override one
 * method each.
 */
package com.evnelia.market;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host shadows (listed in robolectric.properties) so the app's tab screens run as on a phone:
 * TabHost and TabActivity use the platform code instead of Robolectric's stand-ins (which keep the
 * tabs in a list and return a TabHost outside the layout), and a LocalActivityManager can embed
 * activities (API 35's sandbox-activity check reads a system context Robolectric lacks), and an
 * embedded activity's getParent() answers its ActivityGroup, as the platform sets it.
 */
public class RoboHost {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    /**
     * isInAndroidSdk is false because the flags class is not part of the public SDK. Answering
     * false to sandboxActivitySdkBasedContext keeps the platform on its ordinary activity path.
     */
    @Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
    public static class NoSandboxActivities {
        @Implementation
        protected static boolean sandboxActivitySdkBasedContext() {
            return false;
        }
    }

    @Implements(Activity.class)
    public static class RealParent extends ShadowActivity {
        @Implementation
        protected Activity getParent() {
            // Answers with the real activity's private mParent field.
            return ReflectionHelpers.getField(realActivity, "mParent");
        }
    }
}
