/*
 * Static helpers for the version name, tap debouncing, message time formatting, the AM test and dp
 * to pixels. isDoubleClick keeps one timestamp shared by every caller.
 */
package com.tellator.buyplus.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.TypedValue;

import java.util.Calendar;

public class ConvertUtils {
    /**
     * Milliseconds.
     */
    private static final long DOUBLE_CLICK_TIME = 800;
    /**
     * Starts at 0, so the first call returns false.
     */
    private static long lastClickTime;

    /**
     * versionName of this package, "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * True when the previous call was less than DOUBLE_CLICK_TIME ago.
     */
    public static synchronized boolean isDoubleClick() {
        long now = System.currentTimeMillis();
        // Calls at 1000 and 1500 ms give 500 < 800, so true. Every call moves the mark, so a run
        // of fast taps keeps returning true.
        boolean isDouble = now - lastClickTime < DOUBLE_CLICK_TIME;
        lastClickTime = now;
        return isDouble;
    }

    /**
     * Time of a chat message: only the time today, date and time this year, and with the year
     * before that.
     */
    public static String formatTimeStampString(long when, Context context) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(when);
        Calendar now = Calendar.getInstance();

        int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_TIME;
        // The year is compared first, since the same DAY_OF_YEAR in another year would otherwise
        // look like today.
        if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }
        return DateUtils.formatDateTime(context, when, flags);
    }

    public static boolean isAm(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        // Uses the default time zone.
        return c.get(Calendar.AM_PM) == Calendar.AM;
    }

    public static int dp2Px(Resources resources, float dp) {
        // Adding 0.5 rounds to the nearest pixel for positive values: 3 dp at density 1.5 is 4.5,
        // giving 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics()) + 0.5f);
    }
}
