// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.List;

public interface YWMessageLoader {
    /** The last count messages, as a live list that later messages are appended to (on the main thread). */
    List<YWMessage> loadMessage(int count, IWxCallback cb);

    void addMessageListener(IYWMessageListener l);

    void removeMessageListener(IYWMessageListener l);

    void updateMessageTODB(YWMessage msg);
}
