/*
 * Backs a grid of picture URLs and loads each cell through ImageLoader unless loading is switched
 * off, in which case pending loads are cancelled and the cells cleared. Every cell opens
 * FriendCricleImageActivity with the whole URL list and its own position, so the viewer can page
 * from the tapped image.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.FriendCricleImageActivity;
import com.tellator.buyplus.utils.IMUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Cells of the image grid in a friend-circle row. A tap opens the viewer on all the row's images
 * at the tapped one.
 */
public class EaluationGvPicAdaper extends BaseAdapter {

    private Context mContext;
    private List<String> mUrls;
    private boolean mIsLoadImage;

    public EaluationGvPicAdaper(Context context, List<String> urls, boolean isLoadImage) {
        mContext = context;
        mUrls = urls;
        mIsLoadImage = isLoadImage;
    }

    /**
     * Replaces the URL list reference; the grid is not redrawn here.
     */
    public void setData(List<String> urls) {
        mUrls = urls;
    }

    /** false leaves the cells empty, e.g. while the list flings */
    public void setmIsLoadImage(boolean isLoadImage) {
        mIsLoadImage = isLoadImage;
    }

    @Override
    public int getCount() {
        return mUrls == null ? 0 : mUrls.size();
    }

    @Override
    public String getItem(int position) {
        return mUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gv_pic_item, parent, false);
        }
        // The image view is looked up on every bind, since no holder is kept in the tag.
        imageView = (ImageView) convertView.findViewById(R.id.iv_pic);
        if (mIsLoadImage) {
            ImageLoader.getInstance().displayImage(getItem(position), imageView, IMUtils.getChatImageOptions());
        } else {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
        }
        // The listener is replaced on each bind, so a recycled cell opens at its current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FriendCricleImageActivity.class);
                // The list goes under the "messageId" key and must be Serializable, for example an
                // ArrayList, or the cast fails when the cell is tapped.
                intent.putExtra("messageId", (Serializable) mUrls);
                intent.putExtra("pagerPosition", position);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }
}
