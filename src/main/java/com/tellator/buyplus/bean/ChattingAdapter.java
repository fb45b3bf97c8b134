/*
 * Binds a conversation's message list to a chat list with two row layouts: rows written by the
 * logged-in user use the send layout, and all other rows use the receive layout. getView fills a
 * recycled view holder for each row. It shows a time header when a message is five or more minutes
 * after the previous one, sets the delivery and read indicators, and branches on message subtype
 * to render text with smileys and saved translations, images, voice clips or system hints. Images
 * and voice files are cached under the IM storage path, named by the MD5 of their URL, and
 * downloaded through the shared FileDownloader listener. Messages that need read receipts are
 * queued in two sets while rows bind, then sent to the server in batches, and the list refreshes
 * on success; voice playback is requested by posting a message to the caller's Handler.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.wxlib.config.StorageConstant;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.ImagePagerActivity;
import com.tellator.buyplus.activity.UserDetailActivity;
import com.tellator.buyplus.interfaces.OnLongClickInterface;
import com.tellator.buyplus.ui.commonet.SmileyParser;
import com.tellator.buyplus.utils.ConvertUtils;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.IMconstant;
import com.tellator.buyplus.utils.LoginSampleHelper;
import com.tellator.buyplus.utils.Md5Util;
import com.tellator.buyplus.utils.TribeSystemMsgUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * List adapter for one conversation; it holds the displayed messages plus per-adapter queues of
 * messages whose read state must be reported or fetched.
 */
public class ChattingAdapter extends BaseAdapter {
	/**
	 * Absolute path of external storage, resolved once when the class loads.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Backing list replaced wholesale by setData; getCount, getItem and all position lookups index
	 * into it, so it must never be null.
	 */
	private List<YWMessage> mList = new ArrayList<YWMessage>();
	private Context mConext;
	private Handler mEventHandler;
	/**
	 * Set from outside while a voice recording is in progress; while true, playback, resends of
	 * failed messages and the long-press popup are all suppressed.
	 */
	private boolean isRecording = false;
	private FileDownloadListener fileDownloadListener;
	private TribeSystemMsgUtils tribeUtils;
	/**
	 * Incoming messages waiting to be reported to the server as read; a HashSet, so a message
	 * bound several times before a flush is sent only once.
	 */
	private HashSet<YWMessage> msgSetReallyReaded;
	/**
	 * Outgoing, not-yet-read messages whose read status must be fetched from the server in the
	 * next flush.
	 */
	private HashSet<YWMessage> msgGetReallyReaded;
	/**
	 * Zero means a one-to-one chat; any other value is treated as a group chat, which shows sender
	 * names, hides read icons and resolves system hints through tribeUtils.
	 */
	private long mTribeId;
	private IYWContactService contactService;
	private LongItemPopupInterface longItemPopupInterface;
	private OnLongClickInterface onLongClickInterface;
	private YWConversation conversation;

	/**
	 * Stores the collaborators and creates empty read queues. The conversation is used for
	 * resends, read receipts and message updates, and the handler receives playback requests.
	 */
	public ChattingAdapter(Context context, YWConversation conversation, Handler handler,
						   FileDownloadListener fileDownloadListener, long mTribeId,
						   LongItemPopupInterface longItemPopupInterface, OnLongClickInterface onLongClickInterface) {
		mConext = context;
		this.conversation = conversation;
		mEventHandler = handler;
		this.fileDownloadListener = fileDownloadListener;
		tribeUtils = new TribeSystemMsgUtils();
		msgSetReallyReaded = new HashSet<YWMessage>();
		msgGetReallyReaded = new HashSet<YWMessage>();
		this.mTribeId = mTribeId;
		// The contact service is taken only if the IM kit already exists; if it is left null,
		// group rows fall back to the author name carried in the message.
		if (LoginSampleHelper.getInstance().getIMKit() != null) {
			contactService = LoginSampleHelper.getInstance().getIMKit().getContactService();
		}
		this.longItemPopupInterface = longItemPopupInterface;
		this.onLongClickInterface = onLongClickInterface;
	}

