// Stands in for the Bugly SDK (crash report and Beta upgrade): the real one talks to its own servers.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
    public static Context applicationContext;

    public static void init(Context context, String appId, boolean debug) {
        applicationContext = context.getApplicationContext();
    }
}
