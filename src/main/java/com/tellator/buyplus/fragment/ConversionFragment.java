/*
 * Shows the user's IM conversations in a list backed by ConversationsAdapter and fed by the SDK
 * conversation service. onCreateView gets the conversation and contact services from
 * LoginSampleHelper's IM core and makes sure a helper conversation with SYSTEM_ACCOUNT exists. It
 * loads the list and registers listeners that redraw the list through notifyDataSetChanged;
 * onDestroy removes them. A connectivity receiver, active between onResume and onPause, drives
 * iconHandler to show or hide a no-network banner. A long press opens a popup to pin, unpin, mark
 * read or delete a conversation, and a tap opens a screen chosen by conversation type.
 */
package com.tellator.buyplus.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactCacheUpdateListener;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomConversationBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.conversation.YWTribeConversationBody;
import com.alibaba.mobileim.gingko.presenter.contact.IContactProfileUpdateListener;
import com.alibaba.mobileim.utility.AccountInfoTools;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.ChattingActivity;
import com.tellator.buyplus.activity.FriendNotifyActivity;
import com.tellator.buyplus.activity.GroupSystemNotifyActivity;
import com.tellator.buyplus.activity.HelperActivity;
import com.tellator.buyplus.bean.ConversationsAdapter;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.util.List;

public class ConversionFragment extends TabFragment implements AdapterView.OnItemClickListener{
    private static final String THIS_FILE = "ConversationsListFragment";
    /**
     * Contact id of the helper conversation: onCreateView creates that conversation, and
     * onItemClick compares against this id to open HelperActivity instead of a normal chat.
     */
    public static String SYSTEM_ACCOUNT = "system_000";

    private ConversationsAdapter mAdapter;
    IYWConversationService conversationService;
    private ListView myListView;
    private ImageView messageiv;
    private YWIMCore ywimCore;
    private View loadingContainer;
    private LinearLayout network_connection_is_unavailable;
    private LinearLayout avos_server_is_unavailable;
    private IntentFilter netStateChangeFilter;
    /**
     * Message codes for iconHandler; netStateChangeReceiver posts the two NETWORK_ codes.
     */
    private static final int NETWORK_CAN_BE_USED = 1;
    private static final int NETWORK_IS_NOT_AVAILABLE = 2;
    private static final int SERVER_CAN_BE_USED = 3;
    private static final int SERVER_IS_NOT_AVAILABLE = 4;
    private IYWContactService mContactSercive;
    private IYWContactCacheUpdateListener mContactCacheUpdateListener;
    private PopupWindow mPopWindow;


