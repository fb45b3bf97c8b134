// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.wxlib.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class IMPrefsTools {
    /** Reads the app's default preferences; def when ctx is null or the key is absent. */
    public static boolean getBooleanPrefs(Context ctx, String key, boolean def) {
        if (ctx == null) {
            return def;
        }
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, def);
    }
}
