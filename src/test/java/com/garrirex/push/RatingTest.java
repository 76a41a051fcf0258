/*
 * Checks the rating prompt that DashActivity may show on launch. The prompt depends on a launch
 * count in device_use_number, a start time in device_use_time and the show_comment_flag switch.
 * launch writes both counters, clears the last dialog and builds a fresh dash, then returns the
 * dialog it showed or null. In these cases a prompt needs a stored count of at least 15 and
 * between 71 and 73 hours or more, and a launch that falls short of either threshold adds one to
 * the count.
 */
package com.garrirex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.util.PreferencesWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
	/**
	 * One hour in milliseconds, used to backdate device_use_time.
	 */
	private static final long HOUR = 3600000L;
	private PreferencesWrapper prefs;
	private Intent toDash;

	@Before
	public void setUp() {
		// launchSplash returns the intent the splash uses to start DashActivity, and every launch
		// below reuses it.
		toDash = AppTestSupport.launchSplash(false);
		prefs = new PreferencesWrapper(RuntimeEnvironment.getApplication(), null);
	}

	/** A launch of DashActivity after the given launch count and hours since device_use_time; returns the prompt shown, if any. */
	private AlertDialog launch(int count, long hours) {
		prefs.saveString("device_use_number", String.valueOf(count));
		// Both values are stored as strings, with device_use_time set the given number of hours
		// before now.
		prefs.saveString("device_use_time", String.valueOf(System.currentTimeMillis() - hours * HOUR));
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(DashActivity.class, toDash).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rateNowResetsAndOpensStorePage() {
		AlertDialog dialog = launch(15, 73);
		assertTrue(dialog.isShowing());
		long before = System.currentTimeMillis();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Rate now restarts both counters and turns the prompt off before opening the store page
		// of the app's own package.
		assertEquals(0, prefs.getIntValue("device_use_number"));
		assertTrue(Long.parseLong(prefs.getString("device_use_time")) >= before);
		assertEquals("false", prefs.getString("show_comment_flag"));
		// The store intent is queued on the application, so it is read from there.
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.garrirex.learn.language.ecdict", store.getDataString());
	}

	@Test
	public void laterKeepsThePromptNeverTurnsItOff() {
		// Later (neutral) leaves the count at 20 and the prompt on, so the next launch asks again.
		click(launch(20, 100), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(20, prefs.getIntValue("device_use_number"));
		assertEquals("true", prefs.getString("show_comment_flag"));
		AlertDialog again = launch(20, 100);
		assertTrue(again.isShowing());
		click(again, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("false", prefs.getString("show_comment_flag"));
		// After Never, the prompt stays off and the launch does not raise the count.
		assertNull(launch(20, 100));
		assertEquals(20, prefs.getIntValue("device_use_number"));
	}

	@Test
	public void belowEitherThresholdOnlyCounts() {
		// A count of 14 misses the count threshold, and 71 hours misses the time threshold even at
		// 30 launches; each of these launches only adds one.
		assertNull(launch(14, 100));
		assertEquals(15, prefs.getIntValue("device_use_number"));
		assertNull(launch(30, 71));
		assertEquals(31, prefs.getIntValue("device_use_number"));
		assertEquals("true", prefs.getString("show_comment_flag"));
	}
}
