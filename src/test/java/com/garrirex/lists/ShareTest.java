/*
 * Shares both content cards of DashActivity. Each card's content_share_word button must copy the
 * card's text to the clipboard, show the copied toast, and start a chooser that wraps an
 * ACTION_SEND carrying the same text. The text ends with a store link built from the package saved
 * under DictOfflineYHD, which the test seeds before the dash starts.
 */
package com.garrirex.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.util.PreferencesWrapper;
import com.hooge.learn.language.ecdict.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void eachCardsShareButtonCopiesItsTextAndOpensTheChooser() {
		new PreferencesWrapper(RuntimeEnvironment.getApplication(), null).saveString("DictOfflineYHD", "org.example.dict");
		DashActivity dash = AppTestSupport.startDash().get();
		// The word card's text begins with the word and a blank line, followed by numbered
		// meanings.
		String word = share(dash, ((ViewGroup) dash.findViewById(R.id.content_layout)).getChildAt(0));
		assertTrue(word, word.startsWith("welcome\n\n") && word.contains("1：歡迎"));
		// The sentence card repeats the word, then lists numbered example sentences, each followed
		// on the next line by its translation.
		String sentence = share(dash, ((ViewGroup) dash.findViewById(R.id.content_sentence_layout)).getChildAt(0));
		assertTrue(sentence, sentence.startsWith("welcome\n\nvt.") && sentence.contains("2：We welcome your ideas.\n我們歡迎你的想法。"));
	}

	private static String share(DashActivity dash, View card) {
		card.findViewById(R.id.content_share_word).performClick();
		// The share is wrapped in a chooser, so the SEND intent is read from its EXTRA_INTENT.
		Intent chooser = shadowOf(dash).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		ClipboardManager clipboard = dash.getSystemService(ClipboardManager.class);
		// The clipboard must hold exactly the text that was shared.
		assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(dash.getString(R.string.notice_coye_success), ShadowToast.getTextOfLatestToast());
		assertTrue(text, text.endsWith("\n\nhttp://play.google.com/store/apps/details?id=org.example.dict"));
		return text;
	}
}
