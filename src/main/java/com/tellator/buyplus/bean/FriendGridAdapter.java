/*
 * Backs a picture grid from a list of ImageChooseItem. Entries of type -1 draw an add-picture
 * tile, and the rest draw a local image file. The list is held by reference and can be swapped
 * with setDataList, after which the caller must refresh the view itself. getTypeZero extracts the
 * real pictures and leaves out the add tile.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.R;

import java.util.ArrayList;
import java.util.List;

public class FriendGridAdapter extends BaseAdapter {

	Context mContext;
	List<ImageChooseItem> dataList;
	private List<ImageChooseItem> checkList = new ArrayList<ImageChooseItem>();
	/**
	 * Only stored and returned here; no method in this adapter changes it on its own.
	 */
	private int selectTotal = 0;

	public int getSelectTotal() {
		return selectTotal;
	}

	public void setSelectTotal(int selectTotal) {
		this.selectTotal = selectTotal;
	}

	public FriendGridAdapter(Context mContext, List<ImageChooseItem> dataLis) {
		this.mContext = mContext;
		this.dataList = dataLis;
	}
	public void setDataList(List<ImageChooseItem> dataLis) {
		
		this.dataList = dataLis;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, which also makes getTypeZero return an empty list; getItem
		// still needs a non-null list.
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public ImageChooseItem getItem(int position) {
		return dataList.get(position);
	}
	public List<ImageChooseItem> getTypeZero(){
		List<ImageChooseItem> lists=new ArrayList<ImageChooseItem>();
		for (int i=0;i<getCount();i++){
			if(dataList.get(i).type==0){
				lists.add(dataList.get(i));
			}
		}
		return lists;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		private ImageView iv;
		private ImageView selected;
		private TextView text;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.dy_item_layout, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);

			} else {
				holder = (Holder) convertView.getTag();

			}

		if (dataList.get(position).type == -1) {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.add_picture, holder.iv);
		} else {
			// Prefers the thumbnail and falls back to the full image path, loading either as a
			// file URI.
			if (!TextUtils.isEmpty(dataList.get(position).thumbnailPath)) {

				ImageLoader.getInstance().displayImage("file:///" + dataList.get(position).thumbnailPath, holder.iv);
			} else {
				ImageLoader.getInstance().displayImage("file:///" + dataList.get(position).imagePath, holder.iv);
			}
		}


		return convertView;
	}
}
