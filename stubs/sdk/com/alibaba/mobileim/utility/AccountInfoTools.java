// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.utility;

/** A long id is "<appKey>:<userId>"; a short id is the bare user id. */
public class AccountInfoTools {
    public static String getShortUserID(String id) {
        if (id == null) {
            return null;
        }
        int i = id.lastIndexOf(':');
        return i < 0 ? id : id.substring(i + 1);
    }

    public static String getAppkeyFromUserId(String id) {
        if (id == null) {
            return null;
        }
        int i = id.lastIndexOf(':');
        return i < 0 ? null : id.substring(0, i);
    }
}