	/**
	 * Swaps in the list reference without refreshing; callers must call notifyDataSetChanged
	 * afterwards for the change to appear.
	 */
	public void setData(List<YWMessage> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public YWMessage getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns 0 for the logged-in user's own messages and 1 for everyone else's; the list view
	 * uses this to hand getView only convertViews built from the matching send or receive layout.
	 */
	@Override
	public int getItemViewType(int position) {
		String userid = LoginSampleHelper.getInstance().getIMKit().getLoginUserId();
		// Requires the IM kit to be initialised, since the login user id is read from it on every
		// call.
		return userid.equals(mList.get(position).getAuthorUserId()) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types match the two values returned by getItemViewType, so send and receive
		// layouts are never recycled into each other.
		return 2;
	}

	/**
	 * @param isRecording the isRecording to set
	 */
	public void setIsRecording(Boolean isRecording) {
		this.isRecording = isRecording;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		getItemViewType(position);
		MessageListItemViews tagView;
		// A new row inflates the send or receive layout by comparing the login id with the author,
		// the same test getItemViewType uses, and caches every child view in a holder stored as
		// the view's tag.
		if (convertView == null) {
			String userid = LoginSampleHelper.getInstance().getIMKit().getLoginUserId();
			String sendid = mList.get(position).getAuthorUserId();
			Log.e("33333333", userid + "," + sendid);
			if (userid.equals(sendid)) {
				convertView = LayoutInflater.from(mConext).inflate(R.layout.message_list_item_send, null);
			} else {
				convertView = LayoutInflater.from(mConext).inflate(R.layout.message_list_item_receive, null);
			}
			tagView = new MessageListItemViews();
			tagView.contentView = ((TextView) convertView.findViewById(R.id.text_view));
			tagView.contentLayout = ((LinearLayout) convertView.findViewById(R.id.text_layout));

			tagView.line = convertView.findViewById(R.id.line);
			tagView.transView = ((TextView) convertView.findViewById(R.id.trans_view));

			tagView.dateView = ((TextView) convertView.findViewById(R.id.date_view));
			tagView.hintView = ((TextView) convertView.findViewById(R.id.hintview));

			tagView.quickContactView = ((ImageView) convertView.findViewById(R.id.quick_contact_photo));
			tagView.deliveredIndicator = ((ImageView) convertView.findViewById(R.id.delivered_indicator));

			tagView.imageView = ((ImageView) convertView.findViewById(R.id.image_item));
			tagView.voiceView = ((ImageView) convertView.findViewById(R.id.voice_item));
			tagView.voiceIsPlayView = ((ImageView) convertView.findViewById(R.id.voice_is_play));

			tagView.recordTimeView = ((TextView) convertView.findViewById(R.id.record_time));

			tagView.prograssBar = ((ProgressBar) convertView.findViewById(R.id.prograssbar));

			tagView.avaterView = ((FrameLayout) convertView.findViewById(R.id.avatar_panel));
			tagView.blockView = ((LinearLayout) convertView.findViewById(R.id.message_block));

			tagView.senderLayout = convertView.findViewById(R.id.sender_layout);
			tagView.senderNameView = ((TextView) convertView.findViewById(R.id.sender_name));
			tagView.senderIdentityView = ((ImageView) convertView.findViewById(R.id.sender_identity));

			tagView.cardLayout = ((LinearLayout) convertView.findViewById(R.id.card_layout));
			tagView.cardImage = (ImageView) convertView.findViewById(R.id.card_image_item);
			tagView.cardName = (TextView) convertView.findViewById(R.id.card_name);
			tagView.cardInfo = (TextView) convertView.findViewById(R.id.card_info);
			tagView.image_relativelayout = convertView.findViewById(R.id.image_relativelayout);
			tagView.voice_layout = ((LinearLayout) convertView.findViewById(R.id.voice_layout));

			convertView.setTag(tagView);

		} else {
			tagView = (MessageListItemViews) convertView.getTag();
		}

		// Makes links inside the message text clickable; this is set on every bind, for new and
		// recycled rows alike.
		tagView.contentView.setMovementMethod(LinkMovementMethod.getInstance());

		if (getItemViewType(position) == 0) {
			tagView.outGoingMsg = true;
		} else {
			tagView.outGoingMsg = false;
		}

		final YWMessage bean = mList.get(position);
		String timestamp = ConvertUtils.formatTimeStampString(bean.getTimeInMillisecond(), mConext);
		tagView.dateView.setVisibility(View.VISIBLE);
		// Image area starts hidden; only the image branch turns it back on.
		tagView.image_relativelayout.setVisibility(View.GONE);

		tagView.id = bean.getMsgId();

		// 每次重新setView的时候voiceIsPlayView需要重置
		if (tagView.voiceIsPlayView != null) {
			tagView.voiceIsPlayView.setVisibility(View.GONE);
		}
		// 当前消息时间，大于5分钟，进行时间显示
		if (position != 0) {
			// Example: previous message at 10:00:00 and this one at 10:04:59 gives a gap of 299000
			// ms, under 300000, so the header is hidden; at 10:05:00 the header shows.
			long tempTimestamp = mList.get(position - 1).getTimeInMillisecond();
			if (bean.getTimeInMillisecond() - tempTimestamp < 5 * 60 * 1000) {
				tagView.dateView.setVisibility(View.GONE);
			}
		}
		tagView.dateView.setText(timestamp);
		tagView.hintView.setVisibility(View.GONE);

		// 每次重新setView的时候recordTimeView需要重置
		tagView.recordTimeView.setVisibility(View.GONE);

		if (bean != null) {
			final String sendid = bean.getAuthorUserId();
			// Long-pressing the avatar reports the author only for incoming messages in a group;
			// every other row clears the listener so a recycled view cannot keep an old one.
			if (!tagView.outGoingMsg && mTribeId != 0) {
				tagView.quickContactView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						onLongClickInterface.onLongClickCallBack(bean.getAuthorUserId(), bean.getAuthorId());
						return true;
					}
				});
			} else {
				tagView.quickContactView.setOnLongClickListener(null);
			}

