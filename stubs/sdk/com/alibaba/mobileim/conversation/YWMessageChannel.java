// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.lib.model.message.Message;

import java.util.ArrayList;
import java.util.List;

public class YWMessageChannel {
    /** A hint (subtype -1) kept only in the conversation it is sent to. */
    public static YWMessage createLocalSystemMessage(String text) {
        Message m = new Message(-1, new YWMessageBody(text));
        m.setLocal(true);
        return m;
    }

    public static YWMessage createTextMessage(String text) {
        return new Message(0, new YWMessageBody(text));
    }

    /** A text message in a tribe that mentions the given users. */
    public static YWMessage createAtMessage(String text, List<String> atUserIds) {
        Message m = new Message(0, new YWMessageBody(text));
        m.setAtUserIds(new ArrayList<String>(atUserIds));
        return m;
    }

    /** imagePath: an http URL or a local file path. */
    public static YWMessage createImageMessage(String imagePath) {
        return new Message(1, new YWMessageBody(imagePath));
    }

    /** audioPath: an http URL or a local file path; playTime in seconds. */
    public static YWMessage createAudioMessage(String audioPath, int playTime) {
        Message m = new Message(2, new YWAudioMessageBody(audioPath));
        m.setPlayTime(playTime);
        return m;
    }

    public static YWMessage createCustomMessage(YWCustomMessageBody body) {
        return new Message(66, body);
    }
}
