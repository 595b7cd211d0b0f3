/*
 * Colors the status bar of an activity according to the API level. On 5.0 and newer the window
 * draws the bar background itself in a fixed opaque color. On 4.4 the status bar is made
 * translucent, and SystemBarTintManager paints a tinted view behind it. Below 4.4 nothing changes.
 * Both branches read the first child of the content frame, so this must be called after the
 * activity's content view is set.
 */
package com.evnelia.market.view;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.weldarix.tycushotapps.R;

public class FullScreenTheme {

    public static void initBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0
            Window window = activity.getWindow();
            ViewGroup mContentView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            // Fitting system windows pads the root content by the status bar height, so content
            // does not slide under the bar the layout flags below let it overlap.
            mChildView.setFitsSystemWindows(true);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xff1ac1f0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4
            ViewGroup mContentView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            mChildView.setFitsSystemWindows(true);
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
            win.setAttributes(winParams);
            // The tint manager supplies the colored strip, because 4.4 has no status bar color
            // API.
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.blue_font_color);
        }
    }
}
