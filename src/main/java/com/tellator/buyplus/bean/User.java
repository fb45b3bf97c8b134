/*
 * Holds one user's profile as fields with plain getters and setters, whose property names fastjson
 * matches to the JSON keys. Implementing Serializable lets a User be passed wherever a
 * Serializable is accepted.
 */
package com.tellator.buyplus.bean;

import java.io.Serializable;

/**
 * The app server's user profile, parsed by fastjson from the backend JSON.
 */
public class User implements Serializable {
	/**
	 * A fixed version id keeps serialized forms readable after fields change, instead of one
	 * computed from the class's shape.
	 */
	private static final long serialVersionUID = 1L;

	private String userID;
	private String aliUserid;
	private String aliPassword;
	private String nickName;
	private String headurl;
	private String region;
	// comma list of the image URLs of the recent posts
	private String friend_circle_list;
	/**
	 * When the JSON lacks this key, it keeps Java's default of false.
	 */
	private boolean friend;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getAliUserid() {
		return aliUserid;
	}

	public void setAliUserid(String aliUserid) {
		this.aliUserid = aliUserid;
	}

	public String getAliPassword() {
		return aliPassword;
	}

	public void setAliPassword(String aliPassword) {
		this.aliPassword = aliPassword;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadurl() {
		return headurl;
	}

	public void setHeadurl(String headurl) {
		this.headurl = headurl;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getFriend_circle_list() {
		return friend_circle_list;
	}

	public void setFriend_circle_list(String friend_circle_list) {
		this.friend_circle_list = friend_circle_list;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}
}
