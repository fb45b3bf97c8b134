/*
 * Exercises private chat between the app user and a peer IM core: text, images and voice, read
 * receipts, the countdown that deletes a read message, retry after a failed send, drafts and
 * separation between accounts. Messages travel as custom bodies whose content is a payload that
 * PrivateChatMessageUtils builds and parses. The peer reads what the app sent by listening on its
 * own core and sends to the app in the same way. The app's side is checked through its screens and
 * through the message rows it stores in its content provider, keyed by a conversation id of mi:
 * plus the peer id. Polling helpers wait on those rows or on the peer's received list.
 */
package com.tellator.buyplus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.db.DBConstants;
import com.tellator.buyplus.db.DabooMessage;
import com.tellator.buyplus.db.PrivateChatMessageUtils;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.ui.media.MediaPlayerUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MiChatTest extends AppTestBase {

    /** The custom-message contents a peer's IM core receives. */
    private static List<String> listen(YWIMCore core) {
        // The list is returned live and filled by the listener as pushes arrive, so callers poll
        // it; every message is cast to a custom body, so a message of another kind throws.
        final List<String> got = new ArrayList<>();
        core.getConversationService().addP2PPushListener(new IYWP2PPushListener() {
            @Override
            public void onPushMessage(IYWContact contact, List<YWMessage> messages) {
                for (YWMessage m : messages) {
                    got.add(((YWCustomMessageBody) m.getMessageBody()).getContent());
                }
            }
        });
        return got;
    }

    /** The peer sends a private-chat payload to userId, as MiChatActivity does. */
    private static void send(YWIMCore core, String userId, PrivateChatMessageUtils payload) {
        YWCustomMessageBody body = new YWCustomMessageBody();
        body.setContent(payload.getMessage());
        body.setTransparentFlag(1);
        // Sends to the app contact for userId, creating the conversation if needed; with a null
        // callback a failure goes unseen here.
        core.getConversationService().getConversationCreater()
                .createConversationIfNotExist(YWContactFactory.createAPPContact(userId, LoginSampleHelper.APP_KEY))
                .getMessageSender().sendMessage(YWMessageChannel.createCustomMessage(body), 10L, (IWxCallback) null);
    }

    /** A column of the first stored message of this mime type in the thread, null when there is none. */
    private static String stored(String convId, String mimeType, String column) {
        // Filters on both conversation and mime type; when several rows match, only the first is
        // read.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DabooMessage.MESSAGE_URI, null,
                "convId=? and mime_type=?", new String[]{convId, mimeType}, null);
        // Null when no row matches, which the deletion test relies on.
        String value = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        c.close();
        return value;
    }

    private static Callable<Boolean> sent(final String convId, final int type) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True once the stored text row's type column, read as a string, equals type;
                // until such a row exists, stored gives null and this stays false.
                return String.valueOf(type).equals(stored(convId, DabooMessage.TEXTTYPE, DabooMessage.FIELD_TYPE));
            }
        };
    }

    private static Callable<Boolean> received(final List<String> got) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True only at exactly one message, and a second arrival would make it false
                // again, so each test waits for its first message only.
                return got.size() == 1;
            }
        };
    }

    private static int count(final ListView list) {
        // A list with no adapter yet counts as empty instead of throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static void waitFor(final ListView list, final int n) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(list) == n;
            }
        });
    }

    /**
     * Opens the chat for one peer, given its IM id as the targetId extra.
     */
    private MiChatActivity openChat(String targetId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MiChatActivity.class);
        intent.putExtra("targetId", targetId);
        return start(MiChatActivity.class, intent);
    }

    @Test
    public void sentTextReachesThePeerEncryptedAndIsKeptAsSent() throws Exception {
        loginRegistered("5557001", "Mia");
        YWIMCore peer = peer("5557002", "Pat");
        final List<String> got = listen(peer);
        MiConversionActivity threads = start(MiConversionActivity.class, null);
        // The threads screen's right text starts the single-contact chooser.
        click(threads, R.id.actionbar_rightText);
        assertEquals(ChooseSingleContactActivity.class.getName(),
                shadowOf(threads).getNextStartedActivity().getComponent().getClassName());

        MiChatActivity chat = openChat(peer.getLoginUserId());
        ((EditText) chat.findViewById(R.id.michat_input)).setText("secret hello");
        click(chat, R.id.michat_send);
        idleUntil(received(got));
        // The typed text must not appear in the raw content; it is read only after the payload is
        // parsed.
        assertTrue(!got.get(0).contains("secret hello"));
        PrivateChatMessageUtils payload = new PrivateChatMessageUtils(got.get(0));
        assertEquals(DabooMessage.TEXTTYPE, payload.getMsgType());
        assertEquals("secret hello", payload.getContent());

        // The own row becomes sent (6) under the IM message id, next to the thread's hint
        final String convId = "mi:" + peer.getLoginUserId();
        idleUntil(sent(convId, DabooMessage.MESSAGE_TYPE_QUEUED));
        waitFor((ListView) chat.findViewById(R.id.michat_list), 2);
    }

    @Test
    public void peerMessageShowsInThreadListAndChatAndIsReportedRead() throws Exception {
        loginRegistered("5557011", "Mia");
        YWIMCore peer = peer("5557012", "Pat");
        final List<String> got = listen(peer);
        String selfId = Session.getInstance(null).getUser().getAliUserid();
        MiConversionActivity threads = start(MiConversionActivity.class, null);
        ListView threadList = (ListView) threads.findViewById(R.id.conversation_list);
        // The peer writes to the app user's IM id, taken from the session.
        send(peer, selfId, new PrivateChatMessageUtils(DabooMessage.TEXTTYPE, "", "", "psst", "", "1", 0));
        waitFor(threadList, 1);
        // populateItems lays out the rows so that getChildAt returns them.
        shadowOf(threadList).populateItems();
        assertEquals("psst", ((TextView) threadList.getChildAt(0).findViewById(R.id.subject)).getText().toString());
        assertEquals("Pat", ((TextView) threadList.getChildAt(0).findViewById(R.id.from)).getText().toString());

        // Clicking the thread passes the peer's id on as targetId.
        shadowOf(threadList).performItemClick(0);
        Intent intent = shadowOf(threads).getNextStartedActivity();
        assertEquals(peer.getLoginUserId(), intent.getStringExtra("targetId"));
        MiChatActivity chat = start(MiChatActivity.class, intent);
        ListView list = (ListView) chat.findViewById(R.id.michat_list);
        waitFor(list, 2);
        shadowOf(list).populateItems();
        // Row 1 holds the message, after the thread's hint in row 0.
        assertEquals("psst", ((TextView) list.getChildAt(1).findViewById(R.id.text_view)).getText().toString());

        // Shown means read: the peer gets a receipt naming the message
        idleUntil(received(got));
        PrivateChatMessageUtils receipt = new PrivateChatMessageUtils(got.get(0));
        assertEquals(DabooMessage.MESSAGEREAD, receipt.getMsgType());
        // The receipt names the same IM message id that the app stored for the message shown.
        assertEquals(stored("mi:" + peer.getLoginUserId(), DabooMessage.TEXTTYPE, DabooMessage.FIELD_AVOS_MESSAGE_ID),
                receipt.getMessagesIds());
    }

    @Test
    public void readReceiptStartsTheCountdownAndTheMessageIsDeletedAtItsEnd() throws Exception {
        loginRegistered("5557021", "Mia");
        YWIMCore peer = peer("5557022", "Pat");
        final String convId = "mi:" + peer.getLoginUserId();
        MiChatActivity chat = openChat(peer.getLoginUserId());
        final ListView list = (ListView) chat.findViewById(R.id.michat_list);
        ((EditText) chat.findViewById(R.id.michat_input)).setText("burn me");
        click(chat, R.id.michat_send);
        idleUntil(sent(convId, DabooMessage.MESSAGE_TYPE_QUEUED));
        // The sent message's id, read from its stored row, is what the peer's read receipt must
        // reference.
        String msgId = stored(convId, DabooMessage.TEXTTYPE, DabooMessage.FIELD_AVOS_MESSAGE_ID);

        // The peer sends a read receipt carrying that id.
        send(peer, Session.getInstance(null).getUser().getAliUserid(),
                new PrivateChatMessageUtils(DabooMessage.MESSAGEREAD, "", "", "", msgId, "1", 0));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(list).populateItems();
                TextView delTime = (TextView) list.getChildAt(1).findViewById(R.id.delTime);
                // The countdown shows on the message row, row 1, and starts at timeSellconed.
                return delTime.isShown() && String.valueOf(MiChatActivity.timeSellconed).equals(delTime.getText().toString());
            }
        });
        // Each tick is posted a second after the last one ran, so the end may come a little late
        shadowOf(Looper.getMainLooper()).idleFor(MiChatActivity.timeSellconed - 1, TimeUnit.SECONDS);
        assertEquals(msgId, stored(convId, DabooMessage.TEXTTYPE, DabooMessage.FIELD_AVOS_MESSAGE_ID));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(null, stored(convId, DabooMessage.TEXTTYPE, DabooMessage.FIELD_AVOS_MESSAGE_ID));
        // The list drops back to its single hint row.
        waitFor(list, 1);
    }

    /**
     * Counts the thread rows through the threads uri, closing the cursor before returning.
     */
    private static int threads() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBConstants.URI_QUERY_THREADS, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void anotherAccountOnTheDeviceDoesNotSeeThePrivateChats() throws Exception {
        loginRegistered("5557031", "Mia");
        YWIMCore peer = peer("5557032", "Pat");
        send(peer, Session.getInstance(null).getUser().getAliUserid(),
                new PrivateChatMessageUtils(DabooMessage.TEXTTYPE, "", "", "for Mia only", "", "1", 0));
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return threads() == 1;
            }
        });

        // A second account registered on the same device sees no threads.
        loginRegistered("5557033", "Ned");
        assertEquals(0, threads());
        // Logging back in as the first number brings back its one thread and the stored body.
        login("5557031");
        assertEquals(1, threads());
        assertEquals("for Mia only", stored("mi:" + peer.getLoginUserId(), DabooMessage.TEXTTYPE, DabooMessage.FIELD_BODY));
    }

    @Test
    public void draftIsShownOnTheNextVisitAndUpdated() throws Exception {
        loginRegistered("5557121", "Mia");
        YWIMCore peer = peer("5557122", "Pat");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MiChatActivity.class);
        intent.putExtra("targetId", peer.getLoginUserId());
        // A controller is used so the screen can be destroyed with text still in the input, and
        // the draft must outlive the activity.
        ActivityController<MiChatActivity> chat = Robolectric.buildActivity(MiChatActivity.class, intent).setup();
        ((EditText) chat.get().findViewById(R.id.michat_input)).setText("see you at");
        chat.pause().stop().destroy();
        chat = Robolectric.buildActivity(MiChatActivity.class, intent).setup();
        EditText input = (EditText) chat.get().findViewById(R.id.michat_input);
        // The rebuilt screen, given the same intent, shows the earlier text.
        assertEquals("see you at", input.getText().toString());
        input.setText("see you at nine");
        chat.pause().stop().destroy();
        // A plain start through openChat shows the edited text, so the second draft replaced the
        // first.
        input = (EditText) openChat(peer.getLoginUserId()).findViewById(R.id.michat_input);
        assertEquals("see you at nine", input.getText().toString());
    }

    @Test
    public void pickedImageIsUploadedSentAndOpensInTheViewer() throws Exception {
        loginRegistered("5557041", "Mia");
        YWIMCore peer = peer("5557042", "Pat");
        final List<String> got = listen(peer);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pic.png");
        // This content is compared byte for byte with what the payload's url serves.
        byte[] bytes = "not really a png".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MiChatActivity chat = openChat(peer.getLoginUserId());
        click(chat, R.id.michat_image);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result goes to the chat, which then opens ImagePreview with the file's path.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(file.getPath(), preview.getStringExtra(ImagePreview.IMG_FILE_PATH));
        // Confirming the preview with the path leads to the upload and the send.
        shadowOf(chat).receiveResult(preview, Activity.RESULT_OK,
                new Intent().putExtra(ImagePreview.IMG_FILE_PATH, file.getPath()));

        idleUntil(received(got));
        PrivateChatMessageUtils payload = new PrivateChatMessageUtils(got.get(0));
        assertEquals(DabooMessage.IMAGETYPE, payload.getMsgType());
        assertArrayEquals(bytes, fetch(payload.getImgUrl()));

        ListView list = (ListView) chat.findViewById(R.id.michat_list);
        waitFor(list, 2);
        shadowOf(list).populateItems();
        // Tapping the image in row 1 opens the viewer at position 0 of a single image, so its
        // indicator reads 1/1.
        list.getChildAt(1).findViewById(R.id.image_item).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(0, viewer.getIntExtra("pagerPosition", -1));
        FriendCricleImageActivity images = start(FriendCricleImageActivity.class, viewer);
        assertEquals("1/1", ((TextView) images.findViewById(R.id.indicator)).getText().toString());
    }

    @Test
    public void failedSendIsMarkedAndResentFromItsRow() throws Exception {
        JSONObject me = loginRegistered("5557051", "Mia");
        YWIMCore peer = peer("5557052", "Pat");
        final List<String> got = listen(peer);
        final String convId = "mi:" + peer.getLoginUserId();
        // Logging out the app user's own core makes the next send fail, and the row is stored as
        // failed.
        YWIMCore core = LoginSampleHelper.getInstance().getIMKit();
        core.getLoginService().logout(null);
        MiChatActivity chat = openChat(peer.getLoginUserId());
        ((EditText) chat.findViewById(R.id.michat_input)).setText("again");
        click(chat, R.id.michat_send);
        idleUntil(sent(convId, DabooMessage.MESSAGE_TYPE_FAILED));
        // The peer received nothing from the failed send.
        assertTrue(got.isEmpty());

        // Logs back in with the IM credentials from the registration reply.
        core.getLoginService().login(YWLoginParam.createLoginParam(me.getString("aliUserid"),
                me.getString("aliPassword")), null);
        final ListView list = (ListView) chat.findViewById(R.id.michat_list);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(list).populateItems();
                // The failed row's delivered indicator is what offers the resend; each poll lays
                // the rows out again.
                return list.getChildAt(1).findViewById(R.id.delivered_indicator).isShown();
            }
        });
        list.getChildAt(1).findViewById(R.id.delivered_indicator).performClick();
        // The resend moves the row to queued, and the peer then gets the text.
        idleUntil(sent(convId, DabooMessage.MESSAGE_TYPE_QUEUED));
        idleUntil(received(got));
        assertEquals("again", new PrivateChatMessageUtils(got.get(0)).getContent());
    }

    @Test
    public void peerVoiceIsDownloadedAndReportedReadOnlyOnceHeard() throws Exception {
        loginRegistered("5557071", "Mia");
        YWIMCore peer = peer("5557072", "Pat");
        final List<String> got = listen(peer);
        File voice = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pat.amr");
        FileOutputStream out = new FileOutputStream(voice);
        // 300 zero bytes make up a small file to upload.
        out.write(new byte[300]);
        out.close();
        final boolean[] uploaded = new boolean[1];
        // The url comes back from the call itself; the success flag is polled so that the object
        // exists before the peer sends its url.
        String url = HttpUtils.uploadFileToOSS(RuntimeEnvironment.getApplication(), "t/", voice, null,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        uploaded[0] = true;
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException e, ServiceException s) {
                    }
                });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return uploaded[0];
            }
        });

        final String convId = "mi:" + peer.getLoginUserId();
        // The chat is already open when the voice message arrives.
        final MiChatActivity chat = openChat(peer.getLoginUserId());
        send(peer, Session.getInstance(null).getUser().getAliUserid(),
                new PrivateChatMessageUtils(DabooMessage.AUDIO_3GP_TYPE, url, "", "", "", "1", 3));
        final ListView list = (ListView) chat.findViewById(R.id.michat_list);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // FileDownloader hands its events to the main looper 10 ms on
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                shadowOf(list).populateItems();
                // Done once the row exists and its progress bar is hidden, which ends the
                // download.
                return count(list) == 2 && !list.getChildAt(1).findViewById(R.id.prograssbar).isShown();
            }
        });
        assertTrue(list.getChildAt(1).findViewById(R.id.voice_is_play).isShown());
        // Downloaded and shown is not enough for a voice message, so no receipt is sent yet.
        assertTrue(got.isEmpty());

        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source plays for 3000 ms in the shadow player.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        list.getChildAt(1).findViewById(R.id.voice_layout).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MediaPlayerUtils.getInstance(chat).isPlayingVoice();
            }
        });
        // Starting playback stores play status 1 but still sends no receipt.
        assertEquals("1", stored(convId, DabooMessage.AUDIO_3GP_TYPE, DabooMessage.FIELD_VOICE_PLAY_STATUS));
        assertTrue(got.isEmpty());
        // Four seconds run past the 3000 ms end of playback; the receipt comes after that and
        // names the voice message's stored id.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        idleUntil(received(got));
        assertEquals(stored(convId, DabooMessage.AUDIO_3GP_TYPE, DabooMessage.FIELD_AVOS_MESSAGE_ID),
                new PrivateChatMessageUtils(got.get(0)).getMessagesIds());
    }
}
