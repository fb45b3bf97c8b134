/*
 * Callback that shows a popup window for a message, anchored to a given view.
 */
package com.tellator.buyplus.bean;

import android.view.View;

import com.alibaba.mobileim.conversation.YWMessage;

public abstract interface LongItemPopupInterface {
	public abstract void showPopupWindow(View view,
			YWMessage messageBody);
}
