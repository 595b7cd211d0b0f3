package com.evnelia.market.util;

import android.content.Context;

public class DensityUtil {

    /** dp to px, rounded to the nearest pixel (GlobalUtil.changeDIPtoPXdefaultly). */
    public static int dip2px(Context context, float dpValue) {
        return (int) GlobalUtil.changeDIPtoPXdefaultly(context, dpValue);
    }
}
