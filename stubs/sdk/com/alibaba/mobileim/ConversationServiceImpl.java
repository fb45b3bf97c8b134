// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationCreator;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.Message;

import java.util.List;

/** One account's conversations. */
final class ConversationServiceImpl implements IYWConversationService {
    private final IMServer.Account a;

    ConversationServiceImpl(IMServer.Account a) {
        this.a = a;
    }

    @Override
    public void addP2PPushListener(IYWP2PPushListener l) {
        IMServer.add(a.p2pListeners, l);
    }

    @Override
    public void removeP2PPushListener(IYWP2PPushListener l) {
        a.p2pListeners.remove(l);
    }

    @Override
    public void addTribePushListener(IYWTribePushListener l) {
        IMServer.add(a.tribePushListeners, l);
    }

    @Override
    public void removeTribePushListener(IYWTribePushListener l) {
        a.tribePushListeners.remove(l);
    }

    @Override
    public YWConversation getConversationByUserId(String userId, String appKey) {
        return a.findP2P(userId);
    }

    @Override
    public YWConversationCreator getConversationCreater() {
        return new YWConversationCreator() {
            @Override
            public YWConversation createConversationIfNotExist(IYWContact contact) {
                return a.p2p(contact.getUserId());
            }
        };
    }

    @Override
    public YWConversation getTribeConversation(long tribeId) {
        IMServer.Tribe t = IMServer.get().tribes.get(tribeId);
        return t != null && t.roles.containsKey(a.userId) ? a.tribeConv(tribeId) : null;
    }

    @Override
    public List<YWConversation> getConversationList() {
        return a.convList;
    }

    @Override
    public void addConversationListener(IYWConversationListener l) {
        IMServer.add(a.convListeners, l);
    }

    @Override
    public void removeConversationListener(IYWConversationListener l) {
        a.convListeners.remove(l);
    }

    @Override
    public void setTopConversation(YWConversation c) {
        Conv conv = (Conv) c;
        if (!conv.top) {
            conv.top = true;
            conv.topTime = System.currentTimeMillis();
            conv.changed(false);
        }
    }

    @Override
    public void removeTopConversation(YWConversation c) {
        Conv conv = (Conv) c;
        if (conv.top) {
            conv.top = false;
            conv.changed(false);
        }
    }

    @Override
    public void markReaded(YWConversation c) {
        ((Conv) c).markRead();
    }

    @Override
    public void deleteConversation(YWConversation c) {
        a.remove((Conv) c);
    }

    @Override
    public YWConversation getCustomConversationByConversationId(String id) {
        return a.custom(id);
    }

    /** Sends a fresh copy of msg to the P2P conversation with contact. */
    @Override
    public void forwardMsgToContact(IYWContact contact, YWMessage msg, IWxCallback cb) {
        Message m = IMServer.copy((Message) msg);
        m.setMsgId(0);
        m.setMsgReadStatus(0);
        m.setAtFlag(0);
        m.setAtUserIds(null);
        m.setLocal(false);
        m.setDownloadState(YWMessageType.DownloadState.success);
        // The timeout of 10 has no effect, because this stub's sendMessage ignores its timeout.
        a.p2p(contact.getUserId()).sendMessage(m, 10, cb);
    }
}
