package com.tellator.buyplus.friendcircle.viewholder;

import android.view.View;
import android.view.ViewStub;

import com.tellator.buyplus.R;

/**
 * Base holder of a friend-circle row: the subclass fills the row's ViewStub with the body of its
 * view type (3 = video).
 */
public abstract class CircleViewHolder {

    public CircleViewHolder(View itemView, int viewType) {
        initSubView(viewType, (ViewStub) itemView.findViewById(R.id.viewStub));
    }

    public abstract void initSubView(int viewType, ViewStub viewStub);
}
