/*
 * Builds pressed-state row backgrounds: a StateListDrawable whose pressed and focused states fill
 * with the divider color and whose default state fills white. Each state also draws one-pixel
 * divider lines along its top and/or bottom edge, chosen by direction. getBackgroundDrawable
 * assembles the states, getStateDrawable picks each fill color, and MyColorDrawable paints the
 * fill and then the lines over it.
 */
package com.tellator.buyplus.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.tellator.buyplus.R;

/**
 * 线性带边框的状态按下背景
 *
 */
public class LinnearDrawableHelp extends DrawableHelp{

	public LinnearDrawableHelp(Context context) {
		super(context);
	}

	@Override
	public Drawable getBackgroundDrawable(int direction) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, getStateDrawable(android.R.attr.state_pressed, direction));
		stateListDrawable.addState(new int[]{android.R.attr.state_focused}, getStateDrawable(android.R.attr.state_focused, direction));
		// An empty state set matches every state, so it must be added last or it would shadow the
		// pressed and focused entries.
		stateListDrawable.addState(new int[]{}, getStateDrawable(android.R.attr.state_empty, direction));
		stateListDrawable.mutate();
		return stateListDrawable;
	}
	
	private Drawable getStateDrawable(int state, int direction){
		// white unless pressed or focused
		int color = (state==android.R.attr.state_pressed || state==android.R.attr.state_focused)? 
				mContext.getResources().getColor(R.color.divider_color):-1;
		return new MyColorDrawable(mContext, direction, color);
	}
	
	private class MyColorDrawable extends ColorDrawable{
		final Paint mDividerPaint;
		int mDirection = DIRECTION_SINGLE;
		MyColorDrawable(Context context, int direction,int color){
			super(color);
			mDirection = direction;
			// The divider paint always uses the divider color, whatever fill color was passed in.
			mDividerPaint = new Paint();
			mDividerPaint.setStrokeWidth(1);
			mDividerPaint.setStyle(Paint.Style.FILL);
			mDividerPaint.setColor(context.getResources().getColor(R.color.divider_color));
		}
		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			Rect bounds = getBounds();
			// 1 or 4: top divider; anything but 0: bottom divider
			if(mDirection==DIRECTION_TOP || mDirection==DIRECTION_SINGLE){
			    // Lines sit half a pixel inside the edge, so the 1-pixel stroke falls within the
			    // bounds instead of straddling them.
			    canvas.drawLine(bounds.left, bounds.top+0.5f, bounds.right, bounds.top+0.5f, mDividerPaint);
			}
			if(mDirection!=DIRECTION_NULL){
			    canvas.drawLine(bounds.left, bounds.bottom-0.5f, bounds.right, bounds.bottom-0.5f, mDividerPaint);
			}
		}
	}
}
