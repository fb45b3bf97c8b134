/*
 * Robolectric tests drive the app's friend screens (address book, friend search, phone contacts,
 * friend requests, remarks, deletion and profiles) and check what each step starts, shows or
 * changes. Each test logs in a user, sets up peers and friendships on both the IM side and
 * BackendServer, then starts activities, clicks views and reads back the next started intent, row
 * texts, toasts, notifications, and the contact and conversation state on both sides. Answers
 * arrive asynchronously, so tests poll with idleUntil rather than assert at once. The static
 * PhoneBook rows are shared between a test and the provider instance that
 * ShowPhoneContactsActivity queries, so the phone contacts test clears and refills them before
 * registering the provider.
 */
package com.tellator.buyplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.ContactItem;
import com.tellator.buyplus.bean.User;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.server.BackendServer;
import com.tellator.buyplus.utils.IMNotification;
import com.tellator.buyplus.utils.LoginSampleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each test uses phone numbers from its own block, such as 5558201 to 5558299, so the users and
 * friendships one test registers differ from every other test's.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppTestBase {

    /** The phone book as ShowPhoneContactsActivity reads it: one row per number. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each entry is {display name, number}. The list is static so the provider instance
         * Robolectric creates reads what the test added, and it keeps its contents from one test
         * to the next until cleared.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider started, so queries can reach it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection, and RowBuilder.add ignores any column not
            // in it; selection, args and sort are ignored, so every query returns every row in
            // list order.
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                MatrixCursor.RowBuilder row = c.newRow();
                // Ids count from 1, so the second entry gets _ID 2.
                row.add(ContactsContract.CommonDataKinds.Phone._ID, i + 1);
                row.add(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, rows.get(i)[0]);
                row.add(ContactsContract.CommonDataKinds.Phone.NUMBER, rows.get(i)[1]);
            }
            return c;
        }

        /**
         * Only queries matter here: getType and insert return null, and delete and update report 0
         * rows changed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The logged-in user's contact service, used to check that a peer's profile reached this side.
     */
    private static IYWContactService myContacts() {
        return LoginSampleHelper.getInstance().getIMKit().getContactService();
    }

    /**
     * Scans only the cached contact list of core for a user id equal to a, so a friendship just
     * made on the server shows here only after the cache updates; callers poll it with idleUntil.
     */
    private static boolean imFriends(String a, YWIMCore core) {
        for (IYWDBContact c : core.getContactService().getContactsFromCache()) {
            if (c.getUserId().equals(a)) {
                return true;
            }
        }
        return false;
    }

    /** IM friends, and friends at the backend too. */
    private static void befriend(String myPhone, String peerPhone, YWIMCore peer) throws Exception {
        // Makes the IM friendship first, then records the same pair at the backend, so screens
        // that read either source see them as friends.
        befriend(peer);
        BackendServer.befriend(myPhone, peerPhone);
    }

    /** Every row of the list, drawn by its adapter. */
    private static List<View> rows(ListView list) {
        // Asking the adapter for every position with no convertView builds a fresh view for each
        // row, even rows a ListView of real size would not have drawn.
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The names of the address book, section letters included. */
    private static List<String> names(AddressActivity address) {
        List<String> names = new ArrayList<>();
        for (View row : rows((ListView) address.findViewById(R.id.friend_list))) {
            // Rows with a show_ping view are section headers, so the result interleaves letters
            // and names, e.g. "B", "Bob".
            names.add(row.findViewById(R.id.show_ping) != null ? text(row, R.id.show_ping) : text(row, R.id.friend_name));
        }
        return names;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity activity) {
        // Robolectric removes the intent it returns, so each call yields the following started
        // activity, or null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static UserDetailActivity profile(Intent intent) throws Exception {
        // Waits for the backend's answer so its buttons are final before the caller asserts on
        // them.
        UserDetailActivity detail = start(UserDetailActivity.class, intent);
        awaitAnswer(detail);
        return detail;
    }

    private static void awaitAnswer(final UserDetailActivity detail) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // a non-friend gets "add friend", a friend the "more" menu, once the backend answered
                return detail.findViewById(R.id.add_friend).getVisibility() == View.VISIBLE
                        || detail.findViewById(R.id.actionbar_rightView).hasOnClickListeners();
            }
        });
    }

    /** The user the backend finds for keyword, as the app's user sees them. */
    private static User backendUser(String keyword) throws Exception {
        // A one-slot array lets the anonymous Handler store the answer where this method can read
        // it; the handler runs on the main looper while idleUntil idles it.
        final Object[] found = new Object[1];
        HttpUtils.SearchFriend(keyword, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                found[0] = msg.obj;
            }
        });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return found[0] != null;
            }
        });
        // The cast assumes the search answer carries a User; callers only search numbers that are
        // registered.
        return (User) found[0];
    }

    /** The profile's "more" menu item. */
    private static void more(UserDetailActivity detail, int item) {
        // The tap opens a popup window; the item is then found in the latest popup and clicked
        // directly.
        click(detail, R.id.actionbar_rightView);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    @Test
    public void addressBookFromMainGroupsFriendsByPinyinWithHelperAndEntries() throws Exception {
        // Two names start with letters, one starts with a digit and one is Chinese, which
        // exercises the "#" section and pinyin sorting.
        loginRegistered("5558001", "Ann");
        YWIMCore bob = peer("5558002", "Bob");
        befriend("5558001", "5558002", bob);
        befriend("5558001", "5558003", peer("5558003", "张三"));
        befriend("5558001", "5558004", peer("5558004", "9lives"));
        MainActivity main = start(MainActivity.class, new Intent());
        click(main, R.id.main_contacts);
        AddressActivity address = start(AddressActivity.class, next(main));
        idleFor(200);

        // Indices 0 to 6 in order; "BuyPlus Assistant" is listed even though this test never
        // befriends it, and 张三 sorts under "Z" by pinyin.
        assertEquals(Arrays.asList("#", "9lives", "B", "Bob", "BuyPlus Assistant", "Z", "张三"), names(address));
        ListView list = (ListView) address.findViewById(R.id.friend_list);
        View bar = address.findViewById(R.id.rightCharacterListView);
        // the letter bar's "Z" jumps to Z's header, after the "#" and "B" sections
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 26.5f / 27, 0));
        // 5 is the index of the "Z" header in the list asserted above.
        assertEquals(5, list.getSelectedItemPosition());
        assertEquals("Z", text(address, R.id.toast_show));
        List<View> rows = rows(list);
        // Index 3 is Bob's row, so its profile opens with his IM login id.
        rows.get(3).findViewById(R.id.item).performClick();
        assertEquals(bob.getLoginUserId(), next(address).getStringExtra("aliUserid"));
        // Index 4 is the assistant entry, which opens HelperActivity rather than a profile.
        rows.get(4).findViewById(R.id.item).performClick();
        assertEquals(HelperActivity.class.getName(), next(address).getComponent().getClassName());
        click(address, R.id.add_friend);
        assertEquals(AddFriendActivity.class.getName(), next(address).getComponent().getClassName());
        click(address, R.id.add_qun);
        // The group button starts its screen with a type extra of 1, which the default of 0 tells
        // apart.
        assertEquals(1, next(address).getIntExtra("type", 0));
        click(address, R.id.qun_list_view);
        assertEquals(GroupListActivity.class.getName(), next(address).getComponent().getClassName());
    }

    @Test
    public void searchFindsUserAndUnknownNameFindsNone() throws Exception {
        loginRegistered("5558101", "Ann");
        BackendServer.register("5558102", "Bob");
        AddFriendActivity add = start(AddFriendActivity.class, new Intent());
        final EditText search = (EditText) add.findViewById(R.id.search_friend);
        // An unknown keyword only shows a toast; the null check below proves no screen was
        // started.
        search.setText("nobody");
        click(add, R.id.search_btn);
        final String notFound = add.getString(R.string.search_friend_null);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notFound.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(next(add));

        search.setText("5558102");
        click(add, R.id.search_btn);
        // Copied into a final local so the anonymous Callable can use it.
        final AddFriendActivity screen = add;
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued so profile can take it next.
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        UserDetailActivity detail = profile(next(add));
        assertEquals("Bob", text(detail, R.id.user_name));
        // Bob is registered but not a friend, so his profile offers no chat button.
        assertEquals(View.GONE, detail.findViewById(R.id.send_msg).getVisibility());

        click(add, R.id.add_from_phone);
        // The profile intent was taken above, so the next started activity is the one this click
        // opened.
        assertEquals(ShowPhoneContactsActivity.class.getName(), next(add).getComponent().getClassName());
    }

    @Test
    public void phoneContactsComeBackRegisteredFriendOrNotRegistered() throws Exception {
        // Carl is registered but never befriended; Bea is registered and befriended below, and Zed
        // is never registered.
        final JSONObject carl = BackendServer.register("5558203", "Carl");
        loginRegistered("5558201", "Ann");
        BackendServer.register("5558202", "Bea");
        BackendServer.befriend("5558201", "5558202");
        PhoneBook.rows.clear();
        PhoneBook.rows.add(new String[] {"Zed", "5558299"});
        // Bea's number has a space and still matches her registered number, since her row is shown
        // as added.
        PhoneBook.rows.add(new String[] {"Bea", "555 8202"});
        PhoneBook.rows.add(new String[] {"Carl", "5558203"});
        // Registering under ContactsContract.AUTHORITY routes the screen's contacts queries to
        // PhoneBook.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        // Without this grant the screen reads nothing, as the next test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        final ShowPhoneContactsActivity phone = start(ShowPhoneContactsActivity.class, new Intent());
        final ListView list = (ListView) phone.findViewById(R.id.friend_list);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 5 rows are 2 section headers plus 3 contacts.
                return list.getAdapter().getCount() == 5;
            }
        });
        List<View> rows = rows(list);
        // Header counts match the rows under them: 1 under "Can be added" (Carl), 2 under "Not
        // registered yet" (Bea and Zed).
        assertEquals("Can be added(1)", text(rows.get(0), R.id.show_ping));
        assertEquals("Carl Add", text(rows.get(1), R.id.name) + " " + text(rows.get(1), R.id.option));
        assertEquals("Not registered yet(2)", text(rows.get(2), R.id.show_ping));
        assertEquals("Bea Added", text(rows.get(3), R.id.name) + " " + text(rows.get(3), R.id.option));
        assertEquals("Zed Invite", text(rows.get(4), R.id.name) + " " + text(rows.get(4), R.id.option));
        assertEquals(ContactItem.FRIEND, ((ContactItem) list.getAdapter().getItem(3)).getState());

        // Carl's row opens his profile with his backend userID as taUserid.
        rows.get(1).performClick();
        assertEquals(carl.getString("userID"), next(phone).getStringExtra("taUserid"));
        // Zed's row starts an SMS to his number with the app's introduction as body.
        rows.get(4).performClick();
        Intent sms = next(phone);
        assertEquals("smsto:5558299", sms.getDataString());
        assertEquals(phone.getString(R.string.intureduce_IM), sms.getStringExtra("sms_body"));
        // The header's send button also texts 5558299, Zed's number, the one number in the phone
        // book that is not registered.
        rows.get(2).findViewById(R.id.send_msg).performClick();
        assertEquals("smsto:5558299", next(phone).getDataString());
    }

    @Test
    public void phoneContactsWithoutPermissionAreNotRead() throws Exception {
        loginRegistered("5558211", "Ann");
        ShowPhoneContactsActivity phone = start(ShowPhoneContactsActivity.class, new Intent());
        idleFor(300);
        assertEquals(0, ((ListView) phone.findViewById(R.id.friend_list)).getAdapter().getCount());
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(phone).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void friendRequestFromTheAppReachesPeerAndAcceptanceMakesBothFriends() throws Exception {
        loginRegistered("5558301", "Ann");
        final YWIMCore bob = peer("5558302", "Bob");
        final String me = LoginSampleHelper.getInstance().getIMKit().getLoginUserId();
        // Bob is not yet a friend, so the profile offers "add friend".
        UserDetailActivity detail = profile(new Intent().putExtra("aliUserid", bob.getLoginUserId()));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.add_friend).getVisibility());
        click(detail, R.id.add_friend);
        final FriendValidationActivity validation = start(FriendValidationActivity.class, next(detail));
        assertEquals("I am Ann", text(validation, R.id.send_validation));
        click(validation, R.id.actionbar_rightView);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen closes once the request is sent, then the success toast is checked.
                return validation.isFinishing();
            }
        });
        assertEquals(validation.getString(R.string.notify_friend_do_send), ShadowToast.getTextOfLatestToast());

        // The request lands in Bob's custom "sysfrdreq" conversation; loading up to 20 messages
        // finds exactly one, from Ann with her text.
        List<YWMessage> requests = bob.getConversationService().getCustomConversationByConversationId("sysfrdreq")
                .getMessageLoader().loadMessage(20, null);
        assertEquals(1, requests.size());
        assertEquals(me, requests.get(0).getAuthorUserId());
        assertEquals("I am Ann", requests.get(0).getContent());

        // Bob accepts from his side; the wait then needs all three: Bob lists Ann, Ann holds Bob's
        // profile, and Ann has a conversation with Bob.
        bob.getContactService().ackAddContact(me, LoginSampleHelper.APP_KEY, true, "", null);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return imFriends(me, bob)
                        && myContacts().getContactProfileInfo(bob.getLoginUserId(), LoginSampleHelper.APP_KEY) != null
                        && LoginSampleHelper.getInstance().getIMKit().getConversationService()
                        .getConversationByUserId(bob.getLoginUserId(), LoginSampleHelper.APP_KEY) != null;
            }
        });
        assertTrue(imFriends(bob.getLoginUserId(), LoginSampleHelper.getInstance().getIMKit()));
        YWConversation chat = LoginSampleHelper.getInstance().getIMKit().getConversationService()
                .getConversationByUserId(bob.getLoginUserId(), LoginSampleHelper.APP_KEY);
        // The first message of the new chat is the verify_friend_request text.
        assertEquals(detail.getString(R.string.verify_friend_request),
                chat.getMessageLoader().loadMessage(20, null).get(0).getContent());
        UserDetailActivity friend = profile(new Intent().putExtra("aliUserid", bob.getLoginUserId()));
        click(friend, R.id.send_msg);
        // A friend's profile opens the chat with the friend's id as targetId.
        assertEquals(bob.getLoginUserId(), next(friend).getStringExtra("targetId"));
        // the cached friend's chat button, tapped before the server's answer is handled
        UserDetailActivity early = Robolectric.buildActivity(UserDetailActivity.class,
                new Intent().putExtra("aliUserid", bob.getLoginUserId())).create().get();
        // create() alone does not idle the looper, so the chat button shown here comes from the
        // cached friendship, not from the server.
        assertEquals(View.VISIBLE, early.findViewById(R.id.send_msg).getVisibility());
        click(early, R.id.send_msg);
        assertEquals(bob.getLoginUserId(), next(early).getStringExtra("targetId"));
        // its answer is handled here, not in a later test
        awaitAnswer(early);
    }

    @Test
    public void friendRequestToOneselfFailsAndKeepsTheScreen() throws Exception {
        loginRegistered("5558311", "Ann");
        String me = LoginSampleHelper.getInstance().getIMKit().getLoginUserId();
        // The target is the logged-in user, so the request must fail.
        FriendValidationActivity validation = start(FriendValidationActivity.class, new Intent().putExtra("userId", me));
        click(validation, R.id.actionbar_rightView);
        idleFor(300);
        assertEquals(validation.getString(R.string.notify_friend_do_error), ShadowToast.getTextOfLatestToast());
        // On failure the screen stays open so the user can retry.
        assertFalse(validation.isFinishing());
    }

    @Test
    public void requestFromPeerShowsInFriendNotifyAndAgreeMakesThemFriends() throws Exception {
        loginRegistered("5558401", "Ann");
        final YWIMCore bob = peer("5558402", "Bob");
        final String me = LoginSampleHelper.getInstance().getIMKit().getLoginUserId();
        // Bob sends Ann a request with his own message; the poll waits for the notification it
        // raises.
        bob.getContactService().addContact(me, LoginSampleHelper.APP_KEY, "", "I am Bob", null);
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).getNotification(IMNotification.ADDFRIEND_NOTIF_ID) != null;
            }
        });
        Notification notification = shadowOf(manager).getNotification(IMNotification.ADDFRIEND_NOTIF_ID);
        // The notification is titled with the requester's name and its content intent opens
        // FriendNotifyActivity.
        assertEquals("Bob", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FriendNotifyActivity.class.getName(), open.getComponent().getClassName());
        FriendNotifyActivity notify = start(FriendNotifyActivity.class, open);
        // Opening the page removes the notification.
        assertNull(shadowOf(manager).getNotification(IMNotification.ADDFRIEND_NOTIF_ID));
        final ListView list = (ListView) notify.findViewById(R.id.new_friend_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = rows(list).get(0);
        assertEquals("Bob", text(row, R.id.name));
        assertEquals("I am Bob", text(row, R.id.msg));
        // Agreeing makes both sides friends and opens a conversation with Bob; the extra idle then
        // lets the row show its confirmation text.
        row.findViewById(R.id.agree).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return imFriends(me, bob) && LoginSampleHelper.getInstance().getIMKit().getConversationService()
                        .getConversationByUserId(bob.getLoginUserId(), LoginSampleHelper.APP_KEY) != null;
            }
        });
        idleFor(300);
        assertEquals(notify.getString(R.string.notify_friend_do_agree), text(rows(list).get(0), R.id.toast));
        YWConversation chat = LoginSampleHelper.getInstance().getIMKit().getConversationService()
                .getConversationByUserId(bob.getLoginUserId(), LoginSampleHelper.APP_KEY);
        // The first chat message is the isfriend_startchat text, and the backend also reports Bob
        // as a friend.
        assertEquals(notify.getString(R.string.isfriend_startchat),
                chat.getMessageLoader().loadMessage(20, null).get(0).getContent());
        assertTrue(backendUser("5558402").isFriend());
    }

    @Test
    public void aClosedFriendRequestPageIsReleased() throws Exception {
        loginRegistered("5558411", "Ann");
        // The weak reference does not keep the page alive, so it clears only if nothing else still
        // refers to the destroyed activity.
        ActivityController<FriendNotifyActivity> page = Robolectric.buildActivity(FriendNotifyActivity.class).setup();
        WeakReference<FriendNotifyActivity> closed = new WeakReference<>(page.get());
        page.pause().stop().destroy();
        // Dropping the controller removes the test's own strong reference.
        page = null;
        idleFor(50);
        // Up to 20 collections, 20 ms apart, give the collector time; the loop stops as soon as
        // the reference clears.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(closed.get());
    }

    @Test
    public void remarkShowsInsteadOfTheName() throws Exception {
        loginRegistered("5558501", "Ann");
        YWIMCore bob = peer("5558502", "Bob");
        befriend("5558501", "5558502", bob);
        UserDetailActivity detail = profile(new Intent().putExtra("aliUserid", bob.getLoginUserId()));
        // The remark screen starts with the current display name, "Bob", as its remark extra.
        more(detail, R.id.remark);
        Intent request = next(detail);
        assertEquals("Bob", request.getStringExtra("remark"));
        final RemarkActivity remark = start(RemarkActivity.class, request);
        ((EditText) remark.findViewById(R.id.remark_et)).setText("");
        click(remark, R.id.actionbar_rightView);
        // An empty remark only shows a toast; the screen stays open.
        assertEquals(remark.getString(R.string.null_string), ShadowToast.getTextOfLatestToast());
        ((EditText) remark.findViewById(R.id.remark_et)).setText("Boss");
        click(remark, R.id.actionbar_rightView);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return remark.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(remark).getResultCode());
        // The result is handed to the profile by hand, matched by the request intent, so its
        // result handler runs.
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, shadowOf(remark).getResultIntent());
        idleFor(200);
        assertEquals("Boss", text(detail, R.id.user_name));

        // A new address book shows the remark in place of the name, and the backend's nickname for
        // Bob becomes "Boss" as well.
        List<String> names = names(start(AddressActivity.class, new Intent()));
        assertTrue(names.contains("Boss"));
        assertFalse(names.contains("Bob"));
        assertEquals("Boss", backendUser("5558502").getNickName());
    }

    @Test
    public void deletedFriendLeavesTheAddressBook() throws Exception {
        loginRegistered("5558601", "Ann");
        final YWIMCore bob = peer("5558602", "Bob");
        befriend("5558601", "5558602", bob);
        // The address screen is opened before the deletion and read again after it, so its list
        // must update while it stays open.
        AddressActivity address = start(AddressActivity.class, new Intent());
        assertTrue(names(address).contains("Bob"));

        final UserDetailActivity detail = profile(new Intent().putExtra("aliUserid", bob.getLoginUserId()));
        more(detail, R.id.delete);
        // The delete item opens a confirmation dialog; "require" confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.require).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        assertEquals(detail.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        idleFor(200);
        // Bob is gone from the address book, from Bob's IM contacts and from the backend's
        // friendship.
        assertFalse(names(address).contains("Bob"));
        assertFalse(imFriends(LoginSampleHelper.getInstance().getIMKit().getLoginUserId(), bob));
        assertFalse(backendUser("5558602").isFriend());
    }

    @Test
    public void ownProfileOffersNeitherChatNorAdd() throws Exception {
        JSONObject me = loginRegistered("5558701", "Ann");
        // The profile is built from the login answer, so it is the user's own, and neither chat
        // nor add is offered.
        UserDetailActivity detail = start(UserDetailActivity.class,
                new Intent().putExtra("contact", JSONObject.toJavaObject(me, User.class)));
        assertEquals(View.GONE, detail.findViewById(R.id.send_msg).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.add_friend).getVisibility());
        // An id the backend does not know closes the profile and shows "user does not exist".
        final UserDetailActivity unknown = start(UserDetailActivity.class, new Intent().putExtra("taUserid", "99999"));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unknown.isFinishing();
            }
        });
        assertEquals("user does not exist", ShadowToast.getTextOfLatestToast());
    }
}
