// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

public class YWConversationDraft {
    private final String content;

    public YWConversationDraft(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
