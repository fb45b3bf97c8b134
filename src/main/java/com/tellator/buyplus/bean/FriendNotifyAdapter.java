/*
 * Lists friend-request system messages, one row per YWMessage, showing the requester's name,
 * avatar and request text, and either agree controls or a status line. The contact service is
 * fetched once in the constructor from LoginSampleHelper, so the IM kit must be ready before this
 * adapter is built. Each bind looks up the author's profile. Agreeing hands the message to the
 * hosting FriendNotifyActivity and also records the friendship through HttpUtils. refreshData
 * swaps the list and redraws.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.YWSystemMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.FriendNotifyActivity;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.util.List;

public class FriendNotifyAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<YWMessage> mMessageList;

    private Context mContext;

    private IYWContactService iywContactService;

    /**
     * The context must be a FriendNotifyActivity, because the agree handler casts it to call
     * acceptToBecomeFriend.
     */
    public FriendNotifyAdapter(Context context, List<YWMessage> list) {
        this.mContext = context;
        this.mMessageList = list;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iywContactService = getContactService();
    }

    /**
     * Keeps the caller's list by reference rather than copying it, then asks the list view to
     * redraw.
     */
    public void refreshData(List<YWMessage> list) {
        this.mMessageList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Requires a non-null list.
        return mMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private IYWContactService getContactService() {
        return LoginSampleHelper.getInstance().getIMKit().getContactService();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.new_friend_item, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
            mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
            mViewHolder.msg = (TextView) convertView.findViewById(R.id.msg);
            mViewHolder.agreeView = (Button) convertView.findViewById(R.id.agree);
            mViewHolder.statusView = (TextView) convertView.findViewById(R.id.toast);
            mViewHolder.agreeOrrefuse = (LinearLayout) convertView.findViewById(R.id.agree_and_refuse);
            mViewHolder.item = (RelativeLayout) convertView.findViewById(R.id.item);
            convertView.setTag(mViewHolder);
        } else{
            mViewHolder = (ViewHolder)convertView.getTag();
        }

        if(mMessageList != null) {
            final YWMessage msg = mMessageList.get(position);
            // Every item must be a YWSystemMessage, or this cast throws ClassCastException.
            final YWSystemMessage message = (YWSystemMessage) msg;
            final String authorUserId = message.getAuthorUserId();
            // Looks up the profile by the author's user ID and the app key; when the lookup
            // returns null, the row falls back to the raw user ID.
            IYWContact contact = iywContactService.getContactProfileInfo(message.getAuthorUserId(), LoginSampleHelper.APP_KEY);
            if(contact != null) {
                mViewHolder.name.setText(contact.getShowName());
                ImageLoader.getInstance().displayImage(contact.getAvatarPath(), mViewHolder.userIcon, IMUtils.getDefaultDisplayImageOptions1());
            } else {
                mViewHolder.name.setText(authorUserId);
                // Passing an empty URI lets the default display options decide what to show, so a
                // recycled row does not keep the previous avatar.
                ImageLoader.getInstance().displayImage("", mViewHolder.userIcon, IMUtils.getDefaultDisplayImageOptions1());
            }

            mViewHolder.msg.setText(message.getMessageBody().getContent());
            // The listener is reset on every bind, so a recycled row always acts on its current
            // message. It notifies the activity first, then sends the add-friend request with no
            // callback.
            mViewHolder.agreeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FriendNotifyActivity)mContext).acceptToBecomeFriend(msg);
                    HttpUtils.addFriend(authorUserId,null);
                }
            });
            // Accepted is checked before ignored. Each branch sets the visibility of both views
            // because rows are reused, and an undecided request shows the agree and refuse buttons
            // again.
            if(message.isAccepted()) {
                mViewHolder.agreeOrrefuse.setVisibility(View.GONE);
                mViewHolder.statusView.setVisibility(View.VISIBLE);
                mViewHolder.statusView.setText(R.string.notify_friend_do_agree);
            }
            else if(message.isIgnored()) {
                mViewHolder.agreeOrrefuse.setVisibility(View.GONE);
                mViewHolder.statusView.setVisibility(View.VISIBLE);
                mViewHolder.statusView.setText(R.string.notify_friend_do_refuse);
            }
            else {
                mViewHolder.agreeOrrefuse.setVisibility(View.VISIBLE);
                mViewHolder.statusView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView userIcon;
        TextView name;
        TextView msg;
        Button agreeView;
        TextView statusView;
        LinearLayout agreeOrrefuse;
        RelativeLayout item;
    }
}
