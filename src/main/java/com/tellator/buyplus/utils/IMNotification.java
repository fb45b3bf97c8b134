/*
 * Shows and clears the app's system notifications for add-friend requests, single chat messages,
 * group chat messages and private chat messages, and plays the notification sound for each. A
 * lazily created shared instance turns each incoming message into a notification built with
 * NotificationCompat.Builder and posted through NotificationManager under a fixed id. Static state
 * links the calls: the conversations being viewed mute their own notifications, lastNotifyTime
 * throttles vibration across all kinds, and nowGroupNotifiId records which conversation owns the
 * shared message slot. cancelGroupChatMessages checks nowGroupNotifiId before clearing that slot.
 * ring() keeps one MediaPlayer alive per sound.
 */
package com.tellator.buyplus.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.ChattingActivity;
import com.tellator.buyplus.activity.FriendNotifyActivity;
import com.tellator.buyplus.activity.HelperActivity;
import com.tellator.buyplus.activity.MiChatActivity;
import com.tellator.buyplus.fragment.ConversionFragment;
import com.tellator.buyplus.ui.commonet.SmileyParser;

import org.json.JSONException;
import org.json.JSONObject;

public class IMNotification {
    
    public final static String ACTION_MESSAGES = "com.openoo.im.phone.action.MESSAGES";
    
    public final static String ACTION_GROUPMESSAGES = "com.openoo.im.phone.action.GROUPMESSAGES";
    
    /**
     * Request codes keep each kind's PendingIntent distinct; single and group messages both use 4,
     * so a newer message overwrites the extras of the older one.
     */
    public final static int REQUEST_CODE_MESSAGE = 4;
    
    public final static int REQUEST_CODE_PRIVATE = 5;
    
    public final static int REQUEST_CODE_REGISTER = 1;
    
    public final static int REQUEST_CODE_ADDFRIEND = 6;
    
    public final static int REQUEST_CODE_ADDFRIENDFINISH = 7;

    /**
     * Notification ids: posting again under an id replaces what is shown, so single and group chat
     * messages share one slot (4), while private chat (2) and friend requests (6) keep their own.
     */
    public final static int REGISTER_NOTIF_ID = 1;
    
    public static final int MESSAGE_PRIVATECHAT_ID = 2;
    
    public final static int MESSAGE_NOTIF_ID = 4;
    
    public static final int GROUP_NOTIF_ID = 5;
    
    public final static int ADDFRIEND_NOTIF_ID = 6;
    
    public final static int ADDFRIENDFINISH_NOTIF_ID = 7;
    
    /**
     * Holds the last add-friend ticker; the message methods use a local of the same name instead.
     */
    private CharSequence tickerText;
    
    /**
     * Message code that MyHandler reacts to by clearing bSilence.
     */
    private static final int DELAY_CANCLE_SILENCE = 20;
    
    /**
     * Minimum gap in milliseconds since the previous notification for a new one to vibrate.
     */
    private static final long NOTIFY_PEROID = 1000;
    
    private boolean bSilence = false;
    
    /**
     * Static, so only the first instance created in the process clears notifications left over
     * from before.
     */
    private static boolean isInit = false;

    private final NotificationManager notificationManager;

    private final Context context;
    
    /**
     * Conversation behind the current message notification: group messages store the tribe id and
     * single chats store the author id, and cancelGroupChatMessages compares against it.
     */
    private static String nowGroupNotifiId = "";
    
    private static IMNotification iMNotification = null;

    /**
     * Time of the last notification of any kind, shared by all show methods for the vibrate
     * throttle; it is updated even when the vibration is skipped.
     */
    static long lastNotifyTime = 0;
    
    /**
     * Conversation the user is viewing; single and group messages from it produce no notification,
     * compared ignoring case.
     */
    private static String viewingRemoteFrom = null;
    
    /**
     * Private-chat counterpart of viewingRemoteFrom, set through the static setter and checked
     * only by showNotificationForprivateChat.
     */
    private static String miRemoteFrom = null;
    
    private NotificationCompat.Builder addFriendNotification;
    private NotificationCompat.Builder addFriendFinishNotification;
    private HandlerThread mHanlderThread;
    
