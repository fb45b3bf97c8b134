// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.contact;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.presenter.contact.IContactProfileUpdateListener;
import com.alibaba.mobileim.lib.model.message.YWSystemMessage;

import java.util.List;

public interface IYWContactService {
    IYWContact getContactProfileInfo(String userId, String appKey);

    void addContactOperateNotifyListener(IYWContactOperateNotifyListener l);

    void removeContactOperateNotifyListener(IYWContactOperateNotifyListener l);

    void addContactCacheUpdateListener(IYWContactCacheUpdateListener l);

    void removeContactCacheUpdateListener(IYWContactCacheUpdateListener l);

    void addProfileUpdateListener(IContactProfileUpdateListener l);

    void removeProfileUpdateListener(IContactProfileUpdateListener l);

    List<IYWDBContact> getContactsFromCache();

    void syncContacts(IWxCallback cb);

    void ackAddContact(String userId, String appKey, boolean accept, String msg, IWxCallback cb);

    void updateContactSystemMessage(YWSystemMessage msg);

    List<IYWContact> getCrossContactProfileInfos(List<IYWContact> contacts);

    void chgContactRemark(String userId, String appKey, String remark, IWxCallback cb);

    void delContact(String userId, String appKey, IWxCallback cb);

    void clearContactInfoCache(String userId, String appKey);

    void addContact(String userId, String appKey, String remark, String verifyMsg, IWxCallback cb);
}
