/*
 * Holds one comment as plain strings: its id, the writing user's id and nickname, a second user id
 * and nickname under the a_ names, the text, and the conversation id.
 */
package com.tellator.buyplus.bean;

public class CommentInfo {

    private static final long serialVersionUID = 1L;

    private String id;
    private String user_id;
    private String nick_name;
    private String a_user_id;
    private String a_nick_name;
    private String content;
    private String conversation_id;

    /**
     * Leaves every field null for the setters to fill, for code that builds the object step by
     * step.
     */
    public CommentInfo() {
    }

    /**
     * Stores each argument as given, with no null or format checks, so empty or missing values
     * pass straight through to the getters.
     */
    public CommentInfo(String id, String user_id, String nick_name, String a_user_id, String a_nick_name, String content, String conversation_id) {
        this.id = id;
        this.user_id = user_id;
        this.nick_name = nick_name;
        this.a_user_id = a_user_id;
        this.a_nick_name = a_nick_name;
        this.content = content;
        this.conversation_id = conversation_id;
    }

    public String getId() {
        return id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getA_user_id() {
        return a_user_id;
    }

    public String getA_nick_name() {
        return a_nick_name;
    }

    public String getContent() {
        return content;
    }

    public String getConversation_id() {
        return conversation_id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public void setA_user_id(String a_user_id) {
        this.a_user_id = a_user_id;
    }

    public void setA_nick_name(String a_nick_name) {
        this.a_nick_name = a_nick_name;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setConversation_id(String conversation_id) {
        this.conversation_id = conversation_id;
    }
}
