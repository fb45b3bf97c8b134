/*
 * Lists the tribe system notices held in one custom IM conversation and keeps the list current
 * while the screen is open. init takes the IM core, loads a first page of messages into mList,
 * marks the conversation read and registers mMessageListener, which onDestroy removes again.
 * Listener callbacks and late name lookups post to mHandler before touching the adapter.
 * NotifyAdapter draws each message with a fixed system icon, text built by TribeSystemMsgUtils and
 * its time.
 */
package com.tellator.buyplus.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.IYWMessageListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.ConversationsAdapter;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;
import com.tellator.buyplus.utils.TribeSystemMsgUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the tribe system notifications of the custom conversation "sysTribe", as
 * FriendNotifyActivity does for "sysfrdreq".
 */
public class GroupSystemNotifyActivity extends BaseActivity {
	private ListView mListView;
	private TitleView titleView;
	private NotifyAdapter mAdapter;
	private YWConversation mConversation;
	private YWIMCore imKit;
	private View bottom_layout;
	private TribeSystemMsgUtils tribeUtils = new TribeSystemMsgUtils();
	/**
	 * Shows times to the minute, in the device's default locale.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	/**
	 * Bound to the main looper, so work posted from IM callbacks reaches the adapter on the UI
	 * thread, where Android requires view updates.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Placeholder only; init replaces it with the loader's own list.
	 */
	private List<YWMessage> mList = new ArrayList<YWMessage>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_notify_layout);
		bottom_layout = findViewById(R.id.boom_view);
		titleView = (TitleView) findViewById(R.id.titleView);
		super.setStatusBarCol(bottom_layout);
		initTitleView();
		init();
	}

	private void initTitleView() {
		titleView.setTitle(getResources().getString(R.string.group_notify));
		titleView.setLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void init() {
		// Everything below dereferences the kit and the conversation without a check, so this
		// screen expects a logged-in IM session.
		imKit = LoginSampleHelper.getInstance().getIMKit();
		mListView = (ListView) findViewById(R.id.group_notify_list);
		// the loader's list is live, new notices are appended to it
		mConversation = imKit.getConversationService()
				.getCustomConversationByConversationId(ConversationsAdapter.SYSTEM_TRIBE_CONVERSATION);
		// Loads at most 20 notices; the adapter reads this same list object, so growth done by the
		// loader shows up on the next notifyDataSetChanged.
		mList = mConversation.getMessageLoader().loadMessage(20, null);
		mAdapter = new NotifyAdapter();
		mListView.setAdapter(mAdapter);
		// Clears the unread count for notices already loaded.
		imKit.getConversationService().markReaded(mConversation);
		// Registered last, so any callback already finds mAdapter set.
		mConversation.getMessageLoader().addMessageListener(mMessageListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in init; without it the loader would keep calling into a
		// finished activity.
		mConversation.getMessageLoader().removeMessageListener(mMessageListener);
	}

	private IYWMessageListener mMessageListener = new IYWMessageListener() {
		@Override
		public void onItemUpdated() {
			// Only redraws, because an updated item needs no read marking.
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
					mAdapter.notifyDataSetChanged();
					// notices arriving while the page is open are read at once
					imKit.getConversationService().markReaded(mConversation);
				}
			});
		}

		@Override
		public void onInputStatus(final byte status) {
		}
	};

	private class NotifyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list is treated as empty.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public YWMessage getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids are not stable when notices are added.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows inflate the layout and cache their views in a ViewHolder tag; recycled rows
			// reuse that tag instead of searching the views again.
			if (convertView == null) {
				convertView = LayoutInflater.from(GroupSystemNotifyActivity.this).inflate(R.layout.group_notify_item,
						parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.notify_icon);
				holder.content = (TextView) convertView.findViewById(R.id.notify_content);
				holder.time = (TextView) convertView.findViewById(R.id.notify_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			YWMessage msg = getItem(position);
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.sys_lite, holder.icon,
					IMUtils.getGroupDisplayImageOptions());
			// The IM API gives a notice no tribe id, so names come from the contact profiles
			// (tribe id 0 matches no tribe nickname). A name found later redraws the list.
			holder.content.setText(tribeUtils.getMessageInfo(0, msg, new IWxCallback() {
				@Override
				public void onSuccess(Object... result) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Redraws the whole list, so getView runs again and asks
							// TribeSystemMsgUtils for the text once more.
							notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onProgress(int progress) {
				}

				@Override
				public void onError(int code, String info) {
				}
			}));
			// The message time in milliseconds becomes a Date for timeFormat.
			holder.time.setText(timeFormat.format(new Date(msg.getTimeInMillisecond())));
			return convertView;
		}
	}

	/**
	 * Static so it holds no reference to the activity; one instance sits in each row's tag.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView content;
		TextView time;
	}
}