    private Handler mHandler;    
    /**
     * Replaced by a fresh builder on every message notification, so any defaults left unset there
     * stay at none.
     */
    private NotificationCompat.Builder messageNotification;
    
    public IMNotification(Context aContext){
        
        this.context = aContext;
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Starts a dedicated background thread whose looper runs MyHandler.
        mHanlderThread = new HandlerThread("handerThread");
        mHanlderThread.start();
        mHandler = new MyHandler(mHanlderThread.getLooper());
       
        if(!isInit){
            cancelAll();
            isInit = true;
        };
    }
    /**
     * Creates the shared instance on the first call, bound to the application context from
     * GlobalContext.
     */
    public static IMNotification getInstance () {
        if(iMNotification ==null){
            iMNotification = new IMNotification(GlobalContext.getInstance());
        }
        return iMNotification;
    }
    public void onServiceCreate() {
    }
    
    /**
     * Runs on mHanlderThread's looper; its only effect is resetting bSilence when a
     * DELAY_CANCLE_SILENCE message arrives.
     */
    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (DELAY_CANCLE_SILENCE == msg.what) {
                bSilence = false;
            }
        }

    }
    
    public void onServiceDestroy() {
        cancelAll();
    }

    
    
    /**
     * 采用系统Notification展示加好友的回调请求
     * @param name
     */
    public void showNotificationForAddFriend(String name) {
        // The builder is reused across calls, so the vibrate default is set or cleared on each.
        if (addFriendNotification == null) {
            addFriendNotification = new NotificationCompat.Builder(context);
        }
        tickerText = context.getResources().getString(R.string.notify_friend_notification, name);
        addFriendNotification.setSmallIcon(R.drawable.ic_launcher);
        addFriendNotification.setTicker(tickerText);
        addFriendNotification
                .setWhen(System.currentTimeMillis());
        addFriendNotification.setAutoCancel(true);
        addFriendNotification.setOnlyAlertOnce(true);
        Intent notificationIntent;
        PendingIntent contentIntent;
        
        notificationIntent = new Intent(context, FriendNotifyActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent under request code 6 and creates a
        // fresh one.
        contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_ADDFRIEND,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        addFriendNotification.setContentTitle(name);
        addFriendNotification.setContentText(context.getResources().getString(R.string.notify_friend_info));
  
        addFriendNotification.setContentIntent(contentIntent);
        // Cancelling first makes the notify below a new posting, so setOnlyAlertOnce does not mute
        // the alert for a repeat request.
        notificationManager.cancel(ADDFRIEND_NOTIF_ID);
        // Within 1000 ms of the previous notification there is no vibration. Example: a request at
        // t=0 vibrates, one at t=600 ms does not and moves lastNotifyTime to 600, so a third at
        // t=1400 is silent too.
        if ((System.currentTimeMillis() - lastNotifyTime) < NOTIFY_PEROID) {
            lastNotifyTime = System.currentTimeMillis();
            addFriendNotification.setDefaults(0);
        } else {
            lastNotifyTime = System.currentTimeMillis();
            addFriendNotification.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        Notification notification;
        notification = addFriendNotification.build();
        
        notificationManager.notify(ADDFRIEND_NOTIF_ID, notification);
        // The sound comes from ring(), separate from the notification, and plays even when the
        // vibration was throttled.
        ring();
    }

    /**
     * Removes the add-friend result notification (id 7) when run.
     */
    Runnable autoCancelNotification = new Runnable() {

        @Override
        public void run() {
            cancelAddfriendFinished();
        }

    };
    
    /**
     * 取消加好友结果的系统展示
     */
    public final void cancelAddfriendFinished() {
        notificationManager.cancel(ADDFRIENDFINISH_NOTIF_ID);
    }
    
    /**
     * 取消加好友请求的系统展示
     */
    public final void cancelAddfriend() {
        notificationManager.cancel(ADDFRIEND_NOTIF_ID);
    }
    
    /**
     * True only when both ids are non-empty and equal; this match is case-sensitive, unlike the
     * viewing checks.
     */
    public boolean isNowGroupNotifi(String remoteFrom) {
        if (!TextUtils.isEmpty(remoteFrom) && !TextUtils.isEmpty(nowGroupNotifiId)
                && remoteFrom.equals(nowGroupNotifiId)) {
            return true;
        }
        return false;
    }
    
    /**
     * 群消息时，采用系统Notification进行网络消息接收提示
     * @param mgs
     * @param aSenderFrom
     * @param tribe
     */
    public void showGroupNotificationForMessage(YWMessage mgs, String aSenderFrom ,YWTribe tribe) {
    
    
        // The tribe id is read here before any null check, so the tribe must be non-null.
        if (("" + tribe.getTribeId()).equalsIgnoreCase(viewingRemoteFrom)) {
            // don't show the messages notifications to targetId who is viewing
            // the chatting
            return;
        }
        
        String msgBody = mgs.getContent();
        
        int messageType = mgs.getSubType();
        // Subtypes not listed keep the raw getContent() text; -1 drops the message without a
        // notification.
        if (messageType == 0) {
            // text
            msgBody = mgs.getMessageBody().getContent();
        } else if (messageType == 1 || messageType == 6) {
            // image
            msgBody = "[" + context.getString(R.string.menu_add_image) + "]";
        } else if (messageType == 2) {
            // voice
            msgBody = "[" + context.getString(R.string.im_voice) + "]";
        }else if (messageType == -1) {
            return;
        }
        final CharSequence tickerText;
        // Ticker reads "TribeName(sender): body" with the prefix in bold; without a tribe name it
        // is just "sender: body".
        if (tribe != null && !TextUtils.isEmpty(tribe.getTribeName())) {
            tickerText = buildTickerMessage(context,
                    tribe.getTribeName() + "(" + aSenderFrom + ")", msgBody);
        } else {
            tickerText = buildTickerMessage(context, aSenderFrom, msgBody);
        }
        SmileyParser smiley = SmileyParser.getInstance(context);
        messageNotification = new NotificationCompat.Builder(context);
        messageNotification.setSmallIcon(R.drawable.ic_launcher);
        messageNotification.setTicker(smiley.addSmileySpansForText(tickerText));
        messageNotification.setWhen(System.currentTimeMillis());
        messageNotification.setAutoCancel(true);
        Intent intent;
            intent = new Intent(context, ChattingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("cvsType", YWConversationType.Tribe.getValue());
            intent.putExtra("tribeId", tribe.getTribeId());
        // Uses the same request code and FLAG_UPDATE_CURRENT as single-chat messages, so the one
        // shown message notification opens the conversation of the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_MESSAGE,
            intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Same 1000 ms vibrate throttle, but no setDefaults(0) is needed: the builder is new, so
        // having no defaults means no vibration.
        if ((System.currentTimeMillis() - lastNotifyTime) < NOTIFY_PEROID) {
            lastNotifyTime = System.currentTimeMillis();
        } else {
            lastNotifyTime = System.currentTimeMillis();
            messageNotification.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        String content;
        if (tribe != null && !TextUtils.isEmpty(tribe.getTribeName())) {
            content = tribe.getTribeName();
        } else {
            content = aSenderFrom;
        }
        // The expanded text leaves out the tribe name, which is already the title.
        CharSequence expanded = buildTickerMessage(context,
                aSenderFrom, msgBody);
        messageNotification.setContentTitle(content);
        messageNotification.setContentText(smiley.addSmileySpansForText(expanded));
        messageNotification.setContentIntent(contentIntent);
        Notification notification;
        notification = messageNotification.build();
        // Recorded so that cancelGroupChatMessages can remove this notification when this tribe is
        // opened.
        nowGroupNotifiId = "" + tribe.getTribeId();
        notificationManager.notify(MESSAGE_NOTIF_ID, notification);
        ring();
    }
    
	/**
	 * Builds "address: body", with newlines and carriage returns turned into spaces and the
	 * address plus ": " in bold. Example: address "Ann" and body "hi\nyo" give "Ann: hi yo" with
	 * bold over the first 5 chars. A null address yields ": body", and an empty body yields "Ann:
	 * ".
	 */
	protected static CharSequence buildTickerMessage(Context context, String address, String body) {
        String displayAddress = address;

        StringBuilder buf = new StringBuilder(displayAddress == null ? ""
                : displayAddress.replace('\n', ' ').replace('\r', ' '));
        buf.append(':').append(' ');

        int offset = buf.length();
        if (!TextUtils.isEmpty(body)) {
            body = body.replace('\n', ' ').replace('\r', ' ');
            buf.append(body);
        }

        SpannableString spanText = new SpannableString(buf.toString());
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold from spreading onto text inserted at either edge
        // of the span.
        spanText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, offset,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    /**
     * 单聊消息时，采用系统Notification进行网络消息接收提示
     * @param mgs
     * @param name
     */
    public void showNotificationForMessage(final YWMessage mgs, final String name) {
        if (mgs.getAuthorUserId().equalsIgnoreCase(viewingRemoteFrom)) {
            // don't show the messages notifications to targetId who is viewing
            // the chatting
            return;
        } 
        String msgBody = mgs.getContent();
        
        int messageType = mgs.getSubType();
        if (messageType == 0) {
            // text
            msgBody = mgs.getMessageBody().getContent();
        } else if (messageType == 1) {
            // image
            msgBody = "[" + context.getString(R.string.menu_add_image) + "]";
        } else if (messageType == 2) {
            // voice
            msgBody = "[" + context.getString(R.string.im_voice) + "]";
        }else if (messageType == -1) {
            return;
        }else if (messageType == 66) {
            // custom message: only articles (msgtype 10) are shown
            try{
                JSONObject content = new JSONObject(mgs.getMessageBody().getContent());
                int msgtype = content.optInt("msgtype",0);
                if(msgtype == 10){
                    msgBody = "[" + context.getString(R.string.article_text) + "]";
                }else{
                    return;
                }
            } catch (JSONException e) {
                // Custom content that is not valid JSON is dropped rather than shown raw.
                return;
            }
        }
        
        final CharSequence tickerText;
        tickerText = buildTickerMessage(context, name, msgBody);
        SmileyParser smiley = SmileyParser.getInstance(context);
        messageNotification = new NotificationCompat.Builder(context);
        messageNotification.setSmallIcon(R.drawable.ic_launcher);
        messageNotification.setTicker(smiley.addSmileySpansForText(tickerText));
        messageNotification.setWhen(System.currentTimeMillis());
        messageNotification.setAutoCancel(true);
        Intent intent;
        // Messages from the system account open HelperActivity; all others open ChattingActivity,
        // with the same extras.
        if( ConversionFragment.SYSTEM_ACCOUNT.equals(mgs.getAuthorUserId()) ){
            intent = new Intent(context, HelperActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("cvsType", YWConversationType.P2P.getValue());
            intent.putExtra("targetId", mgs.getAuthorUserId());
        }
        else{
            intent = new Intent(context, ChattingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("cvsType", YWConversationType.P2P.getValue());
            intent.putExtra("targetId", mgs.getAuthorUserId());
        }
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_MESSAGE,
                intent , PendingIntent.FLAG_UPDATE_CURRENT);
        if ((System.currentTimeMillis() - lastNotifyTime) < NOTIFY_PEROID) {
            lastNotifyTime = System.currentTimeMillis();
        } else {
            lastNotifyTime = System.currentTimeMillis();
            messageNotification.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        messageNotification.setContentTitle(name);
        // Unlike the group variant, the content text is the body alone, because the title already
        // names the sender.
        messageNotification.setContentText(smiley.addSmileySpansForText(msgBody));
        messageNotification.setContentIntent(contentIntent);
        Notification notification;
        notification = messageNotification.build();
        // Single chats record the author id in the same slot that the group path uses.
        nowGroupNotifiId = mgs.getAuthorUserId();
        notificationManager.notify(MESSAGE_NOTIF_ID, notification);
        ring();
    }
    
    /**
     * 密聊消息时，采用系统Notification进行网络消息接收提示
     * @param mgs
     */
    public void showNotificationForprivateChat(final YWMessage mgs) {
        // Checked against miRemoteFrom, not viewingRemoteFrom, so only the open private chat mutes
        // these notifications.
        if (mgs.getAuthorUserId().equalsIgnoreCase(miRemoteFrom)) {
            // don't show the messages notifications to targetId who is viewing
            // the chatting
            return;
        } 
        // The text is a fixed resource string and the title is the app name, so the message
        // content never appears in this notification.
        String msgBody = GlobalContext.getInstance().getResources().getString(R.string.receive_privatechat_msg);
        String name = GlobalContext.getInstance().getResources().getString(R.string.app_name);
        final CharSequence tickerText;
        tickerText = buildTickerMessage(context, name, msgBody);
        messageNotification = new NotificationCompat.Builder(context);
        messageNotification.setSmallIcon(R.drawable.ic_launcher);
        messageNotification.setTicker(tickerText);
        messageNotification.setWhen(System.currentTimeMillis());
        messageNotification.setAutoCancel(true);
        Intent intent;
        intent = new Intent(context, MiChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("cvsType", YWConversationType.P2P.getValue());
        intent.putExtra("targetId", mgs.getAuthorUserId());
        // Its own request code (5) and notification id (2) mean private chat notifications neither
        // replace nor are replaced by ordinary message ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_PRIVATE,
                intent , PendingIntent.FLAG_UPDATE_CURRENT);
        if ((System.currentTimeMillis() - lastNotifyTime) < NOTIFY_PEROID) {
            lastNotifyTime = System.currentTimeMillis();
        } else {
            lastNotifyTime = System.currentTimeMillis();
            messageNotification.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        messageNotification.setContentTitle(name);
        messageNotification.setContentText(msgBody);
        messageNotification.setContentIntent(contentIntent);
        Notification notification;
        notification = messageNotification.build();
        // nowGroupNotifiId is left untouched here, so cancelGroupChatMessages never removes this
        // notification; cancelpPrivateMessages does.
        notificationManager.notify(MESSAGE_PRIVATECHAT_ID, notification);
        ring();
    }
    
    /**
     * 情景模式判断
     */
    MediaPlayer player = null;
    /**
     * Frees the player after one playback and clears the field, so the next ring() can create a
     * new one.
     */
    MediaPlayer.OnCompletionListener mediaCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer me) {
            if (null != player) {
                player.stop();
                player.release();
                player = null;
            }
        }
    };
    
    /**
     * Plays the default notification sound once. While a player still exists, further calls do
     * nothing, so overlapping notifications give a single sound. Nothing plays when the
     * notification stream volume is 0.
     */
    private void ring() {
        try {
            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (null == player) {
                player = new MediaPlayer();
                player.setDataSource(context, alert);
                player.setOnCompletionListener(mediaCompletionListener);
                player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                player.setLooping(false);
                if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                    player.prepare();
                    player.start();
                } else {
                    // never started, so the completion listener will not free it
                    player.release();
                    player = null;
                }
            }
        } catch (Exception e) {
            // Any failure during setup or playback frees the player and clears the field, so later
            // calls can try again.
            if (null != player) {
                player.stop();
                player.release();
            }
            player = null;
        }
    }
    
    /**
     * 取消网络消息接收系统展示
     */
    public final void cancelMessages() {
        notificationManager.cancel(MESSAGE_NOTIF_ID);
    }
    
    /**
     * 取消密聊系统展示
     */
    public final void cancelpPrivateMessages() {
        notificationManager.cancel(MESSAGE_PRIVATECHAT_ID);
    }
    
    /**
     * 取消单聊消息系统展示
     * @param remoteFrom
     */
    public final void cancelChatMessages(String remoteFrom) {
        // single and group chats share the untagged id 4 notification
        cancelGroupChatMessages(remoteFrom);
    }
    /**
     * 取消群聊消息接收系统展示
     * 
     */
    public final void cancelGroupChatMessages(String remoteFrom) {
        // Cancels only when remoteFrom equals nowGroupNotifiId. Group notifications use id 4.
        if (isNowGroupNotifi(remoteFrom)) {
            notificationManager.cancel(MESSAGE_NOTIF_ID);
        }
    }
    
    /**
     * 设置当前回话的对象target，用于显示消息接收提示
     * @param from
     */
    public static void setMiRemoteFrom(String from) {
        miRemoteFrom = from;
    }
    
    /**
     * Pass null when leaving a chat so its messages notify again; equalsIgnoreCase(null) returns
     * false.
     */
    public void setViewingMessageFrom(String from) {
        viewingRemoteFrom = from;
    }
    
    /**
     * Clears ids 4, 2 and 6; the add-friend result notification (id 7) is not cleared.
     */
    public final void cancelAll() {
        cancelMessages();
        cancelpPrivateMessages();
        cancelAddfriend();
    }
    
}
