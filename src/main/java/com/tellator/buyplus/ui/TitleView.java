/*
 * Inflates the bar's layout into itself and keeps the four child views it looks up, so the setters
 * change title, right text and click handling without new lookups. Each setter needs its id
 * present in title_view_layout.
 */
package com.tellator.buyplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellator.buyplus.R;

/**
 * Title bar inflated from title_view_layout: back button on the left, title in the middle and a
 * right button (actionbar_rightView holding actionbar_rightText).
 */
public class TitleView extends RelativeLayout {
	private TextView leftView;
	private TextView titleText;
	private View rightView;
	private TextView rightText;

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// With this as the root, the layout's children are attached directly to this
		// RelativeLayout.
		inflate(getContext(), R.layout.title_view_layout, this);
		leftView = (TextView) findViewById(R.id.actionbar_leftView);
		titleText = (TextView) findViewById(R.id.actionbar_title);
		rightView = findViewById(R.id.actionbar_rightView);
		rightText = (TextView) findViewById(R.id.actionbar_rightText);
		// A background given in XML is kept; only without one does the default bar colour apply.
		if (getBackground() == null) {
			setBackgroundResource(R.color.title_bar_bg);
		}
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setLeftClick(View.OnClickListener listener) {
		leftView.setOnClickListener(listener);
	}

	public void setRightText(String text) {
		rightText.setText(text);
	}

	public void setRightClick(View.OnClickListener listener) {
		// The listener goes on the container rather than the text, so the whole right area reacts.
		rightView.setOnClickListener(listener);
	}
}
