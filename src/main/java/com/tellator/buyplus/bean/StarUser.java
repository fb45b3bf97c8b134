package com.tellator.buyplus.bean;

/**
 * A user who liked a friend-circle post (an entry of FriendCircleInfo.star_list); the app reads
 * none of its fields.
 */
public class StarUser {
}
