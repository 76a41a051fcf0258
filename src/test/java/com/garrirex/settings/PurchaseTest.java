/*
 * Tests the remove-ads menu in settings and the word counter on the dashboard. A purchase is
 * staged with IabHelper's test hooks and then bought by tapping a menu row. Outcomes are read from
 * ad visibility, from DictionaryChecker and from counted log lines. Counts in ShadowLog build up
 * over the whole test, so every expected count is a running total. The @After hook clears staged
 * purchases so that no test sees another test's purchase.
 */
package com.garrirex.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.garrirex.AppTestSupport;
import com.garrirex.inappbilling.library.IabHelper;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.learn.language.ecdict.TranslationActivity;
import com.garrirex.ui.prefs.PrefsSettings;
import com.garrirex.util.AlertDialogMenu;
import com.garrirex.util.Base64Codec;
import com.garrirex.util.DictionaryChecker;
import com.garrirex.util.PreferencesWrapper;
import com.hooge.learn.language.ecdict.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private final PreferencesWrapper prefs = new PreferencesWrapper(RuntimeEnvironment.getApplication(), null);

	@After
	public void forgetPurchases() {
		IabHelper.clearPurchasesForTest();
	}

	private static AlertDialogMenu removeAds(PrefsSettings s) {
		SettingsTest.click(s, "settings_remove_ads");
		// The tap is handled by the time SettingsTest.click returns, because it idles the main
		// looper, so the latest dialog is the menu.
		return (AlertDialogMenu) ShadowDialog.getLatestDialog();
	}

	/** Taps the row of the given code in the remove-ads menu; returns how many offers it lists. */
	private static int choose(AlertDialogMenu menu, int code) {
		ListView list = (ListView) menu.findViewById(R.id.content_list);
		int offers = 0, row = -1;
		// Items are Integer codes; codes 2 to 4 count as offers. The loop keeps the last row whose
		// code matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			int item = (Integer) list.getAdapter().getItem(i);
			if (item >= 2 && item <= 4) offers++;
			if (item == code) row = i;
		}
		list.performItemClick(null, row, row);
		return offers;
	}

	private static int logged(String tag, String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) n++;
		return n;
	}

	private static boolean adShown(View ad) {
		return ad.getVisibility() == View.VISIBLE;
	}

	@Test
	public void adsShowUntilABoughtOfferIsRecordedThenStayGone() {
		DashActivity dash = SettingsTest.startDash(1);
		assertTrue(adShown(dash.findViewById(R.id.adNativeView)));
		assertTrue(adShown(Robolectric.buildActivity(TranslationActivity.class).setup().get().findViewById(R.id.adView)));
		PrefsSettings s = SettingsTest.open();
		// Offer 3 has no staged purchase, so the attempt logs GG-Failed and the dictionary stays
		// invalid.
		assertEquals(3, choose(removeAds(s), 3));
		assertEquals(1, logged("Tracker", "&ea=GG-Failed"));
		assertFalse(DictionaryChecker.isDictionaryValid(s));
		IabHelper.recordPurchaseForTest("hoogecedict001");
		// Once "hoogecedict001" is staged, the same offer 3 succeeds. Every dashboard and
		// translation screen started after this hides its ad view.
		choose(removeAds(s), 3);
		assertEquals(1, logged("Tracker", "&ea=GG-Success"));
		dash = AppTestSupport.startDash().get();
		assertFalse(adShown(dash.findViewById(R.id.adNativeView)));
		assertFalse(adShown(Robolectric.buildActivity(TranslationActivity.class).setup().get().findViewById(R.id.adView)));
	}

	@Test
	public void eachOfferBuysItsOwnProductAndARecordedOneIsRestoredOnOpening() {
		PrefsSettings s = SettingsTest.open();
		for (int code = 2; code <= 4; code++) {
			// Offer code c buys SKU "hoogecedict00" + (c - 2): 2 gives 000, 3 gives 001, 4 gives
			// 002.
			String sku = "hoogecedict00" + (code - 2);
			IabHelper.recordPurchaseForTest(sku);
			choose(removeAds(s), code);
			assertTrue(sku, DictionaryChecker.isDictionaryValid(s));
			// The purchase is kept in preferences under the Base64 of its SKU. Removing that key
			// alone makes the dictionary invalid again.
			prefs.removePreference(Base64Codec.encode(sku.getBytes()));
			assertFalse(sku, DictionaryChecker.isDictionaryValid(s));
			IabHelper.clearPurchasesForTest();
		}
		// The purchase is staged with no menu tap. Opening settings then restores it, which logs
		// GG-Success2 and brings back validity.
		IabHelper.recordPurchaseForTest("hoogecedict002");
		SettingsTest.open();
		assertEquals(1, logged("Tracker", "&ea=GG-Success2"));
		assertTrue(DictionaryChecker.isDictionaryValid(s));
	}

	@Test
	public void wordCounterShowsInterstitialsAndBuyPromptUntilNeverOnEveryThirdLaunch() {
		prefs.saveString("log_level", "3");
		DashActivity dash = SettingsTest.startDash(1);
		// On launch count 1, five selections open one interstitial and show no buy prompt.
		for (int i = 1; i <= 5; i++) dash.onWordSelected("work", "work", "", "");
		assertEquals(1, logged("Attachment", "=====onAdOpened====="));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		dash = AppTestSupport.startDash().get();
		for (int i = 1; i <= 29; i++) {
			dash.onWordSelected("work", "work", "", "");
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			// On the next launch the prompt shows only at the 5th and 29th selections.
			assertEquals(i == 5 || i == 29, prompt != null);
			if (prompt == null) continue;
			// At 5, the positive button tries to buy hoogecedict001, which fails because nothing
			// is staged. At 29, the negative button stores show_buy_flag as "false".
			prompt.getButton(i == 5 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The reset clears the prompt, so the next pass sees a prompt only if a new one
			// opened.
			ShadowAlertDialog.reset();
		}
		// One interstitial from the first launch plus two during the 29 selections.
		assertEquals(3, logged("Attachment", "=====onAdOpened====="));
		assertEquals(1, logged("Tracker", "GG In-App hoogecedict001"));
		assertEquals(1, logged("Tracker", "&ea=GG-Failed"));
		assertEquals("false", prefs.getString("show_buy_flag"));
		for (int i = 30; i <= 53; i++) dash.onWordSelected("work", "work", "", "");
		// With the flag at "false", selections 30 to 53 show no prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
