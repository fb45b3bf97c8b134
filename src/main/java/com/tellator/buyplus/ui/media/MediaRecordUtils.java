/*
 * Static helpers for voice recording: they take and release transient audio focus around a
 * recording and start an AMR narrowband recorder from the microphone.
 */
package com.tellator.buyplus.ui.media;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Log;

public class MediaRecordUtils
{
	private static int voloumn;

	/**
	 * The listener ignores every change; it only serves as the key that ties requestAudioFocus to
	 * the matching abandonAudioFocus.
	 */
	private static AudioManager.OnAudioFocusChangeListener focusChangeListener =
		new AudioManager.OnAudioFocusChangeListener()
		{
			public void onAudioFocusChange(int focusChange)
			{
			}
		};

	public static void pauseBackgroundMusic(AudioManager audioManager)
	{
		audioManager.requestAudioFocus(focusChangeListener,
			AudioManager.STREAM_MUSIC,
			AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		Log.d("whws", 1 + "");
	}

	public static void resumeBackgroundMusic(AudioManager audioManager)
	{
		audioManager.abandonAudioFocus(focusChangeListener);
	}

	/**
	 * A recorder already writing AMR from the microphone to path, or null when it cannot start.
	 */
	public static MediaRecorder startRecording(String path)
	{
		MediaRecorder recorder = new MediaRecorder();
		try
		{
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
			return recorder;
		}
		catch (Exception e)
		{
			// Any failure in setup, prepare or start releases the recorder before returning null,
			// so a caller only ever gets a started recorder.
			recorder.release();
			return null;
		}
	}
}
