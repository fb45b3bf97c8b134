/*
 * One page of the face panel. Construction inflates face_scroll_layout_view into this layout and
 * shows one of its grids: myface for the user's own faces, otherwise facegrid2 in landscape or
 * facegrid1 in portrait. setPageView then binds a page's faces through a new FaceGridAdapter. Grid
 * clicks are forwarded, with the clicked FaceBean, to the listener set by
 * setOnFaceItemClickListener.
 */
package com.tellator.buyplus.ui.commonet;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.tellator.buyplus.R;

import java.util.List;

/**
 * 表情网格
 * 
 */
public class PageView extends LinearLayout {

	// 当前显示视图
	private View mCurrentView;
    private GridView mGridView;
    private OnFaceItemClickListener onFaceItemClickListener;
    private FaceGridAdapter adapter;
    private Context context;
    /**是否是我的表情*/
    private boolean isMyEmotion = false;

    /**
     * Reads the bean back from the grid's own adapter, so it matches the list last given to
     * setPageView. The outer listener must be set before any item is clicked.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FaceBean faceBean = (FaceBean)parent.getAdapter().getItem(position);
			onFaceItemClickListener.onFaceItemClick(parent, view, position, faceBean);
		}
	};

	public void setOnFaceItemClickListener(OnFaceItemClickListener onFaceItemClickListener){
		this.onFaceItemClickListener = onFaceItemClickListener;
	}
	
	public PageView(Context context, boolean isMyEmotion) {
		this(context, null, isMyEmotion);
		this.context = context;
	}

	public PageView(Context context, AttributeSet attrs, boolean isMyEmotion) {
		super(context, attrs);
		this.context = context;
		this.isMyEmotion = isMyEmotion;
		init(context);
	}

	/**
	 * 初始化
	 * @param context 上下文
	 */
	private void init(Context context) {
		mCurrentView = inflate(getContext(), R.layout.face_scroll_layout_view, this);
		initView();
	}

	private void initView() {
		// Only reached from the constructor, where mGridView is still null, so this branch does
		// not run.
		if (mGridView != null) {
			mCurrentView.setVisibility(View.GONE);
		} 
		if(isMyEmotion){
			mGridView = (GridView) mCurrentView.findViewById(R.id.myface);
		}else{
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
				mGridView = (GridView) mCurrentView.findViewById(R.id.facegrid2);
			} else {
				mGridView = (GridView) mCurrentView.findViewById(R.id.facegrid1);
			}
		}
		
		mGridView.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置表情列表
	 * @param bean 表情包
	 */
	public void setPageView(FaceBeanPack bean) {
		List<FaceBean> list = bean.gridList;
		adapter = new FaceGridAdapter(getContext(), list, isMyEmotion);
		// Each call replaces the adapter, so a recycled page shows the new list.
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(mOnItemClickListener);
	}
}
