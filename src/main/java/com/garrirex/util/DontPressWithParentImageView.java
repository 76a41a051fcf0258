/*
 * Ignores only a press while its parent is pressed. Releases always pass through, and the view can
 * still be pressed by itself.
 */
package com.garrirex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that is not shown pressed when only its parent is pressed.
 */
public class DontPressWithParentImageView extends ImageView {

	public DontPressWithParentImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
