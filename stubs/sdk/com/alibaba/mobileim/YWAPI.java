// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim;

import android.app.Application;

import com.alibaba.mobileim.channel.IMChannel;

public class YWAPI {
    public static void init(Application app, String appKey) {
        if (IMChannel.getApplication() != app) {
            IMServer.get().reset();
        }
        IMChannel.setApplication(app);
    }

    /** A core for one account; all cores share the in-process IM service. */
    public static YWIMCore createIMCore(String userId, String appKey) {
        return new YWIMCore(userId, appKey);
    }
}
