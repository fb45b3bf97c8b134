/*
 * Plays one voice-message file at a time through a single shared MediaPlayer, routes it to speaker
 * or earpiece, and reports progress to a caller's Handler. startPlayOrPause either stops the clip
 * when the same path and id are already playing, or releases any old player, opens the file,
 * routes audio by the saved channel setting and starts it. On success it stores the path, id and
 * handler, and starts a timer that posts PLAYING_AUDIO with isplaying true every 1200 ms.
 * Completion, error, audio-focus loss and stopPlayback all end in stopPlaybackIntenel, which
 * cancels the timer, posts isplaying false and releases the player. In private mode, playback
 * marks the message row as played, and completion may report the message read to the chat screen.
 */
package com.tellator.buyplus.ui.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.activity.MiChatActivity;
import com.tellator.buyplus.db.DBConstants;
import com.tellator.buyplus.utils.IMconstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All playback state lives in instance fields of one lazily created instance, and the listener
 * callbacks, the focus listener and the timer task all read the same fields.
 */
public class MediaPlayerUtils implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

	public static final String EXTRAS_PLAY_ITEM_ID = "playaudioitem";

	public static final String EXTRAS_PLAY_ITEM_DATE = "voiceItemDate";

	public static final String EXTRAS_PLAY_ITEM_PATH = "voiceItemPath";

	/**
	 * mState only ever holds IDLE_STATE or PLAYING_STATE, and isPlayingForMsg reads it to detect a
	 * second tap on the same clip.
	 */
	private static final int IDLE_STATE = 0;

	private static final int PLAYING_STATE = 2;

	private MediaPlayer mPlayer;

	private int mState = IDLE_STATE;

	private String mPath;

	/**
	 * Id of the message row being played, used in the progress bundles under audioitem and in the
	 * private-mode database update and query.
	 */
	private long mFileId = 0;

	private Handler mHandler;

	/**
	 * Set only by setPrivate; onCompletion casts it to MiChatActivity, so in private mode it must
	 * be that activity.
	 */
	private Context mContext;

	private long mStartTime = 0;

	private static MediaPlayerUtils mInstance;

	private TimerTask mTask;

	private Timer mTimer;

	/**
	 * Music stream volume captured at the first start since the last stop; zero means not yet
	 * captured, and stopPlayback resets it to zero.
	 */
	private int volumeBefore;

	public boolean isPrivate = false;

	public void setPrivate(boolean isPrivate, Context mContext)
	{
		this.isPrivate = isPrivate;
		this.mContext = mContext;
	}

	/**
	 * Creates the shared instance on first call with no locking; the context argument is not
	 * stored, and setPrivate supplies one.
	 */
	public static MediaPlayerUtils getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new MediaPlayerUtils();
		}
		return mInstance;
	}

	/**
	 * Routes mPlayer by the saved channel preference, which defaults to SPEAKER when unset:
	 * SPEAKER uses MODE_NORMAL, the speakerphone and the music stream, and any other value uses
	 * the earpiece with MODE_IN_COMMUNICATION and the voice-call stream.
	 */
	private void openSpeaker()
	{
		int nMode = PhoneUtils.SPEAKER;
		nMode =
			GlobalContext
				.getInstance()
				.getSharedPreferences(
					PhoneUtils.SETTING_SHAREDFILE,
					Context.MODE_PRIVATE).getInt(
					PhoneUtils.SETTING_AUDIO_CHANNAL,
					PhoneUtils.SPEAKER);
		AudioManager audioM =
			(AudioManager) GlobalContext.getInstance().getSystemService(
				Context.AUDIO_SERVICE);
		if (PhoneUtils.SPEAKER == nMode)
		{
			audioM.setMode(AudioManager.MODE_NORMAL);
			audioM.setSpeakerphoneOn(true);

			audioM.setStreamVolume(AudioManager.STREAM_MUSIC,
				audioM.getStreamVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_PLAY_SOUND);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		else
		{
			audioM.setSpeakerphoneOn(false);
			audioM.setStreamVolume(AudioManager.STREAM_MUSIC,
				audioM.getStreamVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_PLAY_SOUND);
			audioM.setMode(AudioManager.MODE_IN_COMMUNICATION);
			mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}
	}

	/**
	 * 设置听筒/扬声器，切换后从头开始播放
	 * 
	 * @param mode
	 *            AudioManager.MODE_NORMAL/扬声器 AudioManager.MODE_IN_COMMUNICATION/听筒
	 */
	public boolean setMode(int mode)
	{
		AudioManager audioM =
			(AudioManager) GlobalContext.getInstance().getSystemService(
				Context.AUDIO_SERVICE);
		boolean isChangeSuccess = false;
		// Only a clip that is playing can be switched; a null, paused or idle player, or a mode
		// equal to the current one, returns false and changes nothing.
		if (mPlayer == null)
			return false;
		if (mPlayer.isPlaying())
		{
			if (audioM == null)
				return false;
			if (audioM.getMode() == mode)
				return false;
			mPlayer.pause();
			mPlayer.seekTo(0);
			// 切换听筒/免提
			if (AudioManager.MODE_IN_COMMUNICATION == mode)
			{
				audioM.setSpeakerphoneOn(false);
			}
			else
			{
				audioM.setSpeakerphoneOn(true);
			}
			audioM.setMode(mode);
			isChangeSuccess = true;
			mPlayer.start();
		}
		return isChangeSuccess;
	}

	/**
	 * 正在播放同一条语音时停止播放，否则开始播放
	 */
	public void startPlayOrPause(long fileId, String aPath, Handler aHandler)
	{
		if (isPlayingForMsg(aPath, fileId))
		{
			stopPlayback();
		}
		else
		{
			boolean aRet = startPlayback(aPath);
			if (aRet)
			{
				// These are stored only after a successful start; the internal stop run inside
				// startPlayback has already cleared the previous handler.
				mPath = aPath;
				mFileId = fileId;
				mHandler = aHandler;
				// In private mode the row is marked played by setting voice_play_status to 1, only
				// while it is still 0, so replays leave it unchanged.
				if (isPrivate)
				{
					ContentValues values = new ContentValues();
					values.put("voice_play_status", 1);
					GlobalContext
						.getInstance()
						.getContentResolver()
						.update(DBConstants.getTableUrl("messages"),
							values,
							"_id=" + mFileId
								+ " and "
								+ "voice_play_status"
								+ "=0", null);
				}
				// Each clip gets a fresh Timer, because the internal stop cancelled the old one;
				// ticks start at once and repeat every 1200 ms until stopPlaybackIntenel cancels
				// them.
				mTimer = new Timer();
				mTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// Read once: a stop on the main thread may clear mHandler during this tick.
						Handler handler = mHandler;
						if (mPlayer != null && handler != null)
						{
							Message msg = Message.obtain();
							msg.what = IMconstant.PLAYING_AUDIO;
							Bundle aBundle = new Bundle();
							aBundle.putLong("audioitem", mFileId);
							aBundle.putBoolean("isplaying", true);
							msg.obj = aBundle;
							handler.sendMessage(msg);
						}
					}
				};
				mTimer.schedule(mTask, 0, 1200);
			}
		}
	}

	/**
	 * Takes transient music focus before opening the file, so focusChangeListener then drives
	 * pause, resume and stop for this clip.
	 */
	private boolean startPlayback(String aPath)
	{
		AudioManager audioM =
			(AudioManager) GlobalContext.getInstance().getSystemService(
				Context.AUDIO_SERVICE);
		audioM.requestAudioFocus(focusChangeListener,
			AudioManager.STREAM_MUSIC,
			AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		if (volumeBefore == 0)
		{
			volumeBefore =
				audioM.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		return startPlaybackIntenel(aPath);
	}

	private boolean isPlayingForMsg(String aPath, long aFileTransId)
	{
		// mState is checked first, so mPath is dereferenced only while a clip is playing.
		if (mState == PLAYING_STATE && mPath.equals(aPath)
			&& aFileTransId == mFileId)
		{
			return true;
		}
		return false;
	}

	/**
	 * 停止语音播放并且初始化到待机状态
	 */
	public void stopPlayback()
	{
		AudioManager audioM =
			(AudioManager) GlobalContext.getInstance().getSystemService(
				Context.AUDIO_SERVICE);
		audioM.abandonAudioFocus(focusChangeListener);
		if (volumeBefore != 0)
		{
			volumeBefore = 0;
		}
		// STOP_PLAY_AUDIO reaches the handler before the internal stop clears it; the internal
		// stop then also posts PLAYING_AUDIO with isplaying false while a path is set.
		if (mHandler != null)
		{
			mHandler.sendEmptyMessage(IMconstant.STOP_PLAY_AUDIO);
		}
		stopPlaybackIntenel();
	}

	public boolean isPlayingVoice()
	{
		// This asks the player itself, so a clip paused by transient focus loss reports false even
		// though mState is still PLAYING_STATE.
		if (mPlayer != null && mPlayer.isPlaying())
		{
			return true;
		}
		return false;
	}

	/**
	 * 内部停止语音播放
	 */
	private void stopPlaybackIntenel()
	{
		// The timer is cancelled first, so no further true ticks follow the final false tick.
		if (mTimer != null)
		{
			mTimer.cancel();
		}
		if (mTask != null)
		{
			mTask.cancel();
		}

		mState = IDLE_STATE;

		if (!TextUtils.isEmpty(mPath))
		{
			Message msg = Message.obtain();
			msg.what = IMconstant.PLAYING_AUDIO;
			Bundle aBundle = new Bundle();
			aBundle.putLong("audioitem", mFileId);
			aBundle.putBoolean("isplaying", false);
			msg.obj = aBundle;
			mHandler.sendMessage(msg);
		}

		mHandler = null;
		// The player is released and mPath cleared only here; with no player, only the timer,
		// state and handler are reset.
		if (mPlayer != null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			mPath = null;
		}
	}

	// 结束语音播放
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Any playback error ends the clip through the same path as a normal finish; returning
		// false tells MediaPlayer the error was not handled here.
		stopPlayback();
		return false;
	}

	// 结束语音播放
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// In private mode this reads the finished row and, for a message whose sender is not SELF
		// and whose privateread is not 1, passes its avos_msg_id to the chat activity before
		// stopping.
		if (isPrivate)
		{
			Cursor cursor =
				GlobalContext
					.getInstance()
					.getContentResolver()
					.query(DBConstants.getTableUrl("messages"),
						null,
						"_id=?",
						new String[] {
							"" + mFileId
						},
						null);

			// A missing row skips the read report, and the cursor is closed whether or not a row
			// was found.
			if (null != cursor && cursor.moveToFirst())
			{
				String sender =
					cursor.getString(cursor
						.getColumnIndex("sender"));

				boolean isReaded =
					cursor
						.getString(
							cursor
								.getColumnIndex("privateread"))
						.equals("1");
				String messageId =
					cursor.getString(cursor
						.getColumnIndex("avos_msg_id"));
				if (!"SELF".equals(sender) && !isReaded)
				{
					((MiChatActivity) mContext).setReadMessage(messageId);
				}
			}
			if (null != cursor)
			{
				cursor.close();
			}
		}
		stopPlayback();
	}

	/**
	 * 内部开始语音播放
	 */
	private boolean startPlaybackIntenel(String aPath)
	{
		// The previous player is always torn down first, so only one MediaPlayer exists at a time.
		stopPlaybackIntenel();
		mPlayer = new MediaPlayer();
		try
		{
			File voice = new File(aPath);
			FileInputStream fis = new FileInputStream(voice);
			mPlayer.setDataSource(fis.getFD());
			// The Android API lets the caller close the descriptor as soon as setDataSource
			// returns.
			fis.close();
			mPlayer.setLooping(false);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);

			// Routing runs before prepare because the stream type has to be set before the player
			// is prepared.
			openSpeaker();
			mPlayer.prepare();
			mPlayer.start();
		}
		catch (IllegalArgumentException e)
		{
			// IllegalArgumentException and IOException run a full stop, which also abandons focus
			// and resets volumeBefore; any other exception just returns false.
			stopPlayback();
			mPlayer = null;
			return false;
		}
		catch (IOException e)
		{
			stopPlayback();
			mPlayer = null;
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
		// Only a successful start gets here and sets PLAYING_STATE.
		mStartTime = System.currentTimeMillis();
		mState = PLAYING_STATE;
		return true;
	}

	/**
	 * Handles focus changes for the focus taken in startPlayback: regaining focus resumes a paused
	 * player, permanent loss stops and releases it, transient loss pauses it, and a duck request
	 * leaves playback as it is.
	 */
	private AudioManager.OnAudioFocusChangeListener focusChangeListener =
		new AudioManager.OnAudioFocusChangeListener()
		{
			public void onAudioFocusChange(int focusChange)
			{
				switch (focusChange)
				{
					case AudioManager.AUDIOFOCUS_GAIN:
					{
						//resume play
						if (mPlayer != null && !mPlayer.isPlaying())
						{
							mPlayer.start();
						}
					}
						break;
					case AudioManager.AUDIOFOCUS_LOSS:
					{
						// Permanent loss uses the internal stop, so focus is not abandoned and no
						// STOP_PLAY_AUDIO is sent, but the isplaying false tick still goes out.
						stopPlaybackIntenel();
					}
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					{
						if (mPlayer != null && mPlayer.isPlaying())
						{
							mPlayer.pause();
						}
					}
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					{
						if (mPlayer != null && mPlayer.isPlaying())
						{
						}
					}
						break;
				}
			}
		};
}
