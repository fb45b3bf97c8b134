// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.channel;

import android.app.Application;

public class IMChannel {
    private static Application sApp;

    /** Set by YWAPI.init. */
    public static void setApplication(Application app) {
        sApp = app;
    }

    public static Application getApplication() {
        return sApp;
    }
}
