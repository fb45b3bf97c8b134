/*
 * Lets the user pick contacts from the IM contact cache, then does one of three things depending
 * on the integer "type" extra: create a chat group, invite into an existing group, or forward a
 * message. onCreate reads the extras and builds the title bar. initView then fills
 * ChooseContactAdapter with one bean per cached contact, locking those already listed in the
 * "member" extra. The title bar's right button uses the same type to call createQun, iniviteMember
 * or gotoForwardMessage; each reads the adapter's checked contacts and calls the tribe or
 * conversation service asynchronously. IM callbacks post their UI work through handler, and the
 * progress bar shown before a service call is dismissed in those callbacks or in onDestroy.
 */
package com.tellator.buyplus.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeType;
import com.alibaba.mobileim.tribe.YWTribeCreationParam;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.ChooseContactAdapter;
import com.tellator.buyplus.bean.ChooseContactBean;
import com.tellator.buyplus.ui.LessRightCharacterListView;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.ConvertUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择群成员，匹配，参与群聊
 */
public class ChooseContactActivity extends BaseActivity implements View.OnClickListener {

	public static String EXTRAS_LOGIN_NAME = "login_name";
	/**
	 * Values of the "type" intent extra; any other value, including the default 0, makes initView
	 * close the screen.
	 */
	public static final int CREATE_GROUP = 1;
	public static final int INVITE_MEMBER_GROUP = 2;
	public static final int FORWARD_MESSAGE = 3;

	private ListView listView;
	private TextView toastShow;
	private LessRightCharacterListView rightCharacterListView;
	private ChooseContactAdapter adapter;
	private TitleView titleView;
	private EditText group_name;
	private View head_view;
	private View head_bar, bottom_layout;

	private YWMessage ywMessage;

	/**
	 * Index letters shown on the side bar, with "#" first; getToTouch maps a touched letter to a
	 * list position.
	 */
	private String[] sectionLetters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z" };
	public static final String defaultPing = "#";
	private String[] myb = null;

