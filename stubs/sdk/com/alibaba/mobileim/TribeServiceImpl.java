// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.YWMessageBody;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeRole;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.tribe.IYWTribeService;
import com.alibaba.mobileim.tribe.YWTribeCreationParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Tribes as one account sees them: create, invite, members and roles, quit, expel, disband. */
final class TribeServiceImpl implements IYWTribeService {
    private static final int HOST = YWTribeRole.TRIBE_HOST.type;
    private static final int MEMBER = YWTribeRole.TRIBE_MEMBER.type;
    private final IMServer s = IMServer.get();
    private final IMServer.Account a;

    TribeServiceImpl(IMServer.Account a) {
        this.a = a;
    }

    /** The tribe if this account is in it, else null after failing cb. */
    private IMServer.Tribe mine(long tribeId, IWxCallback cb) {
        IMServer.Tribe t = s.tribes.get(tribeId);
        if (t == null || !t.roles.containsKey(a.userId)) {
            IMServer.fail(cb, 1, "not a member of tribe " + tribeId);
            return null;
        }
        return t;
    }

    /** Each member's tribe listeners (and those of extra, a member that just left) get the event. */
    private void fire(IMServer.Tribe t, String extra, final Event e) {
        List<String> ids = new ArrayList<String>(t.roles.keySet());
        if (extra != null && !ids.contains(extra)) {
            ids.add(extra);
        }
        for (String id : ids) {
            final IMServer.Account o = s.account(id);
            final YWTribe view = o.tribeView(t.id);
            IMServer.fire(o, o.tribeListeners, new IMServer.Each<IYWTribeChangeListener>() {
                @Override
                public void on(IYWTribeChangeListener l) {
                    e.on(l, view);
                }
            });
        }
    }

    private interface Event {
        void on(IYWTribeChangeListener l, YWTribe tribe);
    }

    @Override
    public void createTribe(IWxCallback cb, YWTribeCreationParam param) {
        if (!a.online) {
            IMServer.fail(cb, 2, "not logged in");
            return;
        }
        IMServer.Tribe t = new IMServer.Tribe(s.nextId(), param.getTribeName(), param.getTribeType());
        s.tribes.put(t.id, t);
        t.roles.put(a.userId, HOST);
        if (param.getUsers() != null) {
            for (String id : param.getUsers()) {
                if (!t.roles.containsKey(id)) {
                    t.roles.put(id, MEMBER);
                }
            }
        }
        for (String id : t.roles.keySet()) {
            s.account(id).tribeConv(t.id);
        }
        IMServer.ok(cb, a.tribeView(t.id));
    }

    /**
     * Adds the users as members: each gets the tribe conversation, an invitation in "sysTribe"
     * and onInvite; every member's conversation gets a "joined" system message and every member
     * onUserJoin.
     */
    @Override
    public void inviteMembers(long tribeId, List<IYWContact> users, IWxCallback cb) {
        final IMServer.Tribe t = mine(tribeId, cb);
        if (t == null) {
            return;
        }
        for (IYWContact c : users) {
            final String id = c.getUserId();
            if (t.roles.containsKey(id)) {
                continue;
            }
            t.roles.put(id, MEMBER);
            final IMServer.Account to = s.account(id);
            to.tribeConv(t.id);
            Message inv = new Message(-1, new YWMessageBody(s.showName(to, a) + " invited you to join the group \""
                    + t.name + "\""));
            inv.setMsgId(s.nextId());
            inv.setTimeInMillisecond(System.currentTimeMillis());
            inv.setAuthor(a.userId, s.appKey, s.showName(to, a));
            inv.setTribeId(t.id);
            inv.setMsgReadStatus(1);
            to.custom("sysTribe").add(inv, true);
            final YWTribeMember inviter = s.member(to, t, a.userId);
            IMServer.fire(to, to.tribeListeners, new IMServer.Each<IYWTribeChangeListener>() {
                @Override
                public void on(IYWTribeChangeListener l) {
                    l.onInvite(to.tribeView(t.id), inviter);
                }
            });
            s.tribeSysMsg(t, 9, id, null, s.showName(to, to) + " joined the group");
            final YWTribeMember joined = s.member(a, t, id);
            fire(t, null, new Event() {
                @Override
                public void on(IYWTribeChangeListener l, YWTribe tribe) {
                    l.onUserJoin(tribe, joined);
                }
            });
        }
        IMServer.ok(cb);
    }

    @Override
    public YWTribe getTribe(long tribeId) {
        return s.tribes.containsKey(tribeId) ? a.tribeView(tribeId) : null;
    }

    /** Removes this tribe's invitations from "sysTribe". */
    @Override
    public void clearTribeSystemMessages(long tribeId) {
        Conv c = a.custom("sysTribe");
        boolean removed = false;
        for (Iterator<Message> it = c.messages.iterator(); it.hasNext(); ) {
            if (it.next().getTribeId() == tribeId) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            c.changed(false);
        }
    }

