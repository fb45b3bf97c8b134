/*
 * Circle list holder for video items that inflates the video layout into the content stub and
 * sizes the preview frame. initSubView must run before setImageUrl, because it sets videoImage.
 * Width is clamped between 100dp and 300dp, converted to pixels, and height is scaled to keep the
 * image's aspect ratio.
 */
package com.tellator.buyplus.friendcircle.viewholder;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.friendcircle.DensityUtil;
import com.tellator.buyplus.friendcircle.bean.PhotoInfo;

public class VideoViewHolder extends CircleViewHolder {

    public FrameLayout videoView;

    public ImageView videoImage;
    /**
     * Limits are converted to pixels once per holder from the application context.
     */
    private int pxOneMaxWandH = DensityUtil.dip2px(GlobalContext.getInstance(), 300);
    private int pxMoreWandH = DensityUtil.dip2px(GlobalContext.getInstance(), 100);

    public VideoViewHolder(View itemView) {
        // The 3 passed to the superclass identifies this as the video item type.
        super(itemView, 3);
    }

    @Override
    public void initSubView(int viewType, ViewStub contentViewStub) {
        if (contentViewStub == null) {
            throw new IllegalArgumentException("viewStub is null...");
        }
        contentViewStub.setLayoutResource(R.layout.viewstub_videobody);
        View contentView = contentViewStub.inflate();
        FrameLayout videoContainer = (FrameLayout) contentView.findViewById(R.id.videoView);// 加载视频控件
        // 如果控件不为空就把它赋值
        if (videoContainer != null) {
            videoView = videoContainer;
            videoImage = (ImageView) contentView.findViewById(R.id.iv_video_frame);
        }
    }

    public void setImageUrl(PhotoInfo photoInfo, Context context) {
        videoImage.setAdjustViewBounds(true);// bounds 边界, 内部的
        videoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int w = photoInfo.w;
        int h = photoInfo.h;

        // unknown width: a square frame
        float whProportion = w > 0 ? (float) h / w : 1;
        if (w > pxOneMaxWandH) {
            w = pxOneMaxWandH;
            h = (int) (pxOneMaxWandH * whProportion);
        } else if (w < pxMoreWandH) {
            w = pxMoreWandH;
            h = (int) (pxMoreWandH * whProportion);
        }

        FrameLayout.LayoutParams videoLp = new FrameLayout.LayoutParams(w, h);
        videoImage.setLayoutParams(videoLp);
        // The hint colour fills the frame while Glide loads the image.
        videoImage.setBackgroundColor(GlobalContext.getInstance().getResources().getColor(R.color.im_font_color_text_hint));
        // DiskCacheStrategy.ALL has Glide cache images on disk, so a recycled row reloads from
        // disk rather than the network.
        Glide.with(context).load(photoInfo.url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(videoImage);
    }
}
