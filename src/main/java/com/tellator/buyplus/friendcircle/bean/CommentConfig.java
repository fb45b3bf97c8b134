package com.tellator.buyplus.friendcircle.bean;

/**
 * Where a comment being typed goes: the position of its post in the feed.
 */
public class CommentConfig {
    public int circlePosition = -1;
}
