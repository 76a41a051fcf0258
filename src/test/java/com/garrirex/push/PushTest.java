/*
 * Feeds push messages through the app's receiver and GcmIntentService and checks what each message
 * type leaves behind. A JSON message with a numeric type and a data object either posts a
 * notification (types 1 and 6) or stores values in the default preferences (types 2 to 5). push
 * sends the broadcast, checks that the receiver started the service while holding a wake lock,
 * then runs the service's onHandleIntent directly and checks that the lock was released. setUp
 * resets the preferences to their defaults so that each test starts from the same values.
 */
package com.garrirex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.util.PreferencesWrapper;
import com.hooge.learn.language.ecdict.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;
	private PreferencesWrapper prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = new PreferencesWrapper(app, null);
		prefs.resetDefaults();
	}

	/** Sends the push broadcast as GCM does and runs the service the receiver starts. */
	private void push(String message, String messageType) {
		// The action and category send the broadcast to the app's push receiver, and the JSON goes
		// in the message extra.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("com.garrirex.learn.language.ecdict").putExtra("message", message);
		// A null messageType leaves the extra out, which is the ordinary delivery case.
		if (messageType != null) gcm.putExtra("message_type", messageType);
		app.sendBroadcast(gcm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The service is built and its handler is called on this thread, so all of its effects are
		// done by the time push returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private NotificationManager notifications() {
		return app.getSystemService(NotificationManager.class);
	}

	@Test
	public void wordNotificationOpensTheWord() {
		AppTestSupport.launchSplash(false);
		// With vibrate turned on, the word notification must carry a vibrate pattern.
		prefs.saveBoolean("set_notification_vibrate", true);
		push("{\"type\":1,\"data\":{\"pkgv\":50,\"word\":\"world\",\"desc\":\"n. 世界\"}}", null);
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("world", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("n. 世界", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(n.vibrate);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DashActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("world", tap.getStringExtra("NOTICE_WORD"));
		// A different saved search word checks that the NOTICE_WORD from the tap takes priority
		// over it when DashActivity opens.
		prefs.saveString("search_word", "water");
		DashActivity dash = Robolectric.buildActivity(DashActivity.class, tap).setup().get();
		assertEquals("world", ((TextView) dash.findViewById(R.id.content_card_word)).getText().toString());
	}

	@Test
	public void pushedSettingsAreStored() {
		// Type 2 stores the update source, version and URL; type 3 stores each app key's package;
		// type 4 stores the all count; type 5 stores the translate and TTS URLs. None of them
		// posts a notification.
		push("{\"type\":2,\"data\":{\"pkgv\":50,\"from\":11,\"vcode\":51,\"url\":\"http://127.0.0.1/a.apk\"}}", null);
		push("{\"type\":3,\"data\":{\"pkgv\":50,\"apps\":[{\"key\":\"DictOfflineYHD\",\"pkg\":\"p.q\"}]}}", null);
		push("{\"type\":4,\"data\":{\"pkgv\":50,\"all\":\"12\"}}", null);
		push("{\"type\":5,\"data\":{\"pkgv\":50,\"urlTrans\":\"http://127.0.0.1/t\",\"urlTTS\":\"http://127.0.0.1/s\"}}", null);
		assertEquals(11, prefs.getIntValue("update_from"));
		assertEquals(51, prefs.getIntValue("update_version"));
		assertEquals("http://127.0.0.1/a.apk", prefs.getString("update_url"));
		// The update message does not set update_flag.
		assertFalse(prefs.hasKey("update_flag"));
		assertEquals("p.q", prefs.getString("DictOfflineYHD"));
		assertEquals("12", prefs.getString("all_number"));
		assertEquals("http://127.0.0.1/t", prefs.getString("url_translate"));
		assertEquals("http://127.0.0.1/s", prefs.getString("url_tts"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void messageNotificationOpensDashWithoutWord() {
		push("{\"type\":6,\"data\":{\"pkgv\":50,\"title\":\"News\",\"msg\":\"Hello\"}}", null);
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
		// Vibrate stays off after resetDefaults, so the message notification has no pattern.
		assertNull(n.vibrate);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DashActivity.class.getName(), tap.getComponent().getClassName());
		assertFalse(tap.hasExtra("NOTICE_WORD"));
	}

	@Test
	public void otherVersionBadJsonSwitchedOffOrErrorsChangeNothing() {
		Map<String, ?> before = prefs.getAllPreferences();
		// A pkgv of 51 instead of the 50 used elsewhere is ignored, and so are the truncated JSON
		// and the message_type of send_error.
		push("{\"type\":4,\"data\":{\"pkgv\":51,\"all\":\"12\"}}", null);
		push("{\"type\":5,\"data\":{\"pkgv\":50,\"urlTrans\":", null);
		push("{\"type\":4,\"data\":{\"pkgv\":50,\"all\":\"12\"}}", "send_error");
		// With set_show_notification false, types 1 and 6 post nothing.
		prefs.saveBoolean("set_show_notification", false);
		push("{\"type\":1,\"data\":{\"pkgv\":50,\"word\":\"world\",\"desc\":\"x\"}}", null);
		push("{\"type\":6,\"data\":{\"pkgv\":50,\"title\":\"t\",\"msg\":\"m\"}}", null);
		// Setting the flag back to true makes the map equal to the snapshot again, which requires
		// resetDefaults to have left it true.
		prefs.saveBoolean("set_show_notification", true);
		assertEquals(before, prefs.getAllPreferences());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}
