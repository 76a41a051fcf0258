// Stand-in for SlidingMenu (slidingmenu library): holds the activity's content with a left menu and a right secondary menu over it, shown and hidden without animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int LEFT_RIGHT = 2;

	private final FrameLayout menu, secondaryMenu;
	/**
	 * Stored and never read here; the real SlidingMenu uses them to draw the shadow and fade and
	 * to handle swipes.
	 */
	private int mode, touchModeAbove, shadowWidth, behindOffset;
	private Drawable shadowDrawable;
	private float fadeDegree;

	public SlidingMenu(Context context) {
		super(context);
		menu = addMenuFrame(Gravity.LEFT);
		secondaryMenu = addMenuFrame(Gravity.RIGHT);
	}

	private FrameLayout addMenuFrame(int gravity) {
		FrameLayout frame = new FrameLayout(getContext());
		frame.setClickable(true);
		frame.setVisibility(View.GONE);
		addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
		return frame;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
	}

	public void setShadowDrawable(Drawable drawable) {
		shadowDrawable = drawable;
	}

	/** Each menu is as wide as this view less the offset. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		((LayoutParams) menu.getLayoutParams()).rightMargin = offset;
		((LayoutParams) secondaryMenu.getLayoutParams()).leftMargin = offset;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/** Moves the activity's content (SLIDING_CONTENT) or the decor's content into this view and puts this view in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = slideStyle == SLIDING_CONTENT ? (ViewGroup) activity.findViewById(android.R.id.content)
				: (ViewGroup) activity.getWindow().getDecorView();
		// Content goes to the indices before the two menu frames, so a shown menu covers it; the
		// real library slides the content aside instead.
		for (int i = 0; parent.getChildCount() > 0; i++) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			addView(child, i);
		}
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		menu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, menu);
	}

	public void setSecondaryMenu(View view) {
		secondaryMenu.removeAllViews();
		secondaryMenu.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * animate is ignored; the real showMenu(true) slides.
	 */
	public void showMenu(boolean animate) {
		secondaryMenu.setVisibility(View.GONE);
		menu.setVisibility(View.VISIBLE);
	}

	public void showSecondaryMenu() {
		menu.setVisibility(View.GONE);
		secondaryMenu.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		menu.setVisibility(View.GONE);
		secondaryMenu.setVisibility(View.GONE);
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == View.VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return secondaryMenu.getVisibility() == View.VISIBLE;
	}
}
