// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.IYWMessageListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationBody;
import com.alibaba.mobileim.conversation.YWConversationDraft;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageLoader;
import com.alibaba.mobileim.conversation.YWMessageSender;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.Message;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** One account's conversation: its messages, unread count, pin and draft; also its sender and loader. */
final class Conv extends YWConversation implements YWMessageSender, YWMessageLoader {
    final IMServer.Account owner;
    final String id;
    final YWConversationType type;
    private final YWConversationBody body;
    /** The other user of a P2P or "mi:" conversation. */
    final String peerId;
    final long tribeId;
    final List<Message> messages = new ArrayList<Message>();
    private final List<YWMessage> live = new ArrayList<YWMessage>();
    private int window;
    private final List<IYWMessageListener> listeners = new ArrayList<IYWMessageListener>();
    private final long created = System.currentTimeMillis();
    private int unread;
    boolean top;
    long topTime;
    private YWConversationDraft draft;

    Conv(IMServer.Account owner, String id, YWConversationType type, YWConversationBody body, String peerId, long tribeId) {
        this.owner = owner;
        this.id = id;
        this.type = type;
        this.body = body;
        this.peerId = peerId;
        this.tribeId = tribeId;
    }

    long sortTime() {
        return messages.isEmpty() ? created : messages.get(messages.size() - 1).getTimeInMillisecond();
    }

    /** Appends a message (an incoming one counts as unread when countUnread). */
    void add(Message m, boolean countUnread) {
        m.setConversationId(id);
        messages.add(m);
        window++;
        if (countUnread) {
            unread++;
        }
        changed(true);
    }

    /**
     * On the main looper: brings the loaded list and the account's conversation list up to date,
     * then tells this conversation's message listeners (onItemComing when a message came) and
     * the account's conversation listeners.
     */
    void changed(final boolean coming) {
        IMServer.post(new Runnable() {
            @Override
            public void run() {
                loadMessage(window, null);
                owner.syncConvList();
                if (!owner.online) {
                    return;
                }
                for (IYWMessageListener l : new ArrayList<IYWMessageListener>(listeners)) {
                    if (coming) {
                        l.onItemComing();
                    } else {
                        l.onItemUpdated();
                    }
                }
                for (IYWConversationListener l : new ArrayList<IYWConversationListener>(owner.convListeners)) {
                    l.onItemUpdated();
                }
            }
        });
    }

    /** Sets unread to 0 and the @-messages read; tells listeners only if that changed something. */
    void markRead() {
        boolean changed = unread > 0;
        unread = 0;
        for (Message m : messages) {
            if (m.getAtFlag() > 0 && !m.isAtMsgHasRead()) {
                m.setAtMsgHasRead(true);
                changed = true;
            }
        }
        if (changed) {
            changed(false);
        }
    }

    // ---- sender ----

    @Override
    public void sendMessage(YWMessage msg, long timeout, IWxCallback cb) {
        // The timeout argument is ignored because delivery happens at once in-process, whereas the
        // SDK's sender applies it to the send.
        IMServer s = IMServer.get();
        Message m = (Message) msg;
        if (m.getMsgId() == 0) {
            m.setMsgId(s.nextId());
        }
        m.setTimeInMillisecond(System.currentTimeMillis());
        if (m.isLocal()) {
            m.setMsgReadStatus(1);
            add(m, false);
            IMServer.ok(cb, m);
            return;
        }
        m.setAuthor(owner.userId, s.appKey, s.showName(owner, owner));
        m.setHasSend(YWMessageType.SendState.sending);
        boolean transparent = m.getMessageBody() instanceof YWCustomMessageBody
                && ((YWCustomMessageBody) m.getMessageBody()).getTransparentFlag() == 1;
        boolean resend = messages.contains(m);
        if (!transparent && !resend) {
            add(m, false);
        }
        String err = owner.online ? s.deliver(owner, this, m, transparent) : "not logged in";
        m.setHasSend(err == null ? YWMessageType.SendState.sended : YWMessageType.SendState.failed);
        if (resend) {
            changed(false);
        }
        if (err == null) {
            IMServer.ok(cb, m);
        } else {
            IMServer.fail(cb, 3, err);
        }
    }

