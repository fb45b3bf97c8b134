// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.wxlib.config;

import android.app.Application;

import com.alibaba.mobileim.channel.IMChannel;

import java.io.File;

public class StorageConstant {
    /** <app files>/buyplus (created on demand); before YWAPI.init, a folder under java.io.tmpdir. */
    public static String getFilePath() {
        Application app = IMChannel.getApplication();
        File dir = app != null ? new File(app.getFilesDir(), "buyplus")
                : new File(System.getProperty("java.io.tmpdir"), "buyplus");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
