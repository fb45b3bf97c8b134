// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.gingko.model.tribe.ITribe;
import com.alibaba.mobileim.gingko.presenter.tribe.ITribeManager;
import com.alibaba.mobileim.tribe.IYWTribeService;

/** One account's view of the IM service; its state lives in IMServer and is shared by all cores. */
public class YWIMCore {
    private final String userId;
    private final IMServer.Account account;
    private final IYWContactService contactService;
    private final IYWConversationService conversationService;
    private final IYWTribeService tribeService;
    private final TribeManager tribeManager = new TribeManager();

    YWIMCore(String userId, String appKey) {
        this.userId = userId;
        IMServer.get().appKey = appKey;
        account = IMServer.get().account(userId);
        contactService = new ContactServiceImpl(account);
        conversationService = new ConversationServiceImpl(account);
        tribeService = new TribeServiceImpl(account);
    }

    public String getLoginUserId() {
        return userId;
    }

    public String getLongLoginUserId() {
        return IMServer.longId(userId);
    }

    public IYWContactService getContactService() {
        return contactService;
    }

    public IYWConversationService getConversationService() {
        return conversationService;
    }

    public IYWTribeService getTribeService() {
        return tribeService;
    }

    public ITribeManager getWXTribeManager() {
        return tribeManager;
    }

    public WxAccount getWxAccount() {
        return new WxAccount();
    }

    public ContactManager getContactManager() {
        return new ContactManager();
    }

    public IYWLoginService getLoginService() {
        return new IYWLoginService() {
            @Override
            public void login(YWLoginParam param, IWxCallback cb) {
                if (!userId.equals(param.userId)) {
                    IMServer.fail(cb, 1, "login param is for another account than this core");
                    return;
                }
                String err = IMServer.get().login(account, param.password);
                if (err == null) {
                    IMServer.ok(cb);
                } else {
                    IMServer.fail(cb, 2, err);
                }
            }

            @Override
            public void logout(IWxCallback cb) {
                account.online = false;
                IMServer.ok(cb);
            }
        };
    }

    public class WxAccount {
        public ITribeManager getTribeManager() {
            return tribeManager;
        }
    }

    public class ContactManager {
        /** The user's profile as this account sees it, or null for an unknown user. */
        public IYWContact getWXIMContact(String id) {
            return IMServer.get().profile(account, id);
        }
    }

    private class TribeManager implements ITribeManager {
        @Override
        public String getTribeShowName(long tribeId, String authorLongId, IWxCallback cb) {
            // Members have no tribe nick in this service (nothing sets one), so the answer is always
            // "none" and callers use the profile name; cb is never needed.
            return null;
        }

        @Override
        public ITribe getSingleTribe(long tribeId) {
            IMServer.Tribe t = IMServer.get().tribes.get(tribeId);
            return t != null && t.roles.containsKey(userId) ? account.tribeView(tribeId) : null;
        }
    }
}
