// Stands in for the Bugly Beta upgrade service: no upgrade server is reachable here, so none is offered.
package com.tencent.bugly.beta;

import android.widget.Toast;

import com.tencent.bugly.Bugly;

public class Beta {
    public static final String NO_UPGRADE = "No new version";

    public static void checkUpgrade() {
        Toast.makeText(Bugly.applicationContext, NO_UPGRADE, Toast.LENGTH_SHORT).show();
    }
}
