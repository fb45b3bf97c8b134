/*
 * Robolectric tests of the message store: messages written through DBService are read back through
 * the content resolver's thread and display URIs. The other tests cover the group unread count,
 * ThreadsInfo.FromJson and DabooMessage.getFile. Writes and queries happen within the same test
 * method, so each test sees only the rows it inserted.
 */
package com.tellator.buyplus.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {

    private long insert(DBService service, String from, String to, String body, long date) {
        // The conversation id is mi: plus the other party, which is to when the sender is SELF and
        // from otherwise. Both alice to SELF and SELF to alice therefore land in mi:alice.
        String peer = DabooMessage.SELF.equals(from) ? to : from;
        // The date also makes the message id, so date 2000 gives m2000, and ids stay distinct as
        // long as dates differ.
        DabooMessage message = new DabooMessage(from, to, "mi:" + peer, new BaseMessageContent(body),
                "text/plain", date, DabooMessage.MESSAGE_TYPE_INBOX, "m" + date);
        return service.inserMessage(message);
    }

    @Test
    public void messagesOfTwoConversationsReadBackAsThreadsAndMessages() {
        DBService service = new DBService();
        insert(service, "alice", DabooMessage.SELF, "hi", 1000);
        insert(service, DabooMessage.SELF, "alice", "hello alice", 2000);
        insert(service, "bob", DabooMessage.SELF, "yo", 1500);

        Cursor threads = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBConstants.URI_QUERY_THREADS, null, null, null, null);
        // Three messages with two peers give two threads. The assertions expect alice's thread
        // first, showing her newest body hello alice and a counter of 2, and bob's thread second,
        // with his one message at 1500.
        assertEquals(2, threads.getCount());
        threads.moveToFirst();
        assertEquals("alice", threads.getString(threads.getColumnIndex(ThreadsInfo.THREAD_MSG)));
        assertEquals("hello alice", threads.getString(threads.getColumnIndex("body")));
        assertEquals(2, threads.getInt(threads.getColumnIndex("counter")));
        threads.moveToNext();
        assertEquals("bob", threads.getString(threads.getColumnIndex(ThreadsInfo.THREAD_MSG)));
        threads.close();

        Cursor messages = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBConstants.URI_QUERY_MESSAGES_DISPLAY, null, null, new String[]{"mi:alice", "20"}, null);
        assertEquals(2, messages.getCount());
        messages.moveToFirst();
        assertEquals("hi", messages.getString(messages.getColumnIndex(DabooMessage.FIELD_BODY)));
        messages.moveToNext();
        assertEquals("hello alice", messages.getString(messages.getColumnIndex(DabooMessage.FIELD_BODY)));
        messages.close();
    }

    @Test
    public void unreadGroupMessagesOfTextSendersAreCounted() {
        DBService service = new DBService();
        // Dates 1000 and 2000 make two inbox text messages in group 9001, with ids g1000 and
        // g2000, and both must count as unread.
        for (long date = 1000; date <= 2000; date += 1000) {
            service.inserMessage(new DabooMessage("alice", DabooMessage.SELF, "9001", new BaseMessageContent("hi"),
                    "text/plain", date, DabooMessage.MESSAGE_TYPE_INBOX, "g" + date));
        }
        assertEquals(2, service.getGroupUnReadMessageCount("9001"));
    }

    @Test
    public void readingJsonLeavesTheCallersObjectWhole() throws Exception {
        JSONObject json = new JSONObject().put("draft", "hello");
        // FromJson must leave the keys of the passed object in place, here the draft value.
        new ThreadsInfo().FromJson(json);
        assertEquals("hello", json.getString("draft"));
    }

    @Test
    public void savedFileGetsItsMissingFolder() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new/pic.jpg");
        // The new folder under the cache does not exist yet, so getFile has to create it and then
        // write all three bytes.
        DabooMessage.getFile(new byte[]{1, 2, 3}, file.getPath());
        assertEquals(3, file.length());
    }
}
