// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.lib.model.message;

import com.alibaba.mobileim.conversation.YWMessageBody;

/** A friend request in "sysfrdreq": author = requester, content = the verify text. */
public class YWSystemMessage extends Message {
    public static final int ACCEPTED = 16;
    public static final int IGNORED = 64;

    public YWSystemMessage(String content) {
        super(-1, new YWMessageBody(content));
    }

    public boolean isAccepted() {
        return getSubType() == ACCEPTED;
    }

    public boolean isIgnored() {
        return getSubType() == IGNORED;
    }
}
