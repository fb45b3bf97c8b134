// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.contact;

import java.io.Serializable;

/** A snapshot of a user's profile as one account sees it. */
public class YWContact implements IYWDBContact, Serializable {
    private final String userId;
    private final String showName;
    private final String avatarPath;

    public YWContact(String userId, String showName, String avatarPath) {
        this.userId = userId;
        this.showName = showName;
        this.avatarPath = avatarPath;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getShowName() {
        return showName;
    }

    @Override
    public String getAvatarPath() {
        return avatarPath;
    }
}
