package com.tencent.connect.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Tencent QQ auth entry (QQAuth): one instance per app id. The app empties its
 * cache by reflection through the private map field "c", so that field is kept by that name.
 */
public class QQAuth {

    private static final Map<String, QQAuth> sInstances = new HashMap<String, QQAuth>();

    private Map<String, Object> c = new HashMap<String, Object>();

    public static synchronized QQAuth createInstance(String appId, Context context) {
        QQAuth auth = sInstances.get(appId);
        if (auth == null) {
            auth = new QQAuth();
            sInstances.put(appId, auth);
        }
        return auth;
    }
}
