// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactCacheUpdateListener;
import com.alibaba.mobileim.contact.IYWContactOperateNotifyListener;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.presenter.contact.IContactProfileUpdateListener;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.YWSystemMessage;

import java.util.ArrayList;
import java.util.List;

/** Friends, friend requests (via "sysfrdreq"), remarks and profiles of one account. */
final class ContactServiceImpl implements IYWContactService {
    private static final String FRIEND_REQUESTS = "sysfrdreq";
    private final IMServer s = IMServer.get();
    private final IMServer.Account a;

    ContactServiceImpl(IMServer.Account a) {
        this.a = a;
    }

    @Override
    public IYWContact getContactProfileInfo(String userId, String appKey) {
        // appKey is ignored here, and users are looked up by userId alone, whereas the SDK uses
        // userId together with appKey to tell users of different apps apart.
        return s.profile(a, userId);
    }

    @Override
    public void addContactOperateNotifyListener(IYWContactOperateNotifyListener l) {
        IMServer.add(a.operateListeners, l);
    }

    @Override
    public void removeContactOperateNotifyListener(IYWContactOperateNotifyListener l) {
        a.operateListeners.remove(l);
    }

    @Override
    public void addContactCacheUpdateListener(IYWContactCacheUpdateListener l) {
        IMServer.add(a.cacheListeners, l);
    }

    @Override
    public void removeContactCacheUpdateListener(IYWContactCacheUpdateListener l) {
        a.cacheListeners.remove(l);
    }

    @Override
    public void addProfileUpdateListener(IContactProfileUpdateListener l) {
        IMServer.add(a.profileListeners, l);
    }

    @Override
    public void removeProfileUpdateListener(IContactProfileUpdateListener l) {
        a.profileListeners.remove(l);
    }

    @Override
    public List<IYWDBContact> getContactsFromCache() {
        List<IYWDBContact> l = new ArrayList<IYWDBContact>();
        for (String id : a.friends) {
            l.add(s.contactOf(a, s.account(id)));
        }
        return l;
    }

    /** The friend list is always current here, so there is nothing to fetch. */
    @Override
    public void syncContacts(IWxCallback cb) {
        IMServer.ok(cb);
    }

    /** Sends a friend request: it reaches the other account's "sysfrdreq" and its operate listeners. */
    @Override
    public void addContact(String userId, String appKey, String remark, String verifyMsg, IWxCallback cb) {
        if (!a.online || userId == null || userId.equals(a.userId)) {
            IMServer.fail(cb, 1, "cannot add " + userId);
            return;
        }
        if (remark != null && remark.length() > 0) {
            a.remarks.put(userId, remark);
        }
        if (!a.friends.contains(userId)) {
            final IMServer.Account to = s.account(userId);
            s.requests.add(a.userId + ">" + userId);
            YWSystemMessage m = new YWSystemMessage(verifyMsg);
            m.setMsgId(s.nextId());
            m.setTimeInMillisecond(System.currentTimeMillis());
            m.setAuthor(a.userId, s.appKey, s.showName(to, a));
            to.custom(FRIEND_REQUESTS).add(m, true);
            final IYWContact from = s.contactOf(to, a);
            final String text = verifyMsg;
            IMServer.fire(to, to.operateListeners, new IMServer.Each<IYWContactOperateNotifyListener>() {
                @Override
                public void on(IYWContactOperateNotifyListener l) {
                    l.onVerifyAddRequest(from, text);
                }
            });
        }
        IMServer.ok(cb);
    }

    /** Accepts (both become friends) or refuses the open request from userId. */
    @Override
    public void ackAddContact(String userId, String appKey, boolean accept, String msg, IWxCallback cb) {
        if (!s.requests.remove(userId + ">" + a.userId)) {
            if (accept && a.friends.contains(userId)) {
                IMServer.ok(cb);
            } else {
                IMServer.fail(cb, 2, "no friend request from " + userId);
            }
            return;
        }
        final IMServer.Account from = s.account(userId);
        final IYWContact me = s.contactOf(from, a);
        if (accept) {
            a.friends.add(userId);
            from.friends.add(a.userId);
            friendsChanged(a);
            friendsChanged(from);
        }
        final boolean accepted = accept;
        // The msg argument is ignored, so the requester's listeners get only the contact, whereas
        // in the SDK msg is the reply text sent with the answer.
        IMServer.fire(from, from.operateListeners, new IMServer.Each<IYWContactOperateNotifyListener>() {
            @Override
            public void on(IYWContactOperateNotifyListener l) {
                if (accepted) {
                    l.onAcceptVerifyRequest(me);
                } else {
                    l.onDenyVerifyRequest(me);
                }
            }
        });
        IMServer.ok(cb);
    }

    private void friendsChanged(final IMServer.Account o) {
        IMServer.fire(o, o.cacheListeners, new IMServer.Each<IYWContactCacheUpdateListener>() {
            @Override
            public void on(IYWContactCacheUpdateListener l) {
                l.onFriendCacheUpdate(o.userId, s.appKey);
            }
        });
    }

    /** Keeps the changed request (accepted 16 / refused 64) in place of the stored one. */
    @Override
    public void updateContactSystemMessage(YWSystemMessage msg) {
        Conv c = a.custom(FRIEND_REQUESTS);
        for (int i = 0; i < c.messages.size(); i++) {
            Message m = c.messages.get(i);
            if (m.getMsgId() == msg.getMsgId()) {
                c.messages.set(i, msg);
                c.changed(false);
                return;
            }
        }
    }

    /** The current profiles of those users (all are at hand, so no update event follows). */
    @Override
    public List<IYWContact> getCrossContactProfileInfos(List<IYWContact> contacts) {
        List<IYWContact> l = new ArrayList<IYWContact>();
        for (IYWContact c : contacts) {
            IYWContact p = c == null ? null : s.profile(a, c.getUserId());
            if (p != null) {
                l.add(p);
            }
        }
        return l;
    }

    @Override
    public void chgContactRemark(final String userId, final String appKey, String remark, IWxCallback cb) {
        a.remarks.put(userId, remark);
        IMServer.fire(a, a.profileListeners, new IMServer.Each<IContactProfileUpdateListener>() {
            @Override
            public void on(IContactProfileUpdateListener l) {
                l.onProfileUpdate(userId, appKey);
            }
        });
        IMServer.ok(cb);
    }

    /** Ends the friendship on both sides. */
    @Override
    public void delContact(String userId, String appKey, IWxCallback cb) {
        final IMServer.Account other = s.account(userId);
        if (a.friends.remove(userId) | other.friends.remove(a.userId)) {
            a.remarks.remove(userId);
            friendsChanged(a);
            friendsChanged(other);
            final IYWContact gone = s.contactOf(a, other);
            IMServer.fire(a, a.operateListeners, new IMServer.Each<IYWContactOperateNotifyListener>() {
                @Override
                public void on(IYWContactOperateNotifyListener l) {
                    l.onDeleteOKNotify(gone);
                }
            });
        }
        IMServer.ok(cb);
    }

    /** Profiles are read live from the service, so no copy is kept that could go stale. */
    @Override
    public void clearContactInfoCache(String userId, String appKey) {
    }
}
