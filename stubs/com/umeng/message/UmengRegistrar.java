package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for the Umeng push registrar (UmengRegistrar). There is no push service, so no device
 * token: always "".
 */
public class UmengRegistrar {

    public static String getRegistrationId(Context context) {
        return "";
    }
}
