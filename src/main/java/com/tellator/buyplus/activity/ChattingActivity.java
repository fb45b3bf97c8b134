/*
 * Runs a chat screen on the YW IM SDK. onCreate picks the conversation from the intent extras,
 * loads the newest page of messages into a ChattingAdapter, and registers a listener that redraws
 * the list and marks it read when messages arrive. Text, mentions, emoji, picked pictures and
 * hold-to-record voice clips all go out through sendMessage. Voice playback, download results and
 * recording levels reach the list on the main thread through the handlers and the download
 * listener. A long press opens a popup to copy, forward or translate; a translation reply is
 * stored in GlobalContext under the message id and the list is redrawn.
 */
package com.tellator.buyplus.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.IYWMessageListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationDraft;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.wxlib.config.StorageConstant;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.ChattingAdapter;
import com.tellator.buyplus.bean.LongItemPopupInterface;
import com.tellator.buyplus.bean.TranslateInteface;
import com.tellator.buyplus.http.AsyncHttpHelp;
import com.tellator.buyplus.interfaces.OnLongClickInterface;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.ui.commonet.DotView;
import com.tellator.buyplus.ui.commonet.FaceBean;
import com.tellator.buyplus.ui.commonet.FaceBeanPack;
import com.tellator.buyplus.ui.commonet.FaceEditText;
import com.tellator.buyplus.ui.commonet.OnFaceItemClickListener;
import com.tellator.buyplus.ui.commonet.PageViewAdapter;
import com.tellator.buyplus.ui.commonet.SmileyParser;
import com.tellator.buyplus.ui.media.MediaPlayerUtils;
import com.tellator.buyplus.ui.media.MediaRecordUtils;
import com.tellator.buyplus.ui.media.VoiceThread;
import com.tellator.buyplus.utils.IMNotification;
import com.tellator.buyplus.utils.IMconstant;
import com.tellator.buyplus.utils.LoginSampleHelper;
import com.tellator.buyplus.utils.Md5Util;
import com.tellator.buyplus.utils.MessagePhotoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One-to-one (cvsType P2P, targetId), group (cvsType Tribe, tribeId) or custom (cvsType Custom,
 * cvsId) chat: messages, older messages, text with emoji, pictures, voice, and the long-press menu.
 */
