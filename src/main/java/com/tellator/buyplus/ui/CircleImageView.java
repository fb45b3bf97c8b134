/*
 * Clips the ImageView's normal drawing to a circle centred in the padded content area.
 */
package com.tellator.buyplus.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: the picture is centre-cropped and clipped to the largest circle that fits.
 */
public class CircleImageView extends ImageView {

	private Path circle = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		circle.reset();
		// The radius is half the shorter side, e.g. 100x60 content gives radius 30 centred at (50,
		// 30) plus the padding.
		circle.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, Math.min(width, height) / 2f,
				Path.Direction.CW);
		// Save and restore keep the clip from affecting later drawing on the same canvas.
		canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restore();
	}
}
