package com.evnelia.market.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Network state queries over ConnectivityManager.
 */
public final class NetworkUtil {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetworkAvaliable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifiDisconnectedAndMobileConnect(Context context) {
        return !isConnected(context, ConnectivityManager.TYPE_WIFI)
                && isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /** True on a mobile connection through a WAP-type APN (one that needs the operator's proxy). */
    public static boolean isWapNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        String apn = info.getExtraInfo();
        return apn != null && apn.toLowerCase().contains("wap");
    }

    /** Routes the client through the system proxy on a WAP-type APN and directly otherwise. */
    @SuppressWarnings("deprecation")
    public static void resetHttpClientWap(Context context, HttpClient client) {
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        if (isWapNetwork(context) && host != null && port > 0) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
        } else {
            client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }

    /** The first non-loopback IPv4 address of this device, or "" when there is none. */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w("NetworkUtil", "getLocalIpAddress", e);
        }
        return "";
    }

    /** {type name, extra info (APN), subtype name} of the active network; empty strings when none. */
    public static String[] getNetWorkInfo(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return new String[] { "", "", "" };
        }
        return new String[] { StringUtil.makeSafe(info.getTypeName()), StringUtil.makeSafe(info.getExtraInfo()),
                StringUtil.makeSafe(info.getSubtypeName()) };
    }
}
