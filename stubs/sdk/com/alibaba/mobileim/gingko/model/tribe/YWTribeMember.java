// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.gingko.model.tribe;

import com.alibaba.mobileim.contact.YWContact;

/** A snapshot of one tribe member; equal when the user ids are equal. */
public class YWTribeMember extends YWContact {
    private final int tribeRole;

    public YWTribeMember(String userId, String showName, String avatarPath, int tribeRole) {
        super(userId, showName, avatarPath);
        this.tribeRole = tribeRole;
    }

    /** The show name, else the user id (members have no tribe nick here). */
    public String getTribeMemberShowName(boolean preferContactName) {
        if (getShowName() != null && getShowName().length() > 0) {
            return getShowName();
        }
        return getUserId();
    }

    /** YWTribeRole.type: 1 host, 3 member. */
    public int getTribeRole() {
        return tribeRole;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof YWTribeMember && getUserId().equals(((YWTribeMember) o).getUserId());
    }

    @Override
    public int hashCode() {
        return getUserId().hashCode();
    }
}
