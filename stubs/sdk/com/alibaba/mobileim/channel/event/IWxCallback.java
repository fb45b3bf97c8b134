// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.channel.event;

public interface IWxCallback {
    void onSuccess(Object... result);

    void onProgress(int progress);

    void onError(int code, String info);
}
