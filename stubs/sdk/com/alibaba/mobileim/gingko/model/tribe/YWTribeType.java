// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.gingko.model.tribe;

public enum YWTribeType {
    CHATTING_GROUP
}
