package com.evnelia.market.util;

import android.content.Context;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Device facts sent with requests and logs. Identifiers the platform withholds come back as "".
 */
public class DeviceUtil {

    public static int getSDKVersionInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    @SuppressWarnings("deprecation")
    public static String getABI() {
        return Build.CPU_ABI;
    }

    @SuppressWarnings("deprecation")
    public static String getABI2() {
        return Build.CPU_ABI2;
    }

    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return StringUtil.makeSafe(tm.getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMSI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return StringUtil.makeSafe(tm.getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return StringUtil.makeSafe(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
    }

    public static String getLocalMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            return info == null ? "" : StringUtil.makeSafe(info.getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public static int getScreenDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** (0, 0, width, height) of the screen in pixels. */
    public static Rect getScreenRect(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /** "widthxheight", as JsonParams sends it. */
    public static String getResolution(Context context) {
        Rect rect = getScreenRect(context);
        return rect.right + "x" + rect.bottom;
    }
}
