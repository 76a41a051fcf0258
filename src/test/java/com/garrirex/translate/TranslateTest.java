/*
 * Robolectric tests that drive the translation screen and TranslateRequest against a local mock
 * server. Each test sets local.answer to choose the server's reply, acts through open(), search()
 * and clicks, then checks the screen, toasts, dialogs and the request lines kept in
 * local.requests. Preferences saved beforehand shape the run: country_code changes the order of
 * services and trnas_lang_from_index "0" sends sl=auto. Tests that translate from the screen call
 * defaults() first so the network is reported up.
 */
package com.garrirex.translate;

import static com.garrirex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.TranslationActivity;
import com.garrirex.util.AlertDialogMenu;
import com.garrirex.util.PreferencesWrapper;
import com.garrirex.util.TranslateRequest;
import com.hooge.learn.language.ecdict.R;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
	@Rule
	public final LocalServer local = new LocalServer();
	/**
	 * Uses the application's preferences, so a value saved here before open() or before a request
	 * is started shapes that screen or request.
	 */
	private final PreferencesWrapper prefs = new PreferencesWrapper(RuntimeEnvironment.getApplication(), null);

	/**
	 * Runs the full setup lifecycle on a new instance on each call, so a second call shows what
	 * the first one saved.
	 */
	private TranslationActivity open() {
		return Robolectric.buildActivity(TranslationActivity.class).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Types into the box and clicks the button as a user would, so the activity's own click
	 * handler reads the box.
	 */
	private static void search(Activity a, int box, String text, int button) {
		((EditText) a.findViewById(box)).setText(text);
		a.findViewById(button).performClick();
	}

	/**
	 * A translation from the screen needs the network up; without it the screen shows an
	 * AlertDialogMenu instead, as the blank-input test checks.
	 */
	private void defaults() {
		prefs.resetDefaults();
		AppTestSupport.setNetwork(true);
	}

	/**
	 * Builds a body shaped [[["text","x"]]]; the screen shows the first string, so answer("冷水")
	 * ends as the text 冷水. The text goes in unescaped, so it must hold no quote or backslash.
	 */
	private static MockResponse answer(String text) {
		return new MockResponse().setBody("[[[\"" + text + "\",\"x\"]]]");
	}

	@Test
	public void translatesBothWaysThenSwapsCopiesAndClears() {
		AppTestSupport.launchSplash(true);
		// Chooses the reply by source language: a path with &sl=en& gets Chinese, any other gets
		// English, so one server serves both directions.
		local.answer = r -> answer(r.getPath().contains("&sl=en&") ? "冷水" : "cold water");
		TranslationActivity t = open();
		assertEquals("English", text(t, R.id.trans_before_language_tv));
		assertEquals("中文", text(t, R.id.trans_after_language_tv));
		search(t, R.id.note_edit_view, "cold water", R.id.trans_before_search_button);
		// Right after the click the latest dialog is the wait dialog; it shows while the request
		// runs and is gone once the answer fills the other box.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		waitFor(() -> text(t, R.id.note_edit_trans_view).equals("冷水"));
		assertFalse(wait.isShowing());
		// Clearing the upper box first means the wait below can only pass on the new answer, not
		// on the cold water typed earlier.
		t.findViewById(R.id.trans_before_clear_button).performClick();
		search(t, R.id.note_edit_trans_view, "冷水", R.id.trans_after_search_button);
		waitFor(() -> text(t, R.id.note_edit_view).equals("cold water"));
		// Two requests in all: Google answered each search on the first try, so no other service
		// was asked. The first line also shows the space in the query sent as +.
		assertEquals(2, local.requests.size());
		assertTrue(local.requests.get(0), local.requests.get(0).matches("GET /t\\?d=google\\.com&.*&sl=en&tl=zh-CN&.*&q=cold\\+water .*"));
		assertTrue(local.requests.get(1), local.requests.get(1).contains("&sl=zh-CN&tl=en&"));

		// Swap exchanges the two labels and is saved: a fresh activity opened afterwards shows
		// English as the target.
		t.findViewById(R.id.btn_langExchange).performClick();
		assertEquals("中文", text(t, R.id.trans_before_language_tv));
		assertEquals("English", text(t, R.id.btn_langExchangeToButton));
		assertEquals("English", text(open(), R.id.trans_after_language_tv));
		// Copy takes the lower box, which still holds 冷水.
		t.findViewById(R.id.trans_after_copy_button).performClick();
		assertEquals("冷水", t.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		t.findViewById(R.id.trans_before_clear_button).performClick();
		assertEquals("", text(t, R.id.note_edit_view));
	}

	@Test
	public void inChinaBaiduMicrosoftAndBingComeBeforeGoogle() throws InterruptedException {
		// With country code cn, Baidu, Microsoft and Bing are asked before Google, which is
		// reached at google.cn. The HTTPS services show up as CONNECT lines. got keeps the
		// callback's last call: id 7, stage 1 and the text 水.
		prefs.saveString("country_code", "cn");
		local.answer = r -> answer("水");
		String[] got = new String[2];
		TranslateRequest request = new TranslateRequest(RuntimeEnvironment.getApplication(), 7, "en", "zh-CN", "water",
				(id, stage, text) -> { got[0] = id + "/" + stage; got[1] = text; });
		request.start();
		// TranslateRequest runs as its own thread; join waits up to 30 seconds for the whole
		// chain.
		request.join(30000);
		assertEquals("7/1", got[0]);
		assertEquals("水", got[1]);
		assertEquals(4, local.requests.size());
		assertTrue(local.requests.get(0).startsWith("CONNECT fanyi.baidu.com:443"));
		assertTrue(local.requests.get(1).startsWith("CONNECT datamarket.accesscontrol.windows.net:443"));
		assertTrue(local.requests.get(2).startsWith("CONNECT www.bing.com:443"));
		assertTrue(local.requests.get(3).startsWith("GET /t?d=google.cn&"));
	}

	@Test
	public void elsewhereGoogleComesFirstAndNoAnswerShowsTheFailureNotice() {
		defaults();
		// Every service gets a 500, so all four are tried once, Google first at google.com, and
		// only then does the failure toast show.
		local.answer = r -> new MockResponse().setResponseCode(500);
		TranslationActivity t = open();
		search(t, R.id.note_edit_view, "water", R.id.trans_before_search_button);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(t.getString(R.string.translate_failed_notice), ShadowToast.getTextOfLatestToast());
		assertEquals(4, local.requests.size());
		assertTrue(local.requests.get(0).startsWith("GET /t?d=google.com&"));
		assertTrue(local.requests.get(1).startsWith("CONNECT datamarket.accesscontrol.windows.net:443"));
		assertTrue(local.requests.get(2).startsWith("CONNECT www.bing.com:443"));
		assertTrue(local.requests.get(3).startsWith("CONNECT fanyi.baidu.com:443"));
	}

	@Test
	public void dismissingTheWaitDialogCancelsTheRequest() throws InterruptedException {
		defaults();
		CountDownLatch release = new CountDownLatch(1);
		// The server holds its first reply until release, keeping the request in flight while the
		// dialog is cancelled.
		local.answer = r -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return answer("水");
		};
		TranslationActivity t = open();
		search(t, R.id.note_edit_view, "water", R.id.trans_before_search_button);
		waitFor(() -> local.requests.size() == 1);
		ShadowDialog.getLatestDialog().cancel();
		waitFor(() -> true);
		release.countDown();
		// Joins every live TranslateRequest thread, so the checks below run after the late reply 水
		// has been handled.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof TranslateRequest) thread.join(30000);
		}
		waitFor(() -> true);
		// The late reply is dropped: no text, no toast, and no further service asked after the
		// cancel.
		assertEquals("", text(t, R.id.note_edit_trans_view));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(1, local.requests.size());
	}

	@Test
	public void aCancelBeforeTheFirstServiceRecordsItselfStillStopsTheChainAndTheCallback() throws InterruptedException {
		local.answer = r -> new MockResponse().setResponseCode(500);
		boolean[] called = {false};
		TranslateRequest request = new TranslateRequest(RuntimeEnvironment.getApplication(), 7, "en", "zh-CN", "water",
				(id, stage, text) -> called[0] = true);
		// The cancel comes before start, so the chain may send at most one request and must never
		// call back.
		request.cancel();
		request.start();
		request.join(30000);
		assertFalse(called[0]);
		assertTrue(local.requests.toString(), local.requests.size() <= 1);
	}

	@Test
	public void blankInputShowsTheEmptyNoticeAndNoNetworkTheMenu() {
		defaults();
		TranslationActivity t = open();
		// Spaces and a newline count as blank: the empty notice shows and no request is made.
		search(t, R.id.note_edit_view, " \n ", R.id.trans_before_search_button);
		assertEquals(t.getString(R.string.translate_empty_notice), ShadowToast.getTextOfLatestToast());
		AppTestSupport.setNetwork(false);
		search(t, R.id.note_edit_view, "water", R.id.trans_before_search_button);
		// With the network down a menu dialog takes the place of the request; the server has
		// received nothing in either case.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialogMenu);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList(), local.requests);
	}

	@Test
	public void detectSourceSendsAutoAndIsNeverSwapped() {
		defaults();
		// Index 0 is the Detect source.
		prefs.saveString("trnas_lang_from_index", "0");
		local.answer = r -> answer("你好");
		TranslationActivity t = open();
		// Swap is refused for Detect: both labels and the stored index stay as they were.
		t.findViewById(R.id.btn_langExchange).performClick();
		assertEquals("[ Detect ]", text(t, R.id.trans_before_language_tv));
		assertEquals("中文", text(t, R.id.btn_langExchangeToButton));
		assertEquals("0", prefs.getString("trnas_lang_from_index"));
		search(t, R.id.note_edit_view, "hello", R.id.trans_before_search_button);
		waitFor(() -> text(t, R.id.note_edit_trans_view).equals("你好"));
		assertTrue(local.requests.get(0), local.requests.get(0).contains("&sl=auto&tl=zh-CN&"));
		// Voice input is off while the source is Detect.
		assertFalse(t.findViewById(R.id.trans_before_voice_button).isEnabled());
	}
}
