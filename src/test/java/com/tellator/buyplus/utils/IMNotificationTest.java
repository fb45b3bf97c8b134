/*
 * Robolectric tests of the app's IM notifications. The logged-in user receives messages from peer
 * IM cores, and each test reads the one notification the shadow NotificationManager holds. It
 * follows the notification's content intent and checks which screen and extras it names. Opening
 * the matching chat must clear the notification and keep further messages in that chat from
 * notifying, while opening a different chat must not. Each send is followed by a fixed idle, and
 * checks for an absent notification rely on that wait.
 */
package com.tellator.buyplus.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.activity.ChattingActivity;
import com.tellator.buyplus.activity.HelperActivity;
import com.tellator.buyplus.activity.MiChatActivity;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.db.DabooMessage;
import com.tellator.buyplus.db.PrivateChatMessageUtils;
import com.tellator.buyplus.fragment.ConversionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class IMNotificationTest extends AppTestBase {

    /**
     * The logged-in user's IM id, set by loginAs and used as the target when a peer opens a chat
     * with them.
     */
    private String me;

    private void loginAs(String phone) throws Exception {
        loginRegistered(phone, "Me");
        me = Session.getInstance(null).getUser().getAliUserid();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Waits for the one notification and returns the intent it opens. */
    private static Intent onlyNotificationIntent() throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !notifications().isEmpty();
            }
        });
        // Exactly one notification is required, so in the test that waits twice, the second
        // message must replace the first rather than add to it.
        assertEquals(1, notifications().size());
        // Reads the intent saved inside the notification's PendingIntent without sending it.
        return shadowOf(notifications().get(0).contentIntent).getSavedIntent();
    }

    private static void send(YWConversation conversation, String text) throws Exception {
        conversation.getMessageSender().sendMessage(YWMessageChannel.createTextMessage(text), 10L, null);
        // The fixed 300 ms idle gives the message time to arrive, so a later zero-count assertion
        // concerns a delivered message.
        idleFor(300);
    }

    /**
     * Creates or reuses the P2P conversation from the given core to userId under the app key.
     */
    private YWConversation chatWith(YWIMCore core, String userId) {
        return core.getConversationService().getConversationCreater()
                .createConversationIfNotExist(YWContactFactory.createAPPContact(userId, LoginSampleHelper.APP_KEY));
    }

    @Test
    public void messageOpensChatWhichClearsItAndSilencesItsSender() throws Exception {
        loginAs("5551201");
        YWIMCore peer = peer("5551202", "Pat");
        YWConversation chat = chatWith(peer, me);
        send(chat, "hi");
        Intent intent = onlyNotificationIntent();
        assertEquals(ChattingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(YWConversationType.P2P.getValue(), intent.getIntExtra("cvsType", -1));
        assertEquals(peer.getLoginUserId(), intent.getStringExtra("targetId"));

        start(ChattingActivity.class, intent);
        assertEquals(0, notifications().size());
        send(chat, "still there?");
        assertEquals(0, notifications().size());
    }

    @Test
    public void groupMessageOpensGroupChat() throws Exception {
        loginAs("5551203");
        YWIMCore peer = peer("5551204", "Gus");
        long tribeId = tribeWithMe(peer, "Club");
        send(peer.getConversationService().getTribeConversation(tribeId), "hello all");
        Intent intent = onlyNotificationIntent();
        assertEquals(ChattingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(YWConversationType.Tribe.getValue(), intent.getIntExtra("cvsType", -1));
        assertEquals(tribeId, intent.getLongExtra("tribeId", 0));

        start(ChattingActivity.class, intent);
        assertEquals(0, notifications().size());
    }

    @Test
    public void openingAnotherChatKeepsTheLatestMessagesNotification() throws Exception {
        loginAs("5551221");
        YWIMCore gus = peer("5551222", "Gus");
        YWIMCore bea = peer("5551223", "Bea");
        send(gus.getConversationService().getTribeConversation(tribeWithMe(gus, "Club")), "hello all");
        // Copied because the next onlyNotificationIntent call sees Bea's notification in place of
        // this one.
        Intent groupChat = new Intent(onlyNotificationIntent());
        send(chatWith(bea, me), "hi");
        Intent beaChat = onlyNotificationIntent();

        start(ChattingActivity.class, groupChat);
        // A copy of Bea's intent retargeted to Gus; opening it must leave Bea's notification in
        // place, while the unchanged intent below clears it.
        start(ChattingActivity.class, new Intent(beaChat).putExtra("targetId", gus.getLoginUserId()));
        assertEquals(1, notifications().size());
        start(ChattingActivity.class, beaChat);
        assertEquals(0, notifications().size());
    }

    @Test
    public void privateMessageOpensPrivateChatExceptWhileItIsOpen() throws Exception {
        loginAs("5551209");
        YWIMCore peer = peer("5551210", "Mia");
        YWConversation chat = chatWith(peer, me);
        sendPrivate(chat, "secret");
        Intent intent = onlyNotificationIntent();
        assertEquals(MiChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(peer.getLoginUserId(), intent.getStringExtra("targetId"));

        start(MiChatActivity.class, intent);
        assertEquals(0, notifications().size());
        sendPrivate(chat, "again");
        assertEquals(0, notifications().size());
    }

    @Test
    public void helperAccountNotifiesOnlyArticlesAndOpensHelper() throws Exception {
        loginAs("5551211");
        // The helper account logs in directly under ConversionFragment.SYSTEM_ACCOUNT instead of
        // through peer.
        YWIMCore helper = YWAPI.createIMCore(ConversionFragment.SYSTEM_ACCOUNT, LoginSampleHelper.APP_KEY);
        helper.getLoginService().login(YWLoginParam.createLoginParam(ConversionFragment.SYSTEM_ACCOUNT, "pw"), null);
        YWConversation chat = chatWith(helper, me);
        // The msgtype 3 message yields no notification, while the msgtype 10 message yields one
        // that opens HelperActivity.
        sendCustom(chat, "{\"msgtype\":3}", 0);
        assertEquals(0, notifications().size());
        sendCustom(chat, "{\"msgtype\":10}", 0);
        Intent intent = onlyNotificationIntent();
        assertEquals(HelperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ConversionFragment.SYSTEM_ACCOUNT, intent.getStringExtra("targetId"));
    }

    private static void sendPrivate(YWConversation chat, String text) throws Exception {
        // Private messages travel as custom messages whose content PrivateChatMessageUtils builds,
        // sent with transparent flag 1; the helper test's messages use 0.
        sendCustom(chat, new PrivateChatMessageUtils(DabooMessage.TEXTTYPE, "", "", text, "", "1", 0).getMessage(), 1);
    }

    /**
     * Works like send, but wraps raw content in a YWCustomMessageBody carrying the given
     * transparent flag.
     */
    private static void sendCustom(YWConversation chat, String content, int transparentFlag) throws Exception {
        YWCustomMessageBody body = new YWCustomMessageBody();
        body.setContent(content);
        body.setTransparentFlag(transparentFlag);
        chat.getMessageSender().sendMessage(YWMessageChannel.createCustomMessage(body), 10L, null);
        idleFor(300);
    }
}
