/*
 * Tap and long-press callbacks keyed by item position; long press returns a boolean.
 */
package com.tellator.buyplus.friendcircle.listener;

public interface RecycleViewItemListener {
    void onItemClick(int position);
    boolean onItemLongClick(int position);

}
