/*
 * Tests the chat screen under Robolectric against the IM SDK, with the logged-in user on one side
 * and peer accounts from AppTestBase on the other. The peers send through their own YWIMCore
 * conversations, and the tests check what the chat list shows and what reached each peer. openChat
 * builds the P2P launch intent. type fills the editor and taps send. row and message turn a
 * message position into a list child or adapter item, skipping header rows. lastIs and shows build
 * the conditions that idleUntil polls, and downloadedUntil also moves the looper clock for
 * downloads. settle drains the main looper after each test.
 */
package com.tellator.buyplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.wxlib.config.StorageConstant;
import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.ui.commonet.FaceBean;
import com.tellator.buyplus.ui.media.MediaPlayerUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;
import com.tellator.buyplus.utils.Md5Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ChattingActivityTest extends AppTestBase {

    /**
     * Reads the logged-in user's IM id from the session, so a login must have happened first.
     */
    private static String myId() {
        return Session.getInstance(null).getUser().getAliUserid();
    }

    /**
     * The peer's side of its one-to-one conversation with userId, created on first use; it is used
     * both to read what arrived and to send back.
     */
    private static YWConversation p2p(YWIMCore core, String userId) {
        return core.getConversationService().getConversationCreater()
                .createConversationIfNotExist(YWContactFactory.createAPPContact(userId, LoginSampleHelper.APP_KEY));
    }

    private static ChattingActivity openChat(String targetId) {
        Intent intent = new Intent();
        // The chat screen takes its conversation type and peer id from these extras.
        intent.putExtra("cvsType", YWConversationType.P2P.getValue());
        intent.putExtra("targetId", targetId);
        return start(ChattingActivity.class, intent);
    }

    private static void type(ChattingActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.chat_edit)).setText(text);
        chat.findViewById(R.id.chat_send_btn).performClick();
    }

    /** The row the chat list shows for message position. */
    private static View row(ChattingActivity chat, int position) {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        // Child index is position plus header rows minus the first visible position: message 0
        // with one header and nothing scrolled is child 1. Gives null while that row is not laid
        // out.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static YWMessage message(ChattingActivity chat, int position) {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        // Adapter items are counted from the top of the list including headers, so no scroll
        // offset is subtracted here.
        return (YWMessage) list.getAdapter().getItem(position + list.getHeaderViewsCount());
    }

    /**
     * False while the conversation has no message; otherwise compares the latest message's subtype
     * with the one given.
     */
    private static Callable<Boolean> lastIs(final YWConversation conversation, final int subType) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                YWMessage last = conversation.getLastestMessage();
                return last != null && last.getSubType() == subType;
            }
        };
    }

    /**
     * Waits for the row to be laid out as well as counted, so row(chat, count - 1) that follows
     * does not get null; it assumes a count of at least 1.
     */
    private static Callable<Boolean> shows(final ChattingActivity chat, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(chat) == count && row(chat, count - 1) != null;
            }
        };
    }

    /**
     * Like idleUntil, but the looper's clock moves on too: FileDownloader hands its results to the
     * main thread in batches posted 10 ms ahead.
     */
    private static void downloadedUntil(final Callable<Boolean> condition) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each poll moves the clock 20 ms, so a batch posted 10 ms ahead always comes due
                // within one poll.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return condition.call();
            }
        });
    }

    private static YWIMCore me() {
        // The IM kit of the logged-in user, as opposed to the peers' cores.
        return LoginSampleHelper.getInstance().getIMKit();
    }

    /**
     * A file of size zero bytes in the cache directory; only its length matters to the tests.
     */
    private static File file(String name, int size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    private static File jpeg(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 40 x 30 JPEG drawn with ImageIO, so no Android bitmap is involved in making it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    private static int count(ChattingActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        // Header rows such as the load-older entry are not messages, so they are taken off the
        // adapter count.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** Layouts still pending run while the IM account is there, not in the next test. */
    @After
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textReachesPeerAndReplyShowsButEmptyIsNotSent() throws Exception {
        // Ann is the user of the screen; Bob is a second account that sends and receives on its
        // own core.
        loginRegistered("5560001", "Ann");
        YWIMCore bob = peer("5560002", "Bob");
        final ChattingActivity chat = openChat(bob.getLoginUserId());
        final YWConversation bobSide = p2p(bob, myId());

        // A whitespace-only message must add no row and reach no one; the 300 ms idle gives it
        // time to do so if it were sent.
        type(chat, "   ");
        idleFor(300);
        assertEquals(0, count(chat));
        assertEquals(null, bobSide.getLastestMessage());

        type(chat, "hello bob");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bobSide.getLastestMessage() != null;
            }
        });
        assertEquals("hello bob", bobSide.getLastestMessage().getContent());
        // A successful send clears the editor.
        assertEquals("", ((TextView) chat.findViewById(R.id.chat_edit)).getText().toString());
        // Bob reads it: the sent row's mark turns to read
        bobSide.setMsgReadedStatusToServer(Collections.singletonList(bobSide.getLastestMessage()), null);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView mark = (ImageView) row(chat, 0).findViewById(R.id.delivered_indicator);
                // The read mark is checked by the resource its drawable was created from.
                return shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.icon_readed;
            }
        });

        bobSide.getMessageSender().sendMessage(YWMessageChannel.createTextMessage("hi ann"), 10L, null);
        // Two rows: Ann's message, then Bob's reply.
        idleUntil(shows(chat, 2));
        assertEquals("hi ann", ((TextView) row(chat, 1).findViewById(R.id.text_view)).getText().toString());
        // The title is the peer's display name given when the account was created.
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.actionbar_title)).getText().toString());
    }

    @Test
    public void aFaceFromThePanelIsSentAsItsCodeAndShownAsAnImage() throws Exception {
        loginRegistered("5560061", "Ann");
        YWIMCore bob = peer("5560062", "Bob");
        final ChattingActivity chat = openChat(bob.getLoginUserId());
        // Opening the face panel builds its pager pages, which appear only after the main looper
        // runs.
        chat.findViewById(R.id.chat_face_btn).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.face_panel).getVisibility());
        final ViewPager pager = (ViewPager) chat.findViewById(R.id.face_pager);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getChildCount() > 0;
            }
        });
        GridView faces = (GridView) pager.getChildAt(0).findViewById(R.id.facegrid1);
        // The code of the first face is read from the adapter so the test does not depend on the
        // face set.
        String code = ((FaceBean) faces.getAdapter().getItem(0)).deCode;
        faces.performItemClick(null, 0, 0);
        TextView edit = (TextView) chat.findViewById(R.id.chat_edit);
        // Picking a face puts its code as text into the editor.
        assertEquals(code, edit.getText().toString());
        chat.findViewById(R.id.chat_send_btn).performClick();

        YWConversation bobSide = p2p(bob, myId());
        idleUntil(lastIs(bobSide, 0));
        // The peer receives the plain code; turning it into a picture happens only on display.
        assertEquals(code, bobSide.getLastestMessage().getContent());
        idleUntil(shows(chat, 1));
        Spanned shown = (Spanned) ((TextView) row(chat, 0).findViewById(R.id.text_view)).getText();
        // The shown text carries one drawable span covering the code, which is how the face
        // appears as an image.
        assertEquals(1, shown.getSpans(0, shown.length(), DynamicDrawableSpan.class).length);
    }

    @Test
    public void olderMessagesLoadOnTheHeaderTap() throws Exception {
        loginRegistered("5560071", "Ann");
        YWIMCore bob = peer("5560072", "Bob");
        YWConversation bobSide = p2p(bob, myId());
        // 25 messages from Bob, m0 to m24, are in the conversation before the screen opens; the
        // 100 ms idle lets them arrive.
        for (int i = 0; i < 25; i++) {
            bobSide.getMessageSender().sendMessage(YWMessageChannel.createTextMessage("m" + i), 10L, null);
        }
        idleFor(100);
        ChattingActivity chat = openChat(bob.getLoginUserId());
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        // The first screen loads the latest 20: 25 minus 20 puts m5 at the top.
        assertEquals(20, count(chat));
        assertEquals("m5", message(chat, 0).getContent());
        // Adapter position 0 is the header row; tapping it loads the remaining 5 and removes the
        // header.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals(25, count(chat));
        assertEquals("m0", message(chat, 0).getContent());
    }

    @Test
    public void aMessageThatFailedOfflineIsResentByATapOnItsMark() throws Exception {
        loginRegistered("5560081", "Ann");
        YWIMCore bob = peer("5560082", "Bob");
        final ChattingActivity chat = openChat(bob.getLoginUserId());
        final YWConversation bobSide = p2p(bob, myId());
        // Logging out before the send makes it fail; logging back in lets the later resend
        // through.
        me().getLoginService().logout(null);
        type(chat, "lost?");
        me().getLoginService().login(YWLoginParam.createLoginParam(myId(),
                Session.getInstance(null).getUser().getAliPassword()), null);
        // Bob's message gives a second row to wait on, which proves the screen is live again.
        bobSide.getMessageSender().sendMessage(YWMessageChannel.createTextMessage("back"), 10L, null);
        idleUntil(shows(chat, 2));
        // Bob's side holds only his own message, so "lost?" never arrived.
        assertEquals(1, bobSide.getMessageLoader().loadMessage(10, null).size());
        ImageView mark = (ImageView) row(chat, 0).findViewById(R.id.delivered_indicator);
        // The failed row shows the not-delivered mark, and tapping that mark resends the message.
        assertEquals(R.drawable.ic_im_not_delivered, shadowOf(mark.getDrawable()).getCreatedFromResId());

        mark.performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "lost?".equals(bobSide.getLastestMessage().getContent());
            }
        });
    }

    @Test
    public void groupChatShowsTheGroupNameAndALongPressOnAnAvatarMentionsTheMember() throws Exception {
        loginRegistered("5560011", "Ann");
        YWIMCore bob = peer("5560012", "Bob");
        // The tribe comes from the test base with Bob and the user in it; the screen is opened
        // with the tribe type and id instead of a target id.
        long tribeId = tribeWithMe(bob, "Hikers");
        Intent intent = new Intent();
        intent.putExtra("cvsType", YWConversationType.Tribe.getValue());
        intent.putExtra("tribeId", tribeId);
        ChattingActivity chat = start(ChattingActivity.class, intent);
        assertEquals("Hikers", ((TextView) chat.findViewById(R.id.actionbar_title)).getText().toString());

        // a long press on Bob's avatar mentions him
        YWConversation bobSide = bob.getConversationService().getTribeConversation(tribeId);
        bobSide.getMessageSender().sendMessage(YWMessageChannel.createTextMessage("where to?"), 10L, null);
        idleUntil(shows(chat, 1));
        // A long press on a sender's avatar writes "@" plus the name and a trailing space into the
        // editor.
        row(chat, 0).findViewById(R.id.quick_contact_photo).performLongClick();
        assertEquals("@Bob ", ((TextView) chat.findViewById(R.id.chat_edit)).getText().toString());
        type(chat, "@Bob the lake");
        idleUntil(lastIs(bobSide, 0));
        // Sending text that starts with the mention sets the at flag to 1 on the message Bob
        // receives.
        assertEquals(1, bobSide.getLastestMessage().getAtFlag());
    }

    @Test
    public void pictureIsPreviewedSentAndAPeersPictureIsDownloadedAndOpens() throws Exception {
        loginRegistered("5560021", "Ann");
        YWIMCore bob = peer("5560022", "Bob");
        // Reading the picked image needs this permission, granted before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        final ChattingActivity chat = openChat(bob.getLoginUserId());
        YWConversation bobSide = p2p(bob, myId());

        // The picture button asks the system to pick an image for a result.
        chat.findViewById(R.id.chat_pic_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // a camera-sized photo: the preview shows its small copy
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.jpg");
        // 2160 x 1620 is larger than the preview limit, so the preview has to show a reduced copy.
        ImageIO.write(new BufferedImage(2160, 1620, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The pick result carries the file's URI as its data, and the chat answers by starting
        // ImagePreview with its request code.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult preview = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ImagePreview.REQUEST_CODE, preview.requestCode);
        ImagePreview previewScreen = start(ImagePreview.class, preview.intent);
        Bitmap shown = ((BitmapDrawable) ((ImageView) previewScreen.findViewById(R.id.showimg)).getDrawable()).getBitmap();
        // The assertion message is the shown width, so a failure prints it.
        assertTrue(String.valueOf(shown.getWidth()), shown.getWidth() <= ImagePreview.IMAGE_MAX_WIDTH);
        previewScreen.findViewById(R.id.actionbar_rightView).performClick();
        assertTrue(previewScreen.isFinishing());
        // The preview's result code and intent are relayed as the system would, which is what
        // makes the chat send the picture.
        shadowOf(chat).receiveResult(preview.intent, shadowOf(previewScreen).getResultCode(),
                shadowOf(previewScreen).getResultIntent());

        // The sent message's content is the uploaded picture's URL on the local host, not a file
        // path.
        idleUntil(lastIs(bobSide, 1));
        String url = bobSide.getLastestMessage().getContent();
        assertTrue(url, url.startsWith("http://127.0.0.1"));
        assertTrue(fetch(url).length > 0);

        // Bob sends a picture made from bob.jpg; Ann's side has to download it before the state
        // becomes success.
        bobSide.getMessageSender().sendMessage(
                YWMessageChannel.createImageMessage(jpeg("bob.jpg").getAbsolutePath()), 10L, null);
        idleUntil(shows(chat, 2));
        final Message received = (Message) message(chat, 1);
        downloadedUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.getDownloadState() == YWMessageType.DownloadState.success;
            }
        });
        // The download is saved under the MD5 of the message content plus ".jpg", and its length
        // matches the source file.
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "bob.jpg").length(),
                new File(StorageConstant.getFilePath(), Md5Util.makeMd5Sum(received.getContent().getBytes()) + ".jpg").length());

        // Tapping the received picture opens the pager at index 1: both messages are pictures, so
        // Bob's is the second image.
        row(chat, 1).findViewById(R.id.image_item).performClick();
        Intent pager = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("pagerPosition", -1));
        ImagePagerActivity images = start(ImagePagerActivity.class, pager);
        assertNotNull(images.findViewById(R.id.image));
    }

    @Test
    public void recordedVoiceIsSentAndAPeersVoicePlays() throws Exception {
        loginRegistered("5560031", "Ann");
        YWIMCore bob = peer("5560032", "Bob");
        // Recording needs this permission, granted before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final ChattingActivity chat = openChat(bob.getLoginUserId());
        YWConversation bobSide = p2p(bob, myId());

        chat.findViewById(R.id.chat_voice_btn).performClick();
        View record = chat.findViewById(R.id.chat_record_btn);
        assertEquals(View.VISIBLE, record.getVisibility());
        // Touching down on the record button starts recording and shows the recording overlay.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.record_layout).getVisibility());
        // Robolectric's MediaRecorder writes nothing: the test writes the audio to the recorder's output file
        Field recorder = ChattingActivity.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        ShadowMediaRecorder mic = shadowOf((MediaRecorder) recorder.get(chat));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        FileOutputStream out = new FileOutputStream(mic.getOutputPath());
        // A 6-byte AMR header plus 640 zero bytes makes a 646-byte file, the length the upload
        // must keep.
        out.write("#!AMR\n".getBytes());
        out.write(new byte[640]);
        out.close();
        // Real time has to pass so the recording lasts over a second; the sent play time is 1.
        Thread.sleep(1100);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, chat.findViewById(R.id.record_layout).getVisibility());

        idleUntil(lastIs(bobSide, 2));
        Message sent = (Message) bobSide.getLastestMessage();
        assertEquals(1, sent.getPlayTime());
        assertEquals(646, fetch(sent.getContent()).length);

        // Reports 3000 ms for any data source, so Robolectric's media player has information for
        // the downloaded voice file and can play it.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        // Bob's voice message is a 300-byte file; it too must download before it can play.
        bobSide.getMessageSender().sendMessage(
                YWMessageChannel.createAudioMessage(file("bob.amr", 300).getAbsolutePath(), 3), 10L, null);
        idleUntil(shows(chat, 2));
        final Message received = (Message) message(chat, 1);
        downloadedUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.getDownloadState() == YWMessageType.DownloadState.success;
            }
        });
        assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.voice_is_play).getVisibility());
        // The first tap starts playing and hides the voice_is_play indicator.
        row(chat, 1).findViewById(R.id.voice_layout).performClick();
        idleFor(100);
        assertTrue(MediaPlayerUtils.getInstance(chat).isPlayingVoice());
        assertEquals(View.GONE, row(chat, 1).findViewById(R.id.voice_is_play).getVisibility());
        // a second tap stops it
        row(chat, 1).findViewById(R.id.voice_layout).performClick();
        idleFor(100);
        assertTrue(!MediaPlayerUtils.getInstance(chat).isPlayingVoice());
    }

    @Test
    public void longPressForwardsAMessageToAFriend() throws Exception {
        loginRegistered("5560041", "Ann");
        YWIMCore bob = peer("5560042", "Bob");
        YWIMCore carol = peer("5560043", "Carol");
        // Carol is a friend of the user, so she can be chosen as a forward target.
        befriend(carol);
        ChattingActivity chat = openChat(bob.getLoginUserId());
        p2p(bob, myId()).getMessageSender().sendMessage(YWMessageChannel.createTextMessage("pass it on"), 10L, null);
        idleUntil(shows(chat, 1));

        // A long press on a text row opens a popup with forward, copy and translate entries.
        row(chat, 0).findViewById(R.id.text_view).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.chat_forward).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        // Forwarding opens the contact chooser in forward mode.
        assertEquals(ChooseContactActivity.FORWARD_MESSAGE, next.getIntExtra("type", 0));
        ChooseContactActivity choose = start(ChooseContactActivity.class, next);
        ListView friends = (ListView) choose.findViewById(R.id.friend_list);
        // Ticks the friend row at adapter position 1, then confirms with the action-bar button.
        friends.getAdapter().getView(1, null, friends).findViewById(R.id.item).performClick();
        choose.findViewById(R.id.actionbar_rightView).performClick();
        assertTrue(choose.isFinishing());

        YWConversation carolSide = p2p(carol, myId());
        idleUntil(lastIs(carolSide, 0));
        assertEquals("pass it on", carolSide.getLastestMessage().getContent());
        // The forwarded message arrives with the user as its author, not Bob.
        assertEquals(myId(), carolSide.getLastestMessage().getAuthorUserId());
    }

    @Test
    public void longPressCopiesAndTranslatesATextAndTheRowShowsIt() throws Exception {
        loginRegistered("5560051", "Ann");
        YWIMCore bob = peer("5560052", "Bob");
        final ChattingActivity chat = openChat(bob.getLoginUserId());
        p2p(bob, myId()).getMessageSender().sendMessage(YWMessageChannel.createTextMessage("guten tag"), 10L, null);
        idleUntil(shows(chat, 1));

        row(chat, 0).findViewById(R.id.text_view).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Copy puts the message text on the system clipboard.
        popup.getContentView().findViewById(R.id.chat_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("guten tag", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(chat, 0).findViewById(R.id.text_view).performLongClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.chat_translate).performClick();
        // The translation is stored in the preferences under the message id as a string.
        final String id = message(chat, 0).getMsgId() + "";
        // Translation completes asynchronously, so the stored value is polled until it exists.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GlobalContext.getInstance().getPreferences(id) != null;
            }
        });
        assertEquals("[en] guten tag", GlobalContext.getInstance().getPreferences(id));
        // A short idle lets the row redraw so its translation view shows the stored text.
        idleFor(100);
        TextView trans = (TextView) row(chat, 0).findViewById(R.id.trans_view);
        assertEquals(View.VISIBLE, trans.getVisibility());
        assertEquals("[en] guten tag", trans.getText().toString());
    }
}
