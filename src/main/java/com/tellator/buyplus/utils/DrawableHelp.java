/*
 * Base for background builders. It defines the row-position constants DIRECTION_NULL through
 * DIRECTION_SINGLE, a 1 dp stroke width, the context that subclasses use for dp conversion, and an
 * abstract getBackgroundDrawable that takes a direction. setBackgroundColor is a static helper
 * that gives any View a solid background with a pressed and a normal state.
 */
package com.tellator.buyplus.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

public abstract class DrawableHelp
{
	public static final int TYPE_CORNER = 1;
	public static final int TYPE_LINNEAR = 2;
	
	public static final int DIRECTION_NULL = 0;
	public static final int DIRECTION_TOP = 1;
	public static final int DIRECTION_MIDDLE = 2;
	public static final int DIRECTION_BOTTOM = 3;
	public static final int DIRECTION_SINGLE = 4;
	
	protected static final int STROKE_WIDTH = 1;
	protected Context mContext;
	
	public DrawableHelp(Context context)
	{
		mContext = context;
	}

	/**
	 * 为 View 设置按下/普通状态的纯色背景，颜色为 -1 时该状态不设背景
	 */
	@TargetApi(16)
	public static void setBackgroundColor(View v, int nNormalBgColor, int nPressedBgColor)
	{
		StateListDrawable bg = null;
		ColorDrawable normalDrawable = null;
		ColorDrawable pressedDrawable = null;
		
		bg = new StateListDrawable();
		// normalDrawable takes the normal color and pressedDrawable the pressed color. -1 equals
		// opaque white 0xFFFFFFFF, so white cannot be chosen here.
		normalDrawable = (-1 == nNormalBgColor)?null:new ColorDrawable(nNormalBgColor);
		pressedDrawable = (-1 == nPressedBgColor)?null:new ColorDrawable(nPressedBgColor);
		
        // Pressed is added before the empty set, because the first matching entry wins and the
        // empty set matches every state; a null drawable leaves that state with no background.
        bg.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        bg.addState(new int[]{}, normalDrawable);
        bg.mutate();
        
        // setBackground exists from API 16 on; older devices use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= 16){
        	v.setBackground(bg);
        }else {
        	v.setBackgroundDrawable(bg);
        }
	}
	
	public abstract Drawable getBackgroundDrawable(int nDirection);
}
