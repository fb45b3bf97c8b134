// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;

import java.util.List;

public interface IYWConversationService {
    void addP2PPushListener(IYWP2PPushListener l);

    void removeP2PPushListener(IYWP2PPushListener l);

    void addTribePushListener(IYWTribePushListener l);

    void removeTribePushListener(IYWTribePushListener l);

    /** The P2P conversation with that user, or null. */
    YWConversation getConversationByUserId(String userId, String appKey);

    YWConversationCreator getConversationCreater();

    /** The tribe's conversation for a member, or null when not a member. */
    YWConversation getTribeConversation(long tribeId);

    /** Live list: pinned first, then newest last message; changed in place on the main thread. */
    List<YWConversation> getConversationList();

    void addConversationListener(IYWConversationListener l);

    void removeConversationListener(IYWConversationListener l);

    void setTopConversation(YWConversation c);

    void removeTopConversation(YWConversation c);

    void markReaded(YWConversation c);

    void deleteConversation(YWConversation c);

    /** The custom conversation with that identity, created when missing. */
    YWConversation getCustomConversationByConversationId(String id);

    void forwardMsgToContact(IYWContact contact, YWMessage msg, IWxCallback cb);
}
