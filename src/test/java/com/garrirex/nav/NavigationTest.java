/*
 * Drives DashActivity's navigation: the SlidingMenu that wraps the dash layout, the left-menu
 * items that start other screens or switch the dash's own views, the title buttons, the menu key
 * and the back key. Each test must call start first, because click, tab and menuKey all use the
 * dash and menu fields it sets. The looper is idled after each action so that menu and drawer
 * changes are done before their state is read.
 */
package com.garrirex.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

import com.garrirex.AppTestSupport;
import com.garrirex.learn.language.ecdict.DashActivity;
import com.garrirex.learn.language.ecdict.History;
import com.garrirex.learn.language.ecdict.StarredActivity;
import com.garrirex.learn.language.ecdict.TranslationActivity;
import com.garrirex.ui.prefs.PrefsSettings;
import com.garrirex.util.PreferencesWrapper;
import com.hooge.learn.language.ecdict.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	private DashActivity dash;
	private SlidingMenu menu;

	private void start() {
		dash = AppTestSupport.startDash().get();
		// The SlidingMenu is the first child of the content view because it wraps the activity's
		// layout.
		menu = (SlidingMenu) ((ViewGroup) dash.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void click(int id) {
		dash.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the left menu with title_btn4, picks an item and checks that the menu closed. It
	 * returns the next activity the dash started, or null when the item only switched views.
	 */
	private Intent tab(int id) {
		click(R.id.title_btn4);
		assertTrue(menu.isMenuShowing());
		click(id);
		assertFalse(menu.isMenuShowing());
		return shadowOf(dash).getNextStartedActivity();
	}

	@Test
	public void leftMenuOpensEachScreenAndTheStorePageOfItsKey() {
		start();
		assertEquals(TranslationActivity.class.getName(), tab(R.id.main_tab_trans).getComponent().getClassName());
		assertEquals(StarredActivity.class.getName(), tab(R.id.main_tab_favorite).getComponent().getClassName());
		assertEquals(History.class.getName(), tab(R.id.main_tab_history).getComponent().getClassName());
		assertEquals(PrefsSettings.class.getName(), tab(R.id.main_tab_settings).getComponent().getClassName());
		// The store item opens the market page of the package saved under spokenkoreanpro, so that
		// key is seeded first.
		new PreferencesWrapper(dash, null).saveString("spokenkoreanpro", "org.example.korean");
		Intent store = tab(R.id.onClickLearnKorean);
		assertEquals("market://details?id=org.example.korean", store.getDataString());
		// main_tab_dict starts nothing and shows the content scroll view; searchbox starts nothing
		// and swaps that view for the search list.
		assertNull(tab(R.id.main_tab_dict));
		assertEquals(View.VISIBLE, dash.findViewById(R.id.content_scroll_layout).getVisibility());
		assertNull(tab(R.id.searchbox));
		assertEquals(View.VISIBLE, dash.findViewById(R.id.search_listview).getVisibility());
		assertEquals(View.GONE, dash.findViewById(R.id.content_scroll_layout).getVisibility());
	}

	@Test
	public void titleButtonsLongPressAndMenuKeyToggleTheirViews() {
		start();
		click(R.id.title_btn1);
		assertTrue(menu.isSecondaryMenuShowing());
		click(R.id.title_btn1);
		assertFalse(menu.isSecondaryMenuShowing());
		click(R.id.title_btn4);
		assertTrue(menu.isMenuShowing());
		click(R.id.title_btn4);
		assertFalse(menu.isMenuShowing());
		// Long-pressing title_btn1 switches between the search list and the content view.
		dash.findViewById(R.id.title_btn1).performLongClick();
		assertEquals(View.VISIBLE, dash.findViewById(R.id.search_listview).getVisibility());
		dash.findViewById(R.id.title_btn1).performLongClick();
		assertEquals(View.VISIBLE, dash.findViewById(R.id.content_scroll_layout).getVisibility());
		SlidingDrawer drawer = (SlidingDrawer) dash.findViewById(R.id.sentence_sliding_drawer);
		assertEquals(View.VISIBLE, drawer.getVisibility());
		// While the sentence drawer is visible, the menu key opens and closes it. Once the drawer
		// is gone, the key toggles the secondary menu instead.
		menuKey();
		assertTrue(drawer.isOpened());
		menuKey();
		assertFalse(drawer.isOpened());
		drawer.setVisibility(View.GONE);
		menuKey();
		assertTrue(menu.isSecondaryMenuShowing());
		menuKey();
		assertFalse(menu.isSecondaryMenuShowing());
	}

	private void menuKey() {
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		dash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// A full second lets the drawer and menu animations finish before their state is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void backClosesMenuThenDrawerThenExitDialogFinishes() {
		start();
		SlidingDrawer drawer = (SlidingDrawer) dash.findViewById(R.id.sentence_sliding_drawer);
		drawer.open();
		click(R.id.title_btn1);
		// Back closes the secondary menu first and leaves the open drawer alone.
		dash.onBackPressed();
		assertFalse(menu.isSecondaryMenuShowing());
		assertTrue(drawer.isOpened());
		dash.onBackPressed();
		// The drawer closes with an animation, so it is checked only after a second of idling, and
		// no dialog has been shown yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(drawer.isOpened());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With nothing left open, back shows the exit dialog instead of finishing, and only the
		// dialog's positive button finishes the activity.
		dash.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertFalse(dash.isFinishing());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dash.isFinishing());
	}
}
