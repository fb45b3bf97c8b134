/*
 * Binds friend-circle posts to list rows: author avatar and name, a like toggle, comment and
 * delete actions, the inline comment list, the post text and its images. Comment and delete
 * actions are forwarded to the SendCommitInterface given to the constructor, while a like click
 * flips the post's flag in place, sends the change through HttpUtils.addZan and redraws. Images
 * arrive as one comma-separated string: without a comma it is shown as a single image that opens
 * FriendCricleImageActivity on click, and with commas it is split into a grid whose
 * EaluationGvPicAdaper is reused across binds. The flag set by setLoadImage is handed to that grid
 * adapter on each bind.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.FriendCricleImageActivity;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.interfaces.SendCommitInterface;
import com.tellator.buyplus.ui.CircleImageView;
import com.tellator.buyplus.ui.InnerGridView;
import com.tellator.buyplus.utils.IMUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FriendCircleAdapter extends BaseAdapter {

    private Context mContext;
    private List<FriendCircleInfo> list;
    private SendCommitInterface sendCommitInterface;

    public FriendCircleAdapter(Context context, List<FriendCircleInfo> list,SendCommitInterface sendCommitInterface) {
        mContext = context;
        this.list = list;
        this.sendCommitInterface = sendCommitInterface;

    }

    public void setData(List<FriendCircleInfo> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; rows read their FriendCircleInfo from the list by index
        // inside getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHoler viewHoler;
        // Rows are recycled through the holder tag, so each bind below resets every view and
        // listener it uses.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.friend_item_layout, null);
            viewHoler = new ViewHoler();
            viewHoler.fl_image = (FrameLayout) convertView
                    .findViewById(R.id.fl_image);
            viewHoler.gridView = (InnerGridView) convertView
                    .findViewById(R.id.gv_image);
            viewHoler.iv_image = (ImageView) convertView
                    .findViewById(R.id.iv_image);
            viewHoler.tv_text = (TextView)convertView.findViewById(R.id.question_text);
            viewHoler.usericon = (CircleImageView)convertView.findViewById(R.id.user_icon);
            viewHoler.image_layout = convertView.findViewById(R.id.image_layout);
            viewHoler.name = (TextView)convertView.findViewById(R.id.user_name);
            viewHoler.zanView = (TextView)convertView.findViewById(R.id.zanView);
            viewHoler.pinlunView = (TextView)convertView.findViewById(R.id.pinlunView);
            viewHoler.deleteView = (TextView)convertView.findViewById(R.id.delete_circle);
            viewHoler.commentLayout = (LinearLayout)convertView.findViewById(R.id.comment_layout);

            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHoler) convertView.getTag();
        }
        final FriendCircleInfo bean = list.get(position);
        if(bean != null) {
            ImageLoader.getInstance().displayImage(bean.getImg_url(), viewHoler.usericon, IMUtils.getDefaultDisplayImageOptions1());
            final String images = bean.getAttachmentlist();
            viewHoler.name.setText(bean.getNick_name());

            // The post's flag is the string "1" when liked; any other value, including null, shows
            // the not-liked icon.
            if("1".equals(bean.getIs_thumbs_up())){
                viewHoler.zanView.setBackgroundResource(R.drawable.icon_praise_de);
            }else{
                viewHoler.zanView.setBackgroundResource(R.drawable.icon_praise);
            }
            viewHoler.pinlunView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCommitInterface.setCommit(bean);
                }
            });
            viewHoler.zanView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles locally first so the redraw shows the new icon at once: a liked post
                    // becomes "0" and sends action "2", an unliked one becomes "1" and sends
                    // action "1"; notifyDataSetChanged then rebinds the rows.
                    if("1".equals(bean.getIs_thumbs_up())){
                        bean.setIs_thumbs_up("0");
                        HttpUtils.addZan(bean.getId(),"2");
                    }else{
                        bean.setIs_thumbs_up("1");
                        HttpUtils.addZan(bean.getId(),"1");
                    }
                    notifyDataSetChanged();
                }
            });

            // only the logged-in user's own post and comments can be deleted
            final String myId = Session.getInstance(mContext).getUserId();
            // Compares the post's user id with the session's id; the listener is set either way
            // but can only be clicked while the view is visible.
            viewHoler.deleteView.setVisibility(myId.equals(bean.getUser_id()) ? View.VISIBLE : View.GONE);
            viewHoler.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCommitInterface.deleteCircle(bean);
                }
            });
            // Comment lines are built as new TextViews on every bind, so the container is emptied
            // first to keep lines from piling up on recycled rows.
            viewHoler.commentLayout.removeAllViews();
            List<CommentInfo> comments = bean.getCommentList();
            for (int i = 0; comments != null && i < comments.size(); i++) {
                final CommentInfo comment = comments.get(i);
                TextView line = new TextView(mContext);
                line.setText(comment.getNick_name() + ": " + comment.getContent());
                // Only the user's own comments get a click listener, which passes the post and the
                // comment to deleteComment; other lines have none because each TextView is new.
                if (myId.equals(comment.getUser_id())) {
                    line.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendCommitInterface.deleteComment(bean, comment);
                        }
                    });
                }
                viewHoler.commentLayout.addView(line);
            }
            // The container is hidden when no lines were added, which includes a null comment
            // list.
            viewHoler.commentLayout.setVisibility(viewHoler.commentLayout.getChildCount() == 0 ? View.GONE : View.VISIBLE);

            if(TextUtils.isEmpty(bean.getContent())){
                viewHoler.tv_text.setVisibility(View.GONE);
            }else{
                viewHoler.tv_text.setText(bean.getContent());
                viewHoler.tv_text.setVisibility(View.VISIBLE);
            }

            if(TextUtils.isEmpty(images)){
                viewHoler.fl_image.setVisibility(View.GONE);
            }else{
                // A comma means several images, so "a,b,c" splits into three URLs for the grid.
                // String.split drops trailing empty pieces, so "a," yields one URL yet still takes
                // the grid path.
                if(images.contains(",")){
                    viewHoler.fl_image.setVisibility(View.VISIBLE);
                    viewHoler.gridView.setVisibility(View.VISIBLE);
                    viewHoler.iv_image.setVisibility(View.GONE);
                    viewHoler.image_layout.setVisibility(View.VISIBLE);
                    String[] urls = images.split(",");
                    List<String> attachments = new ArrayList<String>();
                    for(int k = 0;k<urls.length;k++){
                        attachments.add(urls[k]);
                    }
                    setManyImage (attachments, viewHoler);

                }else{
                    viewHoler.fl_image.setVisibility(View.VISIBLE);
                    viewHoler.gridView.setVisibility(View.GONE);
                    viewHoler.iv_image.setVisibility(View.VISIBLE);
                    viewHoler.image_layout.setVisibility(View.GONE);
                    setSingleImage( images,viewHoler);
                }
            }

        }

        return convertView;
    }

    /**
     * 是否要加载网格图片
     */
    public void setLoadImage(boolean isLoadImage) {
        // Takes effect on the following binds, where it is handed to the grid adapter; single
        // images do not use it.
        this.mIsLoadImage = isLoadImage;
    }

    private boolean mIsLoadImage = true;

    private void setManyImage (List<String> attachments, ViewHoler holder) {
        // The grid keeps its adapter between binds. Exactly four images give a 2-column grid 160dp
        // square; any other count gives a 3-column grid 240dp wide with wrapping height.
        EaluationGvPicAdaper mEaluationGvPicAdaper = (EaluationGvPicAdaper) holder.gridView.getAdapter();
        if(attachments.size() == 4){
            holder.gridView.setNumColumns(2);
            holder.gridView.setLayoutParams(new LinearLayout.LayoutParams(IMUtils.dip2px(mContext, 160), IMUtils.dip2px(mContext, 160)));
        }else{
            holder.gridView.setNumColumns(3);
            holder.gridView.setLayoutParams(new LinearLayout.LayoutParams(IMUtils.dip2px(mContext, 240), android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The first bind creates the grid adapter; later binds push the current load flag and the
        // new list into the existing one and refresh it.
        if (mEaluationGvPicAdaper == null) {
            mEaluationGvPicAdaper = new EaluationGvPicAdaper( mContext,  attachments, mIsLoadImage);
            holder.gridView.setAdapter( mEaluationGvPicAdaper);
        } else {
            mEaluationGvPicAdaper.setmIsLoadImage(mIsLoadImage);
            mEaluationGvPicAdaper.setData(attachments);
            mEaluationGvPicAdaper.notifyDataSetChanged();
        }
    }

    private void setSingleImage(final String imageUrl, ViewHoler mViewHolder) {
        // Passing false tells the image loader not to take the target size from the view's
        // measured size.
        ImageAware imageAware = new ImageViewAware(mViewHolder.iv_image, false);
        ImageLoader.getInstance().displayImage(imageUrl,imageAware,IMUtils.getChatImageOptions());
        mViewHolder.iv_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The viewer receives a one-element list under the "messageId" extra with pager
                // position 0; the cast works because ArrayList is Serializable.
                List<String> urls = new ArrayList<String>();
                urls.add(imageUrl);
                Intent intent = new Intent(mContext, FriendCricleImageActivity.class);
                intent.putExtra("messageId",(Serializable)urls);
                intent.putExtra("pagerPosition",0);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Holds the child views of one row and is stored as that row's tag.
     */
    class ViewHoler {
        // 图片
        InnerGridView gridView;
        public FrameLayout fl_image;
        public ImageView iv_image;
        public TextView tv_text;
        CircleImageView usericon;
        View image_layout;
        TextView name;
        TextView zanView;
        TextView pinlunView;
        TextView deleteView;
        LinearLayout commentLayout;
    }
}
