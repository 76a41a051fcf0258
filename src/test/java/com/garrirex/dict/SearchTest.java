/*
 * Robolectric tests of word search, starting without a network from the splash. The inline search
 * bar opens on a long click of title_btn1, and the search menu on a plain click. The tests type
 * queries, wait for lookup threads posting to the main looper, then check the rows, the
 * highlighting, the headers, and the card and history after a tap. Rows are found by cursor column
 * 0, since the order of results is not asserted.
 */
package com.garrirex.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.util.PreferencesWrapper;
import com.hooge.learn.language.ecdict.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private ActivityController<DashActivity> controller;
	private DashActivity dash;

	private void start() {
		// Starts with no network.
		controller = Robolectric.buildActivity(DashActivity.class, AppTestSupport.launchSplash(false)).setup();
		dash = controller.get();
	}

	/**
	 * Only lookup threads still RUNNABLE count as busy; one that is blocked or waiting counts as
	 * done.
	 */
	private static boolean lookupsDone() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getSimpleName().endsWith("LookupThread") && t.getState() == Thread.State.RUNNABLE) return false;
		return true;
	}

	private static String word(ListAdapter adapter, int position) {
		// Column 0 of the row the cursor moves to is the stored headword. It can differ from the
		// shown text, as with 中国 and 中國.
		return ((Cursor) adapter.getItem(position)).getString(0);
	}

	/** Shown word of each row, with its explanation. */
	private static Map<String, View> rows(ListView list, int first) {
		// Keyed by shown text, so a duplicate shown word keeps only its last row. first skips
		// leading rows, such as position 0 of the search menu.
		Map<String, View> rows = new HashMap<>();
		for (int i = first; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.put(((TextView) row.findViewById(R.id.simple_word)).getText().toString(), row);
		}
		return rows;
	}

	private boolean inHistory(String word) {
		return new PreferencesWrapper(dash, "history").hasKey(word);
	}

	@Test
	public void searchBarFindsWordsAndStemAndTapShowsCard() throws Exception {
		start();
		dash.findViewById(R.id.title_btn1).performLongClick();
		View bar = dash.findViewById(R.id.search_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		ListView list = (ListView) dash.findViewById(R.id.search_listview);
		// Before any typing, the list holds only the welcome entry.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1 && word(list.getAdapter(), 0).equals("welcome"));
		((EditText) bar.findViewById(R.id.search_query)).setText("wxyz");
		AppTestSupport.waitFor(SearchTest::lookupsDone);
		// The cursor left by the miss is read by reflection, so the test can check that the next
		// search closes it.
		Cursor missed = ReflectionHelpers.getField(dash, "resultCursor");
		((EditText) bar.findViewById(R.id.search_query)).setText("Works");
		// The mixed-case "Works" still finds the four lower-case entries.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
		// The miss's cursor, never shown, is closed, and each lookup thread ends.
		assertTrue(missed.isClosed());
		AppTestSupport.assertThreadsEnd(Collections.emptySet(), "$WordLookupThread");
		// The list fills the screen below the title bar that holds the search bar.
		assertEquals(dash.findViewById(android.R.id.content).getHeight() - ((View) bar.getParent()).getHeight(), list.getHeight());
		Map<String, View> rows = rows(list, 0);
		assertEquals(4, rows.size());
		assertTrue(rows.keySet().containsAll(Arrays.asList("work", "works", "worker", "work out")));
		Spanned works = (Spanned) ((TextView) rows.get("works").findViewById(R.id.simple_word)).getText();
		// The match in "works" is yellow across 5 characters, the whole query length.
		ForegroundColorSpan span = works.getSpans(0, works.length(), ForegroundColorSpan.class)[0];
		assertEquals(Color.YELLOW, span.getForegroundColor());
		assertEquals(5, works.getSpanEnd(span) - works.getSpanStart(span));
		// The explanation is in traditional characters, since detail_show_lang defaults to "1".
		assertEquals("n. 工廠. 作品,著作", ((TextView) rows.get("works").findViewById(R.id.traditional_word)).getText().toString());

		// Scans cursor positions for "worker", because row order is not fixed.
		int position = 0;
		while (!word(list.getAdapter(), position).equals("worker")) position++;
		list.performItemClick(rows.get("worker"), position, position);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("worker", ((TextView) dash.findViewById(R.id.content_layout).findViewById(R.id.content_card_word)).getText().toString());
		// Opening a word records it in the "history" file, under the word itself.
		assertTrue(inHistory("worker"));
	}

	@Test
	public void searchMenuCountsResultsIgnoresBlankAndAsterisksAndOpensTappedWord() throws Exception {
		start();
		dash.findViewById(R.id.title_btn1).performClick();
		View menu = dash.findViewById(R.id.search_menu_frame);
		assertTrue(menu.isShown());
		EditText edit = (EditText) menu.findViewById(R.id.search_query);
		TextView main = (TextView) menu.findViewById(R.id.search_main_text);
		TextView sub = (TextView) menu.findViewById(R.id.search_sub_text);
		edit.setText("works");
		// Set as the text changes, before any lookup result arrives.
		assertEquals(dash.getString(R.string.text_searching), main.getText().toString());
		AppTestSupport.waitFor(() -> sub.getText().toString().equals("4 results"));
		assertEquals(dash.getString(R.string.text_search_results), main.getText().toString());
		// The menu's thread class is $LookupThread, not the bar's $WordLookupThread.
		AppTestSupport.assertThreadsEnd(Collections.emptySet(), "$LookupThread");
		for (String text : new String[] {"**", "  ", ""}) {
			edit.setText(text);
			// Asserted without waiting: these inputs leave the header on the results text at once.
			// The first argument is the message shown on failure.
			assertEquals(text, dash.getString(R.string.text_search_results), main.getText().toString());
		}
		assertTrue(menu.findViewById(R.id.text_chat_login_status_layout).isShown());

		ListView list = ((ListFragment) dash.getSupportFragmentManager().findFragmentById(R.id.search_menu_frame)).getListView();
		// Position 0 is not a word row, so both this scan and rows() start at 1.
		int position = 1;
		while (!word(list.getAdapter(), position).equals("work out")) position++;
		list.performItemClick(rows(list, 1).get("work out"), position, position);
		assertFalse(menu.isShown());
		assertEquals("work out", ((TextView) dash.findViewById(R.id.content_layout).findViewById(R.id.content_card_word)).getText().toString());
		assertTrue(inHistory("work out"));
	}

	@Test
	public void chineseSearchNormalisesAndCountsTextLeftEmpty() {
		start();
		dash.findViewById(R.id.title_btn1).performLongClick();
		EditText edit = (EditText) dash.findViewById(R.id.search_bar).findViewById(R.id.search_query);
		ListView list = (ListView) dash.findViewById(R.id.search_listview);
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1 && word(list.getAdapter(), 0).equals("welcome"));
		edit.setText("中 国！");
		// Normalization drops the space and the full-width mark, so "中国" is found.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1 && word(list.getAdapter(), 0).equals("中国"));
		// Shown in traditional characters, so rows() keys it as 中國.
		assertEquals("n. China", ((TextView) rows(list, 0).get("中國").findViewById(R.id.traditional_word)).getText().toString());
		// Both inputs normalize to nothing.
		for (String text : new String[] {"**", "，。"}) {
			edit.setText(text);
			AppTestSupport.waitFor(SearchTest::lookupsDone);
		}
		controller.pause().stop();
		boolean counted = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker"))
			counted |= item.msg.contains("&ea=ChangeFailed") && item.msg.contains("&el=1 | 0");
		// After pause and stop, a Tracker log entry must carry event action ChangeFailed with
		// label "1 | 0".
		assertTrue(counted);
	}
}
