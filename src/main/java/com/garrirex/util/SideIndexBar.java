/*
 * Draws a fading "#" plus A–Z letter strip along the right edge of a ListView and scrolls the list
 * when a letter is touched. The host forwards its canvas and touch events here and must call
 * setSize first, because draw and the touch checks read bounds. A touched letter is looked up
 * among the attached ContactsSectionIndexer's section labels, and the list jumps to that section's
 * start position. A Handler-driven state machine fades the bar in, holds it at full opacity for
 * three seconds once it is idle, then fades it out, repainting the list on each step.
 */
package com.garrirex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SideIndexBar
{
	/**
	 * States run DISABLED, APPEARING, APPEARED, DISAPPEARING and back to DISABLED. setState
	 * ignores any value outside 0–3.
	 */
	private static final int STATE_DISABLED = 0;
	private static final int STATE_APPEARING = 1; // Side Index is appearing.
	private static final int STATE_APPEARED = 2; // Side Index is now appeared.
	private static final int STATE_DISAPPEARING = 3; // Side Index is disappearing.

	private float density;
	private float scaledDensity;
	/**
	 * The strip width and its margins, converted from dp to pixels in the constructor.
	 */
	private float letterWidth;
	private float padding;
	private float smallPadding;

	private int viewHeight;
	private int viewWidth;
	private RectF bounds;
	/**
	 * Opacity factor from 0 to 1. draw scales it into the paint alphas, and the handler steps it.
	 */
	private float alpha;
	private Handler handler;
	private int state = STATE_DISABLED;
	private int selectedSection; // Listview正在显示的section
	/**
	 * Index into letters of the letter under the finger, or -1 when there is none. draw shows the
	 * magnifier while it is set.
	 */
	private int selectedIndex = -1;
	/**
	 * The letter index handled last, so a move that stays within the same letter skips the section
	 * lookup. It is reset to -1 on release.
	 */
	private int lastIndex = -1; // 快速滑动

	private ListView listView = null;
	private ContactsSectionIndexer indexer = null;
	private String[] letters = null;
	/**
	 * The indexer's section labels as a list, so a touched letter maps to a section index through
	 * indexOf.
	 */
	private List<String> sectionLetters = null;
	private boolean touching = false;

	private String letterSource = null;

	/**
	 * Sets up the SideIndexBar on a given ListView.
	 */
	public SideIndexBar(Context context, ListView listView)
	{
		selectedSection = 0;
		// The no-argument Handler binds to the looper of the constructing thread, so the animation
		// steps and invalidate calls run on that thread.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				switch (state)
				{
					case STATE_APPEARING:
						// Eases in: each 10 ms step closes 20% of the gap to 1 (0 → 0.2 → 0.36 →
						// 0.488), and alpha snaps to 1 once it passes 0.9.
						alpha += (1 - alpha) * 0.2;
						if (alpha > 0.9)
						{
							alpha = 1;
							setState(STATE_APPEARED);
						}
						SideIndexBar.this.listView.invalidate();
						// setState(STATE_APPEARED) has just cleared pending messages. This
						// reschedule delivers the message that moves APPEARED on to DISAPPEARING.
						scheduleStep(10);
						break;
					// Reached only through that pending message. A touch that sets APPEARED
					// removes pending messages, so the bar stays up while held.
					case STATE_APPEARED:
						setState(STATE_DISAPPEARING);
						break;
					case STATE_DISAPPEARING:
						// Fades by 20% per step (1 → 0.8 → 0.64) until alpha drops below 0.1. It
						// then snaps to 0 and disables the bar, and the message scheduled
						// afterwards matches no case.
						alpha -= alpha * 0.2;
						if (alpha < 0.1)
						{
							alpha = 0;
							setState(STATE_DISABLED);
						}
						SideIndexBar.this.listView.invalidate();
						scheduleStep(10);
						break;
				}
			}
		};

		density = context.getResources().getDisplayMetrics().density;
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

		this.listView = listView;
		letterWidth = 20 * density;
		padding = 10 * density;
		smallPadding = 5 * density;

		// 27 labels, "#" then A to Z, each drawn as one row.
		letterSource = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		letters = new String[letterSource.length()];
		for (int i = 0; i < letterSource.length(); i++)
		{
			letters[i] = String.valueOf(letterSource.charAt(i));
		}

		sectionLetters = new ArrayList<String>();

	}

	/**
	 * Draws the index bar on the given canvas.
	 * 
	 * @param canvas
	 */
	public void draw(Canvas canvas)
	{
		if (state == STATE_DISABLED)
		{
			return;
		}
		// Draw the background
		Paint indexBackgroundPaint = new Paint();
		indexBackgroundPaint.setColor(Color.BLACK);
		// At full opacity the background reaches only 64 of 255 alpha, so it stays translucent.
		indexBackgroundPaint.setAlpha((int) (64 * alpha));
		indexBackgroundPaint.setAntiAlias(true);
		canvas.drawRoundRect(bounds, 5 * density, 5 * density, indexBackgroundPaint);

		if (letters == null || letters.length <= 0)
		{
			return;
		}

		if (selectedIndex >= 0)
		{
			// If it is selected, draw the magnified selected character
			float bubbleSize = 50 * scaledDensity;
			Paint magnifierPaint = new Paint();
			magnifierPaint.setColor(Color.BLACK);
			magnifierPaint.setAlpha(96);
			magnifierPaint.setAntiAlias(true);
			magnifierPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

			Paint textPaint = new Paint();
			textPaint.setColor(Color.WHITE);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(bubbleSize);
			float labelWidth = textPaint.measureText(letters[selectedIndex]);

			float textHeight = textPaint.descent() - textPaint.ascent();

			float magnifierSize = textHeight + smallPadding * 2;
			// The magnifier is a square sized to the text height plus padding on both sides. It is
			// centred in the whole view, not in the strip.
			RectF rect = new RectF((viewWidth - magnifierSize) / 2, (viewHeight - magnifierSize) / 2, (viewWidth - magnifierSize)
					/ 2 + magnifierSize, (viewHeight - magnifierSize) / 2 + magnifierSize);
			canvas.drawRoundRect(rect, 5 * density, 5 * density, magnifierPaint);
			canvas.drawText(letters[selectedIndex], (magnifierSize - labelWidth) / 2 + rect.left - 1, rect.top + smallPadding - textPaint.ascent() + 1, textPaint);

		}

		Paint indexPaint = new Paint();
		indexPaint.setColor(Color.WHITE);
		indexPaint.setAlpha((int) (255 * alpha));
		indexPaint.setAntiAlias(true);
		indexPaint.setTextSize(12 * scaledDensity);

		// The strip's height minus top and bottom padding is split evenly into rows. A 560 px
		// strip with 10 px padding gives 540 / 27 = 20 px per row.
		float sectionHeight = (bounds.height() - 2 * padding) / letters.length;

		float textHeight = indexPaint.descent() - indexPaint.ascent();
		// textPadding centres each glyph in its row. Subtracting the negative ascent then moves
		// from the row top down to the baseline.
		float textPadding = (sectionHeight - textHeight) / 2;

		for (int i = 0; i < letters.length; i++)
		{
			float textWidth = indexPaint.measureText(letters[i]);
			float paddingLeft = (letterWidth - textWidth) / 2;
			canvas.drawText(letters[i], paddingLeft + bounds.left, bounds.top + padding + i * sectionHeight + textPadding - indexPaint.ascent(), indexPaint);

		}

	}

	/**
	 * Dispatches the touch events.
	 * 
	 * @param ev
	 * @return true if the event was consumed by the indexer.
	 */
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// A press is tracked only when the bar is visible and the press lands on it.
				if (state != STATE_DISABLED && isInside(ev.getX(), ev.getY()))
				{
					setState(STATE_APPEARED);
					touching = true;
					selectedIndex = getIndexForY(ev.getY());
					// A letter with no matching section keeps the previous selectedSection, which
					// is 0 after a release.
					if (indexer != null && lastIndex != selectedIndex)
					{
						if (sectionLetters != null && sectionLetters.contains(letters[selectedIndex]))
						{

							selectedSection = sectionLetters.indexOf(letters[selectedIndex]);
						}
						lastIndex = selectedIndex;
					}
					// getPositionForSection returns -1 for an out-of-range section, so with no
					// sections at all the selection gets -1.
					if (indexer != null) listView.setSelection(indexer.getPositionForSection(selectedSection));
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (touching)
				{
					// Release clears the selection, so the magnifier disappears and the next press
					// starts from section 0.
					selectedIndex = -1;
					lastIndex = -1;
					selectedSection = 0;
				}

				if (state == STATE_APPEARED)
				{
					// From APPEARED this restarts the three-second hold before fading. It also
					// happens for releases whose press began outside the bar.
					setState(STATE_DISAPPEARING);
				}

				if (touching)
				{
					touching = false;
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (touching)
				{
					// While held, moves that leave the bar keep the last selection but are still
					// consumed.
					if (isInside(ev.getX(), ev.getY()))
					{

						selectedIndex = getIndexForY(ev.getY());
						if (indexer != null && lastIndex != selectedIndex)
						{
							if (sectionLetters != null && sectionLetters.contains(letters[selectedIndex]))
							{

								selectedSection = sectionLetters.indexOf(letters[selectedIndex]);
							}
							lastIndex = selectedIndex;
						}
						if (indexer != null) listView.setSelection(indexer.getPositionForSection(selectedSection));
					}
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Sets the size for SideBar.
	 * 
	 * @param w
	 * @param h
	 */
	public void setSize(int w, int h)
	{
		viewWidth = w;
		viewHeight = h;
		// The strip is letterWidth wide against the right edge, inset by padding on each side.
		// With w=480 and density 1, left is 450 and right is 470.
		bounds = new RectF(w - padding - letterWidth, padding, w - padding, h - padding);
	}

	/**
	 * Shows the SideBar.
	 */
	public void show()
	{
		if (state == STATE_DISABLED)
		{
			// From hidden this starts the fade-in. While disappearing, it restarts the
			// full-opacity hold. While appearing or appeared, nothing changes.
			setState(STATE_APPEARING);
		}
		else if (state == STATE_DISAPPEARING)
		{
			setState(STATE_DISAPPEARING);
		}
	}

	/**
	 * Hides the sideBar.
	 */
	public void hide()
	{
		if (state == STATE_APPEARED)
		{
			setState(STATE_DISAPPEARING);
		}
	}

	/**
	 * Sets the {@link SectionIndexer} whose sections the letters are mapped to.
	 */
	public void setIndexer(SectionIndexer indexer)
	{
		// Any SectionIndexer other than a ContactsSectionIndexer raises ClassCastException.
		// Passing null clears the indexer but keeps the previous sectionLetters.
		this.indexer = (ContactsSectionIndexer) indexer;
		if (this.indexer != null)
		{
			// Arrays.asList returns a list view over the indexer's own section array.
			sectionLetters = Arrays.asList((String[]) this.indexer.getSections());
		}
	}

	/**
	 * Sets the state of the Indexer.
	 */
	private void setState(int state)
	{
		if (state < STATE_DISABLED || state > STATE_DISAPPEARING)
		{
			return;
		}

		this.state = state;

		switch (this.state)
		{
			case STATE_DISABLED:
				handler.removeMessages(0);
				break;
			case STATE_APPEARING:
				// APPEARING restarts from transparent and steps at once. DISAPPEARING holds full
				// opacity for 3000 ms before its first fade step.
				alpha = 0;
				scheduleStep(0);
				break;
			case STATE_APPEARED:
				handler.removeMessages(0);
				break;
			case STATE_DISAPPEARING:
				alpha = 1;
				scheduleStep(3000);
				break;
		}
	}

	/** Checks if the given position is within the SideIndex's bounds or not. */
	private boolean isInside(float x, float y)
	{
		// Only the left edge and the vertical extent are tested, so any x to the right of
		// bounds.left counts as inside.
		return (x >= bounds.left && y >= bounds.top && y <= bounds.top + bounds.height());
	}

	/**
	 * Returns the index of the array of indices (which is mapped to array of
	 * letters) for the touch at y.
	 */
	private int getIndexForY(float y)
	{
		if (letters == null || letters.length == 0)
		{
			return 0;
		}

		// Touches in the top or bottom padding clamp to the first or last letter. With top 10,
		// padding 10 and 20 px rows, y=65 gives (65-20)/20 = 2.25, which truncates to index 2,
		// "B".
		if (y < bounds.top + padding)
		{
			return 0;
		}
		else if (y >= bounds.top + bounds.height() - padding)
		{
			return letters.length - 1;
		}
		else
		{
			return (int) ((y - bounds.top - padding) / ((bounds.height() - 2 * padding) / letters.length));
		}
	}

	/**
	 * Schedules the next state-transition in the SideIndexer.
	 * 
	 * @param delay
	 *            delay (in ms) after which state-transition should take place.
	 */
	private void scheduleStep(long delay)
	{
		// Removing message 0 first keeps at most one step pending, so overlapping schedules don't
		// speed up the animation.
		handler.removeMessages(0);
		handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
	}
}
