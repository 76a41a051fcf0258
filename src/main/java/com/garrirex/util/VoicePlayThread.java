/*
 * Plays one audio path on a background thread through its own VoicePlayer, and an empty path plays
 * nothing. When playback fails, the file at that path is deleted. Completion needs no action.
 */
package com.garrirex.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public final class VoicePlayThread extends Thread implements VoicePlayer.PlayCallback
{

	private Context context;
	private String path;
	private VoicePlayer voicePlayer = null;

	public VoicePlayThread(Context context, String path)
	{

		this.context = context;
		this.path = path;

		voicePlayer = new VoicePlayer(this.context, this);
	}

	@Override
	public void run()
	{
		super.run();
		if (!TextUtils.isEmpty(path))
		{
			voicePlayer.play(path);
		}
	}

	@Override
	public void onPlayCompleted()
	{

	}

	@Override
	public boolean onPlayFailed()
	{
		try
		{
			File file = new File(path);
			file.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// VoicePlayer ignores this return value.
		return true;
	}
}
