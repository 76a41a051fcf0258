/*
 * Wraps one reusable MediaPlayer that streams a URL asynchronously and reports the outcome to a
 * PlayCallback. play() prepares in the background, onPrepared starts playback and onCompletion
 * reports success. onError, which play() also calls when it catches an exception, releases the
 * player before reporting failure. After a release, the next play() builds a fresh player.
 */
package com.garrirex.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

public final class VoicePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener
{
	private Context context;
	private PlayCallback callback;

	// MEDIA
	private MediaPlayer player = null;

	public VoicePlayer(Context context, PlayCallback callback)
	{
		this.context = context;
		this.callback = callback;
	}

	/**
	 * A null URL is ignored. The player is created once and reset on later calls, because
	 * setDataSource needs an idle player. Playback starts in onPrepared. An exception is handled
	 * as a playback error, so the callback can try another source.
	 */
	public void play(String url)
	{
		AppLog.info("PlayVoiceMedia", "play voice manualUrl=" + url);
		try
		{
			if (url != null)
			{
				if (player == null)
				{
					player = new MediaPlayer();

					// A partial wake lock keeps the CPU running while audio plays. It needs the
					// WAKE_LOCK permission.
					player.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
					player.setOnErrorListener(this);
				}
				else
				{
					player.reset();
				}
				// Stream type and source are set again after every reset, because reset returns
				// the player to its idle state.
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(url);
				player.prepareAsync();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/*************************************************************************
	 * for media player
	 *************************************************************************/

	void release()
	{
		// A null player is skipped. Clearing the field makes the next play() create a new
		// MediaPlayer.
		if (player != null)
		{
			player.reset();
			player.release();
			player = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{

		AppLog.info("PlayVoiceMedia", "play voice onError=" + what + ",extra=" + extra);
		release();
		if (callback != null)
		{
			// The callback's boolean result is not used here.
			callback.onPlayFailed();
		}

		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		AppLog.info("PlayVoiceMedia", "play voice onPrepared=");
		// A freshly prepared player is not playing, so this branch starts playback.
		if (player.isPlaying())
		{
			player.pause();
		}
		else
		{
			player.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		AppLog.info("PlayVoiceMedia", "play voice onCompletion=");
		if (callback != null)
		{
			callback.onPlayCompleted();
		}
	}

	public interface PlayCallback
	{

		public boolean onPlayFailed();

		public void onPlayCompleted();

	}
}
