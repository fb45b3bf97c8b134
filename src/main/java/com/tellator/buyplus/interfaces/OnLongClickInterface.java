/*
 * Callback for a long click, passed a message string and an id string.
 */
package com.tellator.buyplus.interfaces;

public interface OnLongClickInterface {
	public void onLongClickCallBack(String msg, String mesID);
}
