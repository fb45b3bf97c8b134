// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.List;

public abstract class YWConversation {
    public abstract YWMessageSender getMessageSender();

    public abstract YWMessageLoader getMessageLoader();

    /** The newest message, or null for an empty conversation. */
    public abstract YWMessage getLastestMessage();

    public abstract boolean isTop();

    public abstract YWConversationType getConversationType();

    public abstract String getConversationId();

    public abstract YWConversationBody getConversationBody();

    public abstract List<YWMessage> getUnreadAtMsgInConversation(String longLoginUserId);

    public abstract YWConversationDraft getConversationDraft();

    public abstract void setConversationDraft(YWConversationDraft draft);

    public abstract int getUnreadCount();

    public abstract void sendAtMsgReadAck(YWMessage msg, IWxCallback cb);

    /** Marks incoming messages read and tells their authors; result[0] is Boolean.TRUE when a status changed. */
    public abstract void setMsgReadedStatusToServer(List<YWMessage> msgs, IWxCallback cb);

    /** Fetches whether peers have read these outgoing messages; result[0] is Boolean.TRUE when a status changed. */
    public abstract void getMsgReadedStatusFromServer(List<YWMessage> msgs, IWxCallback cb);
}
