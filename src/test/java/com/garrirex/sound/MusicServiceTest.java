/*
 * Drives MusicService through its start intents and reads its private state and mediaPlayer fields
 * by reflection. Robolectric's ShadowMediaPlayer plays media only when media info is registered
 * for a source. setUp maps asset file descriptors to keys built from their offset and registers
 * info only for hello.mp3, so any other voice fails to load. Preparation finishes only when the
 * main looper is idled, so the tests idle it after PLAY and SKIP.
 */
package com.garrirex.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import com.garrirex.learn.language.ecdict.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
	/**
	 * Values the service's private state field holds in each phase, as the assertions compare
	 * them.
	 */
	private static final int IDLE = 2, PREPARING = 3, PLAYING = 4, PAUSED = 5;
	private MusicService service;

	@Before
	public void setUp() throws Exception {
		// An asset is known to the player by its place in the app's package; only sounds/hello.mp3 has media info.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor hello = RuntimeEnvironment.getApplication().getAssets().openFd("sounds/hello.mp3");
		// The key is built from hello.mp3's start offset, the same one the service's descriptor
		// maps to. The 2000 is the media duration in milliseconds and the 0 is the preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + hello.getStartOffset()),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		service = Robolectric.buildService(MusicService.class).create().get();
	}

	private void send(String action, String voice) {
		// Actions are full intent action names. voice_name is added only when a voice is given.
		Intent intent = new Intent("com.gigatalk.musicplayer.action." + action);
		if (voice != null) intent.putExtra("voice_name", voice);
		service.onStartCommand(intent, 0, 1);
	}

	private int state() {
		// Reads the field by name, so renaming it in the service breaks these tests.
		return ReflectionHelpers.getField(service, "state");
	}

	private ShadowMediaPlayer player() {
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer"));
	}

	@Test
	public void playPauseResumeRewindStop() {
		send("PLAY", "hello");
		assertEquals(PREPARING, state());
		// Idling completes the asynchronous prepare, which moves the state from PREPARING to
		// PLAYING.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PLAYING, state());
		assertEquals(State.STARTED, player().getState());
		send("PAUSE", null);
		assertEquals(PAUSED, state());
		assertEquals(State.PAUSED, player().getState());
		send("PLAY", null);
		assertEquals(PLAYING, state());
		assertEquals(State.STARTED, player().getState());
		// Moving to 1500 ms first shows that REWIND seeks back to 0.
		player().setCurrentPosition(1500);
		send("REWIND", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer")).getCurrentPosition());
		send("STOP", null);
		assertEquals(IDLE, state());
		// STOP releases and drops the player, and the service stops itself.
		assertNull(ReflectionHelpers.getField(service, "mediaPlayer"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void skipRestartsTheCurrentSoundAndOnlyAMissingSoundIsLogged() {
		send("PLAY", "hello");
		shadowOf(Looper.getMainLooper()).idle();
		send("PAUSE", null);
		// SKIP from pause restarts the current sound and plays again.
		send("SKIP", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PLAYING, state());
		assertEquals(State.STARTED, player().getState());
		// No asset exists for this voice, so loading fails. The state returns to IDLE and one line
		// is logged.
		send("PLAY", "nosuchword");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IDLE, state());
		assertFalse(player().getState() == State.STARTED);
		assertEquals(1, ShadowLog.getLogsForTag("MusicService").size());
		send("STOP", null);
		// Here STOP does not lead the service to stop itself.
		assertFalse(shadowOf(service).isStoppedBySelf());
	}
}
