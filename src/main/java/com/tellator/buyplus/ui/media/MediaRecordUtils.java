package com.tellator.buyplus.ui.media;

import android.media.AudioManager;
import android.util.Log;

/**
 * Holds transient audio focus to pause other audio while recording. The same listener instance
 * must be passed to abandonAudioFocus to release it.
 */
public class MediaRecordUtils
{
	private static int voloumn;

	private static AudioManager.OnAudioFocusChangeListener focusChangeListener =
		new AudioManager.OnAudioFocusChangeListener()
		{
			public void onAudioFocusChange(int focusChange)
			{
			}
		};

	public static void pauseBackgroundMusic(AudioManager mAudioManagerAddr)
	{
		mAudioManagerAddr.requestAudioFocus(focusChangeListener,
			AudioManager.STREAM_MUSIC,
			AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		Log.d("whws", 1 + "");
	}

	public static void resumeBackgroundMusic(AudioManager mAudioManagerAddr)
	{
		mAudioManagerAddr.abandonAudioFocus(focusChangeListener);
	}
}