			// Clicking the avatar always opens the author's detail page, keyed by the author's
			// user id.
			LoginSampleHelper.getInstance().setHeadView(tagView.quickContactView, sendid);
			tagView.quickContactView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mConext, UserDetailActivity.class);
					intent.putExtra("aliUserid", bean.getAuthorUserId());
					mConext.startActivity(intent);
				}
			});

			// Only failed messages get a tap-to-resend indicator; a resend is skipped while
			// recording or without a conversation, and other rows drop the listener.
			if (bean.getHasSend() == YWMessageType.SendState.failed) {
				tagView.deliveredIndicator.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!isRecording && conversation != null) {
							conversation.getMessageSender().sendMessage(bean, 10, null);
						}
					}
				});
			} else {
				tagView.deliveredIndicator.setOnClickListener(null);
			}

			// Incoming rows never show send status. Outgoing rows map the send state: a spinner
			// while sending, a not-delivered icon on failure, and a read or unread icon for the
			// readed, received and sended states in one-to-one chats.
			if (!tagView.outGoingMsg) {
				tagView.prograssBar.setVisibility(View.GONE);
				tagView.deliveredIndicator.setVisibility(View.GONE);
			} else if (bean.getHasSend() == YWMessageType.SendState.sending) {
				tagView.prograssBar.setVisibility(View.VISIBLE);
				tagView.deliveredIndicator.setVisibility(View.GONE);
			} else if (bean.getHasSend() == YWMessageType.SendState.failed) {
				tagView.prograssBar.setVisibility(View.GONE);
				tagView.deliveredIndicator.setVisibility(View.VISIBLE);
				tagView.deliveredIndicator.setImageResource(R.drawable.ic_im_not_delivered);
				// 设置已读 发出的状态
			} else if (bean.getHasSend() == YWMessageType.SendState.readed) {
				tagView.prograssBar.setVisibility(View.GONE);
				tagView.deliveredIndicator.setVisibility(View.VISIBLE);
				if (mTribeId != 0) {
					// 群聊
					tagView.deliveredIndicator.setVisibility(View.GONE);
				} else {
					// A read status of 1 counts as read; any other value shows the unread icon.
					if (bean.getMsgReadStatus() == 1) {
						tagView.deliveredIndicator.setImageResource(R.drawable.icon_readed);
					} else {
						tagView.deliveredIndicator.setImageResource(R.drawable.icon_unread);
					}
				}

				// 设置发出的状态
			} else if (bean.getHasSend() == YWMessageType.SendState.received) {
				tagView.prograssBar.setVisibility(View.GONE);
				tagView.deliveredIndicator.setVisibility(View.VISIBLE);
				// 群聊状态，不显示已读未读状态
				if (mTribeId != 0) {
					tagView.deliveredIndicator.setVisibility(View.GONE);
				} else {
					if (bean.getMsgReadStatus() == 1) {
						tagView.deliveredIndicator.setImageResource(R.drawable.icon_readed);
					} else {
						tagView.deliveredIndicator.setImageResource(R.drawable.icon_unread);
					}
				}

			} else if (bean.getHasSend() == YWMessageType.SendState.sended) {
				tagView.deliveredIndicator.setVisibility(View.VISIBLE);
				tagView.prograssBar.setVisibility(View.GONE);
				// 群聊状态，不显示已读未读状态
				if (mTribeId != 0) {
					// 群聊
					tagView.deliveredIndicator.setVisibility(View.GONE);
				} else {
					if (bean.getMsgReadStatus() == 1) {
						tagView.deliveredIndicator.setImageResource(R.drawable.icon_readed);
					} else {
						tagView.deliveredIndicator.setImageResource(R.drawable.icon_unread);
					}
				}

			} else {
				tagView.prograssBar.setVisibility(View.GONE);
				tagView.deliveredIndicator.setVisibility(View.GONE);
			}

			// 群聊时显示发送者名称
			if (mTribeId != 0) {
				tagView.senderLayout.setVisibility(View.VISIBLE);
				// Prefers the display name from the contact profile; without the service or a
				// cached profile the message's own author name is used.
				if (contactService != null) {
					IYWContact con = contactService.getContactProfileInfo(sendid, LoginSampleHelper.APP_KEY);
					if (con != null) {
						tagView.senderNameView.setText(con.getShowName());
					} else {
						tagView.senderNameView.setText(bean.getAuthorUserName());
					}
				} else {
					tagView.senderNameView.setText(bean.getAuthorUserName());
				}
				// The identity badge is always hidden here.
				tagView.senderIdentityView.setVisibility(View.GONE);
			} else {
				tagView.senderLayout.setVisibility(View.GONE);
			}

			// Subtype 0 is text, 1 image, 2 voice and -1 a centered system hint; each branch sets
			// the avatar, bubble and hint visibilities it needs, because recycled rows keep the
			// last ones.
			int msgType = bean.getSubType();
			if (msgType == 0) {
				if (bean instanceof Message) {
					SmileyParser parser = SmileyParser.getInstance(mConext);
					// Smiley spans are added only when the message is the SDK's concrete Message
					// class; otherwise the text view keeps its previous content.
					tagView.contentView.setText(parser.addSmileySpans(((Message) bean).getMessageBody().getContent()));
				}
				tagView.transView.setVisibility(View.GONE);
				tagView.line.setVisibility(View.GONE);
				// A translation saved in preferences under the message id as a string is shown
				// below the text with a divider; an empty or missing value keeps both hidden.
				String transString = GlobalContext.getInstance().getPreferences(bean.getMsgId() + "");
				if (!TextUtils.isEmpty(transString)) {
					tagView.transView.setVisibility(View.VISIBLE);
					tagView.line.setVisibility(View.VISIBLE);
					tagView.transView.setText(transString);
				}
				tagView.image_relativelayout.setVisibility(View.GONE);
				tagView.contentLayout.setVisibility(View.VISIBLE);
				tagView.voice_layout.setVisibility(View.GONE);
				tagView.avaterView.setVisibility(View.VISIBLE);
				tagView.blockView.setVisibility(View.VISIBLE);
				tagView.hintView.setVisibility(View.GONE);
				setOnLongClickListener(tagView.contentView, bean);
			} else if (msgType == 1) {
				tagView.avaterView.setVisibility(View.VISIBLE);
				tagView.blockView.setVisibility(View.VISIBLE);
				tagView.hintView.setVisibility(View.GONE);
				setImageView(tagView, position, bean);
				setOnLongClickListener(tagView.imageView, bean);

			} else if (msgType == 2) {
				tagView.avaterView.setVisibility(View.VISIBLE);
				tagView.blockView.setVisibility(View.VISIBLE);
				tagView.hintView.setVisibility(View.GONE);
				setAudioView(tagView, position, bean);
				setOnLongClickListener(tagView.voice_layout, bean);
			} else if (msgType == -1) {
				tagView.avaterView.setVisibility(View.GONE);
				tagView.blockView.setVisibility(View.GONE);
				tagView.hintView.setVisibility(View.VISIBLE);
				// 如果不是群消息
				if (mTribeId == 0) {
					// In a one-to-one chat the hint is the message content itself.
					tagView.hintView.setText(bean.getContent());
				} else {
					// 群系统消息
					String info = null;
					// In a group, the helper returns whatever text it can build now; when its
					// callback succeeds the adapter refreshes on the main thread, because adapter
					// notifications must run on the UI thread, and the row rebinds with the
					// resolved text.
					info = tribeUtils.getMessageInfo(mTribeId, bean, new IWxCallback() {

						@Override
						public void onSuccess(Object... result) {
							// 异步的一定要做面上判断，不能在后台做这个工作
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {

								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
						}

						@Override
						public void onProgress(int progress) {

						}

						@Override
						public void onError(int code, String message) {

						}
					});
					tagView.hintView.setText(info);
				}
			}
			// An at-message not read yet sends its read acknowledgement.
			if (bean.getAtFlag() > 0 && !bean.isAtMsgHasRead()) {
				// The acknowledgement is sent with no callback, so its result is not observed
				// here.
				conversation.sendAtMsgReadAck(bean, null);
			}
			//纳入异步统计队列中
			if (bean.getMsgReadStatus() != 1) {
				// Unread outgoing messages are queued for a status fetch, and unread incoming ones
				// for a read report.
				if (tagView.outGoingMsg) {
					msgGetReallyReaded.add(bean);
				} else {
					// 语音消息和子类型3的消息不在这里发送ACK
					if (bean.getSubType() != 2 && bean.getSubType() != 3) {
						msgSetReallyReaded.add(bean);
					}
				}
			}

			// Each bind flushes the queues, so the server traffic happens as rows scroll into
			// view.
			if (!msgSetReallyReaded.isEmpty()) {
				doMsgReallyReadedJob();
			}
			if (!msgGetReallyReaded.isEmpty()) {
				doMsgReallyReadedJob();
			}
		}
		return convertView;
	}

	/**
	 * Shows an image message from the local cache, the network or a placeholder, and opens a pager
	 * over all images in the conversation on tap. The cache file is the storage path plus the MD5
	 * of the preview URL plus ".jpg", the same path each download writes to, so a finished
	 * download is picked up on the next bind.
	 */
	public void setImageView(final MessageListItemViews tagView, final int position, final YWMessage bean) {
		// Assumes the message is the SDK's concrete Message class; any other implementation fails
		// this cast.
		String preUrl = ((Message) bean).getImagePreUrl();
		ImageAware imageAware = new ImageViewAware(tagView.imageView, false);
		if (tagView.outGoingMsg) {
			//发出的图片为网络地址时，缓存到本地
			if (preUrl.startsWith("http")) {
				String fPath = StorageConstant.getFilePath() + File.separator
						+ Md5Util.makeMd5Sum(preUrl.getBytes()) + ".jpg";
				File file = new File(fPath);
				if (file.exists()){
					ImageLoader.getInstance().displayImage("file:///" + fPath, imageAware, IMUtils.getChatImageOptions());
				}else{
					ImageLoader.getInstance().displayImage(preUrl, imageAware, IMUtils.getChatImageOptions());
					// A download is started only while the state is still init, so later binds in
					// another state do not queue it again.
					if (YWMessageType.DownloadState.init == ((Message) bean).getDownloadState()) {
						FileDownloader.getImpl().create(preUrl)
								.setCallbackProgressMinInterval(10000)
								.setPath(StorageConstant.getFilePath() + File.separator
										+ Md5Util.makeMd5Sum(preUrl.getBytes()) + ".jpg")
								.setTag(bean)
								.setListener(fileDownloadListener).start();
					}
				}
			} else {
				//本地路径
				ImageLoader.getInstance().displayImage("file:///" + ((Message) bean).getImagePreUrl(), imageAware, IMUtils.getChatImageOptions());

			}

		} else {
			// Incoming images are chosen by download state: success shows the cached file, fail
			// shows a question-mark placeholder, and any other state shows a loading background
			// and starts a download whose listener receives the message as its tag.
			if (YWMessageType.DownloadState.success == ((Message) bean).getDownloadState()) {
				String fPath = StorageConstant.getFilePath() + File.separator
						+ Md5Util.makeMd5Sum(preUrl.getBytes()) + ".jpg";
				ImageLoader.getInstance().displayImage("file:///" + fPath, imageAware, IMUtils.getChatImageOptions());
			} else if (YWMessageType.DownloadState.fail == ((Message) bean).getDownloadState()) {
				tagView.imageView.setImageResource(R.drawable.question_img);
			} else {
				tagView.imageView.setImageResource(R.drawable.image_load_bg);
				FileDownloader.getImpl().create(preUrl)
						.setCallbackProgressMinInterval(10000)
						.setPath(StorageConstant.getFilePath() + File.separator
								+ Md5Util.makeMd5Sum(preUrl.getBytes()) + ".jpg")
						.setTag(bean)
						.setListener(fileDownloadListener).start();
			}
		}
		// Switches the bubble to image mode, hiding the text and voice areas.
		tagView.image_relativelayout.setVisibility(View.VISIBLE);
		tagView.voice_layout.setVisibility(View.GONE);
		tagView.contentLayout.setVisibility(View.GONE);

		tagView.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Collects every image message (subtype 1) in list order. Example: for [text,
				// image A, text, image B], tapping B gives the list [A, B] and a pager position of
				// 1.
				List<YWMessage> list = new ArrayList<YWMessage>();
				for (int i = 0; i < mList.size(); i++) {
					if (mList.get(i).getSubType() == 1) {
						list.add(mList.get(i));
					}
				}

				// Stays 0 when no message id matches, so the pager then opens at the first image.
				int post = 0;
				for (int i = 0; i < list.size(); i++) {
					YWMessage ywMessage = getItem(position);
					if (list.get(i).getMsgId() == ywMessage.getMsgId()) {
						post = i;
						break;
					}
				}
				Intent intent = new Intent(mConext, ImagePagerActivity.class);
				// 传递一个该会话的所有图片消息列表
				intent.putExtra("messageId", (Serializable) list);
				// 传递该图在列表中的位置
				intent.putExtra("pagerPosition", post);
				mConext.startActivity(intent);
			}
		});
	}

	/**
	 * Renders a voice bubble whose width grows with duration, keeps the audio file downloaded, and
	 * on tap resolves a local file and asks the handler to play it. Incoming clips use the
	 * progress and indicator views to show download state, and an unplayed clip shows a marker and
	 * a highlighted duration.
	 */
	public void setAudioView(final MessageListItemViews tagView, final int position, final YWMessage bean) {

		if (tagView.outGoingMsg) {
			tagView.voiceView.setImageResource(R.drawable.compose_audio_playing_send4);
			tagView.recordTimeView.setTextColor(mConext.getResources().getColor(R.color.color_all_c));
			// Outgoing clips are downloaded only while in the init state, to the storage path plus
			// the MD5 of the content URL plus ".amr".
			if (YWMessageType.DownloadState.init == ((Message) bean).getDownloadState()) {
				FileDownloader.getImpl().create(bean.getContent())
						.setCallbackProgressMinInterval(10000)
						.setPath(StorageConstant.getFilePath() + File.separator
								+ Md5Util.makeMd5Sum(bean.getContent().getBytes()) + ".amr")
						.setTag(bean)
						.setListener(fileDownloadListener).start();
			}
		} else {
			tagView.voiceView.setImageResource(R.drawable.compose_audio_playing_receive4);
			// Download success hides both indicators, failure shows the not-delivered icon, and
			// any other state shows the spinner and starts a download on each bind.
			if (YWMessageType.DownloadState.success == ((Message) bean).getDownloadState()) {
				tagView.prograssBar.setVisibility(View.GONE);
				tagView.deliveredIndicator.setVisibility(View.GONE);
			} else if (YWMessageType.DownloadState.fail == ((Message) bean).getDownloadState()) {
				tagView.prograssBar.setVisibility(View.GONE);
				tagView.deliveredIndicator.setVisibility(View.VISIBLE);
				tagView.deliveredIndicator.setImageResource(R.drawable.ic_im_not_delivered);
			} else {
				tagView.prograssBar.setVisibility(View.VISIBLE);
				tagView.deliveredIndicator.setVisibility(View.GONE);
				FileDownloader.getImpl().create(bean.getContent())
						.setCallbackProgressMinInterval(10000)
						.setPath(StorageConstant.getFilePath() + File.separator
								+ Md5Util.makeMd5Sum(bean.getContent().getBytes()) + ".amr")
						.setTag(bean)
						.setListener(fileDownloadListener).start();
			}
			// Read status 1 means the clip has been played: no marker and the normal colour;
			// otherwise a marker and the highlight colour.
			if (bean.getMsgReadStatus() == 1) {
				tagView.voiceIsPlayView.setVisibility(View.GONE);
				tagView.recordTimeView.setTextColor(mConext.getResources().getColor(R.color.color_all_c));
			} else {
				tagView.voiceIsPlayView.setVisibility(View.VISIBLE);
				tagView.recordTimeView.setTextColor(mConext.getResources().getColor(R.color.conversation_voice_time_bg));
			}
		}
		tagView.recordTimeView.setVisibility(View.VISIBLE);
		tagView.image_relativelayout.setVisibility(View.GONE);
		tagView.voice_layout.setVisibility(View.VISIBLE);
		tagView.contentLayout.setVisibility(View.GONE);
		int time = ((Message) bean).getPlayTime();
		tagView.recordTimeView.setText(time + " \"");
		// Width is the basic dimension plus a share of the extra dimension scaled by duration:
		// 0.75 * time / 60. Example: a 20-second clip adds 0.25 of the extra and a 60-second clip
		// adds 0.75 of it.
		tagView.voice_layout.setLayoutParams(new LinearLayout.LayoutParams((int) (mConext.getResources().getDimension(R.dimen.voice_sender_bg_basic) + mConext.getResources().getDimension(R.dimen.voice_sender_bg_add) * 0.75 * time / 60),
				LinearLayout.LayoutParams.WRAP_CONTENT));

		tagView.voice_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 正在录音中，不能播放
				if (isRecording) {
					return;
				}
				String path = bean.getMessageBody().getContent();
				// if audioMessage's content is empty, return
				if (TextUtils.isEmpty(path)) {
					return;
				}
				// if this is receive view
				if (!tagView.outGoingMsg) {
					// 过滤未下载语音
					if (((Message) bean).getDownloadState() == YWMessageType.DownloadState.init) {
						return;
					}

				}
				String finalPath;
				// For a URL, the file name from the SDK's MD5 helper is tried first, then this
				// adapter's MD5 name with ".amr"; if neither exists, a download is started and
				// this tap plays nothing.
				if (path.startsWith("http")) {
					finalPath = StorageConstant.getFilePath() + File.separator + WXUtil.getMD5FileName(path);
					File file = new File(finalPath);
					if (!file.exists()) {
						finalPath = StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(path.getBytes()) + ".amr";
						file = new File(finalPath);
						if (!file.exists()) {
							FileDownloader.getImpl().create(bean.getContent())
									.setCallbackProgressMinInterval(10000)
									.setPath(StorageConstant.getFilePath() + File.separator
											+ Md5Util.makeMd5Sum(bean.getContent().getBytes()) + ".amr")
									.setTag(bean)
									.setListener(fileDownloadListener).start();
							return;
						}
					}
				} else {
					// Non-URL content is treated as a local path and must already exist on disk.
					finalPath = path;
					File file = new File(finalPath);
					if (!file.exists()) {
						return;
					}
				}

				YWAudioMessageBody audioBody = (YWAudioMessageBody) bean.getMessageBody();
				// The first play of an incoming clip marks it read, writes it to the database and
				// reports it to the server at once; this is the only place voice messages are
				// acknowledged.
				if (!tagView.outGoingMsg && audioBody.getHasRead() != YWMessageType.ReadState.read) {
					audioBody.setHasRead(YWMessageType.ReadState.read);
					conversation.getMessageLoader().updateMessageTODB(bean);
					msgSetReallyReaded.add(bean);
					doMsgReallyReadedJob();
				}

				// Playback is delegated to the handler: what is PLAYING_AUDIO, and the bundle
				// carries the message id and the resolved file path.
				android.os.Message aMsg = android.os.Message.obtain();
				Bundle bundle = new Bundle();
				aMsg.what = IMconstant.PLAYING_AUDIO;
				bundle.putLong("playaudioitem", bean.getMsgId());
				bundle.putString("voiceItemPath", finalPath);
				aMsg.obj = bundle;
				mEventHandler.sendMessage(aMsg);

			}
		});
	}

	/**
	 * Row holder stored as each row's tag; its view references are filled once when the row is
	 * inflated, while id and outGoingMsg are rewritten on every bind.
	 */
	public static final class MessageListItemViews {
		String mimetype;
		int type;
		FrameLayout avaterView;
		TextView transView;
		View line;
		LinearLayout blockView;
		TextView dateView;
		TextView contentView;
		LinearLayout contentLayout;
		ImageView quickContactView;
		ImageView deliveredIndicator;
		ImageView imageView;
		public ImageView voiceView;
		public ImageView voiceIsPlayView;
		TextView recordTimeView;
		View image_relativelayout;
		LinearLayout voice_layout;
		TextView hintView;
		String sender = "SELF";
		public long id;
		public boolean outGoingMsg;
		ProgressBar prograssBar;
		LinearLayout cardLayout;
		ImageView cardImage;
		TextView cardName;
		TextView cardInfo;
		View senderLayout;
		TextView senderNameView;
		ImageView senderIdentityView;
	}

	/**
	 * 主动触发异步发消息或者已读
	 */
	public void loadAsyncTask() {
		doMsgReallyReadedJob();
	}

	/**
	 * 长按消息时弹出操作菜单（录音中不弹出）
	 */
	private void setOnLongClickListener(View aButton, final YWMessage message) {
		aButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!isRecording && longItemPopupInterface != null) {
					longItemPopupInterface.showPopupWindow(v, message);
				}
				return true;
			}
		});
	}

	/**
	 * 进入聊天页后，异步调用发已读，读已读统计数接口.
	 */
	private void doMsgReallyReadedJob() {
		if (!msgSetReallyReaded.isEmpty()) {
			ArrayList<YWMessage> msgs = new ArrayList<YWMessage>();
			for (YWMessage msg : msgSetReallyReaded) {
				msgs.add(msg);
			}
			msgSetReallyReaded.clear();

			conversation.setMsgReadedStatusToServer(msgs, new IWxCallback() {

				@Override
				public void onSuccess(Object... result) {
					// Only a Boolean true in the first result triggers a refresh; a false or
					// non-Boolean value leaves the list unchanged.
					if (result[0] instanceof Boolean && (Boolean) result[0]) {
						notifyDataSetChanged();

						Log.e("------------------", "===============");
					}
				}

				@Override
				public void onProgress(int progress) {

				}

				@Override
				public void onError(int code, String info) {
					Log.e("------------------", "------------------");
				}
			});
		}
		if (!msgGetReallyReaded.isEmpty()) {
			ArrayList<YWMessage> msgs = new ArrayList<YWMessage>();
			for (YWMessage msg : msgGetReallyReaded) {
				msgs.add(msg);
			}
			msgGetReallyReaded.clear();
			// Fetches the read status of the user's own unread messages; when it reports true, the
			// refresh lets the readed or unread icons update.
			conversation.getMsgReadedStatusFromServer(msgs, new IWxCallback() {


				@Override
				public void onSuccess(Object... result) {

					if (result[0] instanceof Boolean && (Boolean) result[0]) {
						notifyDataSetChanged();
						Log.e("------------------", "+++++++++++++++");
					}
				}

				@Override
				public void onProgress(int progress) {

				}

				@Override
				public void onError(int code, String info) {

					Log.e("------------------", info);

				}
			});
		}
	}
}
