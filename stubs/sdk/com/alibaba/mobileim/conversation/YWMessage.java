// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

import java.io.Serializable;

public abstract class YWMessage implements Serializable {
    public abstract long getMsgId();

    public abstract int getSubType();

    public abstract String getAuthorUserId();

    public abstract String getAuthorUserName();

    /** The author's long id ("<appKey>:<userId>"). */
    public abstract String getAuthorId();

    public abstract String getAuthorAppkey();

    public abstract String getConversationId();

    public abstract long getTimeInMillisecond();

    public abstract String getContent();

    public abstract YWMessageBody getMessageBody();

    public abstract boolean isAtMsgAck();

    public abstract YWMessageType.SendState getHasSend();

    public abstract int getMsgReadStatus();

    public abstract int getAtFlag();

    public abstract boolean isAtMsgHasRead();
}
