// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.gingko.model.tribe;

import com.alibaba.mobileim.contact.IYWContact;

import java.io.Serializable;

/** A snapshot of one tribe member; equal when the user ids are equal. */
public class YWTribeMember implements IYWContact, Serializable {
    private final String userId;
    private final String showName;
    private final String avatarPath;
    private final int tribeRole;

    public YWTribeMember(String userId, String showName, String avatarPath, int tribeRole) {
        this.userId = userId;
        this.showName = showName;
        this.avatarPath = avatarPath;
        this.tribeRole = tribeRole;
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

    /** The show name, else the user id (members have no tribe nick here). */
    public String getTribeMemberShowName(boolean preferContactName) {
        if (showName != null && showName.length() > 0) {
            return showName;
        }
        return userId;
    }

    /** YWTribeRole.type: 1 host, 3 member. */
    public int getTribeRole() {
        return tribeRole;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof YWTribeMember && userId.equals(((YWTribeMember) o).userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }
}
