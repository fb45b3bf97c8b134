// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.contact;

public class YWContactFactory {
    /** A bare contact for a user id; its show name is the id itself. */
    public static IYWContact createAPPContact(String userId, String appKey) {
        return new YWContact(userId, userId, "");
    }
}
