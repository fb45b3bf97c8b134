// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactCacheUpdateListener;
import com.alibaba.mobileim.contact.IYWContactOperateNotifyListener;
import com.alibaba.mobileim.contact.YWContact;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomConversationBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageBody;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.conversation.YWP2PConversationBody;
import com.alibaba.mobileim.conversation.YWTribeConversationBody;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeRole;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeType;
import com.alibaba.mobileim.gingko.presenter.contact.IContactProfileUpdateListener;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;
import com.alibaba.mobileim.lib.model.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The in-process IM service that every core in the JVM shares: accounts, friends and friend
 * requests, conversations, message routing and tribes. State changes at once on the calling
 * (main) thread; the lists handed to the app change, and listeners and callbacks run, on the
 * main looper. Listeners fire only while their account is logged in.
 */
public final class IMServer {
    private static final IMServer INSTANCE = new IMServer();

    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<Long, Tribe> tribes = new LinkedHashMap<Long, Tribe>();
    /** Ids of messages that a recipient has read (what the author's client fetches). */
    final Set<Long> readMsgIds = new HashSet<Long>();
    /** Open friend requests, "from>to". */
    final Set<String> requests = new HashSet<String>();
    String appKey = "";
    private long lastId = System.currentTimeMillis() * 100;

    static IMServer get() {
        return INSTANCE;
    }