	/**
	 * Mode taken from the intent; the confirm button reads it again to pick which action to run.
	 */
	private int type = 0;
	private Handler handler = new Handler();
	/**
	 * Target group for INVITE_MEMBER_GROUP; it is -1 when the extra is absent, and initView treats
	 * that as missing.
	 */
	private long tribeId;
	/**
	 * Members already in the group; it defaults to an empty list, so the matching loop in initView
	 * then finds nothing.
	 */
	private List<YWTribeMember> mList = null;
	private YWIMCore mIMKit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_contact_layout);
		bottom_layout = findViewById(R.id.boom_view);

		head_bar = findViewById(R.id.head_bar);
		titleView = (TitleView) findViewById(R.id.titleView);

		super.setStatusBarCol(bottom_layout);

		type = getIntent().getIntExtra("type", 0);
		tribeId = getIntent().getLongExtra("tribeId", -1);
		mIMKit = LoginSampleHelper.getInstance().getIMKit();
		ywMessage = (YWMessage) getIntent().getSerializableExtra("forwardmessage");
		mList = (List<YWTribeMember>) getIntent().getSerializableExtra("member");
		if (mList == null) {
			mList = new ArrayList<YWTribeMember>();
		}

		initTitleView();

		initView();
	}

	private void initView() {
		rightCharacterListView = (LessRightCharacterListView) findViewById(R.id.rightCharacterListView);
		rightCharacterListView.setB(sectionLetters);
		listView = (ListView) findViewById(R.id.friend_list);
		toastShow = (TextView) findViewById(R.id.toast_show);
		rightCharacterListView.setTv(toastShow);
		rightCharacterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		group_name = (EditText) findViewById(R.id.group_name);
		head_view = findViewById(R.id.head_view);
		// Only group creation shows the name header, because createQun is the only action that
		// reads group_name; invite and forward close the screen when their required extra (tribeId
		// or the message) is missing.
		if (type == CREATE_GROUP) {
			head_view.setVisibility(View.VISIBLE);
		} else if (type == INVITE_MEMBER_GROUP) {
			head_view.setVisibility(View.GONE);
			if (tribeId == -1) {
				finish();
			}
		} else if (type == FORWARD_MESSAGE) {
			head_view.setVisibility(View.GONE);
			if (ywMessage == null) {
				finish();
			}
		} else {
			finish();
		}
		adapter = new ChooseContactAdapter(this);
		listView.setAdapter(adapter);

		// Beans are built only when the IM kit and its contact service exist; otherwise the list
		// stays empty. Each cached contact is compared by user id against every entry in mList, so
		// the work grows as contacts times members.
		if (mIMKit != null && mIMKit.getContactService() != null) {
			List<IYWDBContact> contactsFromCache = mIMKit.getContactService().getContactsFromCache();
			List<ChooseContactBean> bean = new ArrayList<ChooseContactBean>();
			if (contactsFromCache != null) {
				for (int i = 0; i < contactsFromCache.size(); i++) {
					ChooseContactBean contactBean = new ChooseContactBean();
					contactBean.setContact(contactsFromCache.get(i));
					contactBean.setIscheck(false);
					contactBean.setEdit(true);
					// contacts already in the group are shown checked and locked
					for (int k = 0; k < mList.size(); k++) {
						YWTribeMember member = mList.get(k);
						if (member != null && contactsFromCache.get(i) != null
								&& contactsFromCache.get(i).getUserId().equals(member.getUserId())) {
							contactBean.setIscheck(true);
							contactBean.setEdit(false);
							break;
						}
					}
					bean.add(contactBean);
				}
			}
			adapter.upDateList(bean);
		}
	}

	/**
	 * Hides the soft keyboard through the application-wide InputMethodManager, using the given
	 * field's window token to identify the window.
	 */
	private void hideKeyboard(EditText et) {
		InputMethodManager mInputMethodManager = (InputMethodManager) GlobalContext.getInstance().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (mInputMethodManager != null) {
			mInputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}

	private class LetterListViewListener implements LessRightCharacterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Scrolls the touched letter's section to the top of the list and shows the letter in
			// the overlay text view.
			int num = getToTouch(s);
			listView.setSelectionFromTop(num, 0);
			toastShow.setText(s);
		}

	}

	/**
	 * Finds the list position of a letter's section by walking adapter.getSection() in its key
	 * order and adding, for each earlier section, its item count plus one header row. For example,
	 * with sections A (3 items) and B (2 items) before C, touching C gives (3+1)+(2+1) = 7. "#"
	 * always gives 0, and a letter with no section gives the total row count of all sections.
	 */
	private int getToTouch(String s) {
		int num = 0;
		if (!s.equals("#")) {
			Map<String, Adapter> mSections = adapter.getSection();
			for (Object section : mSections.keySet()) {
				Adapter tagAdapter = mSections.get(section);
				if (s.equals(section)) {
					break;
				} else {
					num += tagAdapter.getCount() + 1;
				}
			}
			return num;
		}
		return 0;
	}

	private void initTitleView() {
		titleView.setTitle(getResources().getString(R.string.choose_friends_text));
		titleView.setLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(group_name);
				finish();
			}
		});
		titleView.setRightText(getResources().getString(R.string.sure_text));
		titleView.setRightClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action runs only when ConvertUtils.isDoubleClick returns false; an
				// unrecognised type does nothing here.
				if (!ConvertUtils.isDoubleClick()) {
					if (type == CREATE_GROUP) {
						createQun();
					} else if (type == INVITE_MEMBER_GROUP) {
						iniviteMember();
					} else if (type == FORWARD_MESSAGE) {
						gotoForwardMessage();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View view) {

	}

	public void iniviteMember() {
		// Refuses to go on without at least one checked contact. The checked IYWDBContact items
		// are copied into an IYWContact list because inviteMembers takes that type.
		if (adapter.getCheckData().size() <= 0) {
			toast(R.string.contact_isempty);
			return;
		}
		List<IYWContact> users = new ArrayList<IYWContact>();
		List<IYWDBContact> data = adapter.getCheckData();
		for (int i = 0; i < data.size(); i++) {
			users.add(data.get(i));
		}
		IWxCallback callback = new IWxCallback() {

			@Override
			public void onSuccess(final Object... result) {
				// Success UI work is posted only while the activity is not finishing, whereas
				// onError posts its toast in every case.
				if (!ChooseContactActivity.this.isFinishing()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dismissProgressBar();
							toast(R.string.invitemembers_success);
							finish();
						}
					});
				}
			}

			@Override
			public void onProgress(int progress) {

			}

			@Override
			public void onError(int code, String info) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						dismissProgressBar();
						toast(R.string.invitemembers_error);
					}
				});
			}
		};
		// The progress bar goes up before the call. A callback dismisses it, or onDestroy does
		// after the screen is closed when the tribe service is unavailable.
		showProgressBar(R.string.caozuo);
		if (mIMKit!=null&&mIMKit.getTribeService()!=null) {
           mIMKit.getTribeService().inviteMembers(tribeId, users, callback);
		}else {
            toast(R.string.tribe_service_error);
            finish();
        }
	}

	public void gotoForwardMessage() {
		if (adapter.getCheckData().size() <= 0) {
			toast(R.string.contact_isempty);
			return;
		}
		List<IYWDBContact> data = adapter.getCheckData();
		if (LoginSampleHelper.getInstance().getIMKit() != null) {
			IYWConversationService conversationService = LoginSampleHelper.getInstance().getIMKit()
					.getConversationService();
			if (conversationService != null && ywMessage != null) {
				// Each checked contact gets its own forward call with no callback. The success
				// toast and finish therefore happen when the loop reaches the last index, not when
				// delivery completes, and the earlier size check ensures that index is reached.
				for (int i = 0; i < data.size(); i++) {
					conversationService.forwardMsgToContact(data.get(i), ywMessage, null);
					if (i == data.size() - 1) {
						toast(R.string.forward_success);
						finish();
					}
				}
			} else {
				toast(R.string.forward_error);
				finish();
			}
		} else {
			toast(R.string.forward_error);
			finish();
		}
	}

	public void createQun() {
		// Checks run in order: trimmed group name, login, then at least one checked contact. Each
		// failure shows a toast and returns before the progress bar appears.
		if (TextUtils.isEmpty(group_name.getText().toString().trim())) {
			toast(R.string.group_name_null);
			return;
		}
		if (LoginSampleHelper.getInstance().getIMKit() == null) {
			toast(R.string.you_is_unlogin);
			return;
		}
		if (adapter.getCheckData().size() <= 0) {
			toast(R.string.contact_isempty);
			return;
		}
		// The new group is an ordinary chatting group with an empty notice, named with the trimmed
		// text from group_name.
		YWTribeCreationParam tribeCreationParam = new YWTribeCreationParam();
		tribeCreationParam.setTribeName(group_name.getText().toString().trim());
		tribeCreationParam.setNotice("");
		tribeCreationParam.setTribeType(YWTribeType.CHATTING_GROUP);
		List<String> userList = new ArrayList<String>();
		// The tribe is created with only the logged-in user. The chosen contacts are invited
		// afterwards through addGroupMembers.
		userList.add(LoginSampleHelper.getInstance().getIMKit().getLoginUserId());

		// the chosen contacts are invited once the group exists
		final List<IYWDBContact> data = adapter.getCheckData();
		tribeCreationParam.setUsers(userList);
		showProgressBar(R.string.caozuo);
		if (mIMKit!=null&&mIMKit.getTribeService()!=null) {
           mIMKit.getTribeService().createTribe(new IWxCallback() {

			@Override
			public void onSuccess(Object... result) {
				// The first callback result is cast to the created YWTribe, whose id becomes the
				// target of the follow-up invitation.
				final YWTribe tribe = (YWTribe) result[0];
				tribe.getTribeId();
				// 添加群员, even when the screen has been left meanwhile
				addGroupMembers(tribe.getTribeId(), data);
				if (!ChooseContactActivity.this.isFinishing()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dismissProgressBar();
							toast(R.string.create_group_success);
							finish();
							hideKeyboard(group_name);
						}
					});
				}
			}

			@Override
			public void onProgress(int i) {

			}

			@Override
			public void onError(int i, String s) {
				// On failure the progress bar is dismissed and an error toast is shown, but the
				// screen stays open so the user can retry.
				if (!ChooseContactActivity.this.isFinishing()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dismissProgressBar();
							toast(R.string.create_group_error);
						}
					});
				}
			}
		}, tribeCreationParam);
		}else {
            toast(R.string.tribe_service_error);
            finish();
        }
	}

	/**
	 * 添加群员
	 */
	public void addGroupMembers(long groupId, List<IYWDBContact> data) {
		// Copies the contacts into an IYWContact list for inviteMembers. Only failure produces
		// visible feedback, a toast posted through handler, and nothing is sent when the tribe
		// service is unavailable.
		List<IYWContact> users = new ArrayList<IYWContact>();
		for (int i = 0; i < data.size(); i++) {
			users.add(data.get(i));
		}
		IWxCallback callback = new IWxCallback() {
			@Override
			public void onSuccess(Object... result) {
				if (ChooseContactActivity.this.isFinishing()) {

				}
			}

			@Override
			public void onProgress(int progress) {

			}

			@Override
			public void onError(int code, String info) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						toast(R.string.invitemembers_error);
					}
				});
			}
		};
		if (mIMKit!=null&&mIMKit.getTribeService()!=null) {
            mIMKit.getTribeService().inviteMembers(groupId, users, callback);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismissing here keeps a progress bar from outliving the activity when it finishes before
		// a callback arrives.
		dismissProgressBar();
	}
}
