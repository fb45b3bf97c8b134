// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.channel.util;

import com.alibaba.mobileim.utility.AccountInfoTools;

public class AccountUtils {
    public static String getShortUserID(String longOrShortId) {
        return AccountInfoTools.getShortUserID(longOrShortId);
    }
}