    /**
     * Turns network codes into banner visibility: code 1 hides network_connection_is_unavailable
     * and code 2 shows it.
     */
    private Handler iconHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NETWORK_CAN_BE_USED:
                    network_connection_is_unavailable.setVisibility(View.GONE);
                    break;
                case NETWORK_IS_NOT_AVAILABLE:
                    network_connection_is_unavailable.setVisibility(View.VISIBLE);
                    break;
                case SERVER_CAN_BE_USED:
                    break;
                case SERVER_IS_NOT_AVAILABLE:
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The filter is built once here and reused on every register in onResume.
        netStateChangeFilter = new IntentFilter();
        netStateChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * For each connectivity change, posts code 1 when there is an active network that reports
     * available. It posts code 2 otherwise, including when getActiveNetworkInfo returns null
     * because no network is connected.
     */
    private BroadcastReceiver netStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) arg0
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
                Message msg = new Message();
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {

                    msg.what = NETWORK_CAN_BE_USED;
                } else {
                    msg.what = NETWORK_IS_NOT_AVAILABLE;
                }
                iconHandler.sendMessage(msg);
            }

        }

    };

    /**
     * Called at the end of onCreateView. It keeps at most one cache listener registered on
     * mContactSercive, because each call removes the previous listener before adding a new one.
     */
    public void initContactChange(){
       // the listener of an earlier view goes before a new one is made
       if (null!=mContactSercive && mContactCacheUpdateListener!=null) {
          mContactSercive.removeContactCacheUpdateListener(mContactCacheUpdateListener);
       }
           // Redraws the list when the friend cache changes, so rows show updated contact data.
           mContactCacheUpdateListener=new IYWContactCacheUpdateListener() {//好友列表缓存更新监听器	
	       @Override
	       public void onFriendCacheUpdate(String currentUserid,
	         String currentAppkey) {
	        if (mAdapter != null) {
	          mAdapter.notifyDataSetChanged();
	        }
	       }
           };
       // The listener is only registered when the contact service was obtained; otherwise it is
       // created but never attached.
       if (null!=mContactSercive ) {
          mContactSercive.addContactCacheUpdateListener(mContactCacheUpdateListener);
       }
    
    }
    
    /**
     * Order matters here: the services are fetched first, the helper conversation is ensured, the
     * views and banner are set up, then the adapter is filled, and last the listeners are
     * registered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedState) {
        View v = inflater.inflate(R.layout.conversion_list_fragment,
                container, false);
        myListView = (ListView) v.findViewById(R.id.conversation_list);
        loadingContainer = v.findViewById(R.id.progressContainer);

        // If the IM core is null, the service fields are not set here, and every later call
        // guarded by a null check on them is skipped.
        ywimCore = LoginSampleHelper.getInstance().getIMKit();
        if (ywimCore != null) {
            conversationService = ywimCore
                    .getConversationService();
            mContactSercive = ywimCore.getContactService();
            if(mContactSercive!=null) {
            	mContactSercive.addProfileUpdateListener(iContactProfileUpdateListener);	
            }
        }

        if (conversationService != null) {
            // Creates the helper conversation if it does not exist yet, so it always has a row in
            // the list.
            IYWContact iywContact=YWContactFactory.createAPPContact(SYSTEM_ACCOUNT,LoginSampleHelper.APP_KEY);

            YWConversation conversation = conversationService.getConversationCreater().createConversationIfNotExist(iywContact);
            //create this conversation
            if( conversation != null ) {
                // get last message from local, if it is null, we create a simulate message to show user
                if( conversation.getLastestMessage() == null ) {
                    // A new helper conversation gets a local system message with the welcome text,
                    // so its row has content to show.
                    String welcomeMessage = getResources().getString(R.string.welcom_use_buyplus);
                    YWMessage simulateMessage = YWMessageChannel.createLocalSystemMessage(welcomeMessage);
                    conversation.getMessageSender().sendMessage(simulateMessage, 10L, null);
                }

            }
        }

        myListView.setDivider(null);

        // A long press takes the conversation at the pressed position and opens the action popup;
        // returning true stops a click from also firing.
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long arg3) {
                final YWConversation conversation = mAdapter.getItem(position);
                onMoreClick(conversation);
                return true;
            }
        });


        network_connection_is_unavailable = (LinearLayout) v
                .findViewById(R.id.network_connection_is_unavailable_ll);

        // Tapping the no-network banner opens the system Settings screen.
        network_connection_is_unavailable
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                });

        // The banner state is checked directly here because the receiver is only registered in
        // onResume and has not reported anything yet.
        ConnectivityManager manager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            network_connection_is_unavailable.setVisibility(View.GONE);
        } else {
            network_connection_is_unavailable.setVisibility(View.VISIBLE);
        }
        myListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        myListView.setItemsCanFocus(true);

        // Redirect onitemclick on item to the listview onitemclick
        myListView.setOnItemClickListener(this);

        // The adapter outlives the view: a recreated view reuses the same adapter, and the data is
        // reloaded below from getConversationList.
        if (mAdapter == null) {
            mAdapter = new ConversationsAdapter(getActivity());
        }
        myListView.setAdapter(mAdapter);

        if (conversationService != null) {
            List<YWConversation> allConversations = conversationService
                    .getConversationList();

            mAdapter.setData(allConversations);
            mAdapter.notifyDataSetChanged();
        }

        loadingContainer.setVisibility(View.GONE);
        myListView.setVisibility(View.VISIBLE);
        // The listener is removed before it is added, so recreating the view does not register it
        // twice.
        if (conversationService != null) {
            conversationService
                    .removeConversationListener(iywConversationListener);
            conversationService.addConversationListener(iywConversationListener);
        }
        initContactChange();
        return  v;
    }
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    

    /**
     * Refreshes the rows in case data changed while the fragment was paused. It registers the
     * receiver, which onPause unregisters; the two calls must stay paired, since unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("aaa", "1");
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        getActivity().registerReceiver(netStateChangeReceiver, netStateChangeFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(netStateChangeReceiver);
    }

    /**
     * Removes the three listeners added in onCreateView and initContactChange. Each is an
     * inner-class instance that refers to this fragment and its adapter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (conversationService != null) {
            conversationService
                    .removeConversationListener(iywConversationListener);
        }
        
        if(mContactCacheUpdateListener!=null&&mContactSercive!=null){
            mContactSercive.removeContactCacheUpdateListener(mContactCacheUpdateListener);
        }

        if(mContactSercive!=null&&iContactProfileUpdateListener!=null) {
        	mContactSercive.removeProfileUpdateListener(iContactProfileUpdateListener);
        }
    }

    /**
     * Only the overload that takes a user id and app key refreshes the list; the no-argument
     * callback does nothing.
     */
    IContactProfileUpdateListener iContactProfileUpdateListener = new IContactProfileUpdateListener() {

		@Override
		public void onProfileUpdate() {
		}

		@Override
		public void onProfileUpdate(String userid, String appKey) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

		}
	};

    /**
     * Any conversation update redraws the whole list through the adapter.
     */
    private IYWConversationListener iywConversationListener = new IYWConversationListener() {

        @Override
        public void onItemUpdated() {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * Builds the long-press popup. Only one of the pin and unpin entries stays visible, chosen by
     * isTop; with a null conversation both stay visible and every action does nothing.
     */
    private void onMoreClick(final YWConversation conversation) {
        View view = LayoutInflater.from(getBaseActivity()).inflate(R.layout.popup_conversion_onlong_layout, null);
        TextView ontop = (TextView)view.findViewById(R.id.ontop);
        TextView alread_read = (TextView)view.findViewById(R.id.alread_read);
        TextView delete = (TextView)view.findViewById(R.id.delete);
        TextView canceltop = (TextView)view.findViewById(R.id.canceltop);
        if(conversation != null) {
            if(conversation.isTop()) {
                ontop.setVisibility(View.GONE);
            } else {
                canceltop.setVisibility(View.GONE);
            }
        }

        canceltop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each action first dismisses the popup and clears mPopWindow, then calls the
                // conversation service.
                if (mPopWindow != null) {
                                        mPopWindow.dismiss();
                    mPopWindow = null;
                }
                if (conversationService != null  && conversation != null) {
                    conversationService.removeTopConversation(conversation);
                }
            }

        });

        ontop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopWindow != null) {
                                        mPopWindow.dismiss();
                    mPopWindow = null;
                }

                if (conversationService != null  && conversation != null) {
                    conversationService.setTopConversation(conversation);

                }
            }

        });

        alread_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopWindow != null) {
                                        mPopWindow.dismiss();
                    mPopWindow = null;
                }
                if (conversationService != null  && conversation != null) {
                    conversationService.markReaded(conversation);
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopWindow != null) {
                                        mPopWindow.dismiss();
                    mPopWindow = null;
                }
                if (conversationService != null  && conversation != null) {
                    conversationService.deleteConversation(conversation);
                }

            }
        });

        // The popup is 180 dp wide, converted to pixels for the current screen.
        int width  = IMUtils.dip2px(getBaseActivity(),180);
        popWindow(view, width);
    }
    /**
     * Shows popView centred over the list. A background drawable, here transparent color 0,
     * together with outside-touchable and focusable, lets a touch outside or the back key dismiss
     * the popup. The dismiss listener clears mPopWindow, so the next long press builds a new
     * window.
     */
    private void popWindow(View popView,int width) {
        popView.setFocusableInTouchMode(true);
        popView.setFocusable(true);
        // The window is only created when none is held; otherwise the existing window is shown
        // again.
        if (mPopWindow == null) {
            mPopWindow = new PopupWindow(popView, width,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                                mPopWindow = null;
            }
        });
        mPopWindow.update();
        mPopWindow.showAtLocation(myListView, Gravity.CENTER, 0, 0);
        // The MENU key on key-down also dismisses the popup; returning true consumes the event so
        // no menu opens behind it.
        popView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                        if (mPopWindow != null) {
                                                        mPopWindow.dismiss();
                            mPopWindow = null;
                        }
                        flag = true;
                    }
                }
                return flag;
            }
        });
    }

    /**
     * Routes a tap by conversation type. For P2P, the helper account opens HelperActivity and any
     * other account opens ChattingActivity, both with cvsType and targetId, the short user id. For
     * Tribe, ChattingActivity gets the tribe id. For Custom, the target depends on the identity
     * prefix. Other types, or unmatched prefixes, start nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        YWConversation conversation = mAdapter.getItem(position);

        YWConversationType conversationType = conversation
                .getConversationType();

        if (conversationType == YWConversationType.P2P) { // 点对点
            String helperAccount = SYSTEM_ACCOUNT;

            // The conversation id is reduced to its short user id before it is compared with
            // SYSTEM_ACCOUNT.
            if (helperAccount.equals(AccountInfoTools.getShortUserID(conversation.getConversationId()))) {
                Intent openHelperChatting = new Intent(GlobalContext
                        .getInstance(), HelperActivity.class);
                openHelperChatting.putExtra("cvsType", conversationType.getValue());
                openHelperChatting.putExtra("targetId", AccountInfoTools.getShortUserID(conversation
                        .getConversationId()));
                AccountInfoTools.getAppkeyFromUserId(conversation
                        .getConversationId());
                AccountInfoTools.getShortUserID(conversation
                        .getConversationId());
                getActivity().startActivity(openHelperChatting);
            } else {

                // 普通账号与该账号的聊天
                Intent openChatting = new Intent(GlobalContext
                        .getInstance(), ChattingActivity.class);
                openChatting.putExtra("cvsType", conversationType.getValue());
                openChatting.putExtra("targetId", AccountInfoTools.getShortUserID(conversation
                        .getConversationId()));
                AccountInfoTools.getAppkeyFromUserId(conversation
                        .getConversationId());
                AccountInfoTools.getShortUserID(conversation
                        .getConversationId());
                getActivity().startActivity(openChatting);

            }
        } else if (conversationType == YWConversationType.Tribe) { // 群聊
            // A tribe conversation's body is cast to YWTribeConversationBody to read the tribe id;
            // the chat screen receives it as tribeId instead of targetId.
            YWTribeConversationBody body = (YWTribeConversationBody) conversation
                    .getConversationBody();
            long tribeId = body.getTribe().getTribeId();
            // 点击群消息，进入群聊天页面
            Intent openGroupChatting = new Intent(GlobalContext
                    .getInstance(), ChattingActivity.class);
            openGroupChatting.putExtra("cvsType", conversationType.getValue());
            openGroupChatting.putExtra("tribeId", tribeId);
            AccountInfoTools.getAppkeyFromUserId(conversation
                    .getConversationId());
            AccountInfoTools.getShortUserID(conversation
                    .getConversationId());
            getActivity().startActivity(openGroupChatting);

        } else if (conversationType == YWConversationType.Custom) {//好友请求消息列表，群系统消息列表
            // Custom identities select the screen: the sysfrdreq prefix opens friend requests,
            // sysTribe opens group system notices, and mi: opens a chat that receives the full
            // identity as cvsId.
            YWCustomConversationBody conversationBody = (YWCustomConversationBody)conversation.getConversationBody();
            String cvsIdentify = conversationBody.getIdentity();
            if (cvsIdentify.startsWith("sysfrdreq")) {
                Intent openFriendNotify = new Intent(GlobalContext.getInstance(), FriendNotifyActivity.class);
                getActivity().startActivity(openFriendNotify);
            }else if (cvsIdentify.startsWith("sysTribe")) {
                Intent openGroupNotify = new Intent(GlobalContext.getInstance(), GroupSystemNotifyActivity.class);
                getActivity().startActivity(openGroupNotify);
            }else if(cvsIdentify.startsWith("mi:")){
                // 普通账号与该账号的聊天
                Intent openChatting = new Intent(GlobalContext
                        .getInstance(), ChattingActivity.class);
                openChatting.putExtra("cvsType", conversationType.getValue());
                openChatting.putExtra("cvsId", cvsIdentify);
                getActivity().startActivity(openChatting);

            }

        }
    }
}
