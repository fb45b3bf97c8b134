/*
 * Shows the cached IM contacts in an alphabetically indexed list through MyFriendPingAdapter in
 * its CHOOSECONTACT mode. initView fills the list from the contact cache at once and asks the
 * contact service to sync, refilling from the cache when that succeeds. It also registers a cache
 * update listener that refills the list whenever the friend cache changes. onDestroy removes that
 * listener from the same IM kit taken in onCreate. The side letter bar scrolls the list with the
 * same section arithmetic as the group contact chooser.
 */
package com.tellator.buyplus.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContactCacheUpdateListener;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.MyFriendPingAdapter;
import com.tellator.buyplus.interfaces.ContactChooseInterface;
import com.tellator.buyplus.interfaces.RightCharInterface;
import com.tellator.buyplus.ui.LessRightCharacterListView;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.util.List;
import java.util.Map;

/**
 * 选择单个联系人
 */

public class ChooseSingleContactActivity extends BaseActivity implements View.OnClickListener, ContactChooseInterface,
		RightCharInterface {

	public static String EXTRAS_LOGIN_NAME = "login_name";
	private ListView listView;
	private MyFriendPingAdapter adapter;
	private LessRightCharacterListView rightCharacterListView;
	private TextView toastShow;
	private TitleView titleView;
	private View head_bar, bottom_layout;

	private String[] sectionLetters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z"};
	public static final String defaultPing = "#";
	private String[] myb = null;

	/**
	 * Bound to the main looper, so Runnables posted from IM callbacks run on the UI thread, where
	 * the adapter may be touched.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private YWIMCore mIMKit;
	private IYWContactCacheUpdateListener mContactCacheUpdateListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_single_contact_layout);
		bottom_layout = findViewById(R.id.boom_view);

		head_bar = findViewById(R.id.head_bar);
		titleView = (TitleView) findViewById(R.id.titleView);

		super.setStatusBarCol(bottom_layout);
		// Taken once before initView, which depends on it; when it is null the list stays empty
		// and no listener is registered.
		mIMKit=LoginSampleHelper.getInstance().getIMKit();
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
		adapter = new MyFriendPingAdapter(this, MyFriendPingAdapter.CHOOSECONTACT);
		listView.setAdapter(adapter);

		// On every friend cache update, the whole cached contact list is read again and passed to
		// the adapter, not just the changes.
		mContactCacheUpdateListener = new IYWContactCacheUpdateListener() {
			@Override
			public void onFriendCacheUpdate(String currentUserid, String currentAppkey) {
				if (mIMKit!=null&&mIMKit.getContactService()!=null) {
					List<IYWDBContact> contactsFromCache = mIMKit.getContactService().getContactsFromCache();

					adapter.upDateList(contactsFromCache);
				}
			}
		};

		if (mIMKit!=null&&mIMKit.getContactService()!=null) {
			List<IYWDBContact> contactsFromCache = mIMKit.getContactService().getContactsFromCache();
			// Showing the cache first gives an immediate list. A successful sync only triggers a
			// reload from the cache, and a sync error leaves the cached list in place.
			adapter.upDateList(contactsFromCache);
			mIMKit.getContactService().syncContacts(new IWxCallback() {
				@Override
				public void onSuccess(Object... objects) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							List<IYWDBContact> contactsFromCache = mIMKit.getContactService().getContactsFromCache();
							adapter.upDateList(contactsFromCache);
						}
					});
				}

				@Override
				public void onError(int i, String s) {

				}

				@Override
				public void onProgress(int i) {

				}
			});
			mIMKit.getContactService().addContactCacheUpdateListener(mContactCacheUpdateListener);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if (mIMKit!=null&&mIMKit.getContactService()!=null) {
			// Removing the listener stops the contact service from calling into this finished
			// activity and its adapter.
			mIMKit.getContactService().removeContactCacheUpdateListener(mContactCacheUpdateListener);
		}
	}

	private class LetterListViewListener implements LessRightCharacterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {
			int num = getToTouch(s);
			listView.setSelectionFromTop(num, 0);
			toastShow.setText(s);
		}
	}

	/**
	 * Uses the same position arithmetic as the group contact chooser: each section before the
	 * touched letter adds its item count plus one header row. Sections of 4 and 1 items before the
	 * letter give 5 + 2 = 7, and "#" maps to position 0.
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

	/**
	 * Only a back button is set; this screen adds no confirm button.
	 */
	private void initTitleView() {
		titleView.setTitle(getResources().getString(R.string.choose_friends_text));
		titleView.setLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	public void ChooseSucess(final String userId, final String iconUrl, final String name, final String remark) {

	}

	@Override
	public void onRightChar(String[] b) {

	}
}
