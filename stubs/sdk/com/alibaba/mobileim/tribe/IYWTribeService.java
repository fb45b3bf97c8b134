// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.tribe;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;

import java.util.List;

public interface IYWTribeService {
    void inviteMembers(long tribeId, List<IYWContact> users, IWxCallback cb);

    /** onSuccess(YWTribe). */
    void createTribe(IWxCallback cb, YWTribeCreationParam param);

    YWTribe getTribe(long tribeId);

    void clearTribeSystemMessages(long tribeId);

    void addTribeListener(IYWTribeChangeListener l);

    void removeTribeListener(IYWTribeChangeListener l);

    /** onSuccess(YWTribe); cb may be null. */
    void getTribeFromServer(IWxCallback cb, long tribeId);

    /** onSuccess(List<YWTribeMember>). */
    void getMembers(IWxCallback cb, long tribeId);

    /** onSuccess(List<YWTribeMember>). */
    void getMembersFromServer(IWxCallback cb, long tribeId);

    void exitFromTribe(IWxCallback cb, long tribeId);

    void disbandTribe(IWxCallback cb, long tribeId);

    void expelMember(long tribeId, YWTribeMember member, IWxCallback cb);

    List<YWTribe> getAllTribes();

    /** onSuccess(List<YWTribe>). */
    void getAllTribesFromServer(IWxCallback cb);
}
