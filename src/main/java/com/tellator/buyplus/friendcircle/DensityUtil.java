/*
 * Converts dp to pixels by delegating to IMUtils.dip2px, so both always give the same result.
 */
package com.tellator.buyplus.friendcircle;

import android.content.Context;

import com.tellator.buyplus.utils.IMUtils;

public class DensityUtil {

    /** dp to pixels, rounded */
    public static int dip2px(Context context, float dpValue) {
        return IMUtils.dip2px(context, dpValue);
    }
}
