// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

public class YWCustomMessageBody extends YWMessageBody {
    private int transparentFlag;

    /** 1 = transparent: handed to the peer's push listener only, kept in no conversation. */
    public int getTransparentFlag() {
        return transparentFlag;
    }

    public void setTransparentFlag(int transparentFlag) {
        this.transparentFlag = transparentFlag;
    }
}
