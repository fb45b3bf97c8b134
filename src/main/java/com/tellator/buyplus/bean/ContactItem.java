/*
 * Holds one phone-book entry and its server state, which is one of the three string codes below.
 * Name, number and state come from the constructor, while the icon and user id stay null until
 * set.
 */
package com.tellator.buyplus.bean;

/**
 * A phone-book number and its state on the server. REGISTER sorts before the other states.
 */
public class ContactItem {
	public static final String REGISTER = "0";
	public static final String FRIEND = "1";
	public static final String UNREGISTERED = "2";

	private String displayName;
	private String phoneNum;
	private String state;
	private String userIcon;
	private String userId;

	public ContactItem(String displayName, String phoneNum, String state) {
		this.displayName = displayName;
		this.phoneNum = phoneNum;
		this.state = state;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getState() {
		return state;
	}

	/**
	 * Of the constructor's fields, only state can change after construction.
	 */
	public void setState(String state) {
		this.state = state;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
