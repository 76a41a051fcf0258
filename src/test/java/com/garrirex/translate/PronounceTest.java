/*
 * Tests how the dictionary card and translation voice buttons find audio. The order is local
 * speech, then online voice URLs in a fallback chain, then a cached file. Each online URL is
 * registered with the shadow MediaPlayer by media, as playing or failing. Every source that is
 * tried is appended to played, so the list shows the order of attempts. local.requests shows what
 * actually reached the network through the LocalServer rule. Playback events only fire while the
 * main looper clock moves, which playUntil handles.
 */
package com.garrirex.translate;

import static com.garrirex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.learn.language.ecdict.TranslationActivity;
import com.garrirex.util.AppUtil;
import com.garrirex.util.Base64Codec;
import com.garrirex.util.PreferencesWrapper;
import com.hooge.learn.language.ecdict.R;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PronounceTest {
	@Rule
	public final LocalServer local = new LocalServer();
	private final PreferencesWrapper prefs = new PreferencesWrapper(RuntimeEnvironment.getApplication(), null);
	/** Data sources in the order the shadow MediaPlayer started them. */
	private final List<String> played = new CopyOnWriteArrayList<>();

	/** Lets the shadow MediaPlayer take url: it plays to the end, or fails 1 ms in. */
	private void media(String url, boolean plays) {
		// A source that plays lasts 1 ms. A failing source lasts 1000 ms but gets an error at 1
		// ms.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(plays ? 1 : 1000, 0);
		// The event at 1 ms fires for failing sources too, so played lists every attempt, not only
		// successes.
		info.scheduleEventAtOffset(1, (mp, smp) -> played.add(url));
		if (!plays) info.scheduleErrorAtOffset(1, 1, 0);
		ShadowMediaPlayer.addMediaInfo(toDataSource(url), info);
	}

	/** waitFor that also lets the main looper's clock run, so playback events fire. */
	private static void playUntil(BooleanSupplier done) {
		waitFor(() -> {
			// Each poll moves the clock on 10 ms, enough for the 1 ms events to fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			return done.getAsBoolean();
		});
	}

	@Test
	public void cardButtonsSpeakLocallyElseOnlineAndThenPlayTheCachedFile() {
		// With US English available, the card speaks the word locally.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		ActivityController<DashActivity> controller = AppTestSupport.startDash();
		DashActivity dash = controller.get();
		dash.findViewById(R.id.content_card_kk_tv).performClick();
		assertEquals("welcome", shadowOf(DashActivity.tts).getLastSpokenText());
		assertEquals(Locale.US, shadowOf(DashActivity.tts).getCurrentLanguage());

		prefs.saveString("pronounce_engine", "2");
		// Pausing and resuming makes the activity read the new engine preference.
		controller.pause().resume();
		// Built from the url_tts template with d=google.com. Engine 2 asks for British English.
		String online = local.url("/tts?d=google.com&client=hk-ob&tl=en_GB&q=welcome");
		media(online, true);
		// The server's body is what gets written to the cache file.
		local.answer = r -> new MockResponse().setBody("mp3 data");
		dash.findViewById(R.id.content_card_dj_tv).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		File cached = new File(AppUtil.getAudioDirPath(dash), "d2VsY29tZV9HQg==.mp3");
		// The online URL plays while the same address is downloaded, and the wait dialog closes
		// once playback ends.
		playUntil(cached::exists);
		assertFalse(wait.isShowing());
		assertEquals(Arrays.asList(online), played);
		assertEquals(Arrays.asList("GET /tts?d=google.com&client=hk-ob&tl=en_GB&q=welcome HTTP/1.1"), local.requests);

		media(cached.getAbsolutePath(), true);
		// The second tap plays the cached file and sends no new request.
		dash.findViewById(R.id.content_card_dj_tv).performClick();
		playUntil(() -> played.size() == 2);
		assertEquals(cached.getAbsolutePath(), played.get(1));
		assertEquals(1, local.requests.size());
	}

	@Test
	public void engineOneTakesAChineseWordOnlineWhenLocalSpeechLacksChinese() {
		prefs.saveString("search_word", "你好");
		ActivityController<DashActivity> controller = AppTestSupport.startDash();
		prefs.saveString("pronounce_engine", "1");
		controller.pause().resume();
		String online = local.url("/tts?d=google.com&client=hk-ob&tl=zh&q=%E4%BD%A0%E5%A5%BD");
		media(online, true);
		controller.get().findViewById(R.id.content_card_kk_tv).performClick();
		// The language is set to Chinese, but nothing is spoken, because Chinese was never made
		// available. The word goes online with tl=zh.
		assertEquals(Locale.CHINESE, shadowOf(DashActivity.tts).getCurrentLanguage());
		assertNull(shadowOf(DashActivity.tts).getLastSpokenText());
		playUntil(() -> played.size() == 1);
		assertEquals(online, played.get(0));
	}

	@Test
	public void inChinaTheCardsVoiceChainGoesBaiduThenTtsThenBingAndThenShowsTheFailure() {
		prefs.saveString("search_word", "水");
		ActivityController<DashActivity> controller = AppTestSupport.startDash();
		prefs.saveString("pronounce_engine", "2");
		// With country "cn", the chain uses google.cn and starts with Baidu.
		prefs.saveString("country_code", "cn");
		controller.pause().resume();
		String baidu = "http://fanyi.baidu.com/gettts?lan=zh&spd=2&source=web&text=%E6%B0%B4";
		String tts = local.url("/tts?d=google.cn&client=hk-ob&tl=zh&q=%E6%B0%B4");
		String bing = "http://www.bing.com/translator/api/language/Speak?gender=male&media=audio/mp3&locale=zh&text=%E6%B0%B4";
		media(baidu, false);
		media(tts, false);
		media(bing, false);
		controller.get().findViewById(R.id.content_card_kk_tv).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		playUntil(() -> !wait.isShowing());
		assertEquals("Audio Play Failed,Please check the network!", ShadowToast.getTextOfLatestToast());
		// Each failure moves on to the next source. After Bing fails, the wait dialog closes and a
		// toast reports the failure.
		assertEquals(Arrays.asList(baidu, tts, bing), played);
		assertEquals(1, local.requests.size());
		// Only Bing's HTTPS address goes through the proxy, where its CONNECT is refused. The
		// other two sources are handled by the shadow player alone.
		assertTrue(local.requests.get(0).startsWith("CONNECT www.bing.com:443"));
	}

	@Test
	public void translationVoiceButtonsMoveOnWhenPlaybackFailsAndRefuseAnEmptyBox() {
		prefs.resetDefaults();
		AppTestSupport.setNetwork(true);
		TranslationActivity t = Robolectric.buildActivity(TranslationActivity.class).setup().get();
		// The text is trimmed and encoded into q=good+day.
		String tts = local.url("/tts?d=google.com&client=hk-ob&tl=en&q=good+day");
		String baidu = "http://fanyi.baidu.com/gettts?lan=en&spd=2&source=web&text=good+day";
		media(tts, false);
		media(baidu, true);
		((EditText) t.findViewById(R.id.note_edit_view)).setText(" good day ");
		t.findViewById(R.id.trans_before_voice_button).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		playUntil(() -> !wait.isShowing());
		// The TTS source fails, so Baidu is tried next and plays.
		assertEquals(Arrays.asList(tts, baidu), played);

		t.findViewById(R.id.trans_after_voice_button).performClick();
		assertEquals(t.getString(R.string.translate_empty_notice), ShadowToast.getTextOfLatestToast());
		// An empty translated box shows a notice and sends nothing.
		assertEquals(Arrays.asList(), local.requests);
	}

	@Test
	public void translationVoicePlaysTheCachedFileOfItsOwnLanguageOnly() throws Exception {
		prefs.resetDefaults();
		AppTestSupport.setNetwork(true);
		TranslationActivity t = Robolectric.buildActivity(TranslationActivity.class).setup().get();
		// The cache name is the Base64 of the text plus "_en". An empty file with that name is
		// enough for the player to be handed its path.
		File english = new File(AppUtil.getAudioDirPath(t), Base64Codec.encode("hi_en".getBytes("UTF-8")) + ".mp3");
		assertTrue(english.createNewFile());
		String chinese = local.url("/tts?d=google.com&client=hk-ob&tl=zh-CN&q=hi");
		media(english.getAbsolutePath(), true);
		media(chinese, true);
		((EditText) t.findViewById(R.id.note_edit_view)).setText("hi");
		t.findViewById(R.id.trans_before_voice_button).performClick();
		playUntil(() -> played.size() == 1);
		((EditText) t.findViewById(R.id.note_edit_trans_view)).setText("hi");
		// The same text in the translated box is spoken in Chinese. The English cache file does
		// not match that language, so the online zh-CN URL plays.
		t.findViewById(R.id.trans_after_voice_button).performClick();
		playUntil(() -> played.size() == 2);
		assertEquals(Arrays.asList(english.getAbsolutePath(), chinese), played);
	}
}
