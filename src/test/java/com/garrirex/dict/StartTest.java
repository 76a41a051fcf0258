/*
 * Robolectric tests of the first launch. A first launch copies both databases through
 * SplashyActivity's $DatabaseThread, writes the default settings and the database version, and
 * counts each DashActivity launch. When a copy fails, the splash offers a dialog: the positive
 * button finishes the app, and the negative one skips the copy yet still opens both dictionaries
 * and starts DashActivity.
 */
package com.garrirex.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.learn.language.ecdict.SplashyActivity;
import com.garrirex.util.AppUtil;
import com.garrirex.util.ApplicationContext;
import com.garrirex.util.PreferencesWrapper;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Each test gets a fresh application, cast to ApplicationContext, which holds both
	 * dictionaries.
	 */
	private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	private final PreferencesWrapper prefs = new PreferencesWrapper(app, null);

	@Test
	public void firstLaunchPreparesBothDatabasesAndEachLaunchCounts() throws Exception {
		// Taken before the launch so that device_use_time, written during it, can be bounded from
		// below.
		long before = System.currentTimeMillis();
		Set<Thread> running = AppTestSupport.threads();
		Intent next = AppTestSupport.launchSplash(false);
		AppTestSupport.assertThreadsEnd(running, "$DatabaseThread");
		assertEquals(DashActivity.class.getName(), next.getComponent().getClassName());
		// "1" is resetDefaults' first-launch value, which shows the defaults were written.
		assertEquals("1", prefs.getString("detail_show_lang"));
		assertEquals(10, prefs.getDatabaseVersion());
		assertTrue(Long.parseLong(prefs.getString("device_use_time")) >= before);
		// Storage is mounted, so both databases must sit non-empty in the external data path.
		for (String name : new String[] {".e2c", ".c2e"})
			assertTrue(name, new File(AppUtil.getExternalDataPath(app) + name).length() > 0);
		// One exact match from each dictionary; try-with-resources closes both cursors.
		try (Cursor zh = app.c2eDictionary.queryExact("中国", "c2e_z"); Cursor en = app.e2cDictionary.queryExact("work", "e2c_w")) {
			assertEquals(2, zh.getCount() + en.getCount());
		}
		Robolectric.buildActivity(DashActivity.class, next).setup();
		// Each DashActivity setup adds one to device_use_number.
		assertEquals(1, prefs.getIntValue("device_use_number"));

		prefs.saveString("registration_id", "registered"); // no push registration call on the second launch
		Robolectric.buildActivity(DashActivity.class, AppTestSupport.launchSplash(false)).setup();
		assertEquals(2, prefs.getIntValue("device_use_number"));
	}

	@Test
	public void databasesThatCannotBeCopiedOfferFinishOrSkip() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A folder (not empty) stands where the copy of .e2c is written
		File blocker = new File(AppUtil.getExternalDataPath(app) + ".e2c.tmp/x");
		// Opening ".e2c.tmp" for writing now fails, so copyDatabase returns false. temp.delete
		// cannot remove a folder that is not empty, so the block holds for the second launch too.
		assertTrue(blocker.mkdirs());

		Activity first = AppTestSupport.buildSplash(false);
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The positive button finishes the splash without starting anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());
		// Cleared so the next waitFor sees only the second launch's dialog.
		ShadowAlertDialog.reset();

		Activity second = AppTestSupport.buildSplash(false);
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button sets the static flag, still opens both dictionaries and starts
		// DashActivity.
		assertTrue(SplashyActivity.databaseSkipped);
		assertTrue(app.c2eDictionary.isOpen() && app.e2cDictionary.isOpen());
		assertEquals(DashActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertTrue(second.isFinishing());
	}
}
