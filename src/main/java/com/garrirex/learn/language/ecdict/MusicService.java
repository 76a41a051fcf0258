/*
 * Plays short MP3 clips from the "sounds/" assets folder in response to action strings in start
 * intents; binding is not supported. The state field, using PlayerState constants, tracks idle,
 * preparing, playing and paused. playVoice prepares a clip asynchronously and onPrepared starts
 * it, while completion, error, STOP and onDestroy return to idle through releasePlayer, which also
 * drops foreground status and the Wi-Fi lock. One MediaPlayer is reused across clips and is
 * released only on stop, error or destroy.
 */
package com.garrirex.learn.language.ecdict;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.garrirex.util.AppLog;

import java.io.IOException;

/**
 * @description	音频播放服务
 * 
 */
public class MusicService extends Service implements
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener{
	WifiManager.WifiLock wifiLock;
	MediaPlayer mediaPlayer = null;// 媒体播放器对象
	int state = PlayerState.STATE_IDLE;
	String currentVoice = "";

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		AppLog.info("RandomMusicPlayer",
				"debug: Creating service");
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The lock is created once, acquired each time a clip starts preparing, and released in
		// releasePlayer if held.
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		AppLog.info("RandomMusicPlayer", "action=" + action);
		if (action.equals("com.gigatalk.musicplayer.action.PLAY")) {

			// PLAY while playing or idle starts the named clip over from scratch, and does nothing
			// if the intent has no extras. PLAY while paused resumes the current clip. PLAY while
			// preparing is ignored.
			if (state == PlayerState.STATE_PLAYING
					|| state == PlayerState.STATE_IDLE) {
				if (intent.getExtras() != null) {
					playVoice(intent.getExtras().getString("voice_name"));
				}
			} else if (state == PlayerState.STATE_PAUSED) {
				// State is set before the toggle; the player is paused, so togglePlayback calls
				// start.
				state = PlayerState.STATE_PLAYING;
				togglePlayback();
			}
		} else if (action.equals("com.gigatalk.musicplayer.action.PAUSE")) {
			try {
				if (state == PlayerState.STATE_PLAYING) {
					state = PlayerState.STATE_PAUSED;
					mediaPlayer.pause();
					// Passing false keeps the player, so a later PLAY can resume it, while still
					// dropping the Wi-Fi lock and foreground status.
					releasePlayer(false);
				}
			} catch (IllegalStateException e) {

			}
		} else if (action.equals("com.gigatalk.musicplayer.action.SKIP")) {
			if (state == PlayerState.STATE_PLAYING
					|| state == PlayerState.STATE_PAUSED) {
				// SKIP re-prepares currentVoice, replaying the same clip from the beginning.
				playVoice(currentVoice);
			}
		} else if (action.equals("com.gigatalk.musicplayer.action.STOP")) {
			if (state == PlayerState.STATE_PLAYING
					|| state == PlayerState.STATE_PAUSED) {
				state = PlayerState.STATE_IDLE;
				releasePlayer(true);
				stopSelf();
			}
		} else if (action.equals("com.gigatalk.musicplayer.action.REWIND")) {
			if (state == PlayerState.STATE_PLAYING
					|| state == PlayerState.STATE_PAUSED) {
				// REWIND only seeks, so the player stays in its playing or paused state.
				mediaPlayer.seekTo(0);
			}
		}
		return START_NOT_STICKY; // 不要重新创建服务，除非有未分发的intent待决
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	static final class PlayerState {
		public static final int STATE_INIT = 1;
		public static final int STATE_IDLE = 2;
		public static final int STATE_PREPARING = 3;
		public static final int STATE_PLAYING = 4;
		public static final int STATE_PAUSED = 5;
		private static final int[] STATES = new int[] { PlayerState.STATE_INIT,
				PlayerState.STATE_IDLE, PlayerState.STATE_PREPARING,
				PlayerState.STATE_PLAYING, PlayerState.STATE_PAUSED };
		protected PlayerState() {
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media
	 * .MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		state = PlayerState.STATE_IDLE;
		releasePlayer(false);
	}
	
	/**
	 * release player
	 * 
	 * @param releaseMediaPlayer
	 */
	private void releasePlayer(boolean releaseMediaPlayer) {
		// Called even when the service is not in the foreground. The true argument also removes
		// any foreground notification.
		stopForeground(true);
		if (releaseMediaPlayer && mediaPlayer != null) {
			// The player is reset before release and the field is nulled, so the next playVoice
			// builds a fresh player.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (wifiLock.isHeld())
			wifiLock.release();
	}
	
	/**
	 * play or pause
	 */
	private void togglePlayback() {
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			} else {
				mediaPlayer.start();
			}

		} catch (IllegalStateException e) {

		}

	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media
	 * .MediaPlayer)
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		state = PlayerState.STATE_PLAYING;
		togglePlayback();
	}
	
	/**
	 * Plays a voice
	 * 
	 * @param voiceName
	 */
	private void playVoice(String voiceName) {
		AppLog.info("RandomMusicPlayer", "manualUrl=" + voiceName);
		currentVoice = voiceName;
		// Releasing the previous clip's Wi-Fi lock before the acquire below keeps this
		// reference-counted lock at no more than one hold.
		state = PlayerState.STATE_IDLE;
		releasePlayer(false);
		try {
			// A new player has its listeners attached once. A reused player is reset to the idle
			// state so setDataSource will accept it.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
			} else {
				mediaPlayer.reset();
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			AssetManager assetManager = getResources().getAssets();
			// Example: voiceName "hello" opens "sounds/hello.mp3". openFd works only for assets
			// stored uncompressed; otherwise it throws and the IOException branch logs the
			// failure.
			AssetFileDescriptor fileDescriptor = assetManager.openFd("sounds/" + voiceName
					+ ".mp3");
			mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
					fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			// setDataSource has already taken the descriptor range, so the asset descriptor is
			// closed right away.
			fileDescriptor.close();
			
			state = PlayerState.STATE_PREPARING;
			// Returns immediately; onPrepared later sets STATE_PLAYING and starts playback.
			mediaPlayer.prepareAsync();
			wifiLock.acquire();
		} catch (IOException ex) {
			AppLog.error("MusicService",
					"IOException playing next song: " + ex.getMessage());
			ex.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.
	 * MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(getApplicationContext(),
				"Media player error! Resetting.", Toast.LENGTH_SHORT).show();
		AppLog.error("RandomMusicPlayer", "Error: what=" + String.valueOf(what)
				+ ", extra=" + String.valueOf(extra));
		state = PlayerState.STATE_IDLE;
		releasePlayer(true); // 删除
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		state = PlayerState.STATE_IDLE;
		releasePlayer(true); // 不用再播放了，终止mediaPlayer
	}
	
}
