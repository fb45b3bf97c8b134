package com.tellator.buyplus.interfaces;

import com.tellator.buyplus.bean.FriendCircleInfo;

/**
 * Passes a FriendCircleInfo to the listener that handles the comment.
 */
public interface SendCommitInterface {

	public void setCommit(FriendCircleInfo fci);
}