    @Override
    public void addTribeListener(IYWTribeChangeListener l) {
        IMServer.add(a.tribeListeners, l);
    }

    @Override
    public void removeTribeListener(IYWTribeChangeListener l) {
        a.tribeListeners.remove(l);
    }

    @Override
    public void getTribeFromServer(IWxCallback cb, long tribeId) {
        // This stub answers from the in-process tribe table instead of requesting the tribe from
        // the IM server as the SDK does, so its answer is always the same as getTribe's, except
        // that it reports through cb.
        if (s.tribes.containsKey(tribeId)) {
            IMServer.ok(cb, a.tribeView(tribeId));
        } else {
            IMServer.fail(cb, 1, "no tribe " + tribeId);
        }
    }

    @Override
    public void getMembers(IWxCallback cb, long tribeId) {
        IMServer.Tribe t = s.tribes.get(tribeId);
        if (t == null) {
            IMServer.fail(cb, 1, "no tribe " + tribeId);
            return;
        }
        List<YWTribeMember> l = new ArrayList<YWTribeMember>();
        for (String id : t.roles.keySet()) {
            l.add(s.member(a, t, id));
        }
        IMServer.ok(cb, l);
    }

    @Override
    public void getMembersFromServer(IWxCallback cb, long tribeId) {
        // Unlike the SDK, which fetches the member list from its server, this stub reuses the
        // local list that getMembers builds.
        getMembers(cb, tribeId);
    }

    /** Leaves the tribe; a leaving host hands over to the longest member; the last one ends it. */
    @Override
    public void exitFromTribe(IWxCallback cb, long tribeId) {
        IMServer.Tribe t = mine(tribeId, cb);
        if (t == null) {
            return;
        }
        final YWTribeMember me = s.member(a, t, a.userId);
        boolean host = t.roles.remove(a.userId) == HOST;
        if (t.roles.isEmpty()) {
            s.tribes.remove(tribeId);
        } else {
            if (host) {
                t.roles.put(t.roles.keySet().iterator().next(), HOST);
            }
            s.tribeSysMsg(t, 1, a.userId, null, s.showName(a, a) + " left the group");
        }
        a.remove(a.tribeConv(tribeId));
        fire(t, a.userId, new Event() {
            @Override
            public void on(IYWTribeChangeListener l, YWTribe tribe) {
                l.onUserQuit(tribe, me);
            }
        });
        IMServer.ok(cb);
    }

    @Override
    public void disbandTribe(IWxCallback cb, long tribeId) {
        IMServer.Tribe t = mine(tribeId, cb);
        if (t == null) {
            return;
        }
        if (t.roles.get(a.userId) != HOST) {
            IMServer.fail(cb, 3, "only the host can disband");
            return;
        }
        s.tribes.remove(tribeId);
        for (String id : t.roles.keySet()) {
            IMServer.Account o = s.account(id);
            o.remove(o.tribeConv(tribeId));
        }
        fire(t, null, new Event() {
            @Override
            public void on(IYWTribeChangeListener l, YWTribe tribe) {
                l.onTribeDestroyed(tribe);
            }
        });
        IMServer.ok(cb);
    }

    /** The host removes a member. */
    @Override
    public void expelMember(long tribeId, final YWTribeMember member, IWxCallback cb) {
        IMServer.Tribe t = mine(tribeId, cb);
        if (t == null) {
            return;
        }
        int myRole = t.roles.get(a.userId);
        Integer role = t.roles.get(member.getUserId());
        if (myRole != HOST || role == null || role == HOST) {
            IMServer.fail(cb, 3, "cannot expel " + member.getUserId());
            return;
        }
        t.roles.remove(member.getUserId());
        IMServer.Account gone = s.account(member.getUserId());
        gone.remove(gone.tribeConv(tribeId));
        s.tribeSysMsg(t, 2, a.userId, member.getUserId(),
                s.showName(a, a) + " removed " + s.showName(a, gone) + " from the group");
        fire(t, member.getUserId(), new Event() {
            @Override
            public void on(IYWTribeChangeListener l, YWTribe tribe) {
                l.onUserRemoved(tribe, member);
            }
        });
        IMServer.ok(cb);
    }

    @Override
    public List<YWTribe> getAllTribes() {
        List<YWTribe> l = new ArrayList<YWTribe>();
        for (IMServer.Tribe t : s.tribes.values()) {
            if (t.roles.containsKey(a.userId)) {
                l.add(a.tribeView(t.id));
            }
        }
        return l;
    }

    @Override
    public void getAllTribesFromServer(IWxCallback cb) {
        // The SDK loads the account's tribes from its server. This stub wraps the local
        // getAllTribes result instead, so success is the only outcome it reports.
        IMServer.ok(cb, getAllTribes());
    }
}
