/*
 * Shows one IM tribe's member grid with its name, a notification toggle, a button opening
 * MyCodeActivity and a leave button, and keeps the grid in step with tribe events. onCreate reads
 * the tribe id from the intent, looks up the current user's role and the tribe name, and builds
 * the views. It then registers a tribe listener and a profile listener, and both end in
 * refreshAdapter. Members load from the local cache first, then from the server, and each result
 * replaces mList with the members followed by one or two null action cells, depending on the role.
 * The grid click handler maps the trailing positions to invite or delete mode, and onDestroy
 * unregisters both listeners.
 */
package com.tellator.buyplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeRole;
import com.alibaba.mobileim.gingko.presenter.contact.IContactProfileUpdateListener;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;
import com.alibaba.mobileim.tribe.IYWTribeService;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.GridImageAdapter;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupMemberActivity extends BaseActivity {
    /**
     * Message codes handled by handler: OPERA_SUCCESS makes the adapter redraw, and OPERA_FAIL
     * shows the member_error toast.
     */
    private static final int OPERA_SUCCESS = 100;
    private static final int OPERA_FAIL = 101;
    private GridView gridView;
    /**
     * Tribe id from the GROUP_ID extra; 0 means the extra was missing, and onCreate then finishes
     * at once.
     */
    private long groupId = 0;
    /**
     * Members shown in the grid, followed by trailing null action cells; this is also the list
     * handed to the adapter and to the invite screen.
     */
    private List<YWTribeMember> mList = new ArrayList<YWTribeMember>();
    private GridImageAdapter mAdapter;
    /**
     * Intent extra key under which callers pass the tribe id as a long.
     */
    public static String GROUP_ID = "group_id";
    private IYWTribeChangeListener mTribeChangedListener;
    private IYWTribeService tribeService;
    /**
     * Current user's role in this tribe; a host gets two trailing action cells and everyone else
     * gets one, and grid clicks are mapped to match.
     */
    private YWTribeRole groupRole;
    private String groupName = "";
    private IContactProfileUpdateListener iContactProfileUpdateListener;

    private TextView exit_button;
    private TextView nickname_tv;

    private CheckBox radioButton4;

    private YWIMCore ywimCore;
    private View gc_code;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_layout);
        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);
        titleView = (TitleView) findViewById(R.id.titleView);
        super.setStatusBarCol(bottom_layout);
        ywimCore = LoginSampleHelper.getInstance().getIMKit();
        tribeService = ywimCore.getTribeService();
        // A missing id reads as 0, so the screen closes before any tribe lookup or listener
        // registration; onDestroy's null checks cover this early exit.
        groupId = getIntent().getLongExtra(GROUP_ID, 0);
        if (groupId == 0) {
            finish();
            return;
        }
        gc_code = findViewById(R.id.gc_code);
        gc_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inten = new Intent(GroupMemberActivity.this,
                        MyCodeActivity.class);
                inten.putExtra("type", "2");
                // MyCodeActivity receives the tribe id as a string, so id 12345 is sent as
                // "12345".
                inten.putExtra("data", groupId + "");
                startActivity(inten);
            }
        });
        // Role and name come from the locally known tribe and must be set before initTitleView and
        // initView, which read them for the title, the adapter and the name label.
        groupRole = tribeService.getTribe(groupId).getTribeRole();
        groupName = tribeService.getTribe(groupId).getTribeName();
        initTitleView();
        initView();
        initTribeChangedListener();
        // Any per-contact profile update pushes mList to the adapter again so changed names or
        // avatars show; the listener is removed in onDestroy.
        iContactProfileUpdateListener =
                new IContactProfileUpdateListener() {
                    @Override
                    public void onProfileUpdate(String s, String s1) {
                        refreshAdapter();
                    }
                    @Override
                    public void onProfileUpdate() {
                    }
                };
        if (ywimCore != null && ywimCore.getContactService() != null) {
            ywimCore.getContactService().addProfileUpdateListener(iContactProfileUpdateListener);
        }

    }


    /**
     * Registers one listener for tribe events, and only events whose tribe id equals groupId
     * change this screen. Invites and info, manager and role changes are ignored here.
     */
    private void initTribeChangedListener() {
        mTribeChangedListener = new IYWTribeChangeListener() {
            @Override
            public void onInvite(YWTribe ywTribe, YWTribeMember ywTribeMember) {

            }

            @Override
            public void onUserJoin(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                if (ywTribe.getTribeId() == groupId) {
                    // Inserted at index 0 so the trailing null action cells stay last.
                    mList.add(0, ywTribeMember);
                    refreshAdapter();
                }
            }

            @Override
            public void onUserQuit(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                // If this user left, that tribe's system messages are cleared and the screen
                // closes. If someone else left, they are only dropped from the grid. Other tribes
                // are ignored.
                if (ywTribe.getTribeId() != groupId) {
                    return;
                }
                // Compares against the logged-in IM user id to tell our own exit or removal apart
                // from someone else's.
                if (ywTribeMember.getUserId().equals(LoginSampleHelper.getInstance().getIMKit().getLoginUserId())) {
                    tribeService.clearTribeSystemMessages(ywTribe.getTribeId());
                    finish();
                } else {
                    // Removes the entry equal to the given member object; nothing changes if none
                    // matches.
                    mList.remove(ywTribeMember);
                    refreshAdapter();
                }

            }

            @Override
            public void onUserRemoved(YWTribe ywTribe, YWTribeMember ywTribeMember) {
                // handled like leaving
                onUserQuit(ywTribe, ywTribeMember);
            }

            @Override
            public void onTribeDestroyed(YWTribe ywTribe) {
                // A destroyed tribe closes the screen after its system messages are cleared, the
                // same way our own leaving does.
                if (ywTribe.getTribeId() == groupId) {
                    tribeService.clearTribeSystemMessages(ywTribe.getTribeId());
                    finish();
                }
            }

            @Override
            public void onTribeInfoUpdated(YWTribe ywTribe) {

            }

            @Override
            public void onTribeManagerChanged(YWTribe ywTribe, YWTribeMember ywTribeMember) {

            }

            @Override
            public void onTribeRoleChanged(YWTribe ywTribe, YWTribeMember ywTribeMember) {

            }
        };
        tribeService.addTribeListener(mTribeChangedListener);
    }

    /**
     * Binds the views, the notification toggle, the exit button and grid clicks, then starts the
     * member loads; it needs groupRole, groupName and tribeService already set.
     */
    private void initView() {
        gridView = (GridView) findViewById(R.id.grid);
        mAdapter = new GridImageAdapter(GroupMemberActivity.this, groupRole, groupId, tribeService);
        exit_button = (TextView) findViewById(R.id.exit_button);
        nickname_tv = (TextView) findViewById(R.id.nickname_tv);
        radioButton4 = (CheckBox) findViewById(R.id.radioButton4);
        // The notification setting key is the session user id, an underscore and the tribe id;
        // user u1 in tribe 42 gives u1_42.
        String jiluS = Session.getInstance(null).getUserId() + "_" + groupId;
        radioButton4.setChecked(GlobalContext.getInstance().getMessageNotify(jiluS));
        radioButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click stores the checkbox's new checked state under the same key that was
                // read above.
                GlobalContext.getInstance().setMessageNotify(
                        Session.getInstance(null).getUserId() + "_" + groupId,
                        radioButton4.isChecked());
            }
        });
        // Hosts and other members both leave through exitGroup.
        if (groupRole != null && groupRole == YWTribeRole.TRIBE_HOST) {
            // 群主
            exit_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //退群
                    exitGroup();
                }
            });
        } else {
            exit_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //退群
                    exitGroup();
                }
            });
        }
        nickname_tv.setText(groupName);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow mList's layout. For a host with 5 members the grid has 7 cells:
                // 0 to 4 open a member, 5 invites and 6 toggles delete mode. A non-host with 5
                // members has 6 cells, and cell 5 invites.
                if (groupRole != null && groupRole.type == YWTribeRole.TRIBE_HOST.type) {
                    //群主
                    if (position == mAdapter.getCount() - 2) {
                        Intent intent = new Intent(GroupMemberActivity.this, ChooseContactActivity.class);
                        intent.putExtra("type", ChooseContactActivity.INVITE_MEMBER_GROUP);
                        // The member list is sent as it is, trailing null cells included, together
                        // with the tribe id.
                        intent.putExtra("member", (Serializable) mList);
                        intent.putExtra("tribeId", groupId);
                        startActivity(intent);
                        return;
                    } else if (position == mAdapter.getCount() - 1) {
                        // Switches the adapter's delete state and redraws so the cells show it.
                        mAdapter.setDelete();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        String aliUserid = mAdapter.getItem(position).getUserId();
                        Intent intent = new Intent(GroupMemberActivity.this, UserDetailActivity.class);
                        intent.putExtra("aliUserid", aliUserid);
                        startActivity(intent);
                        // Opening a member's details also closes this screen.
                        finish();
                    }
                } else {
                    //群成员
                    if (position == mAdapter.getCount() - 1) {
                        Intent intent = new Intent(GroupMemberActivity.this, ChooseContactActivity.class);
                        intent.putExtra("type", ChooseContactActivity.INVITE_MEMBER_GROUP);
                        intent.putExtra("member", (Serializable) mList);
                        intent.putExtra("tribeId", groupId);
                        startActivity(intent);
                        return;
                    } else {
                        String aliUserid = mAdapter.getItem(position).getUserId();
                        Intent intent = new Intent(GroupMemberActivity.this, UserDetailActivity.class);
                        intent.putExtra("aliUserid", aliUserid);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
        // Cached members load first and getMemberServer then reloads from the server. Both results
        // go through onSuccessGetMembers, which rebuilds the list from scratch. If the cache fails,
        // the server is still asked; if the server fails, the list stays as it was.
        tribeService.getTribeFromServer(null, groupId);
        tribeService.getMembers(new IWxCallback() {
            @Override
            public void onSuccess(Object... objects) {
                onSuccessGetMembers((List<YWTribeMember>) objects[0]);
                // Profiles are preloaded after the list is queued for display, and only then does
                // the server load start.
                doPreloadContactProfiles((List<YWTribeMember>) objects[0]);
                getMemberServer();
            }

            @Override
            public void onError(int i, String s) {
                getMemberServer();
            }

            @Override
            public void onProgress(int i) {

            }
        }, groupId);
    }

    //退群
    public void exitGroup() {
        // Leaves the tribe; on success the screen closes, and on error it stays open with no
        // message.
        tribeService.exitFromTribe(new IWxCallback() {
            @Override
            public void onSuccess(Object... objects) {
                finish();
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onProgress(int i) {

            }
        }, groupId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are unregistered so later tribe or profile events no longer reach this
        // finished screen; the null check covers onCreate's early return.
        if (mTribeChangedListener != null && tribeService != null) {
            tribeService.removeTribeListener(mTribeChangedListener);
        }
        if (ywimCore != null && ywimCore.getContactService() != null) {
            ywimCore.getContactService().removeProfileUpdateListener(iContactProfileUpdateListener);
        }
    }

    //解散群
    public void disableGroup() {
        // On success the screen closes; errors are ignored and the screen stays.
        tribeService.disbandTribe(new IWxCallback() {
            @Override
            public void onSuccess(Object... objects) {
                finish();
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onProgress(int i) {

            }
        }, groupId);
    }

    /**
     * 群联系人头像 昵称 预拉相关功能，可选
     */
    private void doPreloadContactProfiles(final List<YWTribeMember> list) {
        // Requests profiles for at most the first 100 members: 250 members ask for 100, and 30
        // members ask for all 30. The request is skipped if the IM kit or its contact service is
        // missing.
        int size = list.size();
        int countToPreload = 100;
        int countRealToPreload = Math.min(size, countToPreload);
        List<IYWContact> contactList = new ArrayList<IYWContact>();
        for (int i = 0; i < countRealToPreload; i++) {
            YWTribeMember m = list.get(i);
            // Each YWTribeMember is added directly as an IYWContact.
            contactList.add(m);
        }
        if (LoginSampleHelper.getInstance().getIMKit() != null && LoginSampleHelper.getInstance().getIMKit().getContactService() != null) {
            LoginSampleHelper.getInstance().getIMKit().getContactService().
                    getCrossContactProfileInfos(contactList);
        }
    }

    private void onSuccessGetMembers(List<YWTribeMember> list) {
        // A null list or a finishing screen leaves mList untouched.
        if (list != null && !isFinishing()) {
            final List<YWTribeMember> members = list;
            // The rebuild is posted to handler, which runs it on the UI thread the activity was
            // created on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mList.clear();
                    mList.addAll(members);
                    // Null entries are the action cells: two for a host (invite, then delete mode)
                    // and one otherwise (invite); the click handler relies on this count.
                    if (groupRole != null && groupRole.type == YWTribeRole.TRIBE_HOST.type) {
                        mList.add(null);
                        mList.add(null);
                    } else {
                        mList.add(null);
                    }
                    // refreshAdapter posts again, so setData runs after this rebuild has finished.
                    refreshAdapter();
                }
            });
        }
    }

    /**
     * Hands the current mList to the adapter on the handler's thread, and does nothing until
     * initView has created the adapter.
     */
    private void refreshAdapter() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.setData(mList);
                }

            }
        });
    }

    public void getMemberServer() {
        // Skipped when tribeService is null; a successful result replaces mList through
        // onSuccessGetMembers and then preloads profiles.
        if (tribeService != null) {
            tribeService.getMembersFromServer(new IWxCallback() {
                @Override
                public void onSuccess(Object... objects) {
                    onSuccessGetMembers((List<YWTribeMember>) objects[0]);
                    doPreloadContactProfiles((List<YWTribeMember>) objects[0]);
                }
                @Override
                public void onError(int i, String s) {

                }
                @Override
                public void onProgress(int i) {

                }
            }, groupId);
        }
    }

    /**
     * Created with the activity on the UI thread; it runs the posted list updates and handles the
     * two OPERA_ message codes.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OPERA_SUCCESS:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case OPERA_FAIL:
                    toast(R.string.member_error);
                    break;
            }
        }
    };

    private TitleView titleView;
    private View bottom_layout;
    private View head_bar;

    /**
     * The title shows the tribe name read in onCreate, and the left action closes the screen.
     */
    private void initTitleView() {
        titleView.setTitle(groupName);
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
