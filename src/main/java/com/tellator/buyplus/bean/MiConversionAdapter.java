/*
 * Renders each row of a conversation cursor as a list item showing the contact name, avatar,
 * last-message preview, unread badge, draft marker and a relative timestamp. newView builds a
 * holder of child views once per inflated row and stores it as the view's tag. bindView reads the
 * cursor's current row, fills that holder and calls formatTime for the date text. The base
 * SimpleCursorAdapter first writes the raw "body" column into the subject view, and bindView then
 * replaces that text with a smiley-expanded or media-labelled version. Contact names come from the
 * IM contact service when one was available at construction time.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.tellator.buyplus.R;
import com.tellator.buyplus.db.DabooMessage;
import com.tellator.buyplus.ui.commonet.SmileyParser;
import com.tellator.buyplus.utils.ConvertUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class MiConversionAdapter extends SimpleCursorAdapter {

    private Context mContext;

    public User mySelf;
    /**
     * Pixel size of inline smiley images: 1.2 times the 14-size text dimension, so the icons are
     * drawn slightly larger than the text around them.
     */
    private int smileWidth;
    /**
     * Stays null when the IM kit was not initialised at construction; bindView then leaves every
     * name empty.
     */
    private IYWContactService contactService;

    /**
     * The from/to mapping binds only the "body" column to the subject view; every other field is
     * set by hand in bindView.
     */
    public MiConversionAdapter(final Context context, final Cursor cursor) {
        super(context, R.layout.conversation_list_item, cursor,
                new String[]{
                        "body"
                }, new int[]{
                R.id.subject}, 0);
        mContext = context;
        mySelf = Session.getInstance(null).getUser();
        smileWidth = (int) ((1.2) * context.getResources().getDimensionPixelSize(R.dimen.textsize_14));

        if (LoginSampleHelper.getInstance().getIMKit() != null) {
            contactService = LoginSampleHelper.getInstance().getIMKit().getContactService();
        }
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);

        // The child views are looked up once here so that bindView, which runs again each time the
        // row is reused, can read them from the tag instead of calling findViewById.
        ConversationListItemViews tagView = new ConversationListItemViews();
        tagView.fromView = (TextView) view.findViewById(R.id.from);
        tagView.subject = (TextView) view.findViewById(R.id.subject);
        tagView.dateView = (TextView) view.findViewById(R.id.date);
        tagView.quickContactView = (ImageView) view.findViewById(R.id.quick_contact_photo);
        tagView.quickContactRoundView = (ImageView) view.findViewById(R.id.quick_contact_photo_round);
        tagView.unReadCount = (TextView) view.findViewById(R.id.unread_count);
        tagView.draftState = (ImageView) view.findViewById(R.id.draft_state);

        tagView.listdivider = view.findViewById(R.id.listdivider);
        view.setTag(tagView);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        super.bindView(view, context, cursor);
        ConversationListItemViews tagView = (ConversationListItemViews) view.getTag();
        // The last cursor position gets no divider beneath it.
        if (cursor.getPosition() == cursor.getCount() - 1) {
            tagView.listdivider.setVisibility(View.GONE);
        }
        tagView.dateView.setVisibility(View.VISIBLE);
        tagView.unReadCount.setVisibility(View.VISIBLE);

        String from = cursor
                .getString(cursor
                        .getColumnIndex("sender"));
        String to = cursor
                .getString(cursor
                        .getColumnIndex("receiver"));
        String dataString = cursor
                .getString(cursor
                        .getColumnIndex("body"));
        String type = cursor.getString(cursor
                .getColumnIndex("mime_type"));
        String draft = cursor.getString(cursor
                .getColumnIndex("draft"));

        cursor.getInt(cursor
                .getColumnIndex("group_hint_type"));
        cursor.getString(cursor
                .getColumnIndex("group_name"));
        cursor.getString(cursor
                .getColumnIndex("group_icon"));
        String msg_thread = cursor.getString(cursor
                .getColumnIndex("msg_thread"));
        cursor.getInt(cursor
                .getColumnIndex("type"));
        cursor.getInt(cursor
                .getColumnIndex("convType"));
        cursor.getString(cursor
                .getColumnIndex("group_member_id"));
        tagView.from = from;
        tagView.to = to;
        tagView.threadId = msg_thread;
        // Trimming makes a whitespace-only draft count as empty in the draft-marker check below.
        if (draft != null) {
            draft = draft.trim();
        }
        int stick = cursor.getInt(cursor
                .getColumnIndex("stick"));
        int counter = cursor.getInt(cursor
                .getColumnIndex("unreadcounter"));
        // "3" is a voice message, "2" an image
        if (DabooMessage.AUDIO_3GP_TYPE.equals(type)) {
            // Media rows replace the stored body with a bracketed label, e.g. a voice message
            // shows "[" plus the im_voice string plus "]".
            dataString = "[" + mContext.getString(R.string.im_voice) + "]";
        } else if (DabooMessage.IMAGETYPE.equals(type)) {
            dataString = "[" + mContext.getString(R.string.menu_add_image) + "]";
        }
        // Pinned conversations ("stick" > 0) get a distinct background; the else branch resets the
        // background of a recycled row.
        if (stick > 0) {
            view.setBackgroundResource(R.drawable.conversation_stick);
        } else {
            view.setBackgroundResource(R.drawable.conversation_list_bg);
        }
        long date = cursor.getLong(cursor
                .getColumnIndex("date"));

        // getRemoteNumber picks the other party's id, which is used both to load the avatar and to
        // look up the display name.
        LoginSampleHelper.getInstance().setHeadView(tagView.quickContactView, tagView.getRemoteNumber());
        if (contactService != null) {
            IYWContact con = contactService.getContactProfileInfo(tagView.getRemoteNumber(), LoginSampleHelper.APP_KEY);
            if (con != null) {
                tagView.fromView.setText(con.getShowName());
            } else {
                tagView.fromView.setText("");
            }
        } else {
            tagView.fromView.setText("");
        }
        if (counter > 0) {
            tagView.unReadCount.setVisibility(View.VISIBLE);
        } else {
            tagView.unReadCount.setVisibility(View.GONE);
        }
        // The draft marker shows only for a non-empty draft with no unread messages; when both
        // apply, the unread badge takes precedence.
        if (draft != null && !draft.equals("")) {
            if (counter > 0) {
                tagView.draftState.setVisibility(View.GONE);
            } else {
                tagView.draftState.setVisibility(View.VISIBLE);
            }
        } else {
            tagView.draftState.setVisibility(View.GONE);
        }
        SmileyParser smileyParser = SmileyParser.getInstance(mContext);
        tagView.subject.setText(smileyParser.addSmileySpans(dataString, smileWidth));
        // A positive "date" is used directly; otherwise the string column "ConvDate" is parsed as
        // milliseconds, and an empty, "null" or unparsable value leaves the date blank.
        if (date > 0) {
            tagView.dateView.setText(formatTime(date));
        } else {
            tagView.dateView.setText("");
            String msg_date = cursor.getString(cursor
                    .getColumnIndex("ConvDate"));
            if (!TextUtils.isEmpty(msg_date) && !"null".equals(msg_date)) {
                try {
                    date = Long.valueOf(msg_date);
                    tagView.dateView.setText(formatTime(date));
                } catch (Exception e) {

                }
            }
        }


    }

    /**
     * Picks one of three formats by comparing when with the device clock in the default time zone:
     * a clock time for today, a "yesterday" label plus a time-of-day word for anything since the
     * start of yesterday, and year/month/day for anything older or later than now.
     */
    public String formatTime(final long when) {
        String result = "";
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(when);
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        long current = System.currentTimeMillis();
        cal.setTimeInMillis(current);
        long eclipse = current - when;
        int oneday = 1000 * 24 * 60 * 60;
        // Milliseconds elapsed since local midnight, e.g. at 10:00:00 this is 36,000,000.
        int today = 1000 * (cal.getTime().getHours() * 60 * 60 + cal.getTime().getMinutes() * 60 + cal.getTime().getSeconds());
        // The age of the start of yesterday: at 10:00 it is 86,400,000 + 36,000,000 = 122,400,000
        // ms (34 hours). A message 26 hours old (08:00 yesterday) falls in the yesterday branch,
        // while one 35 hours old does not.
        int twoday = oneday + today;
        boolean is24 = DateFormat.is24HourFormat(mContext);
        // All four fields must match, so the same day of the month in another month or year does
        // not count as today.
        if (cal.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.MONTH) == c.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR) && cal.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
            if (is24) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
                result = dateFormatter.format(when);
            } else {
                String apm;
                if (ConvertUtils.isAm(when)) {
                    apm = mContext.getResources().getString(R.string.am);
                } else {
                    apm = mContext.getResources().getString(R.string.pm);
                }
                SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mm:ss");
                result = apm + dateFormatter.format(when);
            }
            // Drops the seconds: "14:05:33" becomes "14:05", and an am/pm-prefixed "09:05:33"
            // becomes the prefix plus "09:05".
            int seperatePos = result.lastIndexOf(":");
            result = result.substring(0, seperatePos);
        } else if (eclipse > 0 && eclipse < twoday) {
            // Reached only for positive ages below twoday that are not today; a timestamp later
            // than now that is not today falls through to the full date.
            result = mContext.getString(R.string.yesterday);
            // US and GB locales get fixed "Am"/"Pm" suffixes with no night word; other locales
            // split the day at hours 12 and 18 into the am, pm and night strings.
            if (mContext.getResources().getConfiguration().locale.getCountry().equals("US") || mContext.getResources().getConfiguration().locale.getCountry().equals("GB")) {
                if (c.getTime().getHours() < 12) {
                    result += "Am";
                } else if (c.getTime().getHours() < 18) {
                    result += "Pm";
                } else if (c.getTime().getHours() < 24) {
                    result += "Pm";
                }
            } else {
                if (c.getTime().getHours() < 12) {
                    result += mContext.getString(R.string.am);
                } else if (c.getTime().getHours() < 18) {
                    result += mContext.getString(R.string.pm);
                } else if (c.getTime().getHours() < 24) {
                    result += mContext.getString(R.string.message_night);
                }
            }
        } else {
            String weekStype[] = {mContext.getString(R.string.sunday), mContext.getString(R.string.monday), mContext.getString(R.string.tuesday), mContext.getString(R.string.wensday), mContext.getString(R.string.thursday), mContext.getString(R.string.friday), mContext.getString(R.string.saturaday)};
            int pos;
            pos = c.get(Calendar.DAY_OF_WEEK) - 1;
            if (pos < 0) {
                pos = 0;
            }
            String week = weekStype[pos];
            String yearsType, textMonth, textDay;
            yearsType = String.valueOf(c.get(Calendar.YEAR));
            int month = c.get(Calendar.MONTH);
            // Calendar.MONTH counts from 0, so a month index of 2 gives "3"; neither month nor day
            // is zero-padded.
            month = month + 1;
            textMonth = String.valueOf(month);
            textDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            result = yearsType + "/" + textMonth + "/" + textDay;
        }

        return result;
    }


    /**
     * Per-row holder kept in the view tag; from, to and threadId are refreshed on each bind so
     * getRemoteNumber reflects the row currently shown.
     */
    public final static class ConversationListItemViews {

        TextView fromView;
        TextView subject;
        TextView dateView;
        TextView unReadCount;
        ImageView quickContactView;
        ImageView quickContactRoundView;
        ImageView draftState;

        View listdivider;
        String from;
        String to;
        String threadId;

        /**
         * Resolves the other party: when the sender is exactly "SELF" it uses the receiver, and if
         * that value is empty or the literal "null" it falls back to the thread id. For example,
         * from="SELF" with to="" yields threadId.
         */
        String getRemoteNumber() {
            String from = this.from;
            if ("SELF".equals(from)) {
                from = this.to;
            }
            if (TextUtils.isEmpty(from) || "null".equals(from)) {
                from = this.threadId;
            }
            return from;
        }

        /**
         * Unlike getRemoteNumber, which matches "SELF" exactly, this check ignores case.
         */
        boolean isOutgoing() {
            return "SELF".equalsIgnoreCase(this.from);
        }
    }


}
