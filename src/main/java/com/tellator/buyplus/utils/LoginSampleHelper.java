/*
 * Keeps one shared IM core and wires the app to it. initSDK_Sample must run first to start the SDK
 * with APP_KEY. initIMKit then builds the core for a user and hooks the one-to-one push, group
 * push and contact listeners onto its services, and login_Sample and loginOut_Sample drive the
 * session. One-to-one pushes of sub-type 66 with a transparent custom body are parsed and stored
 * in the local database under thread keys of the form "mi:" plus a peer id; other pushes only
 * raise notifications through IMNotification. The listeners and helpers all read the one mIMKit
 * field and check it for null before using the core.
 */
package com.tellator.buyplus.utils;

import android.app.Application;
import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.alibaba.mobileim.IYWLoginService;
import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactOperateNotifyListener;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.utility.AccountInfoTools;
import com.alibaba.wxlib.util.SysUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.MiChatActivity;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.db.BaseMessageContent;
import com.tellator.buyplus.db.DBService;
import com.tellator.buyplus.db.DabooMessage;
import com.tellator.buyplus.db.FileMessageContent;
import com.tellator.buyplus.db.PrivateChatMessageUtils;
import com.tellator.buyplus.fragment.ConversionFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginSampleHelper {
    /**
     * Built when the class loads, so getInstance never returns null and every caller shares the
     * fields below.
     */
    private static LoginSampleHelper sInstance = new LoginSampleHelper();

    /**
     * Shared DBService used only by the read-receipt branch of the one-to-one listener; the other
     * branches build a fresh DBService for each query or insert.
     */
    private DBService dbService = new DBService();

    public static LoginSampleHelper getInstance() {
        return sInstance;
    }

    /**
     * Passed to YWAPI.init and to every contact and conversation lookup in this class. It is a
     * non-final public static, so it needs its final value before initSDK_Sample runs, or lookups
     * will use a different key than the SDK was started with.
     */
    public static String APP_KEY = "YOUR_APP_KEY";

    // IM 核心对象
    private YWIMCore mIMKit;
    /**
     * Handed out by reference from getTribeInviteMessages, so any callers that fill it share this
     * one list through the singleton.
     */
    private List<Map<YWTribe, YWTribeMember>> mTribeInviteMessages = new ArrayList<Map<YWTribe, YWTribeMember>>();

    public YWIMCore getIMKit() {
        return mIMKit;
    }

    /**
     * Only swaps the field: unlike initIMKit it registers no push or contact listeners on the new
     * core.
     */
    public void setIMKit(YWIMCore imkit) {
        mIMKit = imkit;
    }

    /**
     * The core is assigned before the two add calls because both read mIMKit and do nothing while
     * it is null. Calling this again replaces the core and registers the same listener objects on
     * the new core's services.
     */
    public void initIMKit(String userId, String appKey) {
        mIMKit = YWAPI.createIMCore(userId, appKey);
        addPushMessageListener();
        /**
         * 添加联系人信息操作监听
         */
        addContactListeners();

    }


    /**
     * Starts idle and changes only through setAutoLoginState; nothing in this class updates it
     * from login results.
     */
    private YWLoginState mAutoLoginState = YWLoginState.idle;



    public YWLoginState getAutoLoginState() {
        return mAutoLoginState;
    }

    public void setAutoLoginState(YWLoginState ywLoginState) {
        this.mAutoLoginState = ywLoginState;
    }

    private Application mApp;

    /**
     * Saves the application and starts the SDK; this has to come before initIMKit, since the core
     * is created through the same YWAPI.
     */
    public void initSDK_Sample(Application app) {
        mApp = app;
        YWAPI.init(mApp, APP_KEY);
        addSmilyMeanings();
        addShortCuts();
        addSmily();
    }

    private static void addSmilyMeanings() {
    }

    private static void addShortCuts() {
    }

    private static void addSmily() {
    }


    /**
     * A single instance is kept so that removeContactListeners can find the very object that
     * addContactListeners registered.
     */
    private IYWContactOperateNotifyListener mContactOperateNotifyListener = new ContactOperateNotifyListenerImpl();

    /**
     * Inner class, so each callback reads the singleton's current mIMKit rather than the core that
     * existed at registration.
     */
    class ContactOperateNotifyListenerImpl implements IYWContactOperateNotifyListener {

        @Override
        public void onVerifyAddRequest(IYWContact fromContact, String message) {
            Log.e("aaa", "请求");

            // The name falls back in steps: empty, then the contact's show name, then the profile
            // show name if the contact service has a profile for that id. For example, a contact
            // showing "Bob" whose profile says "Robert" yields "Robert".
            String userName = "";
            if (null != fromContact && fromContact.getShowName() != null) {
                userName = fromContact.getShowName();
            }
            if (mIMKit != null) {
                if (fromContact != null && mIMKit.getContactService() != null
                        && mIMKit.getContactService().getContactProfileInfo(fromContact.getUserId(), APP_KEY) != null) {
                    userName = mIMKit.getContactService().getContactProfileInfo(fromContact.getUserId(), APP_KEY).getShowName();
                }
            }
            IMNotification.getInstance().showNotificationForAddFriend(userName);

        }

        @Override
        public void onAcceptVerifyRequest(IYWContact contact) {
            Log.e("aaa", "接受");
            if (mIMKit != null) {
                // Reuses the peer's conversation or creates one, then puts a local system message
                // with the verify_friend_request text into it; if both lookups give null, nothing
                // is added.
                YWConversation conversation = mIMKit.getConversationService()
                        .getConversationByUserId(contact.getUserId(), APP_KEY);
                if (conversation == null) {
                    conversation = mIMKit.getConversationService()
                            .getConversationCreater().createConversationIfNotExist(contact);
                }
                if(conversation!=null) {
                    YWMessage message = YWMessageChannel
                            .createLocalSystemMessage(GlobalContext.getInstance().getResources().getString(R.string.verify_friend_request));
                    // The callback is null, so the result of the send is not observed here.
                    conversation.getMessageSender()
                            .sendMessage(message, 10L, null);
                }

            }
        }

        @Override
        public void onDenyVerifyRequest(IYWContact contact) {

        }

        @Override
        public void onSyncAddOKNotify(IYWContact contact) {

        }

        @Override
        public void onDeleteOKNotify(IYWContact contact) {

        }

        @Override
        public void onNotifyAddOK(IYWContact contact) {
            Log.e("aaa", "添加");
        }
    }

    /**
     * 添加联系人信息操作监听
     */
    private void addContactListeners() {
        // Removing first means a repeated initIMKit does not register the same listener twice on
        // one contact service.
        removeContactListeners();
        if (mIMKit != null && mContactOperateNotifyListener != null) {
            mIMKit.getContactService().addContactOperateNotifyListener(mContactOperateNotifyListener);
        }
    }

    private void removeContactListeners() {
        if (mIMKit != null && mContactOperateNotifyListener != null) {
            mIMKit.getContactService().removeContactOperateNotifyListener(mContactOperateNotifyListener);
        }
    }

    /**
     * 登录IM
     *
     * @param userId 用户ID
     * @param pwd    密码
     */
    public void login_Sample(final String userId, final String pwd,final IWxCallback callback) {
        // With no core this does nothing, and the callback is then never invoked, so callers
        // waiting on it get no answer.
        if (mIMKit != null) {
            SysUtil.setCnTaobaoInit(true);
            YWLoginParam loginParam = YWLoginParam.createLoginParam(userId, pwd);
            IYWLoginService mLoginService = mIMKit.getLoginService();
            mLoginService.login(loginParam, callback);
        }
    }


    /**
     * 注册消息通知
     */
    private IYWP2PPushListener mP2PListener = new IYWP2PPushListener() {
        // getInstance() returns this same singleton, so getInstance().getIMKit() and mIMKit read
        // the same field throughout this method.
        @Override
        public void onPushMessage(final IYWContact contact, final List<YWMessage> messages) {
            // Sub-type 66 takes the custom path. A system-account or plain message met while no
            // core is set falls through to the final break and drops the rest of this batch.
            // Every other handled message goes on to the next one.
            for (final YWMessage message : messages) {
                if (message.getSubType() == 66) {
                    // System-account messages only raise a notification titled with
                    // office_helper_text, and only when they are not from the logged-in user;
                    // nothing is stored for them.
                    if (ConversionFragment.SYSTEM_ACCOUNT.equals(message.getAuthorUserId())) {
                        final String name = GlobalContext.getInstance().getResources().getString(R.string.office_helper_text);
                        if (getInstance().getIMKit() != null) {
                            final String selfId = getInstance().getIMKit().getLoginUserId();
                            if (!message.getAuthorUserId().equals(selfId)) {
                                IMNotification.getInstance().showNotificationForMessage(message, name);
                            }
                            continue;
                        }
                    } else {
                        // Only custom bodies whose transparent flag is 1 are parsed; any other
                        // body is skipped without ending the batch.
                        if (!(message.getMessageBody() instanceof YWCustomMessageBody)) {
                            continue;
                        }
                        final YWCustomMessageBody ywCustomMessageBody = (YWCustomMessageBody) message.getMessageBody();
                        if (ywCustomMessageBody.getTransparentFlag() != 1) {
                            continue;
                        }
                        final String content = ywCustomMessageBody.getContent();
                        if (getInstance().getIMKit() != null) {
                            final String selfId = getInstance().getIMKit().getLoginUserId();
                            PrivateChatMessageUtils comingMsg = new PrivateChatMessageUtils(content);
                            // Before the message itself is stored, a read hint message
                            // (michat_hin, type "groupchathint", fresh UUID as id) is inserted if
                            // no thread exists yet, so a new thread opens with the hint. The peer
                            // is the short id of the conversation for one's own messages and the
                            // author otherwise; an author "u1" gives thread key "mi:u1".
                            if (message.getAuthorUserId().equals(selfId)) {
                                if (!TextUtils.isEmpty(message.getConversationId())) {
                                    boolean isHadThread = new DBService().queryThreadIsExit("mi:" + AccountInfoTools.getShortUserID(message.getConversationId()));
                                    if (!isHadThread) {
                                        final DabooMessage chat = new DabooMessage("SELF",
                                                AccountInfoTools.getShortUserID(message.getConversationId()),
                                                "mi:" + AccountInfoTools.getShortUserID(message.getConversationId()),
                                                new BaseMessageContent(GlobalContext.getInstance().getResources().getString(R.string.michat_hin)),
                                                "groupchathint", message.getTimeInMillisecond(), DabooMessage.MESSAGE_TYPE_QUEUED, WXUtil.getUUID() + "");
                                        chat.setRead(true);
                                        new DBService().inserMessage(chat);
                                    }
                                }
                            } else {
                                if (!TextUtils.isEmpty(message.getAuthorUserId())) {
                                    boolean isHadThread = new DBService().queryThreadIsExit("mi:" + message.getAuthorUserId());
                                    if (!isHadThread) {
                                        final DabooMessage chat = new DabooMessage("SELF",
                                                message.getAuthorUserId(),
                                                "mi:" + message.getAuthorUserId(),
                                                new BaseMessageContent(GlobalContext.getInstance().getResources().getString(R.string.michat_hin)),
                                                "groupchathint", message.getTimeInMillisecond(), DabooMessage.MESSAGE_TYPE_QUEUED, WXUtil.getUUID() + "");
                                        chat.setRead(true);
                                        new DBService().inserMessage(chat);
                                    }
                                }

                            }
                            // Type "1" stores the text content. Own messages go in as "SELF" to
                            // the peer and already read; incoming ones go in as author to self,
                            // unread, and raise a private-chat notification. The SDK message id
                            // becomes the stored id, unlike the hint, which gets a UUID.
                            if ("1".equals(comingMsg.getMsgType())) {
                                if (message.getAuthorUserId().equals(selfId)) {
                                    if (!TextUtils.isEmpty(message.getConversationId())) {


                                        DabooMessage dabooMessage = new DabooMessage("SELF",
                                                AccountInfoTools.getShortUserID(message.getConversationId()),
                                                "mi:" + AccountInfoTools.getShortUserID(message.getConversationId()),
                                                new BaseMessageContent(comingMsg.getContent()), "1",
                                                message.getTimeInMillisecond(), DabooMessage.MESSAGE_TYPE_QUEUED, message.getMsgId() + "");
                                        dabooMessage.setRead(true);
                                        new DBService().inserMessage(dabooMessage);
                                    }
                                } else {
                                    final DabooMessage dabooMessage = new DabooMessage(message.getAuthorUserId(),
                                            getInstance().getIMKit().getLoginUserId(),
                                            "mi:" + message.getAuthorUserId(),
                                            new BaseMessageContent(comingMsg.getContent()), "1",
                                            message.getTimeInMillisecond(), DabooMessage.MESSAGE_TYPE_QUEUED, message.getMsgId() + "");
                                    new DBService().inserMessage(dabooMessage);
                                    IMNotification.getInstance().showNotificationForprivateChat(message);
                                }

                            }else if("2".equals(comingMsg.getMsgType())){

                                if (message.getAuthorUserId().equals(selfId)) {
                                    if (!TextUtils.isEmpty(message.getConversationId())) {
                                        DabooMessage dabooMessage = new DabooMessage("SELF",
                                                AccountInfoTools.getShortUserID(message.getConversationId()),
                                                "mi:" + AccountInfoTools.getShortUserID(message.getConversationId()),
                                                new FileMessageContent("", comingMsg.getImgUrl(), 0), "2",
                                                message.getTimeInMillisecond(), DabooMessage.MESSAGE_TYPE_QUEUED, message.getMsgId() + "");
                                        dabooMessage.setRead(true);
                                        dabooMessage.setSmallPicStatus(DabooMessage.FILE_DOWNLOADED);
                                        new DBService().inserMessage(dabooMessage);

                                    }
                                } else {
                                    final DabooMessage dabooMessage = new DabooMessage(message.getAuthorUserId(),
                                            getInstance().getIMKit().getLoginUserId(),
                                            "mi:" + message.getAuthorUserId(),
                                            new FileMessageContent("", comingMsg.getImgUrl(), 0), "2",
                                            message.getTimeInMillisecond(), DabooMessage.MESSAGE_TYPE_QUEUED, message.getMsgId() + "");
                                    dabooMessage.setSmallPicStatus(DabooMessage.FILE_NOT_DOWNLOAD);
                                    new DBService().inserMessage(dabooMessage);
                                    IMNotification.getInstance().showNotificationForprivateChat(message);
                                }
                            }else if ("3".equals(comingMsg.getMsgType())) {
                                if (message.getAuthorUserId().equals(selfId)) {
                                    if (!TextUtils.isEmpty(message.getConversationId())) {
                                        DabooMessage dabooMessage = new DabooMessage("SELF",
                                                AccountInfoTools.getShortUserID(message.getConversationId()),
                                                "mi:" + AccountInfoTools.getShortUserID(message.getConversationId()),
                                                new FileMessageContent("", comingMsg.getVoiceUrl(), comingMsg.getaDuration()), "3",
                                                message.getTimeInMillisecond(), DabooMessage.MESSAGE_TYPE_QUEUED, message.getMsgId() + "");
                                        dabooMessage.setSmallPicStatus(DabooMessage.FILE_DOWNLOADED);
                                        // Own voice messages are marked played (1) and incoming
                                        // ones unplayed (0).
                                        dabooMessage.setVoiceIsPlay(1);
                                        dabooMessage.setRead(true);
                                        new DBService().inserMessage(dabooMessage);
                                    }
                                } else {
                                    final DabooMessage dabooMessage = new DabooMessage(message.getAuthorUserId(),
                                            getInstance().getIMKit().getLoginUserId(),
                                            "mi:" + message.getAuthorUserId(),
                                            new FileMessageContent("", comingMsg.getVoiceUrl(), comingMsg.getaDuration()), "3",
                                            message.getTimeInMillisecond(), DabooMessage.MESSAGE_TYPE_QUEUED,message.getMsgId() + "");
                                    dabooMessage.setSmallPicStatus(DabooMessage.FILE_NOT_DOWNLOAD);
                                    dabooMessage.setVoiceIsPlay(0);
                                    new DBService().inserMessage(dabooMessage);
                                    IMNotification.getInstance().showNotificationForprivateChat(message);
                                }
                            } else if ("5".equals(comingMsg.getMsgType())) {
                                if (!TextUtils.isEmpty(comingMsg.getMessagesIds())) {
                                    if (comingMsg.getMessagesIds().contains(",")) {
                                        String[] messageIds = comingMsg.getMessagesIds().split(",");
                                        for (int i = 0; i < messageIds.length; i++) {
                                            ContentValues values = new ContentValues();
                                            values.put("privateread", true);
                                            values.put("times", MiChatActivity.timeSellconed);
                                            dbService.updateMessageByMessageId(messageIds[i], values);
                                        }

                                    } else {
                                        ContentValues values = new ContentValues();
                                        values.put("privateread", true);
                                        values.put("times", MiChatActivity.timeSellconed);
                                        dbService.updateMessageByMessageId(comingMsg.getMessagesIds(), values);
                                    }

                                } else {
                                    // An empty id list leaves the loop, so the messages after this
                                    // one in the batch are not handled.
                                    break;
                                }

                            }
                            // Reached for every parsed type, including types not listed above, so
                            // the next message is processed.
                            continue;
                        }
                    }

                } else {
                    // Other sub-types resolve a name from the author name, replaced by the profile
                    // show name when one exists, with null or empty becoming "". They notify only
                    // when the author is not the logged-in user.
                    String userName = message.getAuthorUserName();
                    if (mIMKit != null) {
                        if (mIMKit.getContactService() != null
                                && mIMKit.getContactService().getContactProfileInfo(message.getAuthorUserId(), APP_KEY) != null) {
                            userName = mIMKit.getContactService().getContactProfileInfo(message.getAuthorUserId(), APP_KEY).getShowName();
                        }
                    }
                    if (getInstance().getIMKit() != null) {
                        if (TextUtils.isEmpty(userName)) {
                            userName = "";
                        }
                        final String selfId = getInstance().getIMKit().getLoginUserId();
                        if (!message.getAuthorUserId().equals(selfId)) {
                            IMNotification.getInstance().showNotificationForMessage(message, userName);
                        }
                        continue;
                    }
                }
                // 其余情况不再处理本批后续消息
                break;
            }
        }
    };

    /**
     * 群消息提示
     */
    private IYWTribePushListener mTribeListener = new IYWTribePushListener() {

        // Group pushes produce group notifications and store nothing.
        @Override
        public void onPushMessage(YWTribe tribe, List<YWMessage> messages) {
            for (YWMessage message : messages) {
                // At-message acknowledgements are skipped without ending the batch.
                if (message.isAtMsgAck()) {
                    continue;
                }
                String userName = message.getAuthorUserName();
                if (mIMKit != null) {
                    if (mIMKit.getContactService() != null
                            && mIMKit.getContactService().getContactProfileInfo(message.getAuthorUserId(), APP_KEY) != null) {
                        userName = mIMKit.getContactService().getContactProfileInfo(message.getAuthorUserId(), APP_KEY).getShowName();
                    }
                }
                // The mute setting is keyed "<own user id>_<tribe id>", for example "42_1001".
                // Every message in a batch belongs to the same tribe, so breaking here silences
                // the whole batch; with no core the check is skipped and every message notifies.
                if (mIMKit != null
                        && GlobalContext.getInstance().getMessageNotify(Session.getInstance(null).getUserId() + "_" + tribe.getTribeId())) {
                    break;
                }
                IMNotification.getInstance().showGroupNotificationForMessage(message, userName, tribe);
            }
        }
    };

    /**
     * 添加消息通知监听
     */
    private void addPushMessageListener() {
        // Each listener is removed before it is added so that a repeated initIMKit does not
        // produce duplicate notifications for one push.
        if (mIMKit != null) {
            IYWConversationService conversationService = mIMKit.getConversationService();
            conversationService.removeP2PPushListener(mP2PListener);
            conversationService.addP2PPushListener(mP2PListener);
            conversationService.removeTribePushListener(mTribeListener);
            conversationService.addTribePushListener(mTribeListener);
        }
    }


    /**
     * Sent as the what value of an empty Handler message to report the logout outcome.
     */
    public static final int LOGOUT_SUCCESS = 200;
    public static final int LOGOUT_ERROR = 201;

    /**
     * 登出IM
     */
    public void loginOut_Sample(final Handler handler) {
        // With no core there is no session to end, so success is reported at once.
        if (mIMKit == null) {
            if (handler != null)
                handler.sendEmptyMessage(LOGOUT_SUCCESS);
        } else {
            IYWLoginService mLoginService = mIMKit.getLoginService();
            // The handler receives LOGOUT_SUCCESS or LOGOUT_ERROR; progress updates are ignored.
            mLoginService.logout(new IWxCallback() {
                @Override
                public void onSuccess(Object... arg0) {
                    if (handler != null)
                        handler.sendEmptyMessage(LOGOUT_SUCCESS);
                }

                @Override
                public void onProgress(int arg0) {

                }

                @Override
                public void onError(int arg0, String arg1) {
                    if (handler != null)
                        handler.sendEmptyMessage(LOGOUT_ERROR);
                }
            });
        }
    }

    public List<Map<YWTribe, YWTribeMember>> getTribeInviteMessages() {
        return mTribeInviteMessages;
    }

    /**
     * Loads the avatar for UId through ImageLoader. The lookup tries the contact service profile
     * first, then the contact manager's WX contact. When UId is empty, there is no core, or
     * neither lookup finds the contact, an empty URI is shown with the default display options.
     */
    public void setHeadView(ImageView imageView, String UId) {
        if (TextUtils.isEmpty(UId)) {
            ImageLoader.getInstance().displayImage("", imageView, IMUtils.getDefaultDisplayImageOptions1());
            return;
        }
        if (mIMKit == null) {
            ImageLoader.getInstance().displayImage("", imageView, IMUtils.getDefaultDisplayImageOptions1());
            return;
        }
        IYWContact contact = mIMKit.getContactService().getContactProfileInfo(UId, LoginSampleHelper.APP_KEY);
        if (contact == null) {
            if (mIMKit == null || mIMKit.getContactManager() == null) {
                ImageLoader.getInstance().displayImage("", imageView, IMUtils.getDefaultDisplayImageOptions1());
                return;
            }
            contact = mIMKit.getContactManager().getWXIMContact(UId);
            if (contact == null) {
                ImageLoader.getInstance().displayImage("", imageView, IMUtils.getDefaultDisplayImageOptions1());
                return;
            } else {
                ImageLoader.getInstance().displayImage(contact.getAvatarPath(), imageView, IMUtils.getDefaultDisplayImageOptions1());
            }
        } else {
            ImageLoader.getInstance().displayImage(contact.getAvatarPath(), imageView, IMUtils.getDefaultDisplayImageOptions1());
        }
    }
}
