// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.wxlib.util;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;

public class SysUtil {
    /** The main process is named after the package; other processes carry a ":name" suffix. */
    public static boolean isMainProcess() {
        String name = null;
        if (Build.VERSION.SDK_INT >= 28) {
            name = Application.getProcessName();
        } else {
            try {
                FileInputStream in = new FileInputStream("/proc/self/cmdline");
                byte[] b = new byte[256];
                int n = in.read(b);
                in.close();
                int end = 0;
                while (end < n && b[end] != 0) {
                    end++;
                }
                name = new String(b, 0, end, "UTF-8");
            } catch (Exception e) {
                // unknown: taken as the main process
            }
        }
        return name == null || name.indexOf(':') < 0;
    }

    /** Nothing to set up: this stand-in serves no cn-taobao accounts. */
    public static void setCnTaobaoInit(boolean init) {
    }
}
