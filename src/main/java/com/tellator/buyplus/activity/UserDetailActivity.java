/*
 * Shows one user's profile and, depending on whether that user is the signed-in user, a known IM
 * contact or someone else, offers sending a message, adding them as a friend, or a pop-up menu to
 * edit their remark or delete them. The launching intent supplies the user as a full User object,
 * as an IM id, or as another id. A User is rendered at once by entityData. Otherwise aliUserSearch
 * may pre-fill the name and avatar from the IM contact cache before a server lookup answers on
 * mHandler. Server replies and delete results come back to mHandler as Message codes, and remark
 * edits return through onActivityResult.
 */
package com.tellator.buyplus.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.bean.User;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.ui.CircleImageView;
import com.tellator.buyplus.ui.MyDialog;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.util.List;

/**
 * 个人信息界面
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The user being shown; it is null until the intent or a SUCCESSED reply supplies it, and
     * entityData, the menu actions and the callbacks all read it.
     */
    private User entity;
    private CircleImageView user_icon;
    private TextView user_name;
    private TextView location_text;
    private View send_msg;
    private View add_friend;

    /**
     * IM id from the intent, used for the contact-cache lookup and the server search when no User
     * is passed.
     */
    private String aliUserid;
    /**
     * Second id from the intent, passed alongside aliUserid to the server search.
     */
    private String taUserid;
    private ProgressDialog progressDialog;
    /**
     * Cached IM contact found by aliUserSearch; when set, entityData treats the user as a friend
     * without scanning the cache again.
     */
    private IYWDBContact iywdbContact;

    /**
     * IM core taken from LoginSampleHelper in onCreate; every contact-service call here checks it
     * and its contact service for null first.
     */
    public YWIMCore ywimKit = null;

    private TextView suozaidi;
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    private View image_layout;

    /**
     * Request code that ties the RemarkActivity result back to onActivityResult.
     */
    private static final int REMARK = 17;
    /**
     * Broadcast actions sent after a delete or a remark change, each carrying the user's IM id in
     * the "from" extra.
     */
    public static final String DELETE_RECEIVER = "buyplus.deletefriend.receiver";
    public static final String REMARK_RECEIVER = "buyplus.remark.receiver";
    /**
     * Message codes read by mHandler: SUCCESSED and FAIL answer the user lookup, and DELETE_SUCC
     * and DELETE_FAIL answer the server-side delete.
     */
    public static final int SUCCESSED = 1;
    public static final int FAIL = 2;
    public static final int DELETE_FAIL = 304;
    public static final int DELETE_SUCC = 305;
    public static final int UPDATE_REMAKE_SUCC = 306;
    public static final int UPDATE_REMAKE_FAIL = 307;

    private TitleView titleView;

    /**
     * Anchor below which the more-menu pop-up drops down.
     */
    private View rightView;

    private View head_bar;
    private View bottom_layout;

    /**
     * Title-bar item that becomes the more icon once the user is known to be a friend.
     */
    private TextView rightText;

    /**
     * The more-menu while it is shown, or null; each dismissal path resets it, so the next click
     * builds a fresh window.
     */
    private PopupWindow mPopWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_layout);

        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);

        titleView = (TitleView) findViewById(R.id.titleView);
        super.setStatusBarCol(bottom_layout);
        initTitleView();

        ywimKit = LoginSampleHelper.getInstance().getIMKit();
        user_icon = (CircleImageView) findViewById(R.id.user_icon);
        user_name = (TextView) findViewById(R.id.user_name);
        location_text = (TextView) findViewById(R.id.location_text);
        suozaidi = (TextView) findViewById(R.id.suozaidi);

        image1 = (ImageView) findViewById(R.id.image1);
        image2 = (ImageView) findViewById(R.id.image2);
        image3 = (ImageView) findViewById(R.id.image3);
        image_layout = findViewById(R.id.image_layout);
        // Stays hidden until entityData finds friend-circle image URLs.
        image_layout.setVisibility(View.GONE);

        send_msg = findViewById(R.id.send_msg);
        add_friend = findViewById(R.id.add_friend);
        send_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GlobalContext.getInstance(), ChattingActivity.class);
                intent.putExtra("cvsType", YWConversationType.P2P.getValue());
                // before the server answers, only the cached contact's id is there
                intent.putExtra("targetId", entity != null ? entity.getAliUserid() : aliUserid);
                startActivity(intent);
                UserDetailActivity.this.finish();
            }
        });
        // Opens the friend request screen for this user's IM id and closes the profile.
        add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserDetailActivity.this, FriendValidationActivity.class);
                intent.putExtra("userId", entity.getAliUserid());
                startActivity(intent);
                UserDetailActivity.this.finish();
            }
        });

        // Picks the lookup path. A passed User renders immediately, and an IM id tries the local
        // contact cache and then asks the server. Otherwise the server search runs with the other
        // id. If none of the three is present, the screen closes.
        entity = (User) getIntent().getSerializableExtra("contact");
        aliUserid = getIntent().getStringExtra("aliUserid");
        taUserid = getIntent().getStringExtra("taUserid");
        if (entity != null || !TextUtils.isEmpty(aliUserid) || !TextUtils.isEmpty(taUserid)) {

            if (entity != null) {
                entityData();
            } else if (!TextUtils.isEmpty(aliUserid)) {
                aliUserSearch();
            } else {
                // Here aliUserid is empty, so the search relies on taUserid.
                HttpUtils.SearchFriendByAliIdorUserid(aliUserid, taUserid, mHandler);
            }

        } else {
            finish();
        }
    }

    /**
     * Handles the items of the more-menu. Any click first closes the pop-up; then remark opens
     * RemarkActivity for a result and delete asks for confirmation. The send-card item also
     * reaches here, but with no case it only closes the menu.
     */
    @Override
    public void onClick(View view) {

        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }

        switch (view.getId()) {

            case R.id.remark:
                if (entity != null) {
                    Intent intent = new Intent(this, RemarkActivity.class);
                    // RemarkActivity receives the server user id and the current display name as
                    // the old remark.
                    intent.putExtra("friendId", entity.getUserID());
                    if (entity != null) {
                        intent.putExtra("remark", entity.getNickName());
                    } else {
                        intent.putExtra("remark", "");// 原备注
                    }
                    startActivityForResult(intent, REMARK);
                }
                break;

            case R.id.delete:
                if (entity != null) {
                    // Confirmation is only offered when the IM contact service exists, because the
                    // delete later finishes through it.
                    if (ywimKit != null && ywimKit.getContactService() != null) {
                        showDialog();
                    }
                }
                break;
        }
    }

    /**
     * Asks for confirmation. On confirm, the server delete is requested with mHandler, which
     * handles its outcome under DELETE_SUCC or DELETE_FAIL.
     */
    private void showDialog() {
        final MyDialog dialog = new MyDialog(this);
        dialog.setOnButtonClick(new MyDialog.onButtonClick() {
            @Override
            public void onRequireListener() {
                dialog.dismiss();
                HttpUtils.deleteFriend(entity.getAliUserid(), mHandler);
            }

            @Override
            public void onCancelListener() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * After RemarkActivity returns OK, the new remark is saved in the IM contact service. Only on
     * success is it shown, stored in entity and broadcast under REMARK_RECEIVER; an error leaves
     * the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REMARK && resultCode == RESULT_OK) {
            final String remark = data.getStringExtra("remark");
            IWxCallback callback = new IWxCallback() {
                @Override
                public void onSuccess(Object... result) {
                    // Posted to mHandler so that the view and entity change run on the thread that
                    // owns the handler.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            user_name.setText(remark);
                            entity.setNickName(remark);
                            Intent intent = new Intent(REMARK_RECEIVER);
                            intent.putExtra("from", entity.getAliUserid());
                            GlobalContext.getInstance().sendBroadcast(intent);
                        }
                    });

                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onError(int code, String info) {
                }
            };
            if (ywimKit != null && ywimKit.getContactService() != null) {
                ywimKit.getContactService().chgContactRemark(entity.getAliUserid(),
                        LoginSampleHelper.APP_KEY, remark, callback);
            }
        }
    }

    /**
     * Receives results of the HTTP calls. SUCCESSED renders the returned User, and FAIL shows the
     * message and closes the screen. DELETE_FAIL only shows the message, while DELETE_SUCC goes on
     * to remove the contact from the IM service.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case SUCCESSED:
                    if (msg.obj != null) {
                        entity = (User) msg.obj;
                        entityData();
                    }
                    break;

                // A failed lookup closes the screen even when a cached contact was already shown.
                case FAIL:

                    if (msg.obj != null) {
                        toast((String) msg.obj);
                    }
                    finish();
                    break;

                case DELETE_FAIL:
                    if (msg.obj != null) {
                        toast((String) msg.obj);
                    }

                    break;

                case DELETE_SUCC:
                    // The server delete is done, and the local IM contact is deleted next. Only
                    // when that succeeds are DELETE_RECEIVER broadcast and the screen closed.
                    IWxCallback callback = new IWxCallback() {
                        @Override
                        public void onSuccess(Object... result) {
                            if (entity != null) {
                                Intent intent = new Intent(DELETE_RECEIVER);
                                intent.putExtra("from", entity.getAliUserid());
                                GlobalContext.getInstance().sendBroadcast(intent);
                            }
                            toast(R.string.delete_success);
                            finish();
                        }

                        @Override
                        public void onProgress(int progress) {
                        }

                        @Override
                        public void onError(int code, String info) {
                        }
                    };
                    if (ywimKit != null && ywimKit.getContactService() != null) {
                        ywimKit.getContactService().delContact(entity.getAliUserid(),
                                LoginSampleHelper.APP_KEY, callback);
                    }

                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Fills the whole screen from entity and settles friend status. When no cached contact was
     * found earlier, the IM contact cache is scanned for the user's IM id. A match marks the user
     * as a friend and, if the IM remark is non-empty, uses it as the name. Then friend-circle
     * images, avatar, region and name are shown and the action buttons are chosen.
     */
    public void entityData() {
        if (iywdbContact == null) {
            if (ywimKit != null && ywimKit.getContactService() != null) {
                List<IYWDBContact> contact = ywimKit.getContactService().getContactsFromCache();
                if (contact != null) {
                    for (int i = 0; i < contact.size(); i++) {
                        if (contact.get(i).getUserId().equals(entity.getAliUserid())) {// 判断本地好友列表内是否有该用户
                            entity.setFriend(true);
                            String name = ywimKit.getContactService()
                                    .getContactProfileInfo(entity.getAliUserid(),
                                            LoginSampleHelper.APP_KEY)
                                    .getShowName();// 得到云旺通内给设的备注
                            if (!TextUtils.isEmpty(name)) {
                                entity.setNickName(name);// 设置给entity
                            }
                            break;
                        }
                    }
                } else {
                    // With no cache list at all, the user is marked a non-friend. When the list
                    // exists but has no match, the friend flag keeps whatever value entity already
                    // had.
                    entity.setFriend(false);
                }
            }
        } else {
            // A contact found earlier by aliUserSearch is taken as proof of friendship.
            entity.setFriend(true);
            if (ywimKit != null && ywimKit.getContactService() != null) {
                String name = ywimKit.getContactService()
                        .getContactProfileInfo(entity.getAliUserid(), LoginSampleHelper.APP_KEY)
                        .getShowName();// 得到云旺通内给设的备注
                if (!TextUtils.isEmpty(name)) {
                    entity.setNickName(name);// 设置给entity
                }
            }

        }

        // Up to three comma-separated image URLs are shown. For example, "a,b,c,d" shows a, b and
        // c and ignores d, while "a" without a comma fills only the first image.
        String friendcircle = entity.getFriend_circle_list();
        if (TextUtils.isEmpty(friendcircle)) {
            image_layout.setVisibility(View.GONE);
        } else {
            image_layout.setVisibility(View.VISIBLE);
            // All three start hidden, so slots from an earlier call do not stay visible when fewer
            // URLs arrive.
            image1.setVisibility(View.GONE);
            image2.setVisibility(View.GONE);
            image3.setVisibility(View.GONE);
            if (friendcircle.contains(",")) {
                String[] urls = friendcircle.split(",");
                for (int i = 0; i < urls.length; i++) {
                    if (i == 0) {
                        image1.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(urls[0], image1,
                                IMUtils.getChatImageOptions());
                    }
                    if (i == 1) {
                        image2.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(urls[1], image2,
                                IMUtils.getChatImageOptions());
                    }
                    if (i == 2) {
                        image3.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(urls[2], image3,
                                IMUtils.getChatImageOptions());
                    }
                }
            } else {
                image1.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(friendcircle, image1,
                        IMUtils.getChatImageOptions());
            }
        }
        ImageLoader.getInstance().displayImage(entity.getHeadurl(), user_icon,
                IMUtils.getDefaultDisplayImageOptions1());
        location_text.setText(entity.getRegion());
        suozaidi.setText(entity.getRegion());
        user_name.setText(entity.getNickName());

        // Your own profile shows neither button. A friend gets send message plus the more menu,
        // and anyone else gets only add friend.
        if (entity.getAliUserid().equals(Session.getInstance(UserDetailActivity.this).getUser().getAliUserid())) {
            send_msg.setVisibility(View.GONE);
            add_friend.setVisibility(View.GONE);
        } else {
            if (entity.isFriend()) {
                send_msg.setVisibility(View.VISIBLE);
                add_friend.setVisibility(View.GONE);
                setMoreView();
            } else {
                send_msg.setVisibility(View.GONE);
                add_friend.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns the title bar's right item into the more icon, which opens the remark/delete menu.
     */
    public void setMoreView() {
        rightText.setBackgroundResource(R.drawable.icon_more);
        titleView.setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoreClick();
            }
        });
    }

    /**
     * Builds the menu view, with this activity handling clicks on its three items, and shows it
     * 150 dp wide.
     */
    private void onMoreClick() {
        View view = LayoutInflater.from(this).inflate(R.layout.information_more_pop, null);
        TextView remark = (TextView) view.findViewById(R.id.remark);
        TextView sendCard = (TextView) view.findViewById(R.id.send_card);
        TextView delete = (TextView) view.findViewById(R.id.delete);
        remark.setOnClickListener(this);
        sendCard.setOnClickListener(this);
        delete.setOnClickListener(this);
        int width = IMUtils.dip2px(this, 150);
        popWindow(view, width);
    }

    /**
     * 包装一个新窗口
     * 
     * @param popView 显示在窗口的view
     * @param popWidth popWindow的宽度
     */
    private void popWindow(View popView, final int popWidth) {

        popView.setFocusableInTouchMode(true);
        popView.setFocusable(true);

        // An existing window keeps its old content; the passed view is only attached when a new
        // window is made.
        if (mPopWindow == null) {// 生成一个新的窗口，并把布局填充上去
            mPopWindow = new PopupWindow(popView, popWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A transparent background together with outside touch lets a tap outside the menu dismiss
        // it.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);
        // Clearing the field on dismiss lets the next menu click build a new window.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPopWindow = null;
            }
        });
        mPopWindow.update();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int apopwidth = mPopWindow.getWidth();
        // Drops below rightView, shifted 12 dp to the right.
        mPopWindow.showAsDropDown(rightView, IMUtils.dip2px(this, 12), 0);
        // The menu key closes the menu and is consumed; other keys pass through.
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MENU:
                            if (mPopWindow != null) {
                                mPopWindow.dismiss();
                                mPopWindow = null;
                            }
                            return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Shows a cached IM contact at once if the id matches one, then asks the server in every case,
     * and a SUCCESSED reply re-renders everything via entityData. A cached contact is treated as a
     * friend, so send message shows unless it is the signed-in user.
     */
    public void aliUserSearch() {
        if (ywimKit != null && ywimKit.getContactService() != null) {
            List<IYWDBContact> contact = ywimKit.getContactService().getContactsFromCache();
            if (contact != null) {
                for (int i = 0; i < contact.size(); i++) {
                    if (contact.get(i).getUserId().equals(aliUserid)) {
                        iywdbContact = contact.get(i);
                        break;
                    }
                }
            }
        }

        if (iywdbContact != null) {
            user_name.setText(iywdbContact.getShowName());
            ImageLoader.getInstance().displayImage(iywdbContact.getAvatarPath(), user_icon,
                    IMUtils.getDefaultDisplayImageOptions1());
            if (iywdbContact.getUserId().equals(Session.getInstance(this).getUser().getAliUserid())) {
                send_msg.setVisibility(View.GONE);
                add_friend.setVisibility(View.GONE);
            } else {
                send_msg.setVisibility(View.VISIBLE);
                add_friend.setVisibility(View.GONE);
            }
        }
        HttpUtils.SearchFriendByAliIdorUserid(aliUserid, taUserid, mHandler);
    }

    /**
     * Sets the title and makes the left item close the screen. It also stores the right-side views
     * that setMoreView and popWindow use later, so it must run before them.
     */
    private void initTitleView() {
        titleView.setTitle(getResources().getString(R.string.detail_info));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightText = (TextView) findViewById(R.id.actionbar_rightText);
        rightView = findViewById(R.id.actionbar_rightView);
    }
}