    // ---- loader ----

    @Override
    public List<YWMessage> loadMessage(int count, IWxCallback cb) {
        window = count;
        live.clear();
        live.addAll(messages.subList(Math.max(0, messages.size() - window), messages.size()));
        IMServer.ok(cb, live);
        return live;
    }

    @Override
    public void addMessageListener(IYWMessageListener l) {
        IMServer.add(listeners, l);
    }

    @Override
    public void removeMessageListener(IYWMessageListener l) {
        listeners.remove(l);
    }

    /** Stores msg in place of the kept message with the same id (the one kept may be another copy). */
    @Override
    public void updateMessageTODB(YWMessage msg) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId() == msg.getMsgId()) {
                messages.set(i, (Message) msg);
                return;
            }
        }
    }

    // ---- conversation ----

    @Override
    public YWMessageSender getMessageSender() {
        return this;
    }

    @Override
    public YWMessageLoader getMessageLoader() {
        return this;
    }

    @Override
    public YWMessage getLastestMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Override
    public boolean isTop() {
        return top;
    }

    @Override
    public YWConversationType getConversationType() {
        return type;
    }

    @Override
    public String getConversationId() {
        return id;
    }

    @Override
    public YWConversationBody getConversationBody() {
        return body;
    }

    @Override
    public List<YWMessage> getUnreadAtMsgInConversation(String longLoginUserId) {
        List<YWMessage> l = new ArrayList<YWMessage>();
        for (Message m : messages) {
            if (m.getAtFlag() > 0 && !m.isAtMsgHasRead()) {
                l.add(m);
            }
        }
        return l;
    }

    @Override
    public YWConversationDraft getConversationDraft() {
        return draft;
    }

    @Override
    public void setConversationDraft(YWConversationDraft d) {
        String old = draft == null ? null : draft.getContent();
        String now = d == null ? null : d.getContent();
        draft = d;
        if (old == null ? now != null : !old.equals(now)) {
            changed(false);
        }
    }

    @Override
    public int getUnreadCount() {
        return unread;
    }

    /** Tells the author that the @-mention was read; fires nothing. */
    @Override
    public void sendAtMsgReadAck(YWMessage msg, IWxCallback cb) {
        IMServer.get().readMsgIds.add(msg.getMsgId());
        IMServer.ok(cb);
    }

    @Override
    public void setMsgReadedStatusToServer(List<YWMessage> msgs, IWxCallback cb) {
        IMServer s = IMServer.get();
        boolean changed = false;
        Set<Conv> authors = new LinkedHashSet<Conv>();
        for (YWMessage y : msgs) {
            Message m = (Message) y;
            if (m.getAtFlag() > 0 && !m.isAtMsgHasRead()) {
                m.setAtMsgHasRead(true);
                changed = true;
            }
            if (m.getMsgReadStatus() == 1) {
                continue;
            }
            m.setMsgReadStatus(1);
            changed = true;
            String author = m.getAuthorUserId();
            if (author != null && !author.equals(owner.userId)) {
                s.readMsgIds.add(m.getMsgId());
                Conv ac = s.peerConv(this, author);
                if (ac != null) {
                    authors.add(ac);
                }
            }
        }
        // The authors' screens refresh and then fetch the new read state.
        for (Conv c : authors) {
            c.changed(false);
        }
        IMServer.ok(cb, changed);
    }

    @Override
    public void getMsgReadedStatusFromServer(List<YWMessage> msgs, IWxCallback cb) {
        Set<Long> read = IMServer.get().readMsgIds;
        boolean changed = false;
        for (YWMessage y : msgs) {
            Message m = (Message) y;
            if (m.getMsgReadStatus() != 1 && read.contains(m.getMsgId())) {
                m.setMsgReadStatus(1);
                m.setHasSend(YWMessageType.SendState.readed);
                changed = true;
            }
        }
        IMServer.ok(cb, changed);
    }
}
