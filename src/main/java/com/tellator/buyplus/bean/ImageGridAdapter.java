/*
 * Shows picture items as grid cells: each cell loads its image from a local file and shows or
 * hides the selection mark from the item's isSelected. The adapter keeps the caller's list itself,
 * not a copy, so the activity's changes to items appear after notifyDataSetChanged.
 */
package com.tellator.buyplus.bean;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.R;

import java.util.List;

/**
 * Gallery grid for picking pictures. Each cell shows the thumbnail and, when the item is selected,
 * a check mark; the activity flips isSelected itself.
 */
public class ImageGridAdapter extends BaseAdapter {

	private Context mContext;
	private List<ImageChooseItem> dataList;

	public ImageGridAdapter(Context context, List<ImageChooseItem> dataList) {
		this.mContext = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		// A null list gives an empty grid instead of throwing.
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public ImageChooseItem getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		private ImageView iv;
		private ImageView selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.image_grid_item, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageChooseItem item = getItem(position);
		// When thumbnailPath is null or empty, the full image file is shown instead.
		String path = TextUtils.isEmpty(item.thumbnailPath) ? item.imagePath : item.thumbnailPath;
		ImageLoader.getInstance().displayImage("file:///" + path, holder.iv);
		// Set on every bind so a recycled cell never keeps the mark of its previous item.
		holder.selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
