/*
 * Drives the PrefsSettings screen as a user would, by tapping preference rows with click. It then
 * checks the intent each row starts, the toast it shows or the preference it writes. startDash and
 * open are static so that PurchaseTest can use them too. They stage preferences and network state
 * first, because the activities read these when they are built. next consumes started intents one
 * at a time, so every assertion sees only the intent its own tap started.
 */
package com.garrirex.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.ActivityWebView;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.ui.prefs.PrefsSettings;
import com.garrirex.util.AppUtil;
import com.garrirex.util.PreferencesWrapper;
import com.hooge.learn.language.ecdict.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Wraps the same application preferences the activities read, so values saved here reach them.
	 */
	private final PreferencesWrapper prefs = new PreferencesWrapper(RuntimeEnvironment.getApplication(), null);

	/** The app started at a given launch count on a device that has registered it before. */
	static DashActivity startDash(int uses) {
		PreferencesWrapper p = new PreferencesWrapper(RuntimeEnvironment.getApplication(), null);
		// These values must be saved before the activity is built, because the start reads them.
		p.saveString("device_use_number", String.valueOf(uses));
		p.saveString("app_app_version_code", "50");
		p.saveString("registration_id", "registered");
		return AppTestSupport.startDash().get();
	}

	static PrefsSettings open() {
		// The network is turned on before the build; tests that need it off switch it afterwards.
		AppTestSupport.setNetwork(true);
		return Robolectric.buildActivity(PrefsSettings.class).setup().get();
	}

	/** Clicks the row of key in the settings list, as a tap does. */
	static void click(PrefsSettings s, String key) {
		ListView list = s.getListView();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Rows that are not Preferences are skipped. If no key matches, the test fails after
			// the loop.
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
				// Idling runs the work the tap posted, so the dialogs and started activities it
				// causes already exist when click returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no row " + key);
	}

	private static Intent next(Activity a) {
		// Removes and returns the oldest started intent not yet taken, or null if there is none.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void settingsOpenFromLeftMenuWithEveryRowAndGoBack() {
		DashActivity dash = startDash(1);
		// The left menu's settings tab starts PrefsSettings. The test then builds that activity
		// from the very intent it received.
		dash.findViewById(R.id.main_tab_settings).performClick();
		Intent intent = next(dash);
		assertEquals(PrefsSettings.class.getName(), intent.getComponent().getClassName());
		PrefsSettings s = Robolectric.buildActivity(PrefsSettings.class, intent).setup().get();
		assertEquals("Settings", ((TextView) s.findViewById(R.id.action_title_view)).getText().toString());
		List<String> keys = new ArrayList<String>();
		ListAdapter a = s.getListView().getAdapter();
		// Every row is cast to Preference, so a row of any other type would fail here.
		for (int i = 0; i < a.getCount(); i++) keys.add(((Preference) a.getItem(i)).getKey());
		assertTrue(keys.containsAll(Arrays.asList("pronounce_engine", "detail_show_lang", "app_font_size", "set_show_notification",
				"set_notification_vibrate", "settings_version", "settings_version_check", "settings_remove_ads",
				"settings_more_applications", "settings_market_ratings", "settings_share_application", "settings_about",
				"settings_feedback", "settings_tips", "settings_learn_korean", "settings_learn_japanese",
				"settings_learn_chinese", "settings_learn_thai")));
		assertEquals("5.0", s.findPreference("settings_version").getSummary());
		click(s, "settings_about");
		// The about row opens ActivityWebView on the bundled info page.
		ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, next(s)).setup().get();
		assertEquals("file:///android_asset/helphtml/InfoViewContent.html",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		// The title icon works as back and finishes settings.
		s.findViewById(R.id.action_title_icon).performClick();
		assertTrue(s.isFinishing());
	}

	/** Picks a pronounce engine in its list dialog, as a user does. */
	private static void pickEngine(PrefsSettings s, int index) {
		click(s, "pronounce_engine");
		// The engine list is tapped by index. The reset afterwards means a later
		// getLatestAlertDialog returns only a new dialog.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
	}

	@Test
	public void pronounceEngineChecksTtsDataAndOffersHelpOnFailure() {
		PrefsSettings s = open();
		// Engine 2 starts no data check and is stored as "2".
		pickEngine(s, 2);
		assertNull(next(s));
		assertEquals("2", prefs.getString("pronounce_engine"));
		pickEngine(s, 1);
		// Engines 1 and 0 start a CHECK_TTS_DATA request for a result. A passing result opens no
		// dialog.
		Intent check = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.getAction());
		shadowOf(s).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		pickEngine(s, 0);
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		// A failing result opens the help dialog. Clearing the queued intents leaves only the
		// intent that the neutral button starts.
		shadowOf(s).clearNextStartedActivities();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.setting_pronounce_msg), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.android.settings.TTS_SETTINGS", next(s).getAction());
	}

	@Test
	public void versionCheckFollowsNetworkVersionAndSource() {
		PrefsSettings s = open();
		// With no network, the check stops at a toast.
		AppTestSupport.setNetwork(false);
		click(s, "settings_version_check");
		assertEquals(s.getString(R.string.app_check_the_network_set), ShadowToast.getTextOfLatestToast());
		AppTestSupport.setNetwork(true);
		// When update_version is "50" the app counts as up to date. At "51" the action depends on
		// update_from.
		prefs.saveString("update_version", "50");
		click(s, "settings_version_check");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("latest version"));
		prefs.saveString("update_version", "51");
		// With update_from "0", the newer version is opened in the store, using the package stored
		// under DictOfflineYHD.
		prefs.saveString("update_from", "0");
		prefs.saveString("DictOfflineYHD", "pkg.dict");
		click(s, "settings_version_check");
		assertEquals("market://details?id=pkg.dict", next(s).getDataString());
		// With update_from "3", the app shows app_upgrade_no and starts nothing.
		prefs.saveString("update_from", "3");
		click(s, "settings_version_check");
		assertEquals(s.getString(R.string.app_upgrade_no), ShadowToast.getTextOfLatestToast());
		assertNull(next(s));
	}

	@Test
	public void upgradeDownloadReportsAndInstallsOnlyAnApkSignedLikeTheApp() throws Exception {
		MockWebServer server = new MockWebServer();
		// One 404 and then two good bodies, one for each of the three rounds below, in that order.
		server.enqueue(new MockResponse().setResponseCode(404));
		for (int i = 0; i < 2; i++) server.enqueue(new MockResponse().setBody("apk bytes"));
		server.start();
		try {
			PrefsSettings s = open();
			prefs.saveString("update_version", "51");
			prefs.saveString("update_from", "11");
			prefs.saveString("update_url", server.url("/app.apk").toString());
			// The download is saved in the download folder as CEDict_ plus the update version.
			File apk = new File(AppUtil.getDownloadPath(s), "CEDict_51.apk");
			Signature app = new Signature("0102"), other = new Signature("0304");
			shadowOf(s.getPackageManager()).getInternalMutablePackageInfo(s.getPackageName()).signatures = new Signature[] {app};
			PackageInfo archive = new PackageInfo();
			archive.packageName = s.getPackageName();
			archive.signatures = new Signature[] {other};
			// The shadow package manager reports the archive info for that path, signed "0304"
			// while the app is signed "0102".
			shadowOf(s.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
			String[] expected = {s.getString(R.string.app_upgrade_failed), s.getString(R.string.app_upgrade_success)};
			for (int round = 0; round < 3; round++) {
				// Both resets are needed so that waitFor and getLatestDialog see only this round's
				// toast and progress dialog.
				ShadowToast.reset();
				ShadowDialog.reset();
				click(s, "settings_version_check");
				AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
				ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
				assertEquals(s.getString(R.string.app_upgrade_do), shadowOf(progress).getMessage());
				assertFalse(progress.isShowing());
				// Round 0 gets the 404 and shows app_upgrade_failed. Rounds 1 and 2 both download
				// and show app_upgrade_success.
				assertEquals(expected[Math.min(round, 1)], ShadowToast.getTextOfLatestToast());
				Intent install = next(s);
				if (round < 2) {
					assertNull(install);
					// In round 1 the signature does not match, so nothing is installed. The
					// archive is then re-signed like the app, so round 2 starts the install
					// intent.
					if (round == 1) archive.signatures = new Signature[] {app};
				} else {
					assertEquals("application/vnd.android.package-archive", install.getType());
					assertEquals(apk.getAbsolutePath(), install.getData().getPath());
				}
			}
			// takeRequest returns the first request, which is enough to check the path all three
			// rounds asked for.
			assertEquals("/app.apk", server.takeRequest().getPath());
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void storeShareAndMailRowsFireTheirIntents() {
		PrefsSettings s = open();
		// Each pair is a settings row and the preference key that holds the package it opens.
		String[][] market = {{"settings_market_ratings", "DictOfflineYHD"}, {"settings_learn_korean", "spokenkoreanpro"},
				{"settings_learn_japanese", "speakjapanesepro"}, {"settings_learn_chinese", "spokenchinese"},
				{"settings_learn_thai", "learnthaibilling"}};
		for (String[] row : market) {
			prefs.saveString(row[1], "pkg." + row[1]);
			click(s, row[0]);
			assertEquals(row[0], "market://details?id=pkg." + row[1], next(s).getDataString());
		}
		prefs.saveString("publisher", "Pub");
		click(s, "settings_more_applications");
		assertEquals("market://search?q=pub:Pub", next(s).getDataString());
		click(s, "settings_share_application");
		// Share and feedback start a wrapper intent. The real intent travels in its EXTRA_INTENT,
		// as a chooser's does.
		Intent share = next(s).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=pkg.DictOfflineYHD"));
		click(s, "settings_feedback");
		Intent mail = next(s).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		// The mail body carries the platform release and device model.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android version: " + Build.VERSION.RELEASE + "\nDevice model: " + Build.MODEL));
	}

	@Test
	public void tipsPageFollowsDisplayLanguage() {
		PrefsSettings s = open();
		String[] pages = {"help_info.htm", "help_info_tw.htm"};
		// Display language 0 opens help_info.htm and 1 opens help_info_tw.htm.
		for (int lang = 0; lang < 2; lang++) {
			prefs.saveString("detail_show_lang", String.valueOf(lang));
			click(s, "settings_tips");
			ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, next(s)).setup().get();
			assertEquals("Tips", ((TextView) web.findViewById(R.id.action_title_view)).getText().toString());
			assertEquals("file:///android_asset/helphtml/" + pages[lang], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		}
	}
}
