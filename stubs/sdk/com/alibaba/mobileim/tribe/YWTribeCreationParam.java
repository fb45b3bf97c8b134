// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.tribe;

import com.alibaba.mobileim.gingko.model.tribe.YWTribeType;

import java.util.ArrayList;
import java.util.List;

public class YWTribeCreationParam {
    private String tribeName;
    private YWTribeType tribeType = YWTribeType.CHATTING_GROUP;
    private List<String> users = new ArrayList<String>();

    public String getTribeName() {
        return tribeName;
    }

    public void setTribeName(String tribeName) {
        this.tribeName = tribeName;
    }

    /** The stand-in keeps no notice. */
    public void setNotice(String notice) {
    }

    public YWTribeType getTribeType() {
        return tribeType;
    }

    public void setTribeType(YWTribeType tribeType) {
        this.tribeType = tribeType;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }
}
