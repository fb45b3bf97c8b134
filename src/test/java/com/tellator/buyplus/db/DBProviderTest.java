package com.tellator.buyplus.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {

    private long insert(DBService service, String from, String to, String body, long date) {
        String peer = DabooMessage.SELF.equals(from) ? to : from;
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
}
