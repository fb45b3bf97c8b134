/*
 * Row of dot images marking which page is shown. initView rebuilds one ImageView child per page
 * from the face_dot layout and keeps them in viewList. setCurrentLightDot then gives every dot the
 * same weighted, centered layout and picks the selected or unselected drawable by index.
 * setSelectViewBg only changes the drawables used by later calls, so it belongs before initView or
 * setCurrentLightDot.
 */
package com.tellator.buyplus.ui.commonet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.tellator.buyplus.R;

import java.util.ArrayList;

/**
 * 页面指示圆点
 *
 */
public class DotView extends LinearLayout {
    private static final String TAG = DotView.class.getSimpleName();
    /**
     * Null until initView runs, so calling setCurrentLightDot first throws NullPointerException.
     */
    private ArrayList<ImageView> viewList = null;
    int mSelectBg = R.drawable.dot_on;
    int mUnselectBg = R.drawable.dot_off;
    
    public DotView(Context context) {
        super(context);
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 初始化
     * @param count 组件个数
     */
    public void initView(int count) {
        this.removeAllViews();
        viewList = new ArrayList<ImageView>();
        for (int i = 0; i < count; i++) {
            ImageView view = (ImageView) inflate(getContext(), R.layout.face_dot, null);
            // Every dot starts with the selected drawable, and none is dimmed until
            // setCurrentLightDot runs.
            view.setImageResource(mSelectBg);
            addView(view);
            viewList.add(view);
        }
    }

    /**
     * 设置高亮组件
     * @param index 组件Index
     */
    public void setCurrentLightDot(int index) {
        // Weight 1.0 on each dot spreads them evenly across the row. An index outside 0..size-1
        // leaves every dot unselected.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        params.gravity = Gravity.CENTER;
        for (int i = 0; i < viewList.size(); i++) {
            if (i == index) {
                viewList.get(i).setLayoutParams(params);
                viewList.get(i).setScaleType(ScaleType.CENTER);
                viewList.get(i).setImageResource(mSelectBg);
            } else {
                viewList.get(i).setLayoutParams(params);
                viewList.get(i).setScaleType(ScaleType.CENTER);
                viewList.get(i).setImageResource(mUnselectBg);
            }
        }
    }
    
    /**
     * 设置指示焦点背景
     * @param selectedBg
     * @param unselectedBg
     */
    public void setSelectViewBg(int selectedBg, int unselectedBg) {
        mSelectBg = selectedBg;
        mUnselectBg = unselectedBg;
    }

}
