// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;

public interface IYWLoginService {
    void login(YWLoginParam param, IWxCallback cb);

    void logout(IWxCallback cb);
}
