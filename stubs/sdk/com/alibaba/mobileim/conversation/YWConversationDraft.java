// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

public class YWConversationDraft {
    private String content;

    public YWConversationDraft() {
    }

    public YWConversationDraft(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
