/*
 * Binds a chat conversation's messages to list rows, using a "send" layout for messages written by
 * the logged-in user and a "receive" layout for everyone else. getView first clears the shared
 * parts of a recycled row holder. It then sets the delivery indicator and, in group chats, the
 * sender name, and finally picks a renderer by message subtype: text, image, audio, system hint,
 * or a JSON payload that can become article cards. Images and audio are saved to files named after
 * the MD5 of their URL, and every download reports to the caller-supplied listener with the
 * message as its tag; audio playback itself is handed to the caller's Handler. Unread messages
 * seen while binding go into two sets, which doMsgReallyReadedJob drains into server read-status
 * calls; setIsRecording blocks resend, playback and long-press popups.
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
import com.tellator.buyplus.activity.WebActivity;
import com.tellator.buyplus.interfaces.OnLongClickInterface;
import com.tellator.buyplus.ui.ChatArticleView;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class HelperAdapter extends BaseAdapter {

    /**
     * Inflates row layouts, resolves colours and dimensions, and starts the web and image-pager
     * activities.
     */
    private Context mConext;
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Messages in display order. Each row compares itself with the previous entry to decide
     * whether to show its date, and the image click handler scans the whole list for image
     * messages.
     */
    private List<YWMessage> mList = new ArrayList<YWMessage>();
    /**
     * While true, the long-press popup, the tap-to-resend on a failed message and audio playback
     * taps all do nothing.
     */
    private boolean isRecording = false;
    private LongItemPopupInterface longItemPopupInterface;
    /**
     * Receives an IMconstant.PLAYING_AUDIO message carrying the message id and a local file path
     * when the user taps an audio bubble.
     */
    private Handler mEventHandler;
    /**
     * Attached to every image and audio download started here, with the YWMessage as the task tag,
     * so the listener can tell which message a download belongs to.
     */
    private FileDownloadListener fileDownloadListener;
    private YWConversation conversation;

    private TribeSystemMsgUtils tribeUtils;
    /**
     * Incoming messages waiting to be reported to the server as read; drained and cleared by
     * doMsgReallyReadedJob. Adding the same message object again before a flush keeps a single
     * entry.
     */
    private HashSet<YWMessage> msgSetReallyReaded;
    /**
     * Outgoing messages whose read status should be fetched from the server; drained and cleared
     * by doMsgReallyReadedJob.
     */
    private HashSet<YWMessage> msgGetReallyReaded;
    /**
     * Nonzero means a group (tribe) conversation. That turns on sender names, avatar long-press
     * and tribe system-message text, and hides read/unread icons; zero means a one-to-one chat.
     */
    private long mTribeId;
    private IYWContactService contactService;
    private OnLongClickInterface onLongClickInterface;

    /**
     * The contact service is looked up once here and stays null if the IM kit is not ready yet.
     * Sender names then fall back to the message's author user name.
     */
    public HelperAdapter(Context mConext, YWConversation conversation, Handler mEventHandler, FileDownloadListener fileDownloadListener, long mTribeId, LongItemPopupInterface longItemPopupInterface, OnLongClickInterface onLongClickInterface) {
        this.mConext = mConext;
        this.conversation = conversation;
        this.mEventHandler = mEventHandler;
        this.fileDownloadListener = fileDownloadListener;
        tribeUtils = new TribeSystemMsgUtils();

        msgSetReallyReaded = new HashSet<YWMessage>();
        msgGetReallyReaded = new HashSet<YWMessage>();
        this.mTribeId = mTribeId;
        if(LoginSampleHelper.getInstance().getIMKit() != null){
            contactService = LoginSampleHelper.getInstance().getIMKit().getContactService();
        }
        this.longItemPopupInterface = longItemPopupInterface;
        this.onLongClickInterface = onLongClickInterface;
    }

    /**
     * Only the reference is stored and nothing is redrawn, so the caller has to call
     * notifyDataSetChanged after handing over a new or changed list.
     */
    public void setData(List<YWMessage> list) {
        this.mList = list;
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
     * Returns 0 when the logged-in user wrote the message and 1 otherwise, matching the layout
     * that getView inflates. This keeps a recycled send row from being reused for a received
     * message. It needs the IM kit to be non-null.
     */
    @Override
    public int getItemViewType(int position) {
        String userid = LoginSampleHelper.getInstance().getIMKit().getLoginUserId();
        return userid.equals(mList.get(position).getAuthorUserId()) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void setIsRecording(Boolean isRecording) {
        this.isRecording = isRecording;
    }


    /**
     * Builds or reuses a row, resets the views every message type touches, sets avatar and
     * delivery state, then renders by subtype and finally queues read-status work for the shown
     * message.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        getItemViewType(position);
        MessageListItemViews itemViews;
        // On first inflation the same author-versus-login comparison as getItemViewType picks the
        // layout. All child lookups are cached in a holder stored as the view's tag, so recycled
        // rows skip findViewById.
        if (convertView == null) {
            String userid = LoginSampleHelper.getInstance().getIMKit().getLoginUserId();
            String sendid = mList.get(position).getAuthorUserId();
            Log.e("33333333",userid+","+sendid);
            if (userid.equals(sendid)) {
                convertView = LayoutInflater.from(mConext).inflate(R.layout.message_list_item_send, null);
            } else {
                convertView = LayoutInflater.from(mConext).inflate(R.layout.message_list_item_receive, null);
            }


            itemViews = new MessageListItemViews();

            itemViews.contentView = (TextView) convertView.findViewById(R.id.text_view);
            itemViews.contentLayout = (LinearLayout) convertView.findViewById(R.id.text_layout);
            itemViews.line = convertView.findViewById(R.id.line);
            itemViews.transView = (TextView) convertView.findViewById(R.id.trans_view);

            itemViews.dateView = (TextView) convertView.findViewById(R.id.date_view);
            itemViews.hintView = (TextView) convertView.findViewById(R.id.hintview);

            itemViews.quickContactView = (ImageView) convertView.findViewById(R.id.quick_contact_photo);
            itemViews.deliveredIndicator = (ImageView) convertView.findViewById(R.id.delivered_indicator);
            itemViews.imageView = (ImageView) convertView.findViewById(R.id.image_item);
            itemViews.voiceView = (ImageView) convertView.findViewById(R.id.voice_item);
            itemViews.voiceIsPlayView = (ImageView) convertView.findViewById(R.id.voice_is_play);

            itemViews.recordTimeView = (TextView) convertView.findViewById(R.id.record_time);
            itemViews.prograssBar = (ProgressBar) convertView.findViewById(R.id.prograssbar);


            itemViews.avaterView = (FrameLayout) convertView.findViewById(R.id.avatar_panel);
            itemViews.blockView = (LinearLayout) convertView.findViewById(R.id.message_block);
            itemViews.senderLayout = convertView.findViewById(R.id.sender_layout);
            itemViews.senderNameView = (TextView) convertView.findViewById(R.id.sender_name);
            itemViews.senderIdentityView = (ImageView) convertView.findViewById(R.id.sender_identity);

            itemViews.cardLayout = (LinearLayout) convertView.findViewById(R.id.card_layout);
            itemViews.cardImage = (ImageView) convertView.findViewById(R.id.card_image_item);
            itemViews.cardName = (TextView) convertView.findViewById(R.id.card_name);
            itemViews.cardInfo = (TextView) convertView.findViewById(R.id.card_info);
            itemViews.image_relativelayout = convertView.findViewById(R.id.image_relativelayout);

            itemViews.voice_layout = (LinearLayout) convertView.findViewById(R.id.voice_layout);
            itemViews.tw_view = convertView.findViewById(R.id.tw_view);
            itemViews.articleText1 = (TextView) convertView.findViewById(R.id.tw_txt1);
            itemViews.articleView = convertView.findViewById(R.id.tw_layout1);
            itemViews.articleImage1 = (ImageView) convertView.findViewById(R.id.tw_img1);

            itemViews.chatArticleView1 = (ChatArticleView) convertView.findViewById(R.id.articleItem1);
            itemViews.chatArticleView2 = (ChatArticleView) convertView.findViewById(R.id.articleItem2);
            itemViews.chatArticleView3 = (ChatArticleView) convertView.findViewById(R.id.articleItem3);
            itemViews.chatArticleView4 = (ChatArticleView) convertView.findViewById(R.id.articleItem4);
            itemViews.chatArticleView5 = (ChatArticleView) convertView.findViewById(R.id.articleItem5);
            itemViews.chatArticleView6 = (ChatArticleView) convertView.findViewById(R.id.articleItem6);
            itemViews.chatArticleView7 = (ChatArticleView) convertView.findViewById(R.id.articleItem7);
            convertView.setTag(itemViews);

        } else {
            // A recycled row may still show another message, so every visibility, text and
            // listener set below must be set again on each bind.
            itemViews = (MessageListItemViews) convertView.getTag();

        }
        itemViews.contentView.setMovementMethod(LinkMovementMethod.getInstance());
        // outGoingMsg decides the avatar source, the delivery indicator and the send/receive
        // branches in setImageView and setAudioView.
        if (getItemViewType(position) == 0) {
            itemViews.outGoingMsg = true;
        } else {
            itemViews.outGoingMsg = false;
        }
        final YWMessage bean = mList.get(position);

        String timestamp = ConvertUtils.formatTimeStampString(bean.getTimeInMillisecond(), mConext);
        // The date, image area, play dot, hint, record time and article panel are reset to their
        // defaults here, before any subtype branch turns its own views on.
        itemViews.dateView.setVisibility(View.VISIBLE);
        itemViews.image_relativelayout.setVisibility(View.GONE);
        itemViews.id = bean.getMsgId();
        if (itemViews.voiceIsPlayView != null) {
            itemViews.voiceIsPlayView.setVisibility(View.GONE);
        }


        // hide the time when the previous message is less than five minutes older
        if (position != 0) {
            // Five minutes is 300000 ms. If the previous message is at 10:00:00 and this one at
            // 10:04:59, the gap is 299000 and the date is hidden; at 10:05:00 it is shown. The
            // first row always shows its date.
            long tempTimestamp = mList.get(position - 1).getTimeInMillisecond();
            if (bean.getTimeInMillisecond() - tempTimestamp < 5 * 60 * 1000)
                itemViews.dateView.setVisibility(View.GONE);
        }
        itemViews.dateView.setText(timestamp);
        itemViews.hintView.setVisibility(View.GONE);
        itemViews.recordTimeView.setVisibility(View.GONE);
        itemViews.tw_view.setVisibility(View.GONE);
        if (bean != null) {
            final String sendid = bean.getAuthorUserId();
            // Avatar long-press is only wired for received messages in group chats and reports the
            // author's user id and id. Otherwise it is cleared so a recycled view doesn't keep a
            // listener for an older message.
            if (!itemViews.outGoingMsg && mTribeId != 0) {
                itemViews.quickContactView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onLongClickInterface.onLongClickCallBack(bean.getAuthorUserId(),bean.getAuthorId());
                        return true;
                    }
                });
            } else {
                itemViews.quickContactView.setOnLongClickListener(null);
            }
            if (itemViews.outGoingMsg) {
                LoginSampleHelper.getInstance().setHeadView(itemViews.quickContactView, sendid);
            } else {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.head_portrait, itemViews.quickContactView);
            }
            itemViews.quickContactView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                }
            });

            // Only a failed message gets a tap handler on its indicator, which sends the same
            // message again unless recording is active. Other states clear the handler so a
            // recycled indicator cannot resend an unrelated message.
            if (bean.getHasSend() == YWMessageType.SendState.failed) {
                itemViews.deliveredIndicator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isRecording) {
                            if (conversation != null) {
                                conversation.getMessageSender().sendMessage(bean, 10, null);
                            }
                        }
                    }
                });
            } else {
                itemViews.deliveredIndicator.setOnClickListener(null);
            }


            // Incoming rows hide the spinner and indicator. Outgoing rows map send state as
            // follows: sending shows the spinner; failed shows the not-delivered icon; readed,
            // received and sended show a read or unread icon by getMsgReadStatus() == 1 in
            // one-to-one chats and hide it in group chats; any other state hides both.
            if (!itemViews.outGoingMsg) {
                itemViews.prograssBar.setVisibility(View.GONE);
                itemViews.deliveredIndicator.setVisibility(View.GONE);
            } else if (bean.getHasSend() == YWMessageType.SendState.sending) {
                itemViews.prograssBar.setVisibility(View.VISIBLE);
                itemViews.deliveredIndicator.setVisibility(View.GONE);
            } else if (bean.getHasSend() == YWMessageType.SendState.failed) {
                itemViews.prograssBar.setVisibility(View.GONE);
                itemViews.deliveredIndicator.setVisibility(View.VISIBLE);
                itemViews.deliveredIndicator.setImageResource(R.drawable.ic_im_not_delivered);
            } else if (bean.getHasSend() == YWMessageType.SendState.readed) {
                itemViews.prograssBar.setVisibility(View.GONE);
                itemViews.deliveredIndicator.setVisibility(View.VISIBLE);
                if (mTribeId != 0) {
                    itemViews.deliveredIndicator.setVisibility(View.GONE);
                } else {
                    if (bean.getMsgReadStatus() == 1) {
                        itemViews.deliveredIndicator.setImageResource(R.drawable.icon_readed);
                    } else {
                        itemViews.deliveredIndicator.setImageResource(R.drawable.icon_unread);
                    }
                }
            } else if (bean.getHasSend() == YWMessageType.SendState.received) {
                itemViews.prograssBar.setVisibility(View.GONE);
                itemViews.deliveredIndicator.setVisibility(View.VISIBLE);
                if (mTribeId != 0) {
                    itemViews.deliveredIndicator.setVisibility(View.GONE);
                } else {
                    if (bean.getMsgReadStatus() == 1) {
                        itemViews.deliveredIndicator.setImageResource(R.drawable.icon_readed);
                    } else {
                        itemViews.deliveredIndicator.setImageResource(R.drawable.icon_unread);
                    }
                }
            } else if (bean.getHasSend() == YWMessageType.SendState.sended) {
                itemViews.deliveredIndicator.setVisibility(View.VISIBLE);
                itemViews.prograssBar.setVisibility(View.GONE);
                if (mTribeId != 0) {
                    itemViews.deliveredIndicator.setVisibility(View.GONE);

                } else {
                    if (bean.getMsgReadStatus() == 1) {
                        itemViews.deliveredIndicator.setImageResource(R.drawable.icon_readed);
                    } else {
                        itemViews.deliveredIndicator.setImageResource(R.drawable.icon_unread);
                    }
                }
            } else {
                itemViews.prograssBar.setVisibility(View.GONE);
                itemViews.deliveredIndicator.setVisibility(View.GONE);
            }


                    // In group chats the contact profile's display name is preferred. The author
                    // user name is used when there is no contact service or no profile for the
                    // sender. The identity badge is always hidden.
                    if (mTribeId != 0) {
                        itemViews.senderLayout.setVisibility(View.VISIBLE);
                        if (contactService != null) {
                            IYWContact con = contactService.getContactProfileInfo(sendid, LoginSampleHelper.APP_KEY);
                            if (con != null) {
                                itemViews.senderNameView.setText(con.getShowName());
                            } else {
                                itemViews.senderNameView.setText(bean.getAuthorUserName());
                            }
                        } else {
                            itemViews.senderNameView.setText(bean.getAuthorUserName());
                        }
                        itemViews.senderIdentityView.setVisibility(View.GONE);

                    } else {
                        itemViews.senderLayout.setVisibility(View.GONE);
                    }


                    // Subtypes handled: 0 text, 1 image, 2 audio, -1 system hint and 66 JSON
                    // custom content. For any other subtype none of these branches run, so the
                    // content views keep the state they already had.
                    int msgType = bean.getSubType();
                    if (msgType == 0) {
                        SmileyParser parser = SmileyParser.getInstance(mConext);
                        // SmileyParser turns emoticon codes in the raw text into image spans.
                        // Links stay clickable because of the LinkMovementMethod set above.
                        itemViews.contentView.setText(parser.addSmileySpans(bean.getMessageBody().getContent()));

                        itemViews.transView.setVisibility(View.GONE);
                        itemViews.line.setVisibility(View.GONE);
                        // A saved translation is read from preferences keyed by the message id as
                        // a string. When it is non-empty it appears under the text with a divider
                        // line.
                        String transString = GlobalContext.getInstance().getPreferences(bean.getMsgId() + "");
                        if (!TextUtils.isEmpty(transString)) {
                            itemViews.transView.setVisibility(View.VISIBLE);
                            itemViews.line.setVisibility(View.VISIBLE);
                            itemViews.transView.setText(transString);
                        }

                        itemViews.image_relativelayout.setVisibility(View.GONE);
                        itemViews.contentLayout.setVisibility(View.VISIBLE);
                        itemViews.voice_layout.setVisibility(View.GONE);
                        itemViews.avaterView.setVisibility(View.VISIBLE);
                        itemViews.blockView.setVisibility(View.VISIBLE);
                        itemViews.hintView.setVisibility(View.GONE);
                        // Long-pressing the text opens the caller's popup for this message.
                        setOnLongClickListener(itemViews.contentView, bean);
                    } else if (msgType == 1) {
                        itemViews.avaterView.setVisibility(View.VISIBLE);
                        itemViews.blockView.setVisibility(View.VISIBLE);
                        itemViews.hintView.setVisibility(View.GONE);
                        // setImageView sets the image source, shows the image area and hides the
                        // text and voice areas.
                        setImageView(itemViews, position, bean);
                        setOnLongClickListener(itemViews.imageView, bean);
                    } else if (msgType == 2) {
                        itemViews.avaterView.setVisibility(View.VISIBLE);
                        itemViews.blockView.setVisibility(View.VISIBLE);
                        itemViews.hintView.setVisibility(View.GONE);
                        // setAudioView also overrides the spinner and indicator set above for
                        // incoming audio, based on download state.
                        setAudioView(itemViews, position, bean);
                        setOnLongClickListener(itemViews.voice_layout, bean);
                    } else if (msgType == -1) {
                        itemViews.avaterView.setVisibility(View.GONE);
                        itemViews.blockView.setVisibility(View.GONE);
                        itemViews.hintView.setVisibility(View.VISIBLE);

                        // In one-to-one chats the hint is the raw content. In group chats
                        // tribeUtils returns text right away and calls back later; onSuccess posts
                        // notifyDataSetChanged to the main looper so the row is bound again with
                        // the resolved text, on the main thread whatever thread delivers the
                        // callback.
                        if (mTribeId == 0) {
                            itemViews.hintView.setText(bean.getContent());
                        } else {
                            String info = tribeUtils.getMessageInfo(mTribeId, bean, new IWxCallback() {
                                @Override
                                public void onSuccess(Object... result) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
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
                            itemViews.hintView.setText(info);
                        }
                    } else if (msgType == 66) {
                        try {
                            // The body is parsed as JSON. msgtype 10 means a list of articles in
                            // "data". A missing msgtype counts as 0, and any other value, like a
                            // parse failure, falls back to plain-text rendering.
                            JSONObject jsonObject = new JSONObject(bean.getMessageBody().getContent());
                            int msgtype = jsonObject.optInt("msgtype", 0);
                            if (msgtype == 10) {
                                JSONArray array = jsonObject.getJSONArray("data");
                                // All article slots are hidden first and then filled by index.
                                // Index 0 is the headline, and indexes 1 to 7 fill
                                // chatArticleView1 to 7; later entries are ignored. For example,
                                // three entries show the headline plus slots 1 and 2.
                                itemViews.articleView.setVisibility(View.GONE);
                                itemViews.chatArticleView1.setVisibility(View.GONE);
                                itemViews.chatArticleView2.setVisibility(View.GONE);
                                itemViews.chatArticleView3.setVisibility(View.GONE);
                                itemViews.chatArticleView4.setVisibility(View.GONE);
                                itemViews.chatArticleView5.setVisibility(View.GONE);
                                itemViews.chatArticleView6.setVisibility(View.GONE);
                                itemViews.chatArticleView7.setVisibility(View.GONE);

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    final String title = object.optString("title");
                                    String icon = object.optString("icon");
                                    final String url = object.optString("url");
                                    if (i == 0) {
                                        itemViews.articleView.setVisibility(View.VISIBLE);
                                        itemViews.articleText1.setText(title);
                                        ImageLoader.getInstance().displayImage(icon, itemViews.articleImage1);
                                        // Tapping the headline opens WebActivity with the article
                                        // URL in the "web_url" extra. The other slots get title,
                                        // icon and URL through ChatArticleView.setData.
                                        itemViews.articleView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(mConext, WebActivity.class);
                                                intent.putExtra("web_url", url);
                                                mConext.startActivity(intent);
                                            }
                                        });
                                    }
                                    if (i == 1) {
                                        itemViews.chatArticleView1.setVisibility(View.VISIBLE);
                                        itemViews.chatArticleView1.setData(title, icon, url);
                                    }
                                    if (i == 2) {
                                        itemViews.chatArticleView2.setVisibility(View.VISIBLE);
                                        itemViews.chatArticleView2.setData(title, icon, url);
                                    }
                                    if (i == 3) {
                                        itemViews.chatArticleView3.setVisibility(View.VISIBLE);
                                        itemViews.chatArticleView3.setData(title, icon, url);
                                    }
                                    if (i == 4) {
                                        itemViews.chatArticleView4.setVisibility(View.VISIBLE);
                                        itemViews.chatArticleView4.setData(title, icon, url);
                                    }
                                    if (i == 5) {
                                        itemViews.chatArticleView5.setVisibility(View.VISIBLE);
                                        itemViews.chatArticleView5.setData(title, icon, url);
                                    }
                                    if (i == 6) {
                                        itemViews.chatArticleView6.setVisibility(View.VISIBLE);
                                        itemViews.chatArticleView6.setData(title, icon, url);
                                    }
                                    if (i == 7) {
                                        itemViews.chatArticleView7.setVisibility(View.VISIBLE);
                                        itemViews.chatArticleView7.setData(title, icon, url);
                                    }

                                }
                                // The article panel replaces the avatar and bubble for this row.
                                itemViews.tw_view.setVisibility(View.VISIBLE);
                                itemViews.avaterView.setVisibility(View.GONE);
                                itemViews.blockView.setVisibility(View.GONE);
                            } else {
                                SmileyParser parser = SmileyParser.getInstance(mConext);
                                itemViews.contentView.setText(parser.addSmileySpans(bean.getMessageBody().getContent()));

                                itemViews.transView.setVisibility(View.GONE);
                                itemViews.line.setVisibility(View.GONE);
                                String transString = GlobalContext.getInstance().getPreferences(bean.getMsgId() + "");
                                if (!TextUtils.isEmpty(transString)) {
                                    itemViews.transView.setVisibility(View.VISIBLE);
                                    itemViews.line.setVisibility(View.VISIBLE);
                                    itemViews.transView.setText(transString);
                                }

                                itemViews.image_relativelayout.setVisibility(View.GONE);
                                itemViews.contentLayout.setVisibility(View.VISIBLE);
                                itemViews.voice_layout.setVisibility(View.GONE);
                                itemViews.avaterView.setVisibility(View.VISIBLE);
                                itemViews.blockView.setVisibility(View.VISIBLE);
                                itemViews.hintView.setVisibility(View.GONE);
                                setOnLongClickListener(itemViews.contentView, bean);
                            }
                        } catch (Exception e) {
                            // Any exception, such as malformed JSON or a missing "data" array,
                            // renders the body as plain text with its translation, exactly like
                            // subtype 0.
                            SmileyParser parser = SmileyParser.getInstance(mConext);
                            itemViews.contentView.setText(parser.addSmileySpans(bean.getMessageBody().getContent()));

                            itemViews.transView.setVisibility(View.GONE);
                            itemViews.line.setVisibility(View.GONE);
                            String transString = GlobalContext.getInstance().getPreferences(bean.getMsgId() + "");
                            if (!TextUtils.isEmpty(transString)) {
                                itemViews.transView.setVisibility(View.VISIBLE);
                                itemViews.line.setVisibility(View.VISIBLE);
                                itemViews.transView.setText(transString);
                            }

                            itemViews.image_relativelayout.setVisibility(View.GONE);
                            itemViews.contentLayout.setVisibility(View.VISIBLE);
                            itemViews.voice_layout.setVisibility(View.GONE);
                            itemViews.avaterView.setVisibility(View.VISIBLE);
                            itemViews.blockView.setVisibility(View.VISIBLE);
                            itemViews.hintView.setVisibility(View.GONE);
                            setOnLongClickListener(itemViews.contentView, bean);
                        }

                    }


            // An at-message not read yet sends its read acknowledgement.
            if (bean.getAtFlag() > 0 && !bean.isAtMsgHasRead()) {
                conversation.sendAtMsgReadAck(bean, null);
            }
            // Unread outgoing messages are queued for a server read-status query. Unread incoming
            // messages are queued to be reported as read, except subtypes 2 and 3; for audio that
            // happens only when it is played in setAudioView.
            if (bean.getMsgReadStatus() != 1) {
                if (itemViews.outGoingMsg) {
                    msgGetReallyReaded.add(bean);
                } else {
                    if (bean.getSubType() != 2 && bean.getSubType() != 3) {
                        msgSetReallyReaded.add(bean);
                    }
                }
            }

            // doMsgReallyReadedJob drains both sets in one call. So when the first check fires,
            // the second finds msgGetReallyReaded already empty, and every bind that queued
            // something starts its own server request.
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
     * Chooses where the picture comes from. Sent images use a local cache file, the remote URL or
     * a local path; received images depend on their download state. The method then opens a pager
     * over all image messages on tap.
     */
    public void setImageView(MessageListItemViews itemViews, final int position, final YWMessage bean) {
        // The cast needs the message to be the SDK's concrete Message class, which exposes the
        // preview URL and download state.
        String preUrl = ((Message) bean).getImagePreUrl();
        final ImageAware imageAware = new ImageViewAware(itemViews.imageView, false);
        // For a sent image with an http URL, the cache file is the SDK storage dir plus the MD5 of
        // the URL bytes plus ".jpg". If the file exists it is shown from disk; otherwise the URL
        // is shown, and a download to that same path starts while the download state is still
        // init.
        if (itemViews.outGoingMsg) {
            if (preUrl.startsWith("http")) {
                String path = StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(preUrl.getBytes())
                        + ".jpg";
                File file = new File(path);
                if (file.exists()) {
                    ImageLoader.getInstance()
                            .displayImage("file:///" + path, imageAware, IMUtils.getChatImageOptions());
                } else {
                    ImageLoader.getInstance()
                            .displayImage(preUrl, imageAware, IMUtils.getChatImageOptions());
                    if (YWMessageType.DownloadState.init == ((Message) bean).getDownloadState()) {
                        // Progress callbacks are spaced at least 10000 ms apart. The listener
                        // receives the message as the tag, so it can update the download state and
                        // refresh the row.
                        FileDownloader.getImpl().create(preUrl)
                                .setCallbackProgressMinInterval(10000)
                                .setPath(StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(preUrl.getBytes()) + ".jpg")
                                .setTag(bean)
                                .setListener(fileDownloadListener)
                                .start();
                    }
                }
            } else {
                // A preview that isn't an http URL is shown as a local file path.
                ImageLoader.getInstance()
                        .displayImage("file:///" + ((Message) bean).getImagePreUrl(), imageAware,
                                IMUtils.getChatImageOptions());
            }
        } else {
            // For a received image, success loads the cached file at the same MD5-named path. Fail
            // shows a broken-image placeholder. Any other state shows the loading background and
            // starts a download on every bind until the state becomes success or fail.
            if (YWMessageType.DownloadState.success == ((Message) bean).getDownloadState()) {
                String path = StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(preUrl.getBytes())
                        + ".jpg";
                ImageLoader.getInstance()
                        .displayImage("file:///" + path, imageAware, IMUtils.getChatImageOptions());
            } else if (YWMessageType.DownloadState.fail == ((Message) bean).getDownloadState()) {
                itemViews.imageView.setImageResource(R.drawable.question_img);
            } else {

                itemViews.imageView.setImageResource(R.drawable.image_load_bg);
                FileDownloader.getImpl().create(preUrl)
                        .setCallbackProgressMinInterval(10000)
                        .setPath(StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(preUrl.getBytes()) + ".jpg")
                        .setTag(bean)
                        .setListener(fileDownloadListener)
                        .start();
            }
        }
        itemViews.image_relativelayout.setVisibility(View.VISIBLE);
        itemViews.voice_layout.setVisibility(View.GONE);
        itemViews.contentLayout.setVisibility(View.GONE);


        itemViews.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Collects the image messages (subtype 1) in list order and finds the clicked one
                // by message id. For subtypes [0,1,2,1,1] and a click at position 3, the images
                // are at 1, 3 and 4, so the pager opens at 1. It opens at 0 if there is no match.
                List<YWMessage> list = new ArrayList<>();
                for (int i = 0; i < mList.size(); i++) {
                    if (mList.get(i).getSubType() == 1) {
                        list.add(mList.get(i));
                    }
                }
                int post = 0;
                for (int i = 0; i < list.size(); i++) {
                    YWMessage ywMessage = getItem(position);
                    if (list.get(i).getMsgId() == ywMessage.getMsgId()) {
                        post = i;
                        break;
                    }
                }
                Intent intent = new Intent(mConext, ImagePagerActivity.class);
                // The list is passed as a Serializable extra, which relies on ArrayList and the
                // messages in it being serializable.
                intent.putExtra("messageId", (Serializable) list);
                intent.putExtra("pagerPosition", post);
                mConext.startActivity(intent);
            }
        });

    }


    /**
     * Sets the bubble icon, download handling, unplayed marker and duration-based width of an
     * audio row, and on tap resolves a local file before asking the caller's handler to play it.
     */
    public void setAudioView(final MessageListItemViews itemViews, final int position, final YWMessage bean) {

        // Sent audio gets the static send icon and is downloaded to an MD5-named ".amr" file while
        // its download state is still init.
        if (itemViews.outGoingMsg) {
            itemViews.voiceView
                    .setImageResource(R.drawable.compose_audio_playing_send4);
            itemViews.recordTimeView.setTextColor(mConext.getResources().getColor(R.color.color_all_c));
            if (YWMessageType.DownloadState.init == ((Message) bean)
                    .getDownloadState()) {
                FileDownloader.getImpl().create(bean.getContent())
                        .setCallbackProgressMinInterval(10000)
                        .setPath(StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(bean.getContent().getBytes()) + ".amr")
                        .setTag(bean)
                        .setListener(fileDownloadListener)
                        .start();
            }
        } else {
            itemViews.voiceView
                    .setImageResource(R.drawable.compose_audio_playing_receive4);
            // For received audio, download state drives the shared spinner and indicator: success
            // hides both, fail shows the not-delivered icon, and any other state shows the spinner
            // and starts a download.
            if (YWMessageType.DownloadState.success == ((Message) bean)
                    .getDownloadState()) {
                itemViews.prograssBar.setVisibility(View.GONE);
                itemViews.deliveredIndicator.setVisibility(View.GONE);
            } else if (YWMessageType.DownloadState.fail == ((Message) bean)
                    .getDownloadState()) {
                itemViews.prograssBar.setVisibility(View.GONE);
                itemViews.deliveredIndicator.setVisibility(View.VISIBLE);
                itemViews.deliveredIndicator.setImageResource(R.drawable.ic_im_not_delivered);
            } else {
                itemViews.prograssBar.setVisibility(View.VISIBLE);
                itemViews.deliveredIndicator.setVisibility(View.GONE);
                FileDownloader.getImpl().create(bean.getContent())
                        .setCallbackProgressMinInterval(10000)
                        .setPath(StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(bean.getContent().getBytes()) + ".amr")
                        .setTag(bean)
                        .setListener(fileDownloadListener)
                        .start();
            }
            // Received audio that hasn't been played (read status not 1) shows the unplayed dot,
            // and its duration is drawn in a highlight colour.
            if (bean.getMsgReadStatus() == 1) {
                itemViews.voiceIsPlayView.setVisibility(View.GONE);
                itemViews.recordTimeView.setTextColor(mConext.getResources().getColor(R.color.color_all_c));
            } else {
                itemViews.voiceIsPlayView.setVisibility(View.VISIBLE);
                itemViews.recordTimeView.setTextColor(mConext.getResources().getColor(R.color.conversation_voice_time_bg));
            }
        }
        itemViews.recordTimeView.setVisibility(View.VISIBLE);
        itemViews.image_relativelayout.setVisibility(View.GONE);
        itemViews.voice_layout.setVisibility(View.VISIBLE);
        itemViews.contentLayout.setVisibility(View.GONE);
        // The play time is shown next to a double-quote mark.
        final int time = ((Message) bean).getPlayTime();
        itemViews.recordTimeView.setText(time + " \"");
        // bubble width grows with the play time
        itemViews.voice_layout.setLayoutParams(new LinearLayout.LayoutParams((int) (mConext.getResources().getDimension(R.dimen.voice_sender_bg_basic) + mConext.getResources().getDimension(R.dimen.voice_sender_bg_add) * 0.75 * time / 60.0), LinearLayout.LayoutParams.WRAP_CONTENT));
        itemViews.voice_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is ignored while recording, when the body has no content, and for
                // received audio still in the init download state.
                if (!isRecording) {
                    String path = bean.getMessageBody()
                            .getContent();
                    if (!TextUtils.isEmpty(path)) {
                        if (itemViews.outGoingMsg
                                || ((Message) bean).getDownloadState() != YWMessageType.DownloadState.init) {

                            // For a remote URL the player prefers the file named by
                            // WXUtil.getMD5FileName and then the MD5-named ".amr" download. If
                            // neither exists, a download starts and the tap ends, so the user has
                            // to tap again once it finishes. A local path that doesn't exist also
                            // ends the tap.
                            if (path.startsWith("http")) {
                                String localPath = StorageConstant.getFilePath() + File.separator + WXUtil.getMD5FileName(path);
                                File wavFile  = new File(localPath);
                                if(wavFile.exists()){
                                    path = localPath;
                                } else {
                                    path = StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(path.getBytes()) + ".amr";
                                    File file = new File(path);
                                    if(!file.exists()) {
                                        FileDownloader.getImpl().create(bean.getContent())
                                                .setCallbackProgressMinInterval(10000)
                                                .setPath(StorageConstant.getFilePath() + File.separator + Md5Util.makeMd5Sum(bean.getContent().getBytes()) + ".amr")
                                                .setTag(bean)
                                                .setListener(fileDownloadListener)
                                                .start();
                                        return;
                                    }
                                }

                            } else {
                                File file = new File(path);
                                if(!file.exists()) {
                                    return;
                                }
                            }
                            YWAudioMessageBody audioBody = (YWAudioMessageBody) bean
                                    .getMessageBody();
                            // On the first play of received audio, the body is marked read, saved
                            // to the local message store, queued and flushed to the server at
                            // once. That is why row binding never queues audio.
                            if (!itemViews.outGoingMsg) {
                                if (audioBody.getHasRead() != YWMessageType.ReadState.read) {
                                    audioBody.setHasRead(YWMessageType.ReadState.read);
                                    conversation.getMessageLoader().updateMessageTODB(bean);
                                    msgSetReallyReaded.add(bean);
                                    doMsgReallyReadedJob();
                                }
                            }
                            // Playback itself is the handler's job. It gets
                            // IMconstant.PLAYING_AUDIO with "playaudioitem" (message id) and
                            // "voiceItemPath" (resolved local path).
                            android.os.Message aMsg = android.os.Message.obtain();
                            Bundle bundle = new Bundle();
                            aMsg.what = IMconstant.PLAYING_AUDIO;
                            bundle.putLong("playaudioitem", bean.getMsgId());
                            bundle.putString("voiceItemPath", path);
                            aMsg.obj = bundle;
                            mEventHandler.sendMessage(aMsg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Lets the owning screen flush both read-status queues without binding a row.
     */
    public void loadAsyncTask() {
        doMsgReallyReadedJob();
    }

    /**
     * Row holder made once per inflated view and stored as its tag. The view references are filled
     * at inflation, and outGoingMsg and id are updated on every bind.
     */
    public static final class MessageListItemViews {
        public boolean outGoingMsg;

        /**
         * Message id of the message last bound to this row.
         */
        public long id;
        String mimetype;
        TextView dateView; // 信息发送时间
        ImageView imageView; // 发送的图片
        String sender = "SELF";
        TextView contentView;
        public ImageView voiceView;
        public ImageView voiceIsPlayView;
        TextView transView;
        TextView recordTimeView;
        TextView hintView;
        ProgressBar prograssBar;// 加载滚动条
        FrameLayout avaterView;
        LinearLayout blockView;
        View senderLayout;
        TextView senderNameView;
        ImageView senderIdentityView;
        ImageView quickContactView; // 人物头像
        LinearLayout contentLayout;
        ImageView deliveredIndicator; // "发送"状态
        LinearLayout cardLayout;
        ImageView cardImage;
        TextView cardName;
        TextView cardInfo;
        View image_relativelayout;
        View line;
        int type;

        LinearLayout voice_layout;
        View tw_view;
        TextView articleText1;
        View articleView;
        ImageView articleImage1;

        ChatArticleView chatArticleView1;
        ChatArticleView chatArticleView2;
        ChatArticleView chatArticleView3;
        ChatArticleView chatArticleView4;
        ChatArticleView chatArticleView5;
        ChatArticleView chatArticleView6;
        ChatArticleView chatArticleView7;

    }


    /**
     * Returns true even when the popup is suppressed, so a long press is always consumed and never
     * also fires the view's click handler.
     */
    private void setOnLongClickListener(View aButton, final YWMessage message) {
        aButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (!isRecording) {
                    if (longItemPopupInterface != null) {
                        longItemPopupInterface.showPopupWindow(v, message);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Each set is copied into a list and cleared before the asynchronous call, so messages queued
     * while a request is in flight go into the next batch. A failed batch is only logged and not
     * queued again.
     */
    private void doMsgReallyReadedJob() {
        if (!msgSetReallyReaded.isEmpty()) {
            ArrayList<YWMessage> msgs = new ArrayList<>();
            for (YWMessage msg : msgSetReallyReaded) {
                msgs.add(msg);
            }
            msgSetReallyReaded.clear();
            conversation.setMsgReadedStatusToServer(msgs, new IWxCallback() {
                @Override
                public void onSuccess(Object... result) {
                    // The list is refreshed only when the first callback result is Boolean true,
                    // so the new read icons get drawn.
                    if (result[0] instanceof Boolean && (Boolean) result[0]) {
                        notifyDataSetChanged();
                        Log.e("------------------", "===============");
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e("------------------", "------------------");
                }

                @Override
                public void onProgress(int i) {

                }
            });
        }

        if (!msgGetReallyReaded.isEmpty()) {
            ArrayList<YWMessage> msgs = new ArrayList<>();
            for (YWMessage msg : msgGetReallyReaded) {
                msgs.add(msg);
            }
            msgGetReallyReaded.clear();
            // The outgoing batch asks the server for read status; on success the rows are redrawn
            // so their read/unread icons can change.
            conversation.getMsgReadedStatusFromServer(msgs, new IWxCallback() {
                @Override
                public void onSuccess(Object... result) {
                    if (result[0] instanceof Boolean && (Boolean) result[0]) {
                        notifyDataSetChanged();
                        Log.e("------------------", "+++++++++++++++");
                    }
                }
                @Override
                public void onError(int i, String s) {
                    Log.e("------------------", s);
                }
                @Override
                public void onProgress(int i) {
                }
            });
        }
    }
}
