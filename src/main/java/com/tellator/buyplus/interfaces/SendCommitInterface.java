package com.tellator.buyplus.interfaces;

import com.tellator.buyplus.bean.CommentInfo;
import com.tellator.buyplus.bean.FriendCircleInfo;

/**
 * Passes a FriendCircleInfo to the listener that handles the comment or the deletion.
 */
public interface SendCommitInterface {

	public void setCommit(FriendCircleInfo fci);

	public void deleteComment(FriendCircleInfo fci, CommentInfo comment);

	public void deleteCircle(FriendCircleInfo fci);
}
