/*
 * Exercises the starred-word list end to end under Robolectric. Words are seeded into the
 * "starred" preferences or starred from DashActivity, StarredActivity is built from the intent the
 * dash's left menu fires, and its ListView is read back through rows and headers. The later tests
 * check the parts underneath: ContactsSectionIndexer section lookup, PinnedHeaderListView fast
 * scroll and side index, and ContactListItemView layout inside a padded list. Each test idles the
 * main looper after setup, because the list is filled by posted work and its rows can only be read
 * after that.
 */
package com.garrirex.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.learn.language.ecdict.StarredActivity;
import com.garrirex.util.ContactListItemView;
import com.garrirex.util.ContactsSectionIndexer;
import com.garrirex.util.PinnedHeaderListView;
import com.garrirex.util.PreferencesWrapper;
import com.hooge.learn.language.ecdict.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	@Test
	public void starListsTheWordAndATapOpensItWhereTheStarRemovesIt() {
		// The dash started by AppTestSupport shows "welcome", so clicking its star stores the key
		// "welcome" beside the seeded "water".
		DashActivity dash = AppTestSupport.startDash().get();
		PreferencesWrapper starred = new PreferencesWrapper(dash, "starred");
		starred.saveLong("water", 1L);
		dash.findViewById(R.id.contact_info_star_iv).performClick();
		assertTrue(starred.hasKey("welcome"));
		// title_btn4 opens the left menu, and main_tab_favorite then queues the StarredActivity
		// intent that the next line builds.
		dash.findViewById(R.id.title_btn4).performClick();
		dash.findViewById(R.id.main_tab_favorite).performClick();
		StarredActivity list = Robolectric.buildActivity(StarredActivity.class,
				shadowOf(dash).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("water", "welcome"), rows(list.getListView()));
		// Both words start with W, so only the first row shows a letter header and the second
		// row's header stays hidden, which headers reads as null.
		assertEquals(Arrays.asList("W", null), headers(list.getListView()));
		// Tapping row 0 opens DashActivity on that row's word. Its star starts checked because
		// "water" is still stored, and clicking it removes the key.
		shadowOf(list.getListView()).performItemClick(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(DashActivity.class.getName(), open.getComponent().getClassName());
		DashActivity word = Robolectric.buildActivity(DashActivity.class, open).setup().get();
		assertEquals("water", ((TextView) word.findViewById(R.id.content_card_word)).getText().toString());
		CompoundButton star = word.findViewById(R.id.contact_info_star_iv);
		assertTrue(star.isChecked());
		star.performClick();
		assertFalse(starred.hasKey("water"));
	}

	@Test
	public void sortsIgnoringCaseWithAHeaderOnEachLettersFirstWordAndHashForOthers() {
		PreferencesWrapper starred = new PreferencesWrapper(RuntimeEnvironment.getApplication(), "starred");
		// Mixed case, a Chinese word and a digit-led word cover every branch of the sorting and of
		// the header choice.
		for (String w : new String[] {"banana", "Apple", "中国", "apricot", "Bee", "1st"}) starred.saveLong(w, 1L);
		new PreferencesWrapper(RuntimeEnvironment.getApplication(), null).saveString("detail_show_lang", "1");
		StarredActivity list = Robolectric.buildActivity(StarredActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Sorting ignores case, so "Apple" comes before "apricot" and "banana" before "Bee". The
		// digit word comes first and the Chinese word last, and the stored key 中国 is shown as 中國
		// once detail_show_lang is "1".
		assertEquals(Arrays.asList("1st", "Apple", "apricot", "banana", "Bee", "中國"), rows(list.getListView()));
		// The Chinese row gets a second "#" header because it is not next to the first "#" row.
		assertEquals(Arrays.asList("#", "A", null, "B", null, "#"), headers(list.getListView()));
	}

	@Test
	public void sideIndexLetterJumpsToItsSectionAndThePinnedHeaderFollows() {
		PreferencesWrapper starred = new PreferencesWrapper(RuntimeEnvironment.getApplication(), "starred");
		// Eight words for each letter from a to e give 40 rows, so A covers positions 0–7, B 8–15
		// and C 16–23.
		for (char c = 'a'; c <= 'e'; c++) for (int i = 0; i < 8; i++) starred.saveLong(c + "word" + i, 1L);
		ListView list = Robolectric.buildActivity(StarredActivity.class).setup().get().getListView();
		shadowOf(Looper.getMainLooper()).idle();
		// The pinned header is read from the list's headerView field. Its header_text names the
		// section of the first visible row, which is A at the top.
		TextView header = ((View) ReflectionHelpers.getField(list, "headerView")).findViewById(R.id.header_text);
		assertEquals("A", header.getText().toString());
		// A drag up from y 400 to 100 scrolls the list, and the half-second idle lets the side
		// index appear before it is tapped.
		touch(list, MotionEvent.ACTION_DOWN, 100, 400, 0);
		touch(list, MotionEvent.ACTION_MOVE, 100, 200, 10);
		touch(list, MotionEvent.ACTION_UP, 100, 100, 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		float dp = list.getResources().getDisplayMetrics().density;
		// The tap lands 15dp in from the right edge, at the centre of the fourth of 27 equal
		// slots. The slots span the list height less a 20dp inset at top and bottom, so a 960 px
		// list at density 1 gives 20 + 920 / 27 × 3.5 ≈ 139.
		float rowC = 20 * dp + (list.getHeight() - 40 * dp) / 27 * 3.5f;
		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 15 * dp, rowC, 0);
		touch(list, MotionEvent.ACTION_UP, list.getWidth() - 15 * dp, rowC, 5);
		shadowOf(Looper.getMainLooper()).idle();
		// The slot maps to section C, so the list jumps to its first row at 2 sections × 8 words =
		// 16, and the pinned header follows.
		assertEquals(16, list.getFirstVisiblePosition());
		assertEquals("C", header.getText().toString());
	}

	@Test
	public void anEmptySectionDoesNotTakeTheFirstItemOfTheNextOne() {
		// Counts 2, 0 and 3 put A at positions 0–1, leave B empty and put C at positions 2–4, so B
		// and C both begin at position 2.
		ContactsSectionIndexer indexer = new ContactsSectionIndexer(new String[] {"A", "B", "C"}, new int[] {2, 0, 3});
		assertEquals(0, indexer.getSectionForPosition(1));
		// Position 2 must map to C, not to the empty B that shares its start.
		assertEquals(2, indexer.getSectionForPosition(2));
		assertEquals(2, indexer.getSectionForPosition(4));
	}

	@Test
	public void fastScrollFromTheLayoutOrTurnedOnAfterSizingGivesABarThatTakesTouchesWithoutAnIndexer() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The fast-scroll flag must take effect when it arrives through the layout attributes at
		// construction.
		assertTrue(new PinnedHeaderListView(a, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.fastScrollEnabled, "true").build()).isFastScrollEnabled());
		PinnedHeaderListView list = new PinnedHeaderListView(a);
		a.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		// The second path turns fast scroll on only after the list is attached and sized; the drag
		// below then shows the bar.
		list.setFastScrollEnabled(true);
		touch(list, MotionEvent.ACTION_DOWN, 100, 400, 0);
		touch(list, MotionEvent.ACTION_MOVE, 100, 200, 10);
		touch(list, MotionEvent.ACTION_UP, 100, 100, 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The bar shows; touching it needs its size and no indexer.
		float x = list.getWidth() - 15 * list.getResources().getDisplayMetrics().density;
		// No assertion follows these touches, so the test passes as long as grabbing and dragging
		// the bar with no section indexer raises no exception.
		touch(list, MotionEvent.ACTION_DOWN, x, list.getHeight() / 2f, 0);
		touch(list, MotionEvent.ACTION_MOVE, x, list.getHeight() / 3f, 5);
		touch(list, MotionEvent.ACTION_UP, x, list.getHeight() / 3f, 10);
	}

	@Test
	public void aRowInAPaddedListEndsItsTextInsideItselfAndDrawsADividerTurnedOnWhenRecycled() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ContactListItemView row = new ContactListItemView(a, null);
		row.getNameView().setText("water");
		boolean[] divider = {false};
		ListView list = new ListView(a);
		// A left padding of 40 must move the row, so its left edge sits 40 inside the list.
		list.setPadding(40, 0, 0, 0);
		// The adapter always returns the same row, so notifyDataSetChanged later reuses it with
		// whatever divider[0] holds at that moment.
		list.setAdapter(new ArrayAdapter<String>(a, 0, new String[] {"water"}) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				row.setBottomDividerEnabled(divider[0]);
				return row;
			}
		});
		a.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40, row.getLeft());
		int paddingRight = a.getResources().getDimensionPixelOffset(R.dimen.list_item_padding_right);
		// The name text must end list_item_padding_right short of the row's own right edge,
		// measured in the row's own coordinates.
		assertEquals(row.getWidth() - paddingRight, row.getNameView().getRight());
		divider[0] = true;
		((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		// The recycled row is laid out again, so its divider is loaded before it is drawn.
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void touch(ListView list, int action, float x, float y, long after) {
		long now = SystemClock.uptimeMillis();
		// The event time is after milliseconds past the down time, so a sequence of calls with
		// growing after values reads as one gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + after, action, x, y, 0));
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((ContactListItemView) list.getAdapter().getView(i, null, list)).getNameView().getText().toString());
		return names;
	}

	/** The visible header text of each row, null where the row has none. */
	private static List<String> headers(ListView list) {
		List<String> headers = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			ContactListItemView item = (ContactListItemView) list.getAdapter().getView(i, null, list);
			String header = null;
			// The last visible TextView other than the name view wins, so a row whose header is
			// hidden yields null.
			for (int c = 0; c < item.getChildCount(); c++) {
				View child = item.getChildAt(c);
				if (child != item.getNameView() && child instanceof TextView && child.getVisibility() == View.VISIBLE)
					header = ((TextView) child).getText().toString();
			}
			headers.add(header);
		}
		return headers;
	}
}
