/*
 * Runs a private chat screen over the local messages table. A CursorLoader shows the thread, and
 * scrolling to the top widens it page by page. Outgoing text, images and voice are stored as local
 * rows first; files are uploaded to OSS, and sendToPeer records whether the IM send worked.
 * Incoming rows the adapter reports as seen are batched into one receipt by setReadMessage.
 * addMessage and tick then count each one down per second and delete it at zero. mHandler carries
 * main-thread post-backs and voice playback events.
 */
package com.tellator.buyplus.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.wxlib.config.StorageConstant;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.MiChatAdapter;
import com.tellator.buyplus.db.BaseMessageContent;
import com.tellator.buyplus.db.DBConstants;
import com.tellator.buyplus.db.DBService;
import com.tellator.buyplus.db.DabooMessage;
import com.tellator.buyplus.db.FileMessageContent;
import com.tellator.buyplus.db.PrivateChatMessageUtils;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.ui.media.MediaPlayerUtils;
import com.tellator.buyplus.ui.media.MediaRecordUtils;
import com.tellator.buyplus.utils.IMNotification;
import com.tellator.buyplus.utils.IMconstant;
import com.tellator.buyplus.utils.LoginSampleHelper;
import com.tellator.buyplus.utils.MessagePhotoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Private chat with one friend. The messages live in the local messages table under convId
 * "mi:<targetId>" and travel as transparent IM custom messages built by PrivateChatMessageUtils.
 * Once the reader has seen a message (read receipt, msgType 5) it counts down timeSellconed
 * seconds on both sides and is then deleted.
 */
