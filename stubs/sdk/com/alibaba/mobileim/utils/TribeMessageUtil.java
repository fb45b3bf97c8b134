// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.utils;

import com.alibaba.mobileim.gingko.model.tribe.ITribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeType;

public class TribeMessageUtil {
    /** A discussion group (CHATTING_GROUP) is worded as a "room"; null is not. */
    public static boolean isShowRoomMessage(ITribe tribe) {
        return tribe != null && tribe.getTribeType() == YWTribeType.CHATTING_GROUP;
    }
}
