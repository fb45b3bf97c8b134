/*
 * Drives the group (tribe) screens end to end under Robolectric. The app user creates groups from
 * the address book, invites, expels, leaves, mutes and shares a group code. Peer IM cores made in
 * the test act as the other members and confirm what reached them. Helpers open each screen the
 * way a user would, by tapping and then starting the activity named in the intent the tap
 * launched, so each step depends on the screen before it having launched that intent. Membership
 * is checked on both sides through each core's tribe service, and the member grid's cell count
 * follows the member list.
 */
package com.tellator.buyplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomConversationBody;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeRole;
import com.alibaba.mobileim.tribe.YWTribeCreationParam;
import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.utils.LoginSampleHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends AppTestBase {

    /**
     * The app user's IM core, taken from the login helper singleton after a login; tests compare
     * what it holds with what the peer cores hold.
     */
    private static YWIMCore me() {
        return LoginSampleHelper.getInstance().getIMKit();
    }

    /** A peer who is the app user's IM friend. */
    private static YWIMCore friend(String phone, String nick) throws Exception {
        // The peer is befriended before it is returned, so screens opened afterwards already list
        // it among the user's friends.
        YWIMCore peer = peer(phone, nick);
        befriend(peer);
        return peer;
    }

    /**
     * Takes the intent the activity launched, in launch order; each call consumes one, so a second
     * call for the same launch gets the next intent or null.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reaches the address book as a user would: a fresh main screen, a tap on the contacts entry,
     * then the activity named in the intent that tap started.
     */
    private static AddressActivity address() {
        MainActivity main = start(MainActivity.class, new Intent());
        click(main, R.id.main_contacts);
        return start(AddressActivity.class, next(main));
    }

    /** The row or cell of the list or grid that shows this name. */
    private static View row(AbsListView list, int nameId, String name) {
        // Each row is built afresh by the adapter with no recycled view, so it shows the adapter's
        // current state rather than an on-screen child; a row needed again after a change must be
        // looked up again.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(nameId);
            // Rows without the name view are skipped instead of failing.
            if (text != null && name.equals(text.getText().toString())) {
                return row;
            }
        }
        // Throwing here rather than returning null makes a missing name fail the test at the
        // lookup.
        throw new AssertionError("no row " + name);
    }

    /** Ticks the friend rows with these names. */
    private static void tick(ChooseContactActivity choose, String... names) {
        // Names are handled in the given order, each by a click on its row's item view, so naming
        // an already ticked friend unticks it, as the last test shows.
        for (String name : names) {
            row((ListView) choose.findViewById(R.id.friend_list), R.id.friend_name, name).findViewById(R.id.item)
                    .performClick();
        }
    }

    private static void ok(Activity activity) throws Exception {
        // Lets 850 ms of looper time pass before the tap; createGroup's second tap follows with no
        // such wait, and that is the fast repeat the first test checks.
        idleFor(850);
        click(activity, R.id.actionbar_rightView);
    }

    /** The user names a group on the address book's create screen and picks these friends. */
    private static long createGroup(String name, String... friends) throws Exception {
        AddressActivity address = address();
        // The add-group entry starts the chooser, which also holds the group name field.
        click(address, R.id.add_qun);
        final ChooseContactActivity choose = start(ChooseContactActivity.class, next(address));
        ((EditText) choose.findViewById(R.id.group_name)).setText(name);
        tick(choose, friends);
        ok(choose);
        // A second tap straight after the first, with no wait between them; the first test asserts
        // that it makes no second group.
        click(choose, R.id.actionbar_rightView);
        // Creation ends with the chooser finishing, so the helper waits on that before 100 ms more
        // of looper time and the read below.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return choose.isFinishing();
            }
        });
        idleFor(100);
        // Takes the first of the user's groups, so callers must not be in any other group yet;
        // with no group at all this throws.
        return me().getTribeService().getAllTribes().get(0).getTribeId();
    }

    private static boolean inGroup(YWIMCore core, long tribeId) {
        // Linear scan over every group the core knows, returning true on the first id match.
        for (YWTribe tribe : core.getTribeService().getAllTribes()) {
            if (tribe.getTribeId() == tribeId) {
                return true;
            }
        }
        return false;
    }

    /** The group screen, opened from the group chat's title; the chat goes to the background. */
    private static GroupMemberActivity groupScreen(long tribeId) throws Exception {
        Intent intent = new Intent();
        // The chat is opened as a group conversation, given the type's value and the group id as
        // extras.
        intent.putExtra("cvsType", YWConversationType.Tribe.getValue());
        intent.putExtra("tribeId", tribeId);
        // Built with a controller rather than start so it can be paused and stopped below, leaving
        // the member screen to open over a chat in the background.
        ActivityController<ChattingActivity> chat = Robolectric.buildActivity(ChattingActivity.class, intent).setup();
        click(chat.get(), R.id.actionbar_rightView);
        Intent group = next(chat.get());
        // The title tap must hand over the same id; the default of 0 would mean the extra was
        // missing.
        assertEquals(tribeId, group.getLongExtra(GroupMemberActivity.GROUP_ID, 0));
        chat.pause().stop();
        GroupMemberActivity screen = start(GroupMemberActivity.class, group);
        idleFor(100);
        return screen;
    }

    private static GridView grid(GroupMemberActivity screen) {
        return (GridView) screen.findViewById(R.id.grid);
    }

    private static void send(YWIMCore core, long tribeId, String text) throws Exception {
        // Sends as the given core, not as the app, and the 200 ms that follow let delivery and any
        // notification happen before the caller checks.
        core.getConversationService().getTribeConversation(tribeId).getMessageSender()
                .sendMessage(YWMessageChannel.createTextMessage(text), 10L, null);
        idleFor(200);
    }

    /** Bob's group with the app's user invited into it. */
    private static long peersGroup(YWIMCore host) throws Exception {
        // A one-element array lets the anonymous callback pass the new id out; it stays 0 if
        // creation fails, since onError does nothing.
        final long[] id = new long[1];
        YWTribeCreationParam param = new YWTribeCreationParam();
        param.setTribeName("Bobs");
        // The creation list holds only the host, so the app user joins by the invitation below.
        param.setUsers(Collections.singletonList(host.getLoginUserId()));
        host.getTribeService().createTribe(new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                id[0] = ((YWTribe) result[0]).getTribeId();
            }

            @Override
            public void onError(int code, String info) {
            }

            @Override
            public void onProgress(int progress) {
            }
        }, param);
        // Gives the creation callback 50 ms to run before id[0] is used for the invite.
        idleFor(50);
        List<IYWContact> users = new ArrayList<>();
        // The app user is named as an app contact under the app key, the contact form the invite
        // call takes.
        users.add(YWContactFactory.createAPPContact(me().getLoginUserId(), LoginSampleHelper.APP_KEY));
        host.getTribeService().inviteMembers(id[0], users, null);
        idleFor(100);
        return id[0];
    }

    /**
     * Dan is befriended but not ticked, so the group must hold exactly the two picked friends; the
     * test then follows the group from the address book's group list into its chat and checks that
     * both members got the message.
     */
    @Test
    public void groupCreatedWithTwoFriendsIsListedAndCarriesMessages() throws Exception {
        loginRegistered("5559001", "Ann");
        YWIMCore bob = friend("5559002", "Bob");
        YWIMCore cat = friend("5559003", "Cat");
        friend("5559004", "Dan");
        long tribeId = createGroup("Trip", "Bob", "Cat");
        // Once creation has finished, the success text is the latest toast.
        assertEquals(getString(R.string.create_group_success), ShadowToast.getTextOfLatestToast());
        // the second, fast tap made no second group
        assertEquals(1, me().getTribeService().getAllTribes().size());
        // Read from Bob's own core, so the name reached the member side.
        assertEquals("Trip", bob.getTribeService().getTribe(tribeId).getTribeName());
        assertTrue(inGroup(bob, tribeId) && inGroup(cat, tribeId));

        AddressActivity address = address();
        // The address book's group-list entry opens GroupListActivity.
        click(address, R.id.qun_list_view);
        GroupListActivity groups = start(GroupListActivity.class, next(address));
        idleFor(100);
        ListView list = (ListView) groups.findViewById(R.id.hot_chat);
        // One row for the one group, whose name is read from a freshly built row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Trip", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.group_name))
                .getText().toString());
        // Clicking position 0 opens that group's chat.
        list.performItemClick(null, 0, 0);
        ChattingActivity chat = start(ChattingActivity.class, next(groups));
        ((TextView) chat.findViewById(R.id.chat_edit)).setText("hello group");
        click(chat, R.id.chat_send_btn);
        idleFor(200);
        // Each member core's group conversation must end with the sent text.
        for (YWIMCore member : new YWIMCore[]{bob, cat}) {
            YWConversation c = member.getConversationService().getTribeConversation(tribeId);
            assertEquals("hello group", c.getLastestMessage().getContent());
        }
    }

    /**
     * The user taps OK and straight away the back view on the left; the group must still be
     * created with Bob in it, even though the chooser did not stay open.
     */
    @Test
    public void groupCreatedAfterTheUserLeftTheScreenGetsTheChosenFriend() throws Exception {
        loginRegistered("5559081", "Ann");
        YWIMCore bob = friend("5559082", "Bob");
        AddressActivity address = address();
        click(address, R.id.add_qun);
        ChooseContactActivity choose = start(ChooseContactActivity.class, next(address));
        ((EditText) choose.findViewById(R.id.group_name)).setText("Quick");
        tick(choose, "Bob");
        ok(choose);
        click(choose, R.id.actionbar_leftView);
        idleFor(200);
        // The group is found as the user's first and checked from Bob's side.
        assertTrue(inGroup(bob, me().getTribeService().getAllTribes().get(0).getTribeId()));
    }

    /**
     * Dan becomes a friend only after the group exists, so he can be invited, while Bob, already a
     * member, shows in the chooser ticked and disabled.
     */
    @Test
    public void hostInvitesALaterFriendWithMembersLocked() throws Exception {
        loginRegistered("5559011", "Ann");
        YWIMCore bob = friend("5559012", "Bob");
        long tribeId = createGroup("Club", "Bob");
        YWIMCore dan = friend("5559013", "Dan");
        GroupMemberActivity screen = groupScreen(tribeId);
        GridView grid = grid(screen);
        // The host's grid holds the members plus two cells: Ann and Bob give 4, and position 2,
        // the first cell after them, opens the chooser.
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 0);
        ChooseContactActivity choose = start(ChooseContactActivity.class, next(screen));
        CheckBox box = (CheckBox) row((ListView) choose.findViewById(R.id.friend_list), R.id.friend_name, "Bob")
                .findViewById(R.id.radioButton);
        // An existing member is ticked and cannot be unticked.
        assertTrue(box.isChecked() && !box.isEnabled());
        tick(choose, "Dan");
        ok(choose);
        idleFor(100);
        assertEquals(getString(R.string.invitemembers_success), ShadowToast.getTextOfLatestToast());
        // A successful invite shows its toast and closes the chooser.
        assertTrue(choose.isFinishing());
        assertTrue(inGroup(dan, tribeId) && inGroup(bob, tribeId));
        // The grid that is already open picks up Dan without reopening: 3 members plus the 2 host
        // cells make 5.
        assertEquals(5, grid.getAdapter().getCount());
    }

    @Test
    public void hostExpelsAMember() throws Exception {
        loginRegistered("5559021", "Ann");
        YWIMCore bob = friend("5559022", "Bob");
        YWIMCore cat = friend("5559023", "Cat");
        long tribeId = createGroup("Team", "Bob", "Cat");
        GroupMemberActivity screen = groupScreen(tribeId);
        GridView grid = grid(screen);
        // Ann, Bob and Cat plus the two host cells give 5; position 4 is the last cell, and
        // tapping it makes the members' delete views show.
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(null, 4, 0);
        // The row is built after the tap so that its delete view reflects the new state.
        View delete = row(grid, R.id.nameview, "Bob").findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idleFor(200);
        assertFalse(inGroup(bob, tribeId));
        assertTrue(inGroup(cat, tribeId));
        // Only Bob goes: Cat stays and the grid drops to 4.
        assertEquals(4, grid.getAdapter().getCount());
    }

    /**
     * Bob is a peer, not a friend, who creates a group and invites the user; the invitation must
     * appear as a notice, and the user then leaves from the group screen.
     */
    @Test
    public void invitationShowsInGroupNoticesAndTheMemberLeaves() throws Exception {
        loginRegistered("5559031", "Ann");
        YWIMCore bob = peer("5559032", "Bob");
        long tribeId = peersGroup(bob);

        MainActivity main = start(MainActivity.class, new Intent());
        idleFor(100);
        ListView conversations = (ListView) main.findViewById(R.id.conversation_list);
        // The notices entry is the custom conversation whose body identity is sysTribe, found by
        // scanning the list rather than by position.
        for (int i = 0; i < conversations.getAdapter().getCount(); i++) {
            YWConversation c = (YWConversation) conversations.getAdapter().getItem(i);
            if (c.getConversationType() == YWConversationType.Custom
                    && "sysTribe".equals(((YWCustomConversationBody) c.getConversationBody()).getIdentity())) {
                conversations.performItemClick(null, i, 0);
            }
        }
        GroupSystemNotifyActivity notices = start(GroupSystemNotifyActivity.class, next(main));
        ListView list = (ListView) notices.findViewById(R.id.group_notify_list);
        // One notice, naming both the inviter and the group.
        assertEquals(1, list.getAdapter().getCount());
        String text = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.notify_content))
                .getText().toString();
        assertTrue(text, text.contains("Bob") && text.contains("Bobs"));

        GroupMemberActivity screen = groupScreen(tribeId);
        // As a plain member the user sees 2 members plus one extra cell, 3 in all, against the
        // host's two extra cells.
        assertEquals(3, grid(screen).getAdapter().getCount());
        click(screen, R.id.exit_button);
        idleFor(200);
        // Leaving finishes the screen and removes only the user; Bob keeps the group.
        assertTrue(screen.isFinishing());
        assertFalse(inGroup(me(), tribeId));
        assertTrue(inGroup(bob, tribeId));
    }

    @Test
    public void memberScreenStaysWhenTheHostRemovesAnotherAndCannotOpenWithoutAGroup() throws Exception {
        loginRegistered("5559071", "Ann");
        YWIMCore bob = peer("5559072", "Bob");
        YWIMCore cat = peer("5559073", "Cat");
        long tribeId = peersGroup(bob);
        List<IYWContact> users = new ArrayList<>();
        users.add(YWContactFactory.createAPPContact(cat.getLoginUserId(), LoginSampleHelper.APP_KEY));
        bob.getTribeService().inviteMembers(tribeId, users, null);
        idleFor(100);
        GroupMemberActivity screen = groupScreen(tribeId);
        // Bob, Ann and Cat plus the member's one extra cell give 4.
        assertEquals(4, grid(screen).getAdapter().getCount());
        // Bob's core does the expel, given a member object built by hand from Cat's id with the
        // plain member role.
        bob.getTribeService().expelMember(tribeId, new YWTribeMember(cat.getLoginUserId(), "Cat", null,
                YWTribeRole.TRIBE_MEMBER.type), null);
        idleFor(200);
        // Another member's removal leaves the user's screen open and just shrinks the grid to 3.
        assertFalse(screen.isFinishing());
        assertEquals(3, grid(screen).getAdapter().getCount());

        // With no group id in the intent, the screen finishes as soon as it starts.
        assertTrue(start(GroupMemberActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void groupCodeEncodesTheGroupId() throws Exception {
        loginRegistered("5559041", "Ann");
        long tribeId = peersGroup(peer("5559042", "Bob"));
        GroupMemberActivity screen = groupScreen(tribeId);
        click(screen, R.id.gc_code);
        // The code screen's QR text is read back and parsed as JSON, whose data field must carry
        // the group id as a decimal string.
        JSONObject json = new JSONObject(qrCode(start(MyCodeActivity.class, next(screen))));
        assertEquals("2", json.getString("type"));
        assertEquals(String.valueOf(tribeId), json.getString("data"));
    }

    @Test
    public void mutedGroupRaisesNoNotificationUntilUnmuted() throws Exception {
        loginRegistered("5559051", "Ann");
        YWIMCore bob = peer("5559052", "Bob");
        long tribeId = peersGroup(bob);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        GroupMemberActivity screen = groupScreen(tribeId);
        // This toggle mutes the group, so Bob's message must then post no notification.
        click(screen, R.id.radioButton4);
        send(bob, tribeId, "quiet please");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // A second group screen, opened fresh, still shows the toggle checked, so the mute
        // outlasts the first screen; the clicks that follow still go to the first screen.
        assertTrue(((CheckBox) groupScreen(tribeId).findViewById(R.id.radioButton4)).isChecked());

        click(screen, R.id.radioButton4);
        send(bob, tribeId, "loud again");
        // After unmuting, the next message posts exactly one notification.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void creatingOrInvitingWithNoFriendTickedIsRefused() throws Exception {
        loginRegistered("5559061", "Ann");
        friend("5559062", "Bob");
        AddressActivity address = address();
        click(address, R.id.add_qun);
        ChooseContactActivity choose = start(ChooseContactActivity.class, next(address));
        // OK with neither a name nor a friend is refused first for the missing name.
        ok(choose);
        assertEquals(getString(R.string.group_name_null), ShadowToast.getTextOfLatestToast());
        ((EditText) choose.findViewById(R.id.group_name)).setText("Nobody");
        // the row drawn again shows the tick, and a second tap takes it back
        tick(choose, "Bob");
        assertTrue(((CheckBox) row((ListView) choose.findViewById(R.id.friend_list), R.id.friend_name, "Bob")
                .findViewById(R.id.radioButton)).isChecked());
        // The second tap unticks Bob, leaving a name but no friend.
        tick(choose, "Bob");
        ok(choose);
        assertEquals(getString(R.string.contact_isempty), ShadowToast.getTextOfLatestToast());
        idleFor(100);
        // After 100 ms the chooser is still open and no group was made.
        assertFalse(choose.isFinishing());
        assertEquals(0, me().getTribeService().getAllTribes().size());

        long tribeId = createGroup("Pair", "Bob");
        GroupMemberActivity screen = groupScreen(tribeId);
        // In a two-member host grid, position 2 is the invite cell; OK there with nothing ticked
        // is refused the same way.
        grid(screen).performItemClick(null, 2, 0);
        ChooseContactActivity invite = start(ChooseContactActivity.class, next(screen));
        ok(invite);
        assertEquals(getString(R.string.contact_isempty), ShadowToast.getTextOfLatestToast());
        assertFalse(invite.isFinishing());
        // The refused invite launched no screen.
        assertNull(next(invite));
    }

    /**
     * Resolves a string resource through the application, for comparison with toasts.
     */
    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
