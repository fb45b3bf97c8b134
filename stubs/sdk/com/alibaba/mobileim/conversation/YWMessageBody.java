// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

import java.io.Serializable;

public class YWMessageBody implements Serializable {
    private String content;

    public YWMessageBody() {
    }

    public YWMessageBody(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
