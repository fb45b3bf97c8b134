/*
 * Polls a running MediaRecorder every 200 ms and posts a level derived from its peak amplitude to
 * a Handler in msg.arg1, until pause clears the run flag.
 */
package com.tellator.buyplus.ui.media;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

public class VoiceThread extends Thread
{

	private MediaRecorder recorder;

	private Handler handler;

	private volatile boolean isRun = false;

	public VoiceThread(MediaRecorder recorder, Handler handler)
	{
		this.recorder = recorder;
		this.handler = handler;
	}

	/**
	 * Starts only when not already flagged as running; a Thread can run only once, so starting
	 * again after pause needs a new VoiceThread.
	 */
	@Override
	public void start()
	{
		if (!isRun)
		{
			isRun = true;
			super.start();
		}
	}

	public void pause()
	{
		isRun = false;
	}

	@Override
	public void run()
	{
		super.run();
		while (isRun)
		{
			int amplitude = recorder.getMaxAmplitude();
			Message msg = handler.obtainMessage();
			// A zero amplitude is posted as 0 unchanged.
			if (amplitude != 0)
			{
				if (amplitude < 0)
				{
					amplitude = 0;
				}
				// amplitude / 600.0 keeps the fraction before log10. For example, 6000 gives 10,
				// log10 gives 1, then 20 / 4 gives 5. Below 600 the level is negative.
				amplitude =
					(int) (20 * Math.log10(amplitude
						/ 600.0)) / 4;
			}
			msg.arg1 = amplitude;
			handler.sendMessage(msg);
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
