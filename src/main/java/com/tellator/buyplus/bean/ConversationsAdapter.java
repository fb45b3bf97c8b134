/*
 * Binds a list of IM conversations to list rows, one row per YWConversation supplied through
 * setData. getView reuses a cached view holder per row and fills it in a fixed order: the @
 * marker, the pinned background, a preview of the latest message by its subtype, the title and
 * avatar by conversation type, the unread badge, a draft preview that can replace the message
 * preview, and last a time label from formatTime. The contact service is looked up once in the
 * constructor from LoginSampleHelper's IM kit and shared by every bind. For tribe system messages
 * the preview text comes from TribeSystemMsgUtils, whose success callback posts
 * notifyDataSetChanged to the main thread so the rows are drawn again.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationDraft;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomConversationBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWP2PConversationBody;
import com.alibaba.mobileim.conversation.YWTribeConversationBody;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.fragment.ConversionFragment;
import com.tellator.buyplus.ui.commonet.SmileyParser;
import com.tellator.buyplus.utils.ConvertUtils;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;
import com.tellator.buyplus.utils.TribeSystemMsgUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationsAdapter extends BaseAdapter{

    /**
     * Custom-conversation identities matched in getView: this one gets the group-notify title and
     * SYSTEM_FRIEND_REQ_CONVERSATION the friend-notify title, both with the same system avatar.
     */
    public static final String SYSTEM_TRIBE_CONVERSATION = "sysTribe";
    public static final String SYSTEM_FRIEND_REQ_CONVERSATION = "sysfrdreq";
    public static final String RELATED_ACCOUNT = "relatedAccount";

    private Context mContext;
    /**
     * Set only in the constructor, and only when the IM kit exists at that moment; while it is
     * null, P2P rows and "mi:" custom rows show an empty name.
     */
    private IYWContactService contactService;
    private List<YWConversation> data;
    /**
     * Size handed to SmileyParser for emoji spans: 1.2 times the 14-size text dimension in pixels,
     * truncated, so a 42 px dimension gives 50.
     */
    private int smileWidth;
    private TribeSystemMsgUtils tribeUtils;

    public ConversationsAdapter(Context context) {
        super();
        this.mContext = context;
        smileWidth = (int) (1.2 * (context.getResources().getDimensionPixelSize(R.dimen.textsize_14)));

        tribeUtils = new TribeSystemMsgUtils();

        if (LoginSampleHelper.getInstance().getIMKit() != null) {
            contactService = LoginSampleHelper.getInstance().getIMKit().getContactService();
        }
    }

    /**
     * Replaces the list reference without notifying; the caller must call notifyDataSetChanged
     * afterwards for the list to redraw.
     */
    public void setData(List<YWConversation> data) {
        this.data = data;
    }



    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be attached before setData is called.
        return (data == null) ? 0 : data.size();
    }

    @Override
    public YWConversation getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ConversationListItemViews holder;
        // A row is inflated and its child views cached in the tag only when there is no recycled
        // view; recycled rows reuse the tag, so every branch below must set each view's state
        // rather than rely on defaults.
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.conversation_list_item, null);
            holder = new ConversationListItemViews();
            holder.fromView = (TextView)view.findViewById(R.id.from);
            holder.subject = (TextView)view.findViewById(R.id.subject);
            holder.dateView = (TextView)view.findViewById(R.id.date);
            holder.quickContactView = (ImageView)view.findViewById(R.id.quick_contact_photo);
            holder.quickContactRoundView = (ImageView)view.findViewById(R.id.quick_contact_photo_round);
            holder.unReadCount = (TextView)view.findViewById(R.id.unread_count);
            holder.draftState = (ImageView)view.findViewById(R.id.draft_state);
            holder.listdivider = view.findViewById(R.id.listdivider);
            holder.at_view = (TextView)view.findViewById(R.id.at_view);
            view.setTag(holder);
        }
        else {
            holder = (ConversationListItemViews)convertView.getTag();
            view = convertView;
        }
        YWConversation conversation = null;
        conversation = data.get(position);
        if(conversation != null){

            // The @ marker shows only for tribe conversations with at least one unread message
            // mentioning the logged-in user; every other path hides it so a recycled row does not
            // keep it.
            if(conversation.getConversationType() == YWConversationType.Tribe){//群聊会话
                if(LoginSampleHelper.getInstance().getIMKit() != null && LoginSampleHelper.getInstance().getIMKit().getLongLoginUserId() != null){
                    List<YWMessage> msgs = conversation.getUnreadAtMsgInConversation(LoginSampleHelper.getInstance().getIMKit().getLongLoginUserId());
                    if(msgs != null && msgs.size() > 0){
                        holder.at_view.setVisibility(View.VISIBLE);
                    }else{
                        holder.at_view.setVisibility(View.GONE);
                    }
                }else{
                    holder.at_view.setVisibility(View.GONE);
                }

            }else{
                holder.at_view.setVisibility(View.GONE);
            }
            if(conversation.isTop()){
                view.setBackgroundResource(R.drawable.conversation_stick);
            }else{
                view.setBackgroundResource(R.drawable.conversation_list_bg);
            }

            // Both may be null: a null draft leaves draftText empty, and a null last message
            // leaves the preview empty and the time at 0.
            YWConversationDraft draft = conversation.getConversationDraft();
            YWMessage lastMessage = conversation.getLastestMessage();

            holder.dateView.setVisibility(View.VISIBLE);
            holder.unReadCount.setVisibility(View.VISIBLE);
            String draftText = "";
            if(draft != null){
                draftText = draft.getContent();
            }
            int unReadCount = conversation.getUnreadCount();
            long timeInMillis = 0;
            if (lastMessage != null) {

                // The preview depends on the last message's subtype: 2, 1 and 20 show a bracketed
                // label from resources, 0 shows the text with emoji spans, -1 is a system message,
                // 66 is parsed as JSON, and any other subtype shows the raw content.
                int type = lastMessage.getSubType();
                if(2 == type){
                    String voice =  "[" + mContext.getString(R.string.im_voice) + "]";
                    holder.subject.setText(voice);
                }else if(1 == type){
                    String image =  "[" + mContext.getString(R.string.menu_add_image) + "]";
                    holder.subject.setText(image);
                }
                else if(20==type){
                    String image =  "[" + mContext.getString(R.string.im_card2) + "]";//名片消息
                    holder.subject.setText(image);
                }else if(0 == type){
                    String text = lastMessage.getMessageBody().getContent();
                    SmileyParser parser = SmileyParser.getInstance(mContext);
                    CharSequence msgSpannable = parser.addSmileySpans(text, smileWidth);
                    holder.subject.setText(msgSpannable);
                }else if(-1 == type){//系统消息
                    if(conversation.getConversationType() == YWConversationType.Tribe){
                        String tribeCantent = "";
                        // For tribe system messages the tribe id and message go to
                        // TribeSystemMsgUtils and its return value is shown at once; onSuccess
                        // posts notifyDataSetChanged onto the main looper, keeping the redraw on
                        // the UI thread whichever thread calls back, so the row is bound again.
                        final long tribe = ((YWTribeConversationBody)conversation.getConversationBody()).getTribe().getTribeId();
                        tribeCantent = tribeUtils.getMessageInfo(tribe, lastMessage, new IWxCallback() {

                            @Override
                            public void onSuccess(Object... arg0) {

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onProgress(int arg0) {

                            }

                            @Override
                            public void onError(int arg0, String arg1) {

                            }
                        });
                        holder.subject.setText(tribeCantent);
                    }else{
                        holder.subject.setText(lastMessage.getContent());
                    }
                }else if(66 == type ){

                    try {
                        // The body is read as JSON: msgtype 10 shows the bracketed article label,
                        // while any other msgtype (0 when the key is absent) and any body that is
                        // not valid JSON fall back to the raw content.
                        JSONObject contentObject=new JSONObject(lastMessage.getMessageBody().getContent());
                        int code = contentObject.optInt("msgtype", 0);

                        if(code ==10 ){
                            String articleName =  "[" +mContext.getString(R.string.article_text)+"]";
                            holder.subject.setText(articleName);
                        }else{
                            holder.subject.setText(lastMessage.getMessageBody().getContent());

                        }
                    } catch (JSONException e) {
                        holder.subject.setText(lastMessage.getMessageBody().getContent());
                    }

                }
                else{
                    holder.subject.setText(lastMessage.getContent());
                }
                // Only a present last message sets the time; otherwise timeInMillis stays 0 and
                // the date text is cleared at the end.
                timeInMillis =  lastMessage.getTimeInMillisecond();
            }else{
                holder.subject.setText("");
            }


            YWConversationType conversationType = conversation.getConversationType();
            if(YWConversationType.P2P == conversationType){

                YWP2PConversationBody p2pConversationBody = (YWP2PConversationBody) conversation.getConversationBody();
                // The system account gets a fixed drawable avatar and the office-helper title
                // instead of a contact lookup.
                if(ConversionFragment.SYSTEM_ACCOUNT.equals(p2pConversationBody.getContact().getUserId())){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.bj_personal_kitchen_helper_png, holder.quickContactView);
                    holder.fromView.setText(GlobalContext.getInstance().getResources().getString(R.string.office_helper_text));
                }else{
                    // Other peers get their avatar from LoginSampleHelper and their display name
                    // from the contact profile, blank when the service or the profile is missing.
                    LoginSampleHelper.getInstance().setHeadView(holder.quickContactView,p2pConversationBody.getContact().getUserId());
                    if(this.contactService != null){
                        IYWContact con =  contactService.getContactProfileInfo(p2pConversationBody.getContact().getUserId(), LoginSampleHelper.APP_KEY);
                        if(con != null){//单聊会话
                            holder.fromView.setText(con.getShowName());
                        }else{
                            holder.fromView.setText("");
                        }

                    }else{
                        holder.fromView.setText("");
                    }

                }

            }else if(YWConversationType.Tribe == conversationType){

                YWTribeConversationBody tribeConversationBody = (YWTribeConversationBody) conversation.getConversationBody();
                holder.fromView.setText(tribeConversationBody.getTribe().getTribeName());
                ImageLoader.getInstance().displayImage("drawable://"+R.drawable.group_photo, holder.quickContactView, IMUtils.getGroupDisplayImageOptions());

            }else if(YWConversationType.Custom == conversationType){
                YWCustomConversationBody customConversationBody = (YWCustomConversationBody) conversation.getConversationBody();
                String identity = customConversationBody.getIdentity();
                if(identity.equals(SYSTEM_TRIBE_CONVERSATION)){
                    holder.fromView.setText(mContext.getResources().getString(R.string.group_notify));
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.sys_lite, holder.quickContactView, IMUtils.getGroupDisplayImageOptions());
                }else if(identity.equals(SYSTEM_FRIEND_REQ_CONVERSATION)){
                    holder.fromView.setText(mContext.getResources().getString(R.string.friend_notify));
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.sys_lite, holder.quickContactView, IMUtils.getGroupDisplayImageOptions());
                }else if(identity.startsWith("mi:")){
                    LoginSampleHelper.getInstance().setHeadView(holder.quickContactView,identity.replace("mi:", ""));
                    if(this.contactService != null){
                        IYWContact con = contactService.getContactProfileInfo(identity.replace("mi:", ""), LoginSampleHelper.APP_KEY);
                        if(con != null){
                            holder.fromView.setText(con.getShowName());
                        }else{
                            holder.fromView.setText("");
                        }

                    }else{
                        holder.fromView.setText("");
                    }
                }else{
                    // Unknown custom identities get a blank name, and an empty URI is passed to
                    // ImageLoader with the default options.
                    holder.fromView.setText("");
                    ImageLoader.getInstance().displayImage("", holder.quickContactView, IMUtils.getDefaultDisplayImageOptions1());
                }

            }

            // The badge was made visible above; it stays visible only when the conversation has
            // unread messages.
            if(unReadCount >0){
                holder.unReadCount.setVisibility(View.VISIBLE);
            }else{
                holder.unReadCount.setVisibility(View.GONE);
            }

            // draft
            if(draft != null && !TextUtils.isEmpty(draft.getContent()) && unReadCount <=0){
                // A non-empty draft replaces the message preview with its emoji-parsed text and
                // shows the draft icon, but only when nothing is unread, so unread messages take
                // priority over a draft.
                holder.draftState.setVisibility(View.VISIBLE);
                SmileyParser parser = SmileyParser.getInstance(mContext);
                CharSequence msgSpannable = parser.addSmileySpans(draft.getContent(), smileWidth);
                holder.subject.setText(msgSpannable);
            }else{
                holder.draftState.setVisibility(View.GONE);
            }


            // A time of 0 means there was no last message, so the date is blanked instead of
            // formatted.
            if(timeInMillis > 0){
                holder.dateView.setText(formatTime(timeInMillis));
            }else{
                holder.dateView.setText("");
            }

        }



        return view;
    }

    /**
     * Caches a row's child views in that row's tag so getView does not search the layout again on
     * each bind.
     */
    public static final class ConversationListItemViews {
        TextView fromView;
        TextView subject;
        TextView dateView;
        ImageView quickContactView;
        ImageView quickContactRoundView;
        TextView unReadCount;
        ImageView draftState;
        View listdivider;
        TextView at_view;
        String from;
        String threadId;
        String to;
    }

    /**
     * 格式化日期时间
     */
    public String formatTime(long timeInMillis) {
        // Formats a timestamp in the default time zone one of three ways: the time of day when it
        // falls on today's date, "yesterday" plus a part of the day when it lies within the window
        // below, and year/month/day otherwise.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(timeInMillis);

        long now = System.currentTimeMillis();
        Calendar nowCalen = Calendar.getInstance(TimeZone.getDefault());
        nowCalen.setTimeInMillis(now);

        String returnStr = "";
        long eclipse = now - c.getTimeInMillis();
        // Window for the yesterday case: one full day plus the time since today's midnight, in ms.
        // At 10:30:00 it is 86,400,000 + 37,800,000 = 124,200,000, so earlier times back to
        // yesterday's midnight pass. The largest value stays under 172,800,000 and fits in an int.
        int day = 24 * 3600 * 1000
                + (nowCalen.getTime().getHours() * 3600
                + nowCalen.getTime().getMinutes() * 60 + nowCalen
                .getTime().getSeconds()) * 1000;


        boolean is24 = DateFormat.is24HourFormat(mContext);
        // The same day is judged by day of month, month, day of year and year together.
        if (nowCalen.get(Calendar.DATE) == (c.get(Calendar.DATE))
                &&nowCalen.get(Calendar.MONTH)==(c.get(Calendar.MONTH))
                &&nowCalen.get(Calendar.DAY_OF_YEAR)==(c.get(Calendar.DAY_OF_YEAR))
                &&nowCalen.get(Calendar.YEAR)==(c.get(Calendar.YEAR))) {
            // With the 24-hour setting "HH:mm:ss" is used; otherwise the am or pm string chosen by
            // ConvertUtils.isAm is put before "hh:mm:ss".
            if(is24){
                SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
                returnStr = dateFormatter.format(timeInMillis);
            }else{
                String amorpm;
                if(ConvertUtils.isAm(timeInMillis)){
                    amorpm = mContext.getResources().getString(R.string.am);
                }else{
                    amorpm = mContext.getResources().getString(R.string.pm);
                }
                SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mm:ss");
                returnStr = amorpm+dateFormatter.format(timeInMillis);
            }

            // Cutting at the last colon drops the seconds, so "14:05:37" becomes "14:05" and the
            // 12-hour form keeps its am or pm prefix.
            int index = returnStr.lastIndexOf(":");
            returnStr = returnStr.substring(0,index);//截取掉时间之间的秒

        } else if (eclipse > 0 && eclipse < day) {
            // Reached for times before today's midnight but inside the window; a future time on
            // another day has a negative elapsed time and falls through to the date form.
            returnStr = mContext.getString(R.string.yesterday);
            // Outside the US and GB country codes the suffix comes from resources, splitting the
            // day at hours 12 and 18 into am, pm and night; for US and GB it is a literal "Am" or
            // "Pm", evening also giving "Pm". Hours run 0 to 23, so the last test always passes.
            if(!mContext.getResources().getConfiguration().locale.getCountry().equals("US")&&!mContext.getResources().getConfiguration().locale.getCountry().equals("GB")){
                if (c.getTime().getHours() < 12) {
                    returnStr = returnStr + mContext.getString(R.string.am);
                }else if(c.getTime().getHours()<18){
                    returnStr = returnStr + mContext.getString(R.string.pm);
                }else if(c.getTime().getHours()<24){
                    returnStr = returnStr + mContext.getString(R.string.message_night);
                }
            }else{
                if (c.getTime().getHours() < 12) {
                    returnStr = returnStr + "Am";
                }else if(c.getTime().getHours()<18){
                    returnStr = returnStr + "Pm";
                }else if(c.getTime().getHours()<24){
                    returnStr = returnStr + "Pm";
                }
            }

        }else {
            String[] dayOfWeeks = new String[7];
            dayOfWeeks[0] = mContext.getString(R.string.sunday);
            dayOfWeeks[1] = mContext.getString(R.string.monday);
            dayOfWeeks[2] = mContext.getString(R.string.tuesday);
            dayOfWeeks[3] = mContext.getString(R.string.wensday);
            dayOfWeeks[4] = mContext.getString(R.string.thursday);
            dayOfWeeks[5] = mContext.getString(R.string.friday);
            dayOfWeeks[6] = mContext.getString(R.string.saturaday);

            // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes the array starting
            // at Sunday; the guard keeps the index at 0 or above.
            int index = c.get(Calendar.DAY_OF_WEEK) - 1;
            if (index < 0) {
                index = 0;
            }
            String dayOfWeek = dayOfWeeks[index];
            int year = c.get(Calendar.YEAR);
            // MONTH is zero-based, so 1 is added; no part is padded, so the ninth day of the first
            // month gives year/1/9.
            int month = c.get(Calendar.MONTH) + 1;
            int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            returnStr = String.valueOf(year) + "/" + month + "/" + dayOfMonth;
        }

        return returnStr;
    }
}
