/*
 * Callback that hands its implementer an array of message id strings.
 */
package com.tellator.buyplus.interfaces;

public interface RightCharInterface {

	public void onRightChar(String[] msgId);
}
