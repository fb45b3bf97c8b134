// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;

public interface YWMessageSender {
    /** Sends msg in this conversation; a message already in it (a failed one) is sent again in place. */
    void sendMessage(YWMessage msg, long timeout, IWxCallback cb);
}