public class ChattingActivity extends BaseActivity implements LongItemPopupInterface, OnLongClickInterface,
        TranslateInteface {
    /**
     * Messages per page. loadCount grows by this amount for each load-more, and a load that
     * returns fewer than loadCount means there is nothing older.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Request code of the gallery pick; its result goes through ImagePreview before anything is
     * sent.
     */
    private static final int REQUEST_PICK_IMAGE = 11;
    /**
     * Request code of the microphone permission that startRecord asks for; startRecord returns
     * without recording while the permission is missing.
     */
    private static final int REQUEST_RECORD_AUDIO = 12;
    /**
     * App id and secret of the translation request; both go into the MD5 sign that translate
     * builds.
     */
    private static final String TRANS_APP_ID = "YOUR_TRANS_APP_ID";
    private static final String TRANS_SECRET = "YOUR_TRANS_SECRET";

    protected TitleView titleView;
    protected YWConversation conversation;
    protected BaseAdapter mAdapter;
    private YWIMCore imKit;
    /**
     * Set in one-to-one and custom chats; stays null in a group chat.
     */
    private String targetId;
    /**
     * Nonzero only in a group chat; onResume uses it to tell a group chat from a one-to-one chat.
     */
    private long tribeId;
    /**
     * The newest loadCount messages; loadMore replaces the whole list rather than prepending to
     * it.
     */
    private List<YWMessage> mList;
    private int loadCount = PAGE_SIZE;
    private ListView listView;
    private TextView loadMoreView;
    private FaceEditText editText;
    private Button voiceBtn;
    private Button recordBtn;
    private View facePanel;
    private View recordLayout;
    private ProgressBar recordLevel;
    private MediaRecorder recorder;
    private VoiceThread voiceThread;
    /**
     * File of the clip being recorded; stopRecord deletes it when the clip is not sent.
     */
    private String recordPath;
    /**
     * Start time in milliseconds; stopRecord turns the elapsed time into whole seconds.
     */
    private long recordStart;
    /**
     * User ids collected by long-pressing avatars. A non-empty list turns the next send into a
     * mention message, and the list is cleared after that send.
     */
    private List<String> atUserIds = new ArrayList<>();

    /**
     * what 1 with "playaudioitem" is a tap on a voice row; what 1 with "audioitem" and what 2 come
     * from MediaPlayerUtils while a voice plays and when it stops.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == IMconstant.PLAYING_AUDIO) {
                Bundle bundle = (Bundle) msg.obj;
                // A tap toggles play or pause of that clip on the shared player, which reports its
                // progress back to this same handler.
                if (bundle.containsKey(MediaPlayerUtils.EXTRAS_PLAY_ITEM_ID)) {
                    MediaPlayerUtils player = MediaPlayerUtils.getInstance(ChattingActivity.this);
                    player.setPrivate(false, ChattingActivity.this);
                    player.startPlayOrPause(bundle.getLong(MediaPlayerUtils.EXTRAS_PLAY_ITEM_ID),
                            bundle.getString(MediaPlayerUtils.EXTRAS_PLAY_ITEM_PATH), mHandler);
                } else if (bundle.getBoolean("isplaying")) {
                    // Only rows that currently have a child view are checked; each row's tag tells
                    // whether it holds the playing message.
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        showPlaying(listView.getChildAt(i).getTag(), bundle.getLong("audioitem"));
                    }
                } else {
                    // Playback is no longer running, so a full rebind resets every voice icon.
                    mAdapter.notifyDataSetChanged();
                }
            } else if (msg.what == IMconstant.STOP_PLAY_AUDIO) {
                // rebinding puts the voice icons back
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /** Recording level from VoiceThread in arg1. */
    private Handler levelHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Negative levels are clamped to 0 so the bar never gets a negative progress.
            recordLevel.setProgress(Math.max(0, msg.arg1));
        }
    };

    /** The downloads the adapter starts carry their message as the tag. */
    protected FileDownloadListener downloadListener = new FileDownloadSampleListener() {
        @Override
        protected void completed(BaseDownloadTask task) {
            ((Message) task.getTag()).setDownloadState(YWMessageType.DownloadState.success);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            ((Message) task.getTag()).setDownloadState(YWMessageType.DownloadState.fail);
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Added in onCreate and removed in onDestroy.
     */
    private IYWMessageListener messageListener = new IYWMessageListener() {
        @Override
        public void onItemUpdated() {
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemComing() {
            mAdapter.notifyDataSetChanged();
            // Scrolls to the newest row and marks the conversation read, since the user is looking
            // at it.
            listView.setSelection(listView.getCount() - 1);
            imKit.getConversationService().markReaded(conversation);
        }

        @Override
        public void onInputStatus(byte status) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting_layout);
        super.setStatusBarCol(findViewById(R.id.boom_view));
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imKit = LoginSampleHelper.getInstance().getIMKit();
        if (imKit != null) {
            openConversation();
        }
        // Without a logged-in IM core no conversation is found, and the screen closes at once.
        if (conversation == null) {
            finish();
            return;
        }
        listView = (ListView) findViewById(R.id.chat_list);
        // The first load takes PAGE_SIZE messages.
        mList = conversation.getMessageLoader().loadMessage(loadCount, null);
        loadMoreView = new TextView(this);
        loadMoreView.setText(R.string.chat_load_more);
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setPadding(0, 24, 0, 24);
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        // A full page suggests older messages exist, so the load-more header is added; it is added
        // before setAdapter, which older ListView versions require for headers.
        if (mList.size() >= loadCount) {
            listView.addHeaderView(loadMoreView);
        }
        // The adapter is filled through setAdapterData before the list is attached.
        mAdapter = createAdapter();
        setAdapterData(mList);
        listView.setAdapter(mAdapter);
        // Selecting the last position, header included, opens the chat at the newest message.
        listView.setSelection(listView.getCount() - 1);
        conversation.getMessageLoader().addMessageListener(messageListener);
        imKit.getConversationService().markReaded(conversation);
        initInput();
        initFacePanel();
    }

    /** Finds the conversation the extras name and sets the title. */
    private void openConversation() {
        IYWConversationService service = imKit.getConversationService();
        // Falls back to a one-to-one chat when the extra is absent.
        int cvsType = getIntent().getIntExtra("cvsType", YWConversationType.P2P.getValue());
        if (cvsType == YWConversationType.Tribe.getValue()) {
            tribeId = getIntent().getLongExtra("tribeId", 0);
            conversation = service.getTribeConversation(tribeId);
            titleView.setTitle(imKit.getTribeService().getTribe(tribeId).getTribeName());
            titleView.setRightText(getString(R.string.chat_group_info));
            titleView.setRightClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChattingActivity.this, GroupMemberActivity.class);
                    intent.putExtra(GroupMemberActivity.GROUP_ID, tribeId);
                    startActivity(intent);
                }
            });
        } else if (cvsType == YWConversationType.Custom.getValue()) {
            // a "mi:<userId>" conversation
            String cvsId = getIntent().getStringExtra("cvsId");
            conversation = service.getCustomConversationByConversationId(cvsId);
            // Takes the part after the first colon as the user id. Example: "mi:1234" gives
            // "1234"; with no colon, indexOf returns -1 and the whole id is kept.
            targetId = cvsId.substring(cvsId.indexOf(':') + 1);
            titleView.setTitle(getShowName(targetId));
        } else {
            targetId = getIntent().getStringExtra("targetId");
            // Looks up an existing chat with this user under the app key and creates one only when
            // none exists.
            conversation = service.getConversationByUserId(targetId, LoginSampleHelper.APP_KEY);
            if (conversation == null) {
                conversation = service.getConversationCreater().createConversationIfNotExist(
                        YWContactFactory.createAPPContact(targetId, LoginSampleHelper.APP_KEY));
            }
            titleView.setTitle(getShowName(targetId));
        }
    }

    private String getShowName(String userId) {
        IYWContact contact = imKit.getContactService().getContactProfileInfo(userId, LoginSampleHelper.APP_KEY);
        // Falls back to the raw id when no local profile is known.
        return contact != null ? contact.getShowName() : userId;
    }

    /**
     * createAdapter, setAdapterData, setAdapterRecording and showPlaying are protected so a
     * subclass can use another adapter; these defaults cast to ChattingAdapter.
     */
    protected BaseAdapter createAdapter() {
        return new ChattingAdapter(this, conversation, mHandler, downloadListener, tribeId, this, this);
    }

    protected void setAdapterData(List<YWMessage> list) {
        ((ChattingAdapter) mAdapter).setData(list);
    }

    protected void setAdapterRecording(boolean recording) {
        ((ChattingAdapter) mAdapter).setIsRecording(recording);
    }

    /** Shows the playing icon when the row tag belongs to voice message id. */
    protected void showPlaying(Object tag, long id) {
        // Matching on the tag's id means recycled rows that now show another message are left
        // unchanged.
        if (tag instanceof ChattingAdapter.MessageListItemViews && ((ChattingAdapter.MessageListItemViews) tag).id == id) {
            ChattingAdapter.MessageListItemViews views = (ChattingAdapter.MessageListItemViews) tag;
            views.voiceView.setImageResource(views.outGoingMsg ? R.drawable.compose_audio_playing_send1
                    : R.drawable.compose_audio_playing_receive1);
        }
    }

    /** Loads one more page of older messages above the shown ones. */
    private void loadMore() {
        // The old size is kept so the view stays near the same message after the older page is
        // added above it.
        int before = mList.size();
        loadCount += PAGE_SIZE;
        mList = conversation.getMessageLoader().loadMessage(loadCount, null);
        setAdapterData(mList);
        mAdapter.notifyDataSetChanged();
        // Fewer messages than requested means the oldest one is loaded, so the header is removed.
        if (mList.size() < loadCount) {
            listView.removeHeaderView(loadMoreView);
        }
        // Example: 20 messages shown and the reload returns 35, so position 15 is selected, which
        // keeps the earlier top message near the top of the screen.
        listView.setSelection(mList.size() - before);
    }

    private void initInput() {
        editText = (FaceEditText) findViewById(R.id.chat_edit);
        voiceBtn = (Button) findViewById(R.id.chat_voice_btn);
        recordBtn = (Button) findViewById(R.id.chat_record_btn);
        recordLayout = findViewById(R.id.record_layout);
        recordLevel = (ProgressBar) findViewById(R.id.record_level);
        // the text left unsent last time is the conversation's draft
        YWConversationDraft draft = conversation.getConversationDraft();
        if (draft != null && !TextUtils.isEmpty(draft.getContent())) {
            // addSmileySpans turns face codes in the restored draft back into images.
            editText.setText(SmileyParser.getInstance(this).addSmileySpans(draft.getContent()));
        }
        findViewById(R.id.chat_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                // Blank or whitespace-only input is not sent, but the untrimmed text is what goes
                // out.
                if (TextUtils.isEmpty(text.trim())) {
                    return;
                }
                sendMessage(atUserIds.isEmpty() ? YWMessageChannel.createTextMessage(text)
                        : YWMessageChannel.createAtMessage(text, atUserIds));
                atUserIds.clear();
                editText.setText("");
            }
        });
        voiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current visibility of the record button decides which way this toggles
                // between voice mode and keyboard mode.
                boolean toVoice = recordBtn.getVisibility() != View.VISIBLE;
                hideInputs();
                recordBtn.setVisibility(toVoice ? View.VISIBLE : View.GONE);
                editText.setVisibility(toVoice ? View.GONE : View.VISIBLE);
                voiceBtn.setText(toVoice ? R.string.chat_keyboard : R.string.chat_voice);
            }
        });
        recordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press starts recording and a release ends it; a release with a negative y,
                // above the button, cancels. Returning true keeps the following events coming to
                // this view.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecord();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // released above the button: cancel
                    stopRecord(event.getY() >= 0);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture drops the clip without sending it.
                    stopRecord(false);
                }
                return true;
            }
        });
        findViewById(R.id.chat_pic_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only once storage permission is held, which may be after the
                // system dialog answers.
                checkStoragePression(new OnCheckStoragePression() {
                    @Override
                    public void onCheckStoragePression(boolean hasPermission) {
                        if (hasPermission) {
                            startActivityForResult(new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
                        }
                    }
                });
            }
        });
    }

    private void initFacePanel() {
        facePanel = findViewById(R.id.face_panel);
        final SmileyParser parser = SmileyParser.getInstance(this);
        // Splits the faces into packs, passing 21 as it stands; the dot row below gets one dot per
        // pack.
        List<FaceBeanPack> packs = SmileyParser.getFaceBenaPacks(parser.beanList, 21);
        final PageViewAdapter pageAdapter = new PageViewAdapter(this, packs, new OnFaceItemClickListener() {
            @Override
            public void onFaceItemClick(AdapterView<?> parent, View view, int position, FaceBean faceBean) {
                // Inserts at the cursor rather than appending, as a span so the face shows as an
                // image.
                editText.getEditableText().insert(editText.getSelectionStart(), parser.addSmileySpans(faceBean.deCode));
            }
        });
        ViewPager facePager = (ViewPager) findViewById(R.id.face_pager);
        // one page of faces per PageView the given adapter builds
        facePager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageAdapter.getCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is built fresh with no recycled view; destroyItem removes it again.
                View page = pageAdapter.getView(position, null, container);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        final DotView dotView = (DotView) findViewById(R.id.face_dots);
        dotView.initView(packs.size());
        dotView.setCurrentLightDot(0);
        facePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                dotView.setCurrentLightDot(position);
            }
        });
        findViewById(R.id.chat_face_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping while the panel is visible only hides it; otherwise the panel opens and
                // the input switches back to text mode.
                boolean show = facePanel.getVisibility() != View.VISIBLE;
                hideInputs();
                if (show) {
                    recordBtn.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    voiceBtn.setText(R.string.chat_voice);
                    facePanel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideInputs() {
        // Closes both the face panel and the soft keyboard, so callers start from a state with
        // neither shown.
        facePanel.setVisibility(View.GONE);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void sendMessage(YWMessage msg) {
        // Sending goes through the conversation's sender; the 10 and null are passed as they
        // stand.
        conversation.getMessageSender().sendMessage(msg, 10, null);
    }

    private void startRecord() {
        // Without the microphone permission this press only asks for it and records nothing.
        if (!requestIfMissing(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO)) {
            return;
        }
        File dir = new File(StorageConstant.getFilePath());
        dir.mkdirs();
        // Named by the current time in milliseconds, so each clip gets its own file in the SDK's
        // file directory.
        recordPath = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
        recorder = MediaRecordUtils.startRecording(recordPath);
        // A null recorder means recording could not start; the user sees a toast, and no level
        // thread or recording state is set up.
        if (recorder == null) {
            toast(R.string.chat_record_error);
            return;
        }
        MediaRecordUtils.pauseBackgroundMusic((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        recordStart = System.currentTimeMillis();
        // The level thread gets the recorder and levelHandler, whose messages drive the level bar.
        voiceThread = new VoiceThread(recorder, levelHandler);
        voiceThread.start();
        recordLayout.setVisibility(View.VISIBLE);
        setAdapterRecording(true);
    }

    /** Ends a recording and sends it when send is true and it lasted a second or more. */
    private void stopRecord(boolean send) {
        // Also reached from onPause and from ACTION_CANCEL when nothing is recording; the null
        // check makes it do nothing then.
        if (recorder == null) {
            return;
        }
        voiceThread.pause();
        // If the join is interrupted, the stack trace is printed and the recorder is still stopped
        // and released.
        try {
            // the level thread must be done with the recorder before it is released
            voiceThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // stop throws when too little was captured; the clip is then dropped instead of sent.
            recorder.stop();
        } catch (RuntimeException e) {
            // nothing was recorded
            send = false;
        }
        recorder.release();
        // A null recorder marks that no recording is active for the next startRecord or
        // stopRecord.
        recorder = null;
        MediaRecordUtils.resumeBackgroundMusic((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        recordLayout.setVisibility(View.GONE);
        setAdapterRecording(false);
        // Whole seconds, rounded down: a 1.8 s hold gives 1 and is sent, a 0.9 s hold gives 0 and
        // is deleted.
        int seconds = (int) ((System.currentTimeMillis() - recordStart) / 1000);
        if (send && seconds >= 1) {
            sendMessage(YWMessageChannel.createAudioMessage(recordPath, seconds));
        } else {
            new File(recordPath).delete();
            // The too-short toast appears only when the user meant to send; cancelled clips are
            // dropped without a message.
            if (send) {
                toast(R.string.chat_record_short);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or preview returns no data, so nothing is sent.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_IMAGE) {
            Intent intent = new Intent(this, ImagePreview.class);
            // The picked image's content URI is turned into a file path for ImagePreview; only the
            // path that ImagePreview returns is sent.
            intent.putExtra(ImagePreview.IMG_FILE_PATH, MessagePhotoUtils.queryPathFromMediaDB(this, data.getData()));
            startActivityForResult(intent, ImagePreview.REQUEST_CODE);
        } else if (requestCode == ImagePreview.REQUEST_CODE) {
            sendMessage(YWMessageChannel.createImageMessage(data.getStringExtra(ImagePreview.IMG_FILE_PATH)));
        }
    }

    /** Long press on a message: copy and translate for text, forward for every kind. */
    @Override
    public void showPopupWindow(View view, final YWMessage message) {
        View content = LayoutInflater.from(this).inflate(R.layout.popup_chat_long_layout, null);
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A non-null background lets the focusable popup close on a touch outside it.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        // Subtypes 1 and 2 hide copy and translate; every other subtype counts as text.
        boolean isText = message.getSubType() != 1 && message.getSubType() != 2;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // Copy and translate use this body content; forward passes the message object
                // instead.
                String text = message.getMessageBody().getContent();
                if (v.getId() == R.id.chat_copy) {
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText(null, text));
                    toast(R.string.chat_copied);
                } else if (v.getId() == R.id.chat_forward) {
                    Intent intent = new Intent(ChattingActivity.this, ChooseContactActivity.class);
                    intent.putExtra("type", ChooseContactActivity.FORWARD_MESSAGE);
                    // The message object itself travels as a Serializable extra.
                    intent.putExtra("forwardmessage", (Serializable) message);
                    startActivity(intent);
                } else {
                    // The message id becomes the key under which the translation is stored.
                    translate(text, message.getMsgId() + "");
                }
            }
        };
        content.findViewById(R.id.chat_copy).setVisibility(isText ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.chat_translate).setVisibility(isText ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.chat_copy).setOnClickListener(listener);
        content.findViewById(R.id.chat_forward).setOnClickListener(listener);
        content.findViewById(R.id.chat_translate).setOnClickListener(listener);
        popup.showAsDropDown(view);
    }

    /** Translates into Chinese on a Chinese device and into English otherwise. */
    private void translate(String text, String messageId) {
        // Every request carries a salt and an MD5 sign over app id, text, salt and secret, joined
        // in that order.
        String salt = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("q", text);
        params.put("from", "auto");
        // Example: a device language of "zh" asks for "zh"; "fr" asks for "en".
        params.put("to", "zh".equals(Locale.getDefault().getLanguage()) ? "zh" : "en");
        params.put("appid", TRANS_APP_ID);
        params.put("salt", salt);
        params.put("sign", Md5Util.makeMd5Sum((TRANS_APP_ID + text + salt + TRANS_SECRET).getBytes(Charset.forName("UTF-8"))));
        // The reply arrives in setSuccessString together with this message id.
        AsyncHttpHelp.toTransalte(params, this, messageId);
    }

    /** The reply of the translation API and the id of the message it belongs to. */
    @Override
    public void setSuccessString(String response, String messageId) {
        try {
            // The reply holds a trans_result array, and each entry's dst field is one translated
            // segment.
            JSONArray results = new JSONObject(response).getJSONArray("trans_result");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < results.length(); i++) {
                // Segments are joined with newlines, so two entries "Hello" and "World" are stored
                // as two lines.
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(results.getJSONObject(i).getString("dst"));
            }
            // Stored in GlobalContext under the message id, then the list is redrawn.
            GlobalContext.getInstance().setPreferences(messageId, sb.toString());
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // A reply without the expected fields shows an error toast and stores nothing.
            toast(R.string.chat_translate_error);
        }
    }

    /** Long press on a member's avatar in a group: mention them. */
    @Override
    public void onLongClickCallBack(String userId, String authorId) {
        // The id goes to the mention list while the shown name is inserted at the cursor; the next
        // send carries both.
        atUserIds.add(userId);
        editText.getEditableText().insert(editText.getSelectionStart(), "@" + getShowName(userId) + " ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // no notifications from this chat while it is shown
        String viewing = tribeId != 0 ? "" + tribeId : targetId;
        // A group chat passes its tribe id as text, any other chat its target id.
        IMNotification.getInstance().setViewingMessageFrom(viewing);
        if (tribeId != 0) {
            // Notifications already posted for this chat are cleared as well.
            IMNotification.getInstance().cancelGroupChatMessages(viewing);
        } else {
            IMNotification.getInstance().cancelChatMessages(viewing);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops any recording in progress without sending it.
        stopRecord(false);
        // The input is saved as the draft on each pause, and initInput restores it next time.
        conversation.setConversationDraft(new YWConversationDraft(editText.getText().toString()));
        MediaPlayerUtils.getInstance(this).stopPlayback();
        // Null means no chat is on screen, so notifications from every chat can show again.
        IMNotification.getInstance().setViewingMessageFrom(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate can finish before a conversation exists, in which case the listener was never
        // added.
        if (conversation != null) {
            conversation.getMessageLoader().removeMessageListener(messageListener);
        }
    }

    /** Width and height of an image file, read without decoding its pixels. */
    public static int[] getImageWidthHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded: decodeFile returns no bitmap but fills outWidth and
        // outHeight, which stay -1 when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }
}
