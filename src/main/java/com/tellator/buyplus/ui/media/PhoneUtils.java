/*
 * Constants for the saved audio channel setting: its preferences file, its key, and the IN_CALL
 * and SPEAKER values.
 */
package com.tellator.buyplus.ui.media;

public class PhoneUtils
{
	/**
	 * 通话中
	 */
	public static final int IN_CALL = 1;

	/**
	 * 扩音
	 */
	public static final int SPEAKER = 2;

	public static final String SETTING_AUDIO_CHANNAL = "audio_channal";

	public static final String SETTING_SHAREDFILE = "SettingSharedFile";

}
