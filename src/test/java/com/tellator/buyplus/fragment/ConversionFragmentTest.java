/*
 * Robolectric tests of the conversation list on the main screen, fed by a second IM account that
 * acts as the peer. After login, a peer named Bob sends messages to the logged-in user. The tests
 * then read rows of conversation_list, use the long-press popup menu to pin, mark read and delete,
 * and tap rows to open chats. They also take the network away to show the offline banner. Each
 * test assigns list before any row helper runs.
 */
package com.tellator.buyplus.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.ChattingActivity;
import com.tellator.buyplus.activity.HelperActivity;
import com.tellator.buyplus.activity.MainActivity;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.utils.LoginSampleHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConversionFragmentTest extends AppTestBase {

    /**
     * Assigned by each test once MainActivity starts; every helper below reads rows from it, so it
     * must be set first.
     */
    private ListView list;

    /** Layouts still pending run while the IM account is there, not in the next test. */
    @After
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // Child views exist only for laid-out rows and are indexed from the first visible one:
        // position 3 with first visible 2 is child 1. The result is null when the row is not laid
        // out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void waitFor(final int position, final int id, final String value) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checking the row first avoids a null view while the list is still filling; the
                // condition turns true only once that row shows the expected text.
                return row(position) != null && value.equals(text(position, id));
            }
        });
    }

    private void longPress(int position, int menuId) {
        // The long-click listener is called directly instead of through a touch. The menu entry is
        // then clicked in the latest popup recorded by the application shadow, so the long press
        // must have opened that popup.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(menuId).performClick();
    }

    private Intent tap(MainActivity main, int position) {
        // Returns the intent the tap started, or null if it started none.
        list.performItemClick(row(position), position, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listFollowsMessagesDraftsAndTheLongPressMenu() throws Exception {
        loginRegistered("5560101", "Ann");
        YWIMCore bob = peer("5560102", "Bob");
        MainActivity main = start(MainActivity.class, null);
        list = (ListView) main.findViewById(R.id.conversation_list);
        // Before any message arrives, the helper's welcome row is the only row.
        waitFor(0, R.id.subject, main.getString(R.string.welcom_use_buyplus));
        assertEquals(main.getString(R.string.office_helper_text), text(0, R.id.from));

        // Bob sends yo to an app contact built from the user's Ali user id and APP_KEY. It shows
        // as a new row at position 0, above the helper, with a visible unread badge.
        bob.getConversationService().getConversationCreater()
                .createConversationIfNotExist(YWContactFactory.createAPPContact(
                        Session.getInstance(null).getUser().getAliUserid(), LoginSampleHelper.APP_KEY))
                .getMessageSender().sendMessage(YWMessageChannel.createTextMessage("yo"), 10L, null);
        waitFor(0, R.id.subject, "yo");
        assertEquals("Bob", text(0, R.id.from));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.unread_count).getVisibility());

        // pin the helper above Bob
        longPress(1, R.id.ontop);
        // After pinning, row 0 must read the helper title again and carry the conversation_stick
        // background, which puts Bob at position 1.
        waitFor(0, R.id.from, main.getString(R.string.office_helper_text));
        assertEquals(R.drawable.conversation_stick, shadowOf(row(0).getBackground()).getCreatedFromResId());

        // Bob's row, now at position 1, is marked read, so its unread badge must turn GONE.
        longPress(1, R.id.alread_read);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(1).findViewById(R.id.unread_count).getVisibility() == View.GONE;
            }
        });

        // a tap opens the chat; what is typed there and left unsent shows as the draft
        Intent chat = tap(main, 1);
        // Bob's row opens ChattingActivity, with targetId set to Bob's login id.
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.getLoginUserId(), chat.getStringExtra("targetId"));
        ActivityController<ChattingActivity> controller = Robolectric.buildActivity(ChattingActivity.class, chat).setup();
        ((TextView) controller.get().findViewById(R.id.chat_edit)).setText("see you");
        // Pausing the chat with unsent text is what stores the draft. The row then shows see you
        // with the draft marker, and a new chat built from the same intent starts with that text
        // restored.
        controller.pause();
        waitFor(1, R.id.subject, "see you");
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.draft_state).getVisibility());
        assertEquals("see you", ((TextView) Robolectric.buildActivity(ChattingActivity.class, chat).setup().get()
                .findViewById(R.id.chat_edit)).getText().toString());

        // Tapping the pinned helper at position 0 opens HelperActivity instead of a chat.
        assertEquals(HelperActivity.class.getName(), tap(main, 0).getComponent().getClassName());

        // Deleting Bob's row leaves only the helper, so the adapter count drops to 1.
        longPress(1, R.id.delete);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void aPrivateConversationRowOpensItsChatAndTheBannerShowsWithoutNetwork() throws Exception {
        loginRegistered("5560111", "Ann");
        YWIMCore bob = peer("5560112", "Bob");
        MainActivity main = start(MainActivity.class, null);
        list = (ListView) main.findViewById(R.id.conversation_list);
        String me = Session.getInstance(null).getUser().getAliUserid();
        // Bob's side of the private chat is the custom conversation whose id is mi: plus the
        // user's Ali id.
        YWConversation bobSide = bob.getConversationService().getCustomConversationByConversationId("mi:" + me);
        bobSide.getMessageSender().sendMessage(YWMessageChannel.createTextMessage("psst"), 10L, null);
        waitFor(0, R.id.subject, "psst");
        assertEquals("Bob", text(0, R.id.from));
        Intent open = tap(main, 0);
        // A private row opens the chat with cvsType set to the Custom conversation type's value.
        assertEquals(YWConversationType.Custom.getValue(), open.getIntExtra("cvsType", 0));
        ChattingActivity chat = start(ChattingActivity.class, open);
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.actionbar_title)).getText().toString());
        ((TextView) chat.findViewById(R.id.chat_edit)).setText("what?");
        chat.findViewById(R.id.chat_send_btn).performClick();
        idleFor(100);
        // After a short idle, the text sent from the chat screen must be the latest message on
        // Bob's side.
        assertEquals("what?", bobSide.getLastestMessage().getContent());

        View banner = main.findViewById(R.id.network_connection_is_unavailable_ll);
        assertEquals(View.GONE, banner.getVisibility());
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and sending the connectivity broadcast simulates going
        // offline. The banner, GONE until now, must turn VISIBLE, and tapping it opens the system
        // settings.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(100);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
