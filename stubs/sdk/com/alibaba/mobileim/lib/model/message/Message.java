// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.lib.model.message;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageBody;
import com.alibaba.mobileim.conversation.YWMessageType;

import java.util.List;

/**
 * Subtypes: 0 text, 1 image, 2 audio, 66 custom, -1 system. Image and audio content is a URL or,
 * in the sender's own copy, a local path. The setters are used by the IM service, by the
 * app's downloader (setDownloadState) and for friend requests (setSubType).
 */
public class Message extends YWMessage {
    private long msgId;
    private int subType;
    private String authorUserId;
    private String authorAppkey;
    private String authorUserName;
    private String conversationId;
    private long time;
    private YWMessageBody messageBody;
    private YWMessageType.SendState hasSend = YWMessageType.SendState.init;
    private YWMessageType.DownloadState downloadState = YWMessageType.DownloadState.success;
    private int msgReadStatus;
    private int atFlag;
    private boolean atMsgHasRead;
    private List<String> atUserIds;
    private int playTime;
    private boolean local;
    private int tribeSysMsgType;
    private String changerId;
    private long tribeId;

    public Message(int subType, YWMessageBody body) {
        this.subType = subType;
        this.messageBody = body;
    }

    @Override
    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    @Override
    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    @Override
    public String getAuthorUserId() {
        return authorUserId;
    }

    @Override
    public String getAuthorAppkey() {
        return authorAppkey;
    }

    public void setAuthor(String userId, String appKey, String userName) {
        this.authorUserId = userId;
        this.authorAppkey = appKey;
        this.authorUserName = userName;
    }

    @Override
    public String getAuthorUserName() {
        return authorUserName;
    }

    @Override
    public String getAuthorId() {
        return authorUserId == null ? null : authorAppkey + ":" + authorUserId;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public long getTimeInMillisecond() {
        return time;
    }

    public void setTimeInMillisecond(long time) {
        this.time = time;
    }

    @Override
    public String getContent() {
        return messageBody == null ? null : messageBody.getContent();
    }

    @Override
    public YWMessageBody getMessageBody() {
        return messageBody;
    }

    /** Image URL or local path. */
    public String getImagePreUrl() {
        return getContent();
    }

    @Override
    public YWMessageType.SendState getHasSend() {
        return hasSend;
    }

    public void setHasSend(YWMessageType.SendState hasSend) {
        this.hasSend = hasSend;
    }

    public YWMessageType.DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(YWMessageType.DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    @Override
    public int getMsgReadStatus() {
        return msgReadStatus;
    }

    public void setMsgReadStatus(int msgReadStatus) {
        this.msgReadStatus = msgReadStatus;
    }

    @Override
    public int getAtFlag() {
        return atFlag;
    }

    public void setAtFlag(int atFlag) {
        this.atFlag = atFlag;
    }

    @Override
    public boolean isAtMsgHasRead() {
        return atMsgHasRead;
    }

    public void setAtMsgHasRead(boolean atMsgHasRead) {
        this.atMsgHasRead = atMsgHasRead;
    }

    /** No @-read ack travels as a message here (sendAtMsgReadAck only records the read), so none is one. */
    @Override
    public boolean isAtMsgAck() {
        return false;
    }

    /** Users an @-message mentions. */
    public List<String> getAtUserIds() {
        return atUserIds;
    }

    public void setAtUserIds(List<String> atUserIds) {
        this.atUserIds = atUserIds;
    }

    /** Audio length in seconds. */
    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    /** A local system message: shown only in this account's conversation, never delivered. */
    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public int getTribeSysMsgType() {
        return tribeSysMsgType;
    }

    public void setTribeSysMsgType(int tribeSysMsgType) {
        this.tribeSysMsgType = tribeSysMsgType;
    }

    /** The new name, type or nick of a change message (types 3, 5, 6, 10); this service sends none. */
    public String getTribeInfo() {
        return null;
    }

    /** Long id of the member a tribe system message is about. */
    public String getChangerId() {
        return changerId;
    }

    public void setChangerId(String changerId) {
        this.changerId = changerId;
    }

    /** The tribe an invitation in "sysTribe" is for (0 for others). */
    public long getTribeId() {
        return tribeId;
    }

    public void setTribeId(long tribeId) {
        this.tribeId = tribeId;
    }
}
