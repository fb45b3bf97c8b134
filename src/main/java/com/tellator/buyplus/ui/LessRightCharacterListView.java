package com.tellator.buyplus.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Letter index bar at the right of a contact list. Touching or sliding over a letter reports it
 * to the listener and shows it in the bubble TextView until the finger leaves.
 */
public class LessRightCharacterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	private String[] b = new String[0];
	private TextView tv;
	private OnTouchingLetterChangedListener listener;
	/** index of the letter under the finger, -1 when not touched */
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LessRightCharacterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setB(String[] b) {
		this.b = b;
		invalidate();
	}

	/**
	 * The bubble that shows the touched letter; hidden while the bar is not touched.
	 */
	public void setTv(TextView tv) {
		this.tv = tv;
		if (tv != null) {
			tv.setVisibility(View.INVISIBLE);
		}
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (b.length == 0) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float singleHeight = (float) getHeight() / b.length;
		paint.setTextSize(Math.min(singleHeight * 0.8f, 14 * density));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < b.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			paint.setFakeBoldText(i == choose);
			float y = singleHeight * i + singleHeight / 2 - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(b[i], getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			setBackgroundColor(Color.TRANSPARENT);
			if (tv != null) {
				tv.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		if (b.length == 0 || getHeight() == 0) {
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			setBackgroundColor(Color.parseColor("#30000000"));
		}
		int index = (int) (event.getY() / getHeight() * b.length);
		if (index != choose && index >= 0 && index < b.length) {
			choose = index;
			if (listener != null) {
				listener.onTouchingLetterChanged(b[index]);
			}
			if (tv != null) {
				tv.setText(b[index]);
				tv.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		return true;
	}
}
