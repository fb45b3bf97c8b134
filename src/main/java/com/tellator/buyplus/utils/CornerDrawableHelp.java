/*
 * Builds state-list backgrounds for rows in a grouped list. The pressed, focused and default
 * states each get a vertical linear gradient whose colors and corners depend on the row position:
 * top, middle, bottom, single or none. getBackgroundDrawable asks getStateDrawable for one
 * drawable per state. getStateDrawable builds a MyGradientDrawable with colors from
 * getGradientColors and, unless the direction is DIRECTION_NULL, a 1 dp border and radii from
 * getCornerArrays. Top and middle rows paint over their own bottom border, so stacked rows show a
 * single dividing line.
 */
package com.tellator.buyplus.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class CornerDrawableHelp extends DrawableHelp
{
	/**
	 * Corner radius and padding are in dp and are turned into pixels with ConvertUtils.dp2Px.
	 */
	private static final int CORNER_RADII = 8;
	/**
	 * Each state pairs a begin and an end color, which getBgColors returns as [begin, end].
	 */
	private static final int BEGIN_COLOR_NORMAL = 0xFFFFFFFF;
	private static final int END_COLOR_NORMAL = 0xFFF5F5F5;
	private static final int BEGIN_COLOR_PRESSED = 0xFF2261DE;
	private static final int END_COLOR_PRESSED = 0xFF86BFF0;
	private static final int BEGIN_COLOR_FOCUS = 0xFF6E94E8;
	private static final int END_COLOR_FOCUS = 0xFF2261DE;
	private static final int STROKE_COLOR = 0xFFD3D3D3;
	private static final int PADDING = 8;
	
	public CornerDrawableHelp(Context context)
	{
		super(context);
	}
	
	public Drawable getBackgroundDrawable(int nDirection)
	{
		StateListDrawable stateDrawable = new StateListDrawable();
		
		// Order matters: StateListDrawable uses the first matching entry, so pressed wins over
		// focused, and the empty set, added last, matches everything else.
		stateDrawable.addState(new int[]{android.R.attr.state_pressed}, getStateDrawable(android.R.attr.state_pressed, nDirection));
		stateDrawable.addState(new int[]{android.R.attr.state_focused}, getStateDrawable(android.R.attr.state_focused, nDirection));
		// state_empty is not a case in getBgColors, so the default state gets the normal colors.
		stateDrawable.addState(new int[]{}, getStateDrawable(android.R.attr.state_empty, nDirection));
		
		stateDrawable.mutate();
		return stateDrawable;
	}
	
	private Drawable getStateDrawable(int nState, int nDirection)
	{
		GradientDrawable gradientDrawable = null;
		
		gradientDrawable = new MyGradientDrawable(mContext, nDirection, nState);
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		// DIRECTION_NULL rows get no border and square corners, only the fill.
		if (DIRECTION_NULL != nDirection)
		{
			gradientDrawable.setStroke(ConvertUtils.dp2Px(mContext.getResources(), STROKE_WIDTH), STROKE_COLOR);
			gradientDrawable.setCornerRadii(getCornerArrays(nDirection, ConvertUtils.dp2Px(mContext.getResources(), CORNER_RADII)));
		}
		
		return gradientDrawable;
	}
	
	/**
	 * Adds a fixed 8 dp padding on every side and, for top and middle rows, a strip drawn over the
	 * bottom border after the gradient.
	 */
	private class MyGradientDrawable extends GradientDrawable
	{
		int mDirection = DIRECTION_SINGLE;
	    final Paint mInvertPaint;
	    final int mStrokeWidth;
	    final Rect mPadding;
	    private Rect mRect;

	    MyGradientDrawable(Context context, int nDirection, int nState){
	        super(Orientation.TOP_BOTTOM, getGradientColors(nState, nDirection));
	        mDirection = nDirection;

	        mInvertPaint = new Paint();
	        mInvertPaint.setStyle(Paint.Style.FILL);
	        mStrokeWidth = ConvertUtils.dp2Px(context.getResources(), STROKE_WIDTH);
	        // The strip uses the state's end color; both top and middle gradients end in that
	        // color, so the strip blends into the bottom edge.
	        mInvertPaint.setColor(getBgColors(nState)[1]);
	        
	        int nPadding = ConvertUtils.dp2Px(context.getResources(), PADDING);
	        mPadding = new Rect(nPadding, nPadding, nPadding, nPadding);
	        
	        mRect = new Rect();
	    }

	    @Override
	    public boolean getPadding(Rect padding) {
	    	boolean bRet = false;
	        // Reports the fixed padding set in the constructor instead of the gradient's own
	        // padding.
	        if (mPadding != null)
	        {
	            padding.set(mPadding);
	            bRet = true;
	        }
	        else
	        {
	            bRet = super.getPadding(padding);
	        }
	        return bRet;
	    }
	    
	    @Override
	    public void draw(Canvas canvas)
	    {
	        super.draw(canvas);
	        
	        // 上、中部的项在底边上覆盖一条背景色，遮住下边框
	        if ((DIRECTION_TOP == mDirection) || (DIRECTION_MIDDLE == mDirection))
	        {
		        final Rect rect = getBounds();
		        // The strip lies inside the side borders and runs from one stroke width above the
		        // bottom edge to one below it; with a 2 px stroke and bounds 0,0,100,50 it covers
		        // 2,48 to 98,52, hiding the bottom border.
		        mRect.set(rect.left+mStrokeWidth, rect.bottom - mStrokeWidth, rect.right - mStrokeWidth, rect.bottom + mStrokeWidth);
		        canvas.drawRect(mRect, mInvertPaint);
	        }
	    }
	}
	
	private static int[] getBgColors(int nState)
	{
		int[] nBgColor = null;
		
		nBgColor = new int[2];
		switch (nState)
		{
			case android.R.attr.state_pressed:
				nBgColor[0] = BEGIN_COLOR_PRESSED;
				nBgColor[1] = END_COLOR_PRESSED;
				break;
			case android.R.attr.state_focused:
				nBgColor[0] = BEGIN_COLOR_FOCUS;
				nBgColor[1] = END_COLOR_FOCUS;
				break;
			default:
				nBgColor[0] = BEGIN_COLOR_NORMAL;
				nBgColor[1] = END_COLOR_NORMAL;
				break;
		}
		
		return nBgColor;
	}
	
	/**
	 * Single rows fade begin, end, begin; top rows go from begin to end and bottom rows from end
	 * to begin, so a top and bottom pair mirror each other; middle rows go end, begin, end;
	 * DIRECTION_NULL is a flat end color; an unknown direction takes the single case.
	 */
	private static int[] getGradientColors(int nState, int nDirection)
	{
		int[] nGradientColors = null;
		int[] nBgColors = getBgColors(nState);

		switch (nDirection)
		{
			case DIRECTION_SINGLE:
			default:
				nGradientColors = new int[3];
				nGradientColors[0] = nBgColors[0];
				nGradientColors[1] = nBgColors[1];
				nGradientColors[2] = nBgColors[0];
				break;
				
			case DIRECTION_TOP:
				nGradientColors = new int[2];
				nGradientColors[0] = nBgColors[0];
				nGradientColors[1] = nBgColors[1];
				break;
				
			case DIRECTION_MIDDLE:
				nGradientColors = new int[3];
				nGradientColors[0] = nBgColors[1];
				nGradientColors[1] = nBgColors[0];
				nGradientColors[2] = nBgColors[1];
				break;
				
			case DIRECTION_BOTTOM:
				nGradientColors = new int[2];
				nGradientColors[0] = nBgColors[1];
				nGradientColors[1] = nBgColors[0];
				break;
				
			case DIRECTION_NULL:
				nGradientColors = new int[2];
				nGradientColors[0] = nBgColors[1];
				nGradientColors[1] = nBgColors[1];
				break;
		}

		return nGradientColors;
	}
	
	/**
	 * Returns the eight radii GradientDrawable expects, as x,y pairs for top-left, top-right,
	 * bottom-right and bottom-left: top rows round only the top, bottom rows only the bottom,
	 * middle rows none, and single or unknown rows all four; DIRECTION_NULL would take the
	 * default, but getStateDrawable never passes it.
	 */
	private static float[] getCornerArrays(int nDirection, int nCornerRadii)
	{
		float[] fCornerArrays = null;
		
		switch(nDirection)
		{
			case DIRECTION_SINGLE:
			default:
				fCornerArrays = new float[8];
				fCornerArrays[0] = nCornerRadii;
				fCornerArrays[1] = nCornerRadii;
				fCornerArrays[2] = nCornerRadii;
				fCornerArrays[3] = nCornerRadii;
				fCornerArrays[4] = nCornerRadii;
				fCornerArrays[5] = nCornerRadii;
				fCornerArrays[6] = nCornerRadii;
				fCornerArrays[7] = nCornerRadii;
				break;
				
			case DIRECTION_TOP:
				fCornerArrays = new float[8];
				fCornerArrays[0] = nCornerRadii;
				fCornerArrays[1] = nCornerRadii;
				fCornerArrays[2] = nCornerRadii;
				fCornerArrays[3] = nCornerRadii;
				fCornerArrays[4] = 0;
				fCornerArrays[5] = 0;
				fCornerArrays[6] = 0;
				fCornerArrays[7] = 0;
				break;
				
			case DIRECTION_MIDDLE:
				fCornerArrays = new float[8];
				fCornerArrays[0] = 0;
				fCornerArrays[1] = 0;
				fCornerArrays[2] = 0;
				fCornerArrays[3] = 0;
				fCornerArrays[4] = 0;
				fCornerArrays[5] = 0;
				fCornerArrays[6] = 0;
				fCornerArrays[7] = 0;
				break;
				
			case DIRECTION_BOTTOM:
				fCornerArrays = new float[8];
				fCornerArrays[0] = 0;
				fCornerArrays[1] = 0;
				fCornerArrays[2] = 0;
				fCornerArrays[3] = 0;
				fCornerArrays[4] = nCornerRadii;
				fCornerArrays[5] = nCornerRadii;
				fCornerArrays[6] = nCornerRadii;
				fCornerArrays[7] = nCornerRadii;
				break;
		}
		
		return fCornerArrays;
	}
}
