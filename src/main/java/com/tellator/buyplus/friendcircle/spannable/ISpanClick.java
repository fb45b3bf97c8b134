/*
 * Click callback that receives a position.
 */
package com.tellator.buyplus.friendcircle.spannable;

public interface ISpanClick {

    void onClick(int position);
}
