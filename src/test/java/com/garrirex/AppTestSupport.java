/*
 * Helpers that Robolectric tests share to set up the device and start the app. The network and
 * storage are set on shadows before SplashyActivity is built. launchSplash waits for the splash's
 * next intent, and startDash feeds that intent to DashActivity. waitFor drives the main looper
 * while background threads finish, and threads with assertThreadsEnd tell apart the threads
 * started by a step.
 */
package com.garrirex;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.learn.language.ecdict.SplashyActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared test setup: a device as a phone has it, and the app started the way it starts itself. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/** A connected Wi-Fi network, or none. */
	public static void setNetwork(boolean connected) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With null there is no active network, so PreferencesWrapper.isNetworkAllowed returns
		// false.
		shadowOf(cm).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}

	/** Runs the main looper until the condition holds (background threads post to it), or fails. */
	public static void waitFor(BooleanSupplier condition) {
		// 400 rounds with 25 ms sleeps bound the wait at about ten seconds plus looper time. Each
		// idle runs the tasks posted so far, which delivers results that threads have posted.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** The threads alive now, so that a test can tell the ones that its steps start. */
	public static Set<Thread> threads() {
		return new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	/** Fails unless each thread of the class named by suffix, and not in before, ends within five seconds. */
	public static void assertThreadsEnd(Set<Thread> before, String suffix) throws InterruptedException {
		// Nested class names end in "$Name", so a suffix such as "$DatabaseThread" picks one
		// nested class.
		for (Thread t : threads())
			if (!before.contains(t) && t.getClass().getName().endsWith(suffix)) {
				t.join(5000);
				assertFalse(suffix + " still runs", t.isAlive());
			}
	}

	/** Launches SplashyActivity on a device with storage, and returns the intent it starts. */
	public static Intent launchSplash(boolean network) {
		Activity splash = buildSplash(network);
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the lambda stores it in the
		// array; a lambda cannot assign a local.
		waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Creates SplashyActivity on a device with storage, and with a network or none. */
	public static Activity buildSplash(boolean network) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(network);
		return Robolectric.buildActivity(SplashyActivity.class).setup().get();
	}

	/** Starts the app from SplashyActivity and follows it into DashActivity. */
	public static ActivityController<DashActivity> startDash() {
		ActivityController<DashActivity> dash = Robolectric.buildActivity(DashActivity.class, launchSplash(true)).setup();
		// Runs the work DashActivity posted during setup before the caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return dash;
	}
}
