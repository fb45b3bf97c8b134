package com.tellator.buyplus.bean;

/**
 * A user who liked a friend-circle post (an entry of FriendCircleInfo.star_list).
 */
public class StarUser {
	private String user_id;
	private String nick_name;

	public StarUser() {
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}
}