    /**
     * The app backend's side of the IM service (user import): registers an account with its
     * password, nick and avatar URL; a null argument leaves that value as it is. Profile
     * listeners of logged-in accounts hear of the change.
     */
    public static void importUser(final String userId, final String password, final String nick,
                                  final String avatarUrl) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Account a = INSTANCE.account(userId);
                if (password != null) {
                    a.password = password;
                }
                if (nick != null) {
                    a.nick = nick;
                }
                if (avatarUrl != null) {
                    a.avatar = avatarUrl;
                }
                for (final Account o : INSTANCE.accounts.values()) {
                    fire(o, o.profileListeners, new Each<IContactProfileUpdateListener>() {
                        @Override
                        public void on(IContactProfileUpdateListener l) {
                            l.onProfileUpdate(userId, INSTANCE.appKey);
                        }
                    });
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            post(r);
        }
    }

    /** The long id of a user: "<appKey>:<userId>". */
    static String longId(String userId) {
        return INSTANCE.appKey + ":" + userId;
    }

    /** A new Application is a fresh start (under Robolectric: a new test), so all state goes. */
    void reset() {
        accounts.clear();
        tribes.clear();
        readMsgIds.clear();
        requests.clear();
    }

    long nextId() {
        return ++lastId;
    }

    Account account(String userId) {
        Account a = accounts.get(userId);
        if (a == null) {
            a = new Account(userId);
            accounts.put(userId, a);
        }
        return a;
    }

    /** The first login creates the account with its password; later ones must give the same. */
    String login(Account a, String password) {
        if (a.password == null) {
            a.password = password;
        } else if (!a.password.equals(password)) {
            return "wrong password for " + a.userId;
        }
        a.online = true;
        return null;
    }

    // ---- profiles ----

    String showName(Account viewer, Account a) {
        String remark = viewer.remarks.get(a.userId);
        if (remark != null && remark.length() > 0) {
            return remark;
        }
        return a.nick != null && a.nick.length() > 0 ? a.nick : a.userId;
    }

    YWContact contactOf(Account viewer, Account a) {
        return new YWContact(a.userId, showName(viewer, a), a.avatar);
    }

    /** Null for a user that never logged in and was never imported. */
    YWContact profile(Account viewer, String userId) {
        Account a = userId == null ? null : accounts.get(userId);
        return a == null || (a.password == null && a.nick == null) ? null : contactOf(viewer, a);
    }

    YWTribeMember member(Account viewer, Tribe t, String userId) {
        Account a = account(userId);
        Integer role = t.roles.get(userId);
        return new YWTribeMember(userId, showName(viewer, a), a.avatar,
                role == null ? YWTribeRole.TRIBE_MEMBER.type : role);
    }

    // ---- messages ----

    /**
     * Routes m, sent by from in c, to the other side: a copy into each recipient's conversation
     * and its push listeners. A transparent message goes to the push listener only. Returns an
     * error text, or null.
     */
    String deliver(Account from, Conv c, Message m, boolean transparent) {
        String url = mediaUrl(m);
        if (c.type == YWConversationType.Tribe) {
            Tribe t = tribes.get(c.tribeId);
            if (t == null || !t.roles.containsKey(from.userId)) {
                return "not a member of tribe " + c.tribeId;
            }
            for (String uid : t.roles.keySet()) {
                if (uid.equals(from.userId)) {
                    continue;
                }
                final Account to = account(uid);
                final Conv tc = to.tribeConv(t.id);
                final Message copy = copyFor(m, tc.id, url);
                if (m.getAtUserIds() != null && m.getAtUserIds().contains(uid)) {
                    copy.setAtFlag(1);
                }
                tc.add(copy, true);
                fire(to, to.tribePushListeners, new Each<IYWTribePushListener>() {
                    @Override
                    public void on(IYWTribePushListener l) {
                        l.onPushMessage(to.tribeView(tc.tribeId), listOf(copy));
                    }
                });
            }
            return null;
        }
        if (c.peerId == null) {
            return "conversation " + c.id + " has no peer";
        }
        final Account to = account(c.peerId);
        final Message copy;
        if (transparent) {
            copy = copyFor(m, longId(from.userId), url);
        } else {
            Conv tc = c.type == YWConversationType.P2P ? to.p2p(from.userId) : to.custom("mi:" + from.userId);
            copy = copyFor(m, tc.id, url);
            tc.add(copy, true);
        }
        final IYWContact contact = contactOf(to, from);
        fire(to, to.p2pListeners, new Each<IYWP2PPushListener>() {
            @Override
            public void on(IYWP2PPushListener l) {
                l.onPushMessage(contact, listOf(copy));
            }
        });
        return null;
    }

    /** For an image or audio message with a local path, an http URL on 127.0.0.1 that serves it. */
    private static String mediaUrl(Message m) {
        String c = m.getContent();
        if ((m.getSubType() != 1 && m.getSubType() != 2) || c == null || c.startsWith("http")) {
            return null;
        }
        return FileServer.url(new File(c));
    }

    /** The recipient's copy: unread, not downloaded yet, in conversation convId. */
    private static Message copyFor(Message m, String convId, String url) {
        Message copy = copy(m);
        copy.setConversationId(convId);
        copy.setHasSend(YWMessageType.SendState.received);
        copy.setMsgReadStatus(0);
        copy.setAtFlag(0);
        copy.setAtMsgHasRead(false);
        if (m.getSubType() == 1 || m.getSubType() == 2) {
            copy.setDownloadState(YWMessageType.DownloadState.init);
            if (url != null) {
                copy.getMessageBody().setContent(url);
            }
        }
        return copy;
    }

    static Message copy(Message m) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(m);
            out.close();
            return (Message) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static List<YWMessage> listOf(YWMessage m) {
        List<YWMessage> l = new ArrayList<YWMessage>();
        l.add(m);
        return l;
    }

    /** The conversation in which userId's account holds its side of c, or null. */
    Conv peerConv(Conv c, String userId) {
        Account a = accounts.get(userId);
        if (a == null) {
            return null;
        }
        if (c.type == YWConversationType.Tribe) {
            return a.convs.get("tribe" + c.tribeId);
        }
        return a.convs.get(c.type == YWConversationType.P2P
                ? longId(c.owner.userId) : "mi:" + c.owner.userId);
    }

    /** A tribe system message (TribeSystemMsgUtils types) into every member's tribe conversation. */
    void tribeSysMsg(Tribe t, int sysType, String authorId, String changerId, String text) {
        for (String uid : t.roles.keySet()) {
            Conv c = account(uid).tribeConv(t.id);
            Message m = new Message(-1, new YWMessageBody(text));
            m.setMsgId(nextId());
            m.setTimeInMillisecond(System.currentTimeMillis());
            m.setAuthor(authorId, appKey, showName(account(uid), account(authorId)));
            m.setTribeSysMsgType(sysType);
            m.setMsgReadStatus(1);
            if (changerId != null) {
                m.setChangerId(longId(changerId));
            }
            c.add(m, false);
        }
    }

    // ---- main looper ----

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void ok(final IWxCallback cb, final Object... result) {
        if (cb != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    cb.onSuccess(result);
                }
            });
        }
    }

    static void fail(final IWxCallback cb, final int code, final String info) {
        if (cb != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    cb.onError(code, info);
                }
            });
        }
    }

    interface Each<L> {
        void on(L l);
    }

    /** Calls each of a's listeners on the main looper, if a is logged in then. */
    static <L> void fire(final Account a, final List<L> listeners, final Each<L> each) {
        post(new Runnable() {
            @Override
            public void run() {
                if (a.online) {
                    for (L l : new ArrayList<L>(listeners)) {
                        each.on(l);
                    }
                }
            }
        });
    }

    static <L> void add(List<L> listeners, L l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    // ---- state ----

    static final class Tribe {
        final long id;
        final YWTribeType type;
        final String name;
        /** userId to YWTribeRole.type, in joining order. */
        final Map<String, Integer> roles = new LinkedHashMap<String, Integer>();

        Tribe(long id, String name, YWTribeType type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    /** A tribe as one account sees it, read live; keeps its last name once the tribe is gone. */
    static final class TribeView extends YWTribe {
        private final long id;
        private final String viewer;
        private String name;
        private YWTribeType type;

        TribeView(long id, String viewer) {
            this.id = id;
            this.viewer = viewer;
        }

        private Tribe tribe() {
            Tribe t = INSTANCE.tribes.get(id);
            if (t != null) {
                name = t.name;
                type = t.type;
            }
            return t;
        }

        @Override
        public long getTribeId() {
            return id;
        }

        @Override
        public String getTribeName() {
            tribe();
            return name;
        }

        @Override
        public YWTribeType getTribeType() {
            tribe();
            return type;
        }

        @Override
        public YWTribeRole getTribeRole() {
            Tribe t = tribe();
            Integer role = t == null ? null : t.roles.get(viewer);
            for (YWTribeRole r : YWTribeRole.values()) {
                if (role != null && r.type == role) {
                    return r;
                }
            }
            return null;
        }
    }

    static final class Account {
        final String userId;
        String password;
        String nick;
        String avatar = "";
        boolean online;
        final Set<String> friends = new LinkedHashSet<String>();
        final Map<String, String> remarks = new HashMap<String, String>();
        final Map<String, Conv> convs = new LinkedHashMap<String, Conv>();
        /** The live list getConversationList hands out. */
        final List<YWConversation> convList = new ArrayList<YWConversation>();
        private final Map<Long, TribeView> tribeViews = new HashMap<Long, TribeView>();
        final List<IYWConversationListener> convListeners = new ArrayList<IYWConversationListener>();
        final List<IYWP2PPushListener> p2pListeners = new ArrayList<IYWP2PPushListener>();
        final List<IYWTribePushListener> tribePushListeners = new ArrayList<IYWTribePushListener>();
        final List<IYWContactOperateNotifyListener> operateListeners = new ArrayList<IYWContactOperateNotifyListener>();
        final List<IYWContactCacheUpdateListener> cacheListeners = new ArrayList<IYWContactCacheUpdateListener>();
        final List<IContactProfileUpdateListener> profileListeners = new ArrayList<IContactProfileUpdateListener>();
        final List<IYWTribeChangeListener> tribeListeners = new ArrayList<IYWTribeChangeListener>();

        Account(String userId) {
            this.userId = userId;
        }

        TribeView tribeView(long tribeId) {
            TribeView v = tribeViews.get(tribeId);
            if (v == null) {
                v = new TribeView(tribeId, userId);
                tribeViews.put(tribeId, v);
            }
            return v;
        }

        Conv findP2P(String peer) {
            return convs.get(longId(peer));
        }

        Conv p2p(String peer) {
            Conv c = findP2P(peer);
            return c != null ? c : put(new Conv(this, longId(peer),
                    YWConversationType.P2P, new YWP2PConversationBody(new YWContact(peer, peer, "")),
                    peer, 0));
        }

        Conv custom(String identity) {
            Conv c = convs.get(identity);
            return c != null ? c : put(new Conv(this, identity, YWConversationType.Custom,
                    new YWCustomConversationBody(identity), identity.startsWith("mi:") ? identity.substring(3) : null, 0));
        }

        Conv tribeConv(long tribeId) {
            Conv c = convs.get("tribe" + tribeId);
            return c != null ? c : put(new Conv(this, "tribe" + tribeId, YWConversationType.Tribe,
                    new YWTribeConversationBody(tribeView(tribeId)), null, tribeId));
        }

        private Conv put(Conv c) {
            convs.put(c.id, c);
            c.changed(false);
            return c;
        }

        void remove(Conv c) {
            if (convs.remove(c.id) != null) {
                c.changed(false);
            }
        }

        /** Rebuilds convList: pinned first (latest pinned first), then by newest message. */
        void syncConvList() {
            List<Conv> l = new ArrayList<Conv>(convs.values());
            Collections.sort(l, new Comparator<Conv>() {
                @Override
                public int compare(Conv a, Conv b) {
                    if (a.top != b.top) {
                        return a.top ? -1 : 1;
                    }
                    long ta = a.top ? a.topTime : a.sortTime();
                    long tb = b.top ? b.topTime : b.sortTime();
                    return ta == tb ? 0 : (ta > tb ? -1 : 1);
                }
            });
            convList.clear();
            convList.addAll(l);
        }
    }
}
