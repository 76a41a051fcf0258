/*
 * Checks the lookup history screen. A word looked up from DashActivity's search lands in the
 * "history" preferences with its lookup time in milliseconds, and History lists the stored words
 * newest first with that time formatted. The edit flow runs through the ibtn_edit and ibtn_del
 * buttons and options menu items 2 and 3, and is read back through the delete button's label and
 * each row's iv_del mark. The helpers idle the main looper after each action, so the list is laid
 * out again before its children are read.
 */
package com.garrirex.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.learn.language.ecdict.History;
import com.garrirex.util.PreferencesWrapper;
import com.hooge.learn.language.ecdict.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Test
	public void lookedUpWordIsListedWithItsTimeAndATapOpensIt() {
		DashActivity dash = AppTestSupport.startDash().get();
		dash.findViewById(R.id.title_btn4).performClick();
		dash.findViewById(R.id.searchbox).performClick();
		((EditText) dash.findViewById(R.id.search_query)).setText("water");
		ListView results = dash.findViewById(R.id.search_listview);
		// Search results are filled asynchronously, so the test waits for a row before tapping it.
		AppTestSupport.waitFor(() -> results.getCount() > 0);
		// This is taken before the tap, so the stored lookup time can be no earlier than it.
		long before = System.currentTimeMillis();
		shadowOf(results).performItemClick(0);
		dash.findViewById(R.id.title_btn4).performClick();
		dash.findViewById(R.id.main_tab_history).performClick();
		History history = Robolectric.buildActivity(History.class, shadowOf(dash).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = history.getListView();
		View row = list.getChildAt(0);
		assertEquals("water", text(row, R.id.history_word));
		long at = (Long) new PreferencesWrapper(history, "history").getAllPreferences().get("water");
		assertTrue(at >= before);
		// The row shows the stored time as yyyy-MM-dd HH:mm:ss in the default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(at)), text(row, R.id.create_time));
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(history).getNextStartedActivity();
		DashActivity word = Robolectric.buildActivity(DashActivity.class, open).setup().get();
		assertEquals("water", text(word.getWindow().getDecorView(), R.id.content_card_word));
	}

	@Test
	public void editMarksCountsSelectsAllOrNoneAndDeletesOnlyTheMarked() {
		PreferencesWrapper stored = new PreferencesWrapper(RuntimeEnvironment.getApplication(), "history");
		// Times of 1000, 3000 and 2000 set the expected order: 中國 (3000), water (2000), apple
		// (1000). The order is newest first, whatever the insertion order.
		stored.saveLong("apple", 1000L);
		stored.saveLong("中国", 3000L);
		stored.saveLong("water", 2000L);
		new PreferencesWrapper(RuntimeEnvironment.getApplication(), null).saveString("detail_show_lang", "1");
		History history = Robolectric.buildActivity(History.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = history.getListView();
		assertEquals(Arrays.asList("中國", "water", "apple"), column(list, R.id.history_word));
		TextView delete = history.findViewById(R.id.ibtn_del);
		assertEquals(View.GONE, delete.getVisibility());
		// Menu item 2 chosen outside edit mode must leave nothing marked, as the empty delete
		// below shows.
		menu(history, 2);

		click(history, R.id.ibtn_edit);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Delete with nothing marked removes no entry and still leaves edit mode, which hides the
		// button.
		click(history, R.id.ibtn_del);
		assertEquals(3, stored.getAllPreferences().size());
		assertEquals(View.GONE, delete.getVisibility());

		click(history, R.id.ibtn_edit);
		// Marking rows 0 and 2 makes the count 2, and tapping row 2 again unmarks it.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		assertEquals("Delete (2)", delete.getText().toString());
		shadowOf(list).performItemClick(2);
		assertEquals("Delete (1)", delete.getText().toString());
		// Item 2 marks every row and item 3 clears every mark. With nothing marked, the label
		// drops its count.
		menu(history, 2);
		assertEquals("Delete (3)", delete.getText().toString());
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE), marks(list));
		menu(history, 3);
		assertEquals("Delete", delete.getText().toString());
		assertEquals(Arrays.asList(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE), marks(list));
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		// Rows 0 and 2 are 中國 and apple, so only water survives in storage and on screen. Leaving
		// edit mode hides its mark with GONE rather than INVISIBLE.
		click(history, R.id.ibtn_del);
		assertEquals(Arrays.asList("water"), new ArrayList<>(stored.getAllPreferences().keySet()));
		assertEquals(Arrays.asList("water"), column(list, R.id.history_word));
		assertEquals(Arrays.asList(View.GONE), marks(list));
	}

	private static void click(History history, int id) {
		history.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void menu(History history, int id) {
		// Fires the options-menu item with this id as if it had been picked from the panel.
		history.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static List<String> column(ListView list, int id) {
		// Idles first so that adapter changes are laid out; only rows currently attached as
		// children are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
		return texts;
	}

	private static List<Integer> marks(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> marks = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) marks.add(list.getChildAt(i).findViewById(R.id.iv_del).getVisibility());
		return marks;
	}
}
