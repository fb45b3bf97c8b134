/*
 * Shows friend requests held in the IM SDK's friend-request system conversation and lets the user
 * accept or refuse each one. init loads messages into mList and wraps them in a
 * FriendNotifyAdapter. It marks the conversation read and registers a message listener and a
 * contact-profile listener, both of which onDestroy removes. Adapter updates from SDK callbacks
 * are posted to mHandler, which is bound to the main looper, so they run on the UI thread. The
 * public acceptToBecomeFriend and refuseToBecomeFriend take a row's message, answer the request
 * and, on success, change the message's subtype and refresh the list.
 */
package com.tellator.buyplus.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.IYWMessageListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.gingko.presenter.contact.IContactProfileUpdateListener;
import com.alibaba.mobileim.lib.model.message.YWSystemMessage;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.FriendNotifyAdapter;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.IMNotification;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理好友请求
 * 
 */
public class FriendNotifyActivity extends BaseActivity{
	private ListView mListView;
	private TitleView titleView;
	private FriendNotifyAdapter mAdapter;
	/**
	 * Set in init and used again by the message listener and onDestroy, so init must run before
	 * either of them.
	 */
	private YWConversation mConversation;
	private IContactProfileUpdateListener iContactProfileUpdateListener;
	private YWIMCore imKit;
	private View bottom_layout;
	private View head_bar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_notify_layout);
		bottom_layout = findViewById(R.id.boom_view);
		head_bar = findViewById(R.id.head_bar);
		titleView = (TitleView) findViewById(R.id.titleView);
		super.setStatusBarCol(bottom_layout);
		initTitleView();
		init();
	}
	
	private void initTitleView(){
		titleView.setTitle(getResources().getString(R.string.new_friend));
		titleView.setLeftClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		//清除通知栏
		IMNotification.getInstance().cancelAddfriend();
	}
	
	/**
	 * Bound to the main looper, so posted Runnables touch the adapter on the UI thread whichever
	 * thread posts them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private void init(){
        imKit = LoginSampleHelper.getInstance().getIMKit();
        mListView = (ListView) findViewById(R.id.new_friend_list);
        // 好友请求系统会话
        mConversation = imKit.getConversationService().getCustomConversationByConversationId("sysfrdreq");
        //取出20条
        mList = mConversation.getMessageLoader().loadMessage(20,null);
        // mList now holds what loadMessage returned, replacing the empty list from the field
        // initializer; the adapter and refreshAdapter share this same reference.
        mAdapter = new FriendNotifyAdapter(this,mList);
        mListView.setAdapter(mAdapter);
        //设置为已读，取消标记
        imKit.getConversationService().markReaded(mConversation);
        // Registered only after mAdapter exists, because the listener's callbacks call it.
        mConversation.getMessageLoader().addMessageListener(mMessageListener);

        iContactProfileUpdateListener = new IContactProfileUpdateListener() {
            @Override
            public void onProfileUpdate() {

            }

            @Override
            public void onProfileUpdate(final String userid, final String appKey) {
                refreshAdapter();
            }
        };
        LoginSampleHelper.getInstance().getIMKit().getContactService()
                .addProfileUpdateListener(iContactProfileUpdateListener);
	}
	
	@Override
    protected void onDestroy() {
        // Relies on init having set mConversation and imKit, which are dereferenced here without
        // checks.
        super.onDestroy();
        // Pairs with addMessageListener and addProfileUpdateListener in init().
        mConversation.getMessageLoader().removeMessageListener(mMessageListener);
        imKit.getContactService().removeProfileUpdateListener(iContactProfileUpdateListener);
    }

    /**
     * Hands mList back to the adapter on the UI thread; called after a profile change and after an
     * accept or refuse succeeds.
     */
    private void refreshAdapter() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.refreshData(mList);
            }
        });
    }
	
	/**
	 * Although declared after the methods, it is initialized with the instance, before onCreate,
	 * so it is never null when init reads it; init then replaces it.
	 */
	private List<YWMessage> mList = new ArrayList<YWMessage>();
	IYWMessageListener mMessageListener = new IYWMessageListener() {
        @Override
        public void onItemUpdated() {
            // An updated item only needs a redraw, so unlike onItemComing it does not mark the
            // conversation read.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }

            });
        }

        @Override
        public void onItemComing() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A request that arrives while the screen is open is marked read at once, so
                    // it does not stay flagged as unread.
                    mAdapter.notifyDataSetChanged();
                    if (imKit != null && imKit.getConversationService() != null) {
                        imKit.getConversationService().markReaded(mConversation);
                    }
                }
            });

        }

        @Override
        public void onInputStatus(final byte status) {
        }
    };
	
    private IYWContactService getContactService() {
        return LoginSampleHelper.getInstance().getIMKit().getContactService();
    }

    /**
     * 同意加为好友
     * @param message
     */
    public void acceptToBecomeFriend(final YWMessage message){
        // The cast assumes each message in this conversation is a YWSystemMessage; any other type
        // throws ClassCastException here.
        final YWSystemMessage msg = (YWSystemMessage) message;

        if (getContactService() != null) {
            // The boolean true means accept; refuseToBecomeFriend sends false through the same
            // call.
            getContactService().ackAddContact(message.getAuthorUserId(), message.getAuthorAppkey(), true, "", new IWxCallback() {

                @Override
                public void onSuccess(Object... result) {
                    // 操作成功，修改系统消息类型为已同意
                    msg.setSubType(16);
                    // refreshAdapter only posts to the UI thread, so the redraw may run after
                    // updateContactSystemMessage below.
                    refreshAdapter();

                    getContactService().updateContactSystemMessage(msg);

                    if(imKit != null && imKit.getLoginUserId() != null){
                        // Skips the greeting when the requester is the logged-in user, so no
                        // conversation with oneself is created.
                        if(!imKit.getLoginUserId().equals(message.getAuthorUserId())){
                            YWConversation conversation = imKit.getConversationService()
                                    .getConversationByUserId(message.getAuthorUserId(), LoginSampleHelper.getInstance().APP_KEY);
                            // Uses the existing chat with the requester or creates one, then puts
                            // a local system message in it that invites the user to start
                            // chatting.
                            if(conversation == null){
                                IYWContact contact = YWContactFactory.createAPPContact(message.getAuthorUserId(), LoginSampleHelper.getInstance().APP_KEY);
                                conversation = imKit.getConversationService().getConversationCreater().createConversationIfNotExist(contact);
                            }

                            if(conversation != null){
                                YWMessage systemMessage = YWMessageChannel.createLocalSystemMessage(GlobalContext.getInstance().
                                        getResources().getString(R.string.isfriend_startchat));
                                conversation.getMessageSender().sendMessage(systemMessage, 10L, null);
                            }
                        }
                    }
                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onError(int errCode, String description) {
                    // The toast is posted to the main looper because it touches the UI.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast(R.string.service_connect_error);
                        }
                    });
                }
            });
        }
    }

    /**
     * 拒绝加为好友
     * @param message
     */
    public void refuseToBecomeFriend(YWMessage message){
        final YWSystemMessage msg = (YWSystemMessage) message;

        if (getContactService() != null) {
            getContactService().ackAddContact(message.getAuthorUserId(), message.getAuthorAppkey(), false, "", new IWxCallback() {

                @Override
                public void onSuccess(Object... result) {
                    // 操作成功，修改系统消息类型为已拒绝
                    msg.setSubType(64);
                    // Same sequence as acceptToBecomeFriend's success path, but with no follow-up
                    // conversation or greeting.
                    refreshAdapter();

                    getContactService().updateContactSystemMessage(msg);
                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onError(int errCode, String description) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast(R.string.service_connect_error);
                        }
                    });
                }
            });
        }
    }
}
