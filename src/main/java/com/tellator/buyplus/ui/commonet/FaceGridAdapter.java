/*
 * Adapter for one page's grid of faces. getView reuses or inflates chat_facegrid_item and fills it
 * from the bean at that position. It uses the my_faceImage view for the user's own faces and the
 * faceImage view otherwise, and hides the name label in both cases.
 */
package com.tellator.buyplus.ui.commonet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellator.buyplus.R;

import java.util.List;

public class FaceGridAdapter extends BaseAdapter {
    Context mContext;
    public List<FaceBean> beanList;
    /**
     * Fixed at construction; it picks which image view of the item layout shows the face.
     */
    private boolean isMyEmotion = false;

	public FaceGridAdapter(Context context, List<FaceBean> list, boolean isMyEmotion) {
		mContext = context;
		beanList = list;
		this.isMyEmotion = isMyEmotion;
	}

	public int getCount() {
		return beanList.size();
	}

	public Object getItem(int position) {
		return beanList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_facegrid_item,
	                parent, false);
		}
		ImageView picView = (ImageView) convertView.findViewById(R.id.faceImage);
		
		ImageView myView = (ImageView) convertView.findViewById(R.id.my_faceImage);
		TextView myName = (TextView) convertView.findViewById(R.id.my_faceName);
		// Recycled rows keep whatever visibility the previous bind set, so each branch sets
		// picView's visibility again.
		if(isMyEmotion){
			myView.setImageDrawable(beanList.get(position).drawable);
			myName.setText(beanList.get(position).name);
			myName.setVisibility(View.GONE);
			picView.setVisibility(View.GONE);
		}else{
			picView.setImageDrawable(beanList.get(position).drawable);
			myName.setVisibility(View.GONE);
			picView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
