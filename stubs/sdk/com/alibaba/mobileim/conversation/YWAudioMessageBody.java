// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

public class YWAudioMessageBody extends YWMessageBody {
    private YWMessageType.ReadState hasRead = YWMessageType.ReadState.unread;

    public YWAudioMessageBody(String content) {
        super(content);
    }

    public YWMessageType.ReadState getHasRead() {
        return hasRead;
    }

    public void setHasRead(YWMessageType.ReadState hasRead) {
        this.hasRead = hasRead;
    }
}
