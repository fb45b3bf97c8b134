/*
 * Adapter that feeds the face pager. Each position is a FaceBeanPack shown in a PageView, which is
 * created once and then rebound to the page and listener on reuse.
 */
package com.tellator.buyplus.ui.commonet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class PageViewAdapter extends ArrayAdapter<FaceBeanPack> {
  OnFaceItemClickListener onFaceItemClickListener;
  boolean isMyEmotion = false;

  public PageViewAdapter(Context context, List<FaceBeanPack> objects, OnFaceItemClickListener onFaceItemClickListener) {
    // Resource id 0 is never inflated because getView builds its own views. This constructor
    // leaves isMyEmotion false.
    super(context, 0, objects);
    this.onFaceItemClickListener = onFaceItemClickListener;
  }
  
  public PageViewAdapter(Context context, List<FaceBeanPack> objects, OnFaceItemClickListener onFaceItemClickListener, boolean isMyEmotion) {
    super(context, 0, objects);
    this.onFaceItemClickListener = onFaceItemClickListener;
    this.isMyEmotion = isMyEmotion;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    FaceBeanPack bean = getItem(position);
    if (convertView == null) {
      // isMyEmotion is applied only when a PageView is created; a reused one keeps its grid
      // choice.
      convertView = new PageView(getContext(), isMyEmotion);
    } 
   
    ((PageView) convertView).setOnFaceItemClickListener(onFaceItemClickListener);
    ((PageView) convertView).setPageView(bean);//更新表情页
    return convertView;
  }
}
