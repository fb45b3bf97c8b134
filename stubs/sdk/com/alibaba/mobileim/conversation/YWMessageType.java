// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

public class YWMessageType {
    public enum SendState {
        init, sending, sended, received, readed, failed
    }

    public enum DownloadState {
        init, success, fail
    }

    public enum ReadState {
        unread, read
    }
}
