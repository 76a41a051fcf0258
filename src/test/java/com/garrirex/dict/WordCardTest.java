/*
 * Robolectric tests of the word card in DashActivity, which check the texts a user sees. Helpers
 * collect shown TextViews depth-first and pull out coloured spans. The card's word comes from the
 * default, from a NOTICE_WORD extra or from the search_word setting. detail_show_lang chooses
 * simplified or traditional text. Static helpers of DashActivity and WrapSlidingDrawer's measuring
 * are tested directly.
 */
package com.garrirex.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.util.PreferencesWrapper;
import com.garrirex.util.WrapSlidingDrawer;
import com.hooge.learn.language.ecdict.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WordCardTest {
	private final PreferencesWrapper prefs = new PreferencesWrapper(RuntimeEnvironment.getApplication(), null);

	/**
	 * Adds each shown TextView before its children; hidden views and their texts are left out.
	 */
	static List<TextView> texts(View view, List<TextView> out) {
		if (view instanceof TextView && view.isShown()) out.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}

	static List<String> strings(View view) {
		List<String> out = new ArrayList<>();
		for (TextView t : texts(view, new ArrayList<>())) out.add(t.getText().toString());
		return out;
	}

	private static TextView find(View root, String text) {
		for (TextView t : texts(root, new ArrayList<>())) if (t.getText().toString().equals(text)) return t;
		// The message lists every shown text, revealing what the card held instead.
		throw new AssertionError(text + " not in " + strings(root));
	}

	/**
	 * Joins each span of the given colour with '|', in getSpans order; with no such span the
	 * result is "".
	 */
	private static String spanned(CharSequence text, int color) {
		StringBuilder out = new StringBuilder();
		Spanned s = (Spanned) text;
		for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class))
			if (span.getForegroundColor() == color) out.append(s, s.getSpanStart(span), s.getSpanEnd(span)).append('|');
		return out.toString();
	}

	@Test
	public void firstStartShowsWelcomeCardWithSentences() {
		// Default settings: detail_show_lang is "1", so the card is in traditional characters.
		DashActivity dash = Robolectric.buildActivity(DashActivity.class, AppTestSupport.launchSplash(false)).setup().get();
		View card = dash.findViewById(R.id.content_layout);
		assertEquals("welcome", ((TextView) card.findViewById(R.id.content_card_word)).getText().toString());
		find(card, "美[ˈwɛlkəm]");
		find(card, "英[ˈwelkəm]");
		// The vt. label takes the content_vt_color colour.
		assertEquals(dash.getResources().getColor(R.color.content_vt_color), find(card, "vt. (及物動詞)").getCurrentTextColor());
		// Meanings of one part of speech are numbered and separated by a blank line.
		find(card, "1：歡迎,迎接\n\n2：樂於接受");
		find(card, "1：歡迎,接待");
		assertEquals(View.VISIBLE, dash.findViewById(R.id.sentence_sliding_drawer).getVisibility());
		TextView sentences = (TextView) dash.findViewById(R.id.content_sentence_layout).findViewById(R.id.content_card_trans_tv);
		assertTrue(sentences.getText().toString().startsWith("1：They welcomed the new teacher with flowers.\n他們用鮮花歡迎新老師。"));
		// In each example sentence the English headword is blue and the translation gray.
		assertTrue(spanned(sentences.getText(), Color.BLUE).startsWith("welcome|welcome|"));
		assertTrue(spanned(sentences.getText(), Color.GRAY).startsWith("他們用鮮花歡迎新老師。|我們歡迎你的想法。|"));
	}

	@Test
	public void simplifiedSettingAndNoticeWordShowThatWordSimplified() {
		Intent intent = AppTestSupport.launchSplash(false).putExtra("NOTICE_WORD", "work");
		// Saved after the splash wrote the first-launch defaults and before DashActivity reads
		// them, so "0" wins and the card is simplified.
		prefs.saveString("detail_show_lang", "0");
		DashActivity dash = Robolectric.buildActivity(DashActivity.class, intent).setup().get();
		View card = dash.findViewById(R.id.content_layout);
		assertEquals("work", ((TextView) card.findViewById(R.id.content_card_word)).getText().toString());
		find(card, "n. (名词)");
		find(card, "1：工作,劳动\n\n2：职业");
		find(card, "vi. (不及物动词)");
	}

	@Test
	public void chineseCardShowsPinyinAndEachMeaningOpensTheSearchMenu() {
		Intent intent = AppTestSupport.launchSplash(false);
		// Entered in simplified characters but shown in traditional, as 歡迎.
		prefs.saveString("search_word", "欢迎");
		DashActivity dash = Robolectric.buildActivity(DashActivity.class, intent).setup().get();
		View card = dash.findViewById(R.id.content_layout);
		assertEquals("歡迎", ((TextView) card.findViewById(R.id.content_card_word)).getText().toString());
		find(card, "huān yíng ");
		find(card, "welcome\n");
		TextView meaning = find(card, "reception");
		View menu = dash.findViewById(R.id.search_menu_frame);
		assertFalse(menu.isShown());
		// Tapping an English meaning opens the search menu with that meaning as the query.
		meaning.performClick();
		assertTrue(menu.isShown());
		assertEquals("reception", ((EditText) menu.findViewById(R.id.search_query)).getText().toString());
		TextView header = (TextView) menu.findViewById(R.id.search_main_text);
		// Waits for the lookup to end; "reception" finds nothing, so the no-results and
		// broaden-search texts appear.
		AppTestSupport.waitFor(() -> !header.getText().toString().equals(dash.getString(R.string.text_searching)));
		assertEquals(dash.getString(R.string.text_no_results), header.getText().toString());
		assertEquals(dash.getString(R.string.broaden_search), ((TextView) menu.findViewById(R.id.search_sub_text)).getText().toString());
	}

	@Test
	public void translationsReverseAndPartsOfSpeechIndex() {
		// Splits on ';' and the full-width '；', reverses the parts and joins them with ','.
		assertEquals("c,b,a", DashActivity.reverseTranslationOrder("a;b；c"));
		assertEquals("", DashActivity.reverseTranslationOrder(""));
		// Single characters map to these indexes; unknown characters and null give 13.
		assertEquals(2, DashActivity.posIndexOf("3"));
		assertEquals(9, DashActivity.posIndexOf("A"));
		assertEquals(12, DashActivity.posIndexOf("d"));
		assertEquals(13, DashActivity.posIndexOf("x"));
		assertEquals(13, DashActivity.posIndexOf(null));
	}

	@Test
	public void horizontalDrawerWithATopOffsetMeasuresOffsetHandleAndContentSideBySide() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		WrapSlidingDrawer drawer = new WrapSlidingDrawer(a, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.handle, "@id/sentence_drawer_handle")
				.addAttribute(android.R.attr.content, "@id/sentence_drawer_content")
				.addAttribute(android.R.attr.orientation, "horizontal").addAttribute(android.R.attr.topOffset, "10px").build());
		View handle = new View(a);
		handle.setId(R.id.sentence_drawer_handle);
		drawer.addView(handle, 30, 50);
		View content = new View(a);
		content.setId(R.id.sentence_drawer_content);
		content.setMinimumWidth(100);
		content.setMinimumHeight(80);
		drawer.addView(content);
		// Built in code rather than inflated, so onFinishInflate, which binds handle and content
		// by id, is called by reflection.
		ReflectionHelpers.callInstanceMethod(drawer, "onFinishInflate");
		// 0 is an UNSPECIFIED measure spec both ways, so the children take their own sizes.
		drawer.measure(0, 0);
		// The width is top offset 10 + handle 30 + the content's minimum 100 = 140. The height is
		// the content's 80, not the handle's 50.
		assertEquals(10 + 30 + 100, drawer.getMeasuredWidth());
		assertEquals(80, drawer.getMeasuredHeight());
	}
}