public class MiChatActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/** Seconds a read message survives; LoginSampleHelper stamps it on rows named in a receipt. */
	public static int timeSellconed = 30;

	/**
	 * Used both as the loader's page size and as the step for finding older pages.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Request code for the gallery pick, followed by the ImagePreview step.
	 */
	private static final int REQUEST_PICK_IMAGE = 11;
	/**
	 * Request code for the microphone permission request.
	 */
	private static final int REQUEST_RECORD_AUDIO = 12;

	private String targetId;
	private String convId;
	/**
	 * Stays empty without an IM kit; it names the OSS folder for uploads.
	 */
	private String selfId = "";
	/**
	 * Null when there is no IM kit, in which case sendToPeer marks rows failed at once.
	 */
	private YWConversation mConversation;
	private final DBService dbService = new DBService();

	private ListView listView;
	private EditText inputText;
	private Button voiceSwitch;
	private Button recordButton;
	private MiChatAdapter mAdapter;
	/** Oldest date shown once older pages are loaded; null shows the newest page. */
	private String minDate;
	/**
	 * True from the moment loadMore restarts the loader until the result arrives. It blocks a
	 * second loadMore and tells onLoadFinished to keep the scroll position.
	 */
	private boolean loadingMore;

	/**
	 * Non-null only while recording; stopRecord treats null as "not recording".
	 */
	private MediaRecorder recorder;
	private String recordPath;
	private long recordStart;

	/** Remaining seconds of each read message, by message id. */
	private final Map<String, Integer> countdown = new HashMap<>();
	/**
	 * Ids already deleted, so a stale row bound again cannot start a second countdown.
	 */
	private final Set<String> burned = new HashSet<>();
	/**
	 * True while a tick is scheduled, which keeps the ticks to a single chain.
	 */
	private boolean ticking;
	/**
	 * Ids already reported during this visit; each id is receipted only once per screen instance.
	 */
	private final Set<String> reportedRead = new HashSet<>();
	/**
	 * Ids waiting for the next receipt.
	 */
	private final List<String> pendingRead = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_michat_layout);
		super.setStatusBarCol(findViewById(R.id.boom_view));
		targetId = getIntent().getStringExtra("targetId");
		// Key of this thread in the messages and threads tables.
		convId = "mi:" + targetId;

		String title = targetId;
		// Without an IM kit the title stays the raw targetId, selfId stays empty and mConversation
		// stays null.
		YWIMCore imKit = LoginSampleHelper.getInstance().getIMKit();
		if (imKit != null) {
			selfId = imKit.getLoginUserId();
			IYWContact contact = imKit.getContactService().getContactProfileInfo(targetId, LoginSampleHelper.APP_KEY);
			if (contact != null && !TextUtils.isEmpty(contact.getShowName())) {
				title = contact.getShowName();
			}
			mConversation = imKit.getConversationService().getConversationCreater()
					.createConversationIfNotExist(YWContactFactory.createAPPContact(targetId, LoginSampleHelper.APP_KEY));
		}
		TitleView titleView = (TitleView) findViewById(R.id.titleView);
		titleView.setTitle(title);
		titleView.setLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.michat_list);
		// Starts without a cursor; the loader supplies it.
		mAdapter = new MiChatAdapter(this, null, downloadListener, mHandler);
		listView.setAdapter(mAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Once scrolling stops with the first row visible, the next older page is
				// requested.
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		inputText = (EditText) findViewById(R.id.michat_input);
		// Restores the draft written by saveDraft in onPause.
		String draft = dbService.QueryThreadDraft(convId);
		if (!TextUtils.isEmpty(draft)) {
			inputText.setText(draft);
		}
		findViewById(R.id.michat_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
		findViewById(R.id.michat_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage();
			}
		});
		recordButton = (Button) findViewById(R.id.michat_record);
		recordButton.setOnTouchListener(recordTouch);
		voiceSwitch = (Button) findViewById(R.id.michat_voice_switch);
		voiceSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The record button's visibility decides the direction of the switch.
				boolean toVoice = recordButton.getVisibility() != View.VISIBLE;
				recordButton.setVisibility(toVoice ? View.VISIBLE : View.GONE);
				inputText.setVisibility(toVoice ? View.GONE : View.VISIBLE);
				voiceSwitch.setText(toVoice ? R.string.michat_keyboard : R.string.im_voice);
			}
		});

		// Loader 0 is also restarted by loadMore, which makes onCreateLoader run again with the
		// current minDate.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// No notification for the friend whose chat is on screen
		IMNotification.setMiRemoteFrom(targetId);
		// Also clears private-chat notifications already shown.
		IMNotification.getInstance().cancelpPrivateMessages();
		// Private playback marks voice rows played and reports them read through this screen
		MediaPlayerUtils.getInstance(this).setPrivate(true, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Notifications for this friend resume once the chat is off screen.
		IMNotification.setMiRemoteFrom(null);
		saveDraft();
	}

	@Override
	protected void onDestroy() {
		// Drops an unfinished recording and deletes its file.
		stopRecord(false);
		MediaPlayerUtils player = MediaPlayerUtils.getInstance(this);
		if (player.isPlayingVoice()) {
			player.stopPlayback();
		}
		// Releases the player's reference to this activity.
		player.setPrivate(false, null);
		// Read messages keep their remaining seconds for the next visit
		mHandler.removeCallbacks(tick);
		// The tick is stopped first, so each value written is the count after the last full
		// second. For example, a message with 12 seconds left stores "12".
		for (Map.Entry<String, Integer> entry : countdown.entrySet()) {
			dbService.updateMessageStatusByMessageId(entry.getKey(), DabooMessage.FIELD_TIMES, String.valueOf(entry.getValue()));
		}
		super.onDestroy();
	}

	private void saveDraft() {
		String text = inputText.getText().toString();
		// An existing thread is updated even with empty text, which clears an old draft; a new
		// thread row is only created when there is text.
		if (dbService.queryThreadIsExit(convId)) {
			dbService.UpThreadsDraft(convId, text);
		} else if (!TextUtils.isEmpty(text)) {
			dbService.insertThreadsDraft(text, targetId, 0, "", convId, "");
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Without minDate the query gets the thread and the page size; with minDate it also gets
		// the oldest date to include.
		String[] selectionArgs = minDate == null
				? new String[] { convId, String.valueOf(PAGE_SIZE) }
				: new String[] { convId, String.valueOf(PAGE_SIZE), minDate };
		return new CursorLoader(this, DBConstants.URI_QUERY_MESSAGES_DISPLAY, null, null, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		boolean hasUnread = false;
		// The first pass only looks for unread rows, then the cursor is rewound so the adapter
		// starts from its first row.
		data.moveToPosition(-1);
		while (data.moveToNext()) {
			// A read value of "0" marks an unread row.
			if ("0".equals(data.getString(data.getColumnIndex(DabooMessage.FIELD_READ)))) {
				hasUnread = true;
			}
		}
		data.moveToPosition(-1);
		// Counted before changeCursor, since afterwards both counts are equal. For example, 20
		// rows shown and 40 loaded gives 20.
		int added = data.getCount() - mAdapter.getCount();
		mAdapter.changeCursor(data);
		if (loadingMore) {
			// Keep the row that was on top in place above the older page
			loadingMore = false;
			// Rows come oldest first, so the row formerly at position 0 is now at position added
			// and stays at the top.
			listView.setSelection(added);
		}
		// Only when something is unread, as the update triggers another load
		if (hasUnread) {
			dbService.updateMessageIsReadByConvId(convId);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.changeCursor(null);
	}

	/** Adds the page of messages older than the oldest one shown. */
	private void loadMore() {
		Cursor cursor = mAdapter.getCursor();
		// Nothing happens while a page is loading, or when no rows are shown.
		if (loadingMore || cursor == null || !cursor.moveToFirst()) {
			return;
		}
		// The first row is the oldest one shown.
		String oldest = String.valueOf(cursor.getLong(cursor.getColumnIndex(DabooMessage.FIELD_DATE)));
		// An empty answer means no older messages, so minDate stays as it is and no reload
		// happens.
		String older = dbService.getShowMessageDate(convId, oldest, String.valueOf(PAGE_SIZE));
		if (!TextUtils.isEmpty(older)) {
			minDate = older;
			loadingMore = true;
			getSupportLoaderManager().restartLoader(0, null, this);
		}
	}

	private void sendText() {
		String text = inputText.getText().toString();
		// Blank or whitespace-only input is ignored; other text is sent untrimmed.
		if (TextUtils.isEmpty(text.trim())) {
			return;
		}
		inputText.setText("");
		long rowId = insertOutgoing(new BaseMessageContent(text), DabooMessage.TEXTTYPE);
		// Passing the row id lets the send result update that row.
		sendToPeer(rowId, new PrivateChatMessageUtils(DabooMessage.TEXTTYPE, "", "", text, "", "1", 0));
	}

	private void sendImage(String path) {
		// The URL stays empty until the upload finishes.
		long rowId = insertOutgoing(new FileMessageContent(path, "", 0), DabooMessage.IMAGETYPE);
		uploadAndSend(rowId, DabooMessage.IMAGETYPE, path, 0);
	}

	/**
	 * Stores an outgoing row in the sending state (type 2); the first row of a thread is preceded
	 * by the private-chat hint, as LoginSampleHelper does for synced threads.
	 */
	private long insertOutgoing(BaseMessageContent body, String mimeType) {
		long now = System.currentTimeMillis();
		if (!dbService.hasMessage(convId)) {
			DabooMessage hint = new DabooMessage(DabooMessage.SELF, targetId, convId,
					new BaseMessageContent(getString(R.string.michat_hin)), DabooMessage.TYPEGROUPCHATHINT,
					now, DabooMessage.MESSAGE_TYPE_QUEUED, WXUtil.getUUID() + "");
			hint.setRead(true);
			dbService.inserMessage(hint);
		}
		// The id is a placeholder until the IM message id replaces it on success
		DabooMessage message = new DabooMessage(DabooMessage.SELF, targetId, convId, body, mimeType,
				now, DabooMessage.MESSAGE_TYPE_SENT, WXUtil.getUUID() + "");
		// Marked read so the row never counts as unread in onLoadFinished.
		message.setRead(true);
		if (!DabooMessage.TEXTTYPE.equals(mimeType)) {
			// A file sent from this device is already present locally.
			message.setSmallPicStatus(DabooMessage.FILE_DOWNLOADED);
		}
		if (DabooMessage.AUDIO_3GP_TYPE.equals(mimeType)) {
			// A recording sent from this device starts out as played.
			message.setVoiceIsPlay(1);
		}
		// Returns the table row id that the upload and send callbacks update.
		return dbService.inserMessage(message);
	}

	/** Uploads the file to OSS, stores its URL in the row and then sends it. */
	private void uploadAndSend(final long rowId, final String mimeType, final String path, final int duration) {
		// Both outcomes post to mHandler. When this method runs on the main thread, the posted
		// work therefore runs only after url[0] is assigned below.
		final String[] url = new String[1];
		OSSCompletedCallback<PutObjectRequest, PutObjectResult> completed = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ContentValues values = new ContentValues();
						// The body now holds path, URL and duration, so a resend can skip the
						// upload.
						values.put(DabooMessage.FIELD_BODY, new FileMessageContent(path, url[0], duration).getBody());
						dbService.updateMessageByDbId(String.valueOf(rowId), values);
						sendToPeer(rowId, filePayload(mimeType, url[0], duration));
					}
				});
			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A failed upload marks the row failed, and resendMessage can retry it.
						dbService.updateMessageSendStatusByDbId(rowId, DabooMessage.MESSAGE_TYPE_FAILED);
						toast(R.string.upload_failure);
					}
				});
			}
		};
		url[0] = HttpUtils.uploadFileToOSS(this, "michat/" + selfId + "/",
				new File(path), null, completed);
	}

	private PrivateChatMessageUtils filePayload(String mimeType, String url, int duration) {
		if (DabooMessage.IMAGETYPE.equals(mimeType)) {
			// Images put the URL in a different constructor position than other files, and only
			// non-image files carry the duration.
			return new PrivateChatMessageUtils(mimeType, "", url, "", "", "1", 0);
		}
		return new PrivateChatMessageUtils(mimeType, url, "", "", "", "1", duration);
	}

	/**
	 * Sends a payload as a transparent custom message. rowId is the local row that becomes sent
	 * (type 6, with the IM message id the read receipt will name) or failed (type 5); -1 for none.
	 */
	private void sendToPeer(final long rowId, PrivateChatMessageUtils payload) {
		if (mConversation == null) {
			// Without a conversation the row fails at once; receipts, sent with -1, are simply
			// dropped.
			if (rowId >= 0) {
				dbService.updateMessageSendStatusByDbId(rowId, DabooMessage.MESSAGE_TYPE_FAILED);
			}
			return;
		}
		YWCustomMessageBody body = new YWCustomMessageBody();
		body.setContent(payload.getMessage());
		body.setTransparentFlag(1);
		final YWMessage message = YWMessageChannel.createCustomMessage(body);
		mConversation.getMessageSender().sendMessage(message, 120L, new IWxCallback() {
			@Override
			public void onSuccess(Object... result) {
				if (rowId >= 0) {
					ContentValues values = new ContentValues();
					// The row is marked sent, with the IM id and time a later read receipt refers
					// to.
					values.put(DabooMessage.FIELD_TYPE, DabooMessage.MESSAGE_TYPE_QUEUED);
					values.put(DabooMessage.FIELD_AVOS_MESSAGE_ID, message.getMsgId() + "");
					values.put(DabooMessage.FIELD_AVOS_MESSAGE_DATE, message.getTimeInMillisecond());
					dbService.updateMessageByDbId(String.valueOf(rowId), values);
				}
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onError(int code, String info) {
				if (rowId >= 0) {
					dbService.updateMessageSendStatusByDbId(rowId, DabooMessage.MESSAGE_TYPE_FAILED);
				}
			}
		});
	}

	/** Sends a failed outgoing row again, uploading its file first if that had not happened. */
	public void resendMessage(DabooMessage msg) {
		// The row goes back to the sending state before the retry.
		dbService.updateMessageSendStatusByDbId(msg.getId(), DabooMessage.MESSAGE_TYPE_SENT);
		if (DabooMessage.TEXTTYPE.equals(msg.getMimeType())) {
			sendToPeer(msg.getId(), new PrivateChatMessageUtils(DabooMessage.TEXTTYPE, "", "", msg.getBody().getBody(), "", "1", 0));
			return;
		}
		FileMessageContent file = new FileMessageContent(msg.getBody().getBody());
		// An empty URL means the upload never finished, so it is done again; otherwise the stored
		// URL is sent directly.
		if (TextUtils.isEmpty(file.getFileUrl())) {
			uploadAndSend(msg.getId(), msg.getMimeType(), file.getPath(), file.getTime());
		} else {
			sendToPeer(msg.getId(), filePayload(msg.getMimeType(), file.getFileUrl(), file.getTime()));
		}
	}

	/**
	 * Reports an incoming message as read: it starts its countdown here and, through a msgType 5
	 * receipt, at the sender. Ids reported during one bind pass go out in one receipt.
	 */
	public void setReadMessage(String avosMsgId) {
		// Set.add returns false for an id already reported, so repeated binds of the same row are
		// ignored.
		if (TextUtils.isEmpty(avosMsgId) || !reportedRead.add(avosMsgId)) {
			return;
		}
		pendingRead.add(avosMsgId);
		// Removing before posting leaves one pending run. If three rows are bound in one layout
		// pass, one receipt carries all three ids.
		mHandler.removeCallbacks(sendReadReceipt);
		mHandler.post(sendReadReceipt);
	}

	private final Runnable sendReadReceipt = new Runnable() {
		@Override
		public void run() {
			if (pendingRead.isEmpty()) {
				return;
			}
			for (String id : pendingRead) {
				ContentValues values = new ContentValues();
				// Each id is marked read and given the full timeSellconed seconds.
				values.put(DabooMessage.FIELD_PRIVATE_READ, true);
				values.put(DabooMessage.FIELD_TIMES, timeSellconed);
				dbService.updateMessageByMessageId(id, values);
			}
			// Ids are joined with commas; rowId -1 means no local row changes.
			sendToPeer(-1, new PrivateChatMessageUtils(DabooMessage.MESSAGEREAD, "", "", "", TextUtils.join(",", pendingRead), "1", 0));
			pendingRead.clear();
		}
	};

	/** Seconds left for a counting message, or its stored value before counting starts. */
	public int getTime(String avosMsgId, int times) {
		Integer left = countdown.get(avosMsgId);
		// For example, a row stored with 30 whose countdown has reached 12 shows 12.
		return left != null ? left : times;
	}

	/** Starts the countdown of a read message; later calls for the same message change nothing. */
	public void addMessage(String avosMsgId, int times) {
		// Burned or already counting messages are ignored.
		if (burned.contains(avosMsgId) || countdown.containsKey(avosMsgId)) {
			return;
		}
		countdown.put(avosMsgId, times);
		// Only the first countdown schedules a tick; later ones join the running chain.
		if (!ticking) {
			ticking = true;
			mHandler.postDelayed(tick, 1000);
		}
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			Iterator<Map.Entry<String, Integer>> it = countdown.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Integer> entry = it.next();
				// Each entry loses one second. With entries at 1 and 5, the first is deleted and
				// the second drops to 4.
				int left = entry.getValue() - 1;
				if (left <= 0) {
					// Removed through the iterator, because removing from the HashMap inside the
					// loop would throw ConcurrentModificationException.
					it.remove();
					burned.add(entry.getKey());
					dbService.deleteMessageByMessageId(entry.getKey());
				} else {
					entry.setValue(left);
				}
			}
			// Redraws every second so the shown counts move.
			mAdapter.notifyDataSetChanged();
			// The chain stops when nothing is left; the next addMessage starts it again.
			if (countdown.isEmpty()) {
				ticking = false;
			} else {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	private void pickImage() {
		// The gallery opens only once storage access is granted.
		checkStoragePression(new BaseActivity.OnCheckStoragePression() {
			@Override
			public void onCheckStoragePression(boolean hasPermission) {
				if (hasPermission) {
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
							REQUEST_PICK_IMAGE);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or preview, or one that returns no data, is ignored.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_PICK_IMAGE && data.getData() != null) {
			// Turns the content URI into a file path; an empty path shows an error and stops.
			String path = MessagePhotoUtils.queryPathFromMediaDB(this, data.getData());
			if (TextUtils.isEmpty(path)) {
				toast(R.string.picture_is_not);
				return;
			}
			// The preview compresses the picture and answers with the copy's path
			Intent intent = new Intent(this, ImagePreview.class);
			intent.putExtra(ImagePreview.IMG_FILE_PATH, path);
			startActivityForResult(intent, ImagePreview.REQUEST_CODE);
		} else if (requestCode == ImagePreview.REQUEST_CODE) {
			// Sends the path the preview returns.
			sendImage(data.getStringExtra(ImagePreview.IMG_FILE_PATH));
		}
	}

	/** Hold to record, release to send, a cancelled touch drops the recording. */
	private final View.OnTouchListener recordTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startRecord();
				break;
			case MotionEvent.ACTION_UP:
				stopRecord(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopRecord(false);
				break;
			}
			// Consuming every event makes sure ACTION_UP and ACTION_CANCEL reach this listener.
			return true;
		}
	};

	private void startRecord() {
		// When requestIfMissing returns false, no recording starts; a later press tries again.
		if (!requestIfMissing(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO)) {
			return;
		}
		// Makes sure the storage folder exists before the recorder writes to it.
		new File(StorageConstant.getFilePath()).mkdirs();
		recordPath = StorageConstant.getFilePath() + File.separator + WXUtil.getUUID() + ".amr";
		recorder = MediaRecordUtils.startRecording(recordPath);
		// When the recorder fails to start nothing else changes, and the later release finds
		// recorder null and returns.
		if (recorder == null) {
			toast(R.string.chat_record_error);
			return;
		}
		MediaRecordUtils.pauseBackgroundMusic((AudioManager) getSystemService(AUDIO_SERVICE));
		// Uptime is the base for the duration computed in stopRecord.
		recordStart = SystemClock.uptimeMillis();
		mAdapter.setIsRecording(true);
		recordButton.setText(R.string.michat_release_send);
	}

	private void stopRecord(boolean send) {
		// Not recording makes this a no-op, so onDestroy and a release after a failed start change
		// nothing.
		if (recorder == null) {
			return;
		}
		// Whole seconds, truncated: 1.8 s gives 1 and 0.9 s gives 0.
		int duration = (int) ((SystemClock.uptimeMillis() - recordStart) / 1000);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded
			send = false;
		}
		recorder.release();
		// Cleared so the next press starts a new recorder.
		recorder = null;
		MediaRecordUtils.resumeBackgroundMusic((AudioManager) getSystemService(AUDIO_SERVICE));
		mAdapter.setIsRecording(false);
		recordButton.setText(R.string.chat_hold_to_talk);
		// Only a recording meant to be sent is checked; 0 seconds counts as too short.
		if (send && duration < 1) {
			toast(R.string.chat_record_short);
			send = false;
		}
		if (!send) {
			// A recording that is discarded loses its file.
			new File(recordPath).delete();
			return;
		}
		long rowId = insertOutgoing(new FileMessageContent(recordPath, "", duration), DabooMessage.AUDIO_3GP_TYPE);
		uploadAndSend(rowId, DabooMessage.AUDIO_3GP_TYPE, recordPath, duration);
	}

	/** Downloads started by the adapter carry the row id as their tag. */
	private final FileDownloadListener downloadListener = new FileDownloadSampleListener() {
		@Override
		protected void completed(BaseDownloadTask task) {
			// The tag is cast to Integer and names the row whose file state is updated.
			dbService.updateMessageStatusById((Integer) task.getTag(), DabooMessage.FIELD_SMALL_PIC_STATUS,
					String.valueOf(DabooMessage.FILE_DOWNLOADED));
		}

		@Override
		protected void error(BaseDownloadTask task, Throwable e) {
			dbService.updateMessageStatusById((Integer) task.getTag(), DabooMessage.FIELD_SMALL_PIC_STATUS,
					String.valueOf(DabooMessage.FILE_DOWNLOADFAILED));
		}
	};

	/**
	 * Created with the activity on the main thread, so everything it handles touches views there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == IMconstant.PLAYING_AUDIO) {
				Bundle bundle = (Bundle) msg.obj;
				// The adapter asks for playback with "playaudioitem", the player reports with "audioitem"
				if (bundle.containsKey(MediaPlayerUtils.EXTRAS_PLAY_ITEM_ID)) {
					MediaPlayerUtils.getInstance(MiChatActivity.this).startPlayOrPause(
							bundle.getLong(MediaPlayerUtils.EXTRAS_PLAY_ITEM_ID),
							bundle.getString(MediaPlayerUtils.EXTRAS_PLAY_ITEM_PATH), this);
				} else {
					// When nothing is playing, -1 is passed, which matches no row, so every icon
					// returns to full.
					showPlaying(bundle.getBoolean("isplaying") ? bundle.getLong("audioitem") : -1);
				}
			} else if (msg.what == IMconstant.STOP_PLAY_AUDIO) {
				// Playback stopped, so every icon is restored.
				showPlaying(-1);
			}
		}
	};

	/** Dims the voice icon of the row that is playing. */
	private void showPlaying(long playingId) {
		// Only the rows currently attached to the list are touched.
		for (int i = 0; i < listView.getChildCount(); i++) {
			Object tag = listView.getChildAt(i).getTag();
			if (tag instanceof MiChatAdapter.MessageListItemViews) {
				MiChatAdapter.MessageListItemViews views = (MiChatAdapter.MessageListItemViews) tag;
				// The playing row is drawn at half opacity and every other row at full opacity.
				views.voiceView.setAlpha(views.id == playingId ? 0.5f : 1f);
			}
		}
	}
}
