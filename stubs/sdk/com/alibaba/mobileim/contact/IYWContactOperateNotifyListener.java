// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.contact;

public interface IYWContactOperateNotifyListener {
    void onVerifyAddRequest(IYWContact fromContact, String message);

    void onAcceptVerifyRequest(IYWContact contact);

    void onDenyVerifyRequest(IYWContact contact);

    void onSyncAddOKNotify(IYWContact contact);

    void onDeleteOKNotify(IYWContact contact);

    void onNotifyAddOK(IYWContact contact);
}
