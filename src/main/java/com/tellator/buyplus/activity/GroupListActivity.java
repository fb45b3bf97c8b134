/*
 * Lists the IM groups (tribes) the user belongs to and opens a group chat when a row is tapped.
 * initView fills GroupListAdapter first from the tribe service's local list, then from a server
 * fetch whose result replaces it. A tribe-change listener re-reads the local list when the user
 * quits or is removed, or when a group is destroyed, and posts the update through handler;
 * onDestroy unregisters it. When the IM kit or its tribe service is null, all loading and
 * registration is skipped.
 */
package com.tellator.buyplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.GroupListAdapter;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.util.List;

/**
 * 群聊列表
 *
 */
public class GroupListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private ListView listView;
	private GroupListAdapter groupListAdapter;
	/**
	 * Created during field initialization on the UI thread, so Runnables posted from the tribe
	 * listener run there.
	 */
	private Handler handler = new Handler();
	private YWIMCore ywimKit;
	private IYWTribeChangeListener mTribeChangedListener;
	public static String EXTRAS_LOGIN_NAME = "login_name";
	private TitleView titleView;
	private View bottom_layout, head_bar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_list_layout);
		bottom_layout = findViewById(R.id.boom_view);
		head_bar = findViewById(R.id.head_bar);
		titleView = (TitleView) findViewById(R.id.titleView);
		super.setStatusBarCol(bottom_layout);
		ywimKit = LoginSampleHelper.getInstance().getIMKit();
		initTitleView();
		initView();
	}
	
	private void initView(){
		listView = (ListView) findViewById(R.id.hot_chat);
		groupListAdapter = new GroupListAdapter(GroupListActivity.this);
		listView.setAdapter(groupListAdapter);
		listView.setOnItemClickListener(this);
		if(ywimKit!=null && ywimKit.getTribeService()!=null){
			List<YWTribe> list = ywimKit.getTribeService().getAllTribes();
			// A null local list leaves the adapter untouched until the server reply arrives.
			if(list != null){
				groupListAdapter.setGroupList(list);
				groupListAdapter.notifyDataSetChanged();
			}
			
	        ywimKit.getTribeService().getAllTribesFromServer(new IWxCallback() {

	            @Override
	            public void onSuccess(Object... result) {
	            	// result[0] is cast to the tribe list, and this server list overwrites the
	            	// local one shown above.
	            	List<YWTribe> list = (List<YWTribe>)result[0];
	            	groupListAdapter.setGroupList(list);
	            	groupListAdapter.notifyDataSetChanged();
	            }
	            
	            @Override
	            public void onError(int code, String info) {
	            }

				@Override
				public void onProgress(int progress) {
				}
	        });
	        
	        // The listener is registered only inside the null check, which is why onDestroy checks
	        // mTribeChangedListener before removing it.
	        initTribeChangedListener();
		}
	}
	
	/**
	 * 初始化标题
	 */
	private void initTitleView(){
		titleView.setTitle(getResources().getString(R.string.qun_list_text));
		titleView.setLeftClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 当前用户被移除/退群/群解散的监听
	 */
	private void initTribeChangedListener(){
		mTribeChangedListener = new IYWTribeChangeListener(){
            @Override
            public void onInvite(YWTribe tribe, YWTribeMember invitedUser) {
            }

            @Override
            public void onUserJoin(YWTribe tribe, YWTribeMember user) {
            }

            @Override
            public void onUserQuit(YWTribe tribe, YWTribeMember user) {
            	// Re-reads the whole local list instead of removing the one tribe, so the adapter
            	// shows whatever the service now holds; the removed and destroyed handlers below
            	// do the same.
            	handler.post(new Runnable() {
					@Override
					public void run() {
		            	List<YWTribe> list = ywimKit.getTribeService().getAllTribes();
		            	if(list != null){
		            		groupListAdapter.setGroupList(list);
		            		groupListAdapter.notifyDataSetChanged();
		            	}
					}
				});
            }

            @Override
            public void onUserRemoved(YWTribe tribe, YWTribeMember operator) {
            	handler.post(new Runnable() {
					@Override
					public void run() {
		            	List<YWTribe> list = ywimKit.getTribeService().getAllTribes();
		            	if(list != null){
		            		groupListAdapter.setGroupList(list);
		            		groupListAdapter.notifyDataSetChanged();
		            	}
					}
				});
            }

            @Override
            public void onTribeDestroyed(YWTribe tribe) {
            	handler.post(new Runnable() {
					@Override
					public void run() {
		            	List<YWTribe> list = ywimKit.getTribeService().getAllTribes();
		            	if(list != null){
		            		groupListAdapter.setGroupList(list);
		            		groupListAdapter.notifyDataSetChanged();
		            	}
					}
				});
            }

            // Info, manager and role changes leave the list as it is; only the three membership
            // events above rebuild it.
            @Override
            public void onTribeInfoUpdated(YWTribe tribe) {
            }

            @Override
            public void onTribeManagerChanged(YWTribe tribe, YWTribeMember user) {
            }

            @Override
            public void onTribeRoleChanged(YWTribe tribe, YWTribeMember user) {
            }
        };
        
        ywimKit.getTribeService().addTribeListener(mTribeChangedListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 打开群聊会话
        Intent intent = new Intent(GlobalContext.getInstance(), ChattingActivity.class);
        // Opens ChattingActivity in tribe mode: cvsType carries the Tribe type's value and tribeId
        // the tapped row's id, so position 2 passes the third tribe's id.
        intent.putExtra("cvsType", YWConversationType.Tribe.getValue());
        intent.putExtra("tribeId",groupListAdapter.getItem(position).getTribeId());
        startActivity(intent);
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        //移除群信息变更的监听
        if(mTribeChangedListener != null && ywimKit != null && ywimKit.getTribeService() != null){
        	ywimKit.getTribeService().removeTribeListener(mTribeChangedListener);
        }
    }
}
