/*
 * Measures a SlidingDrawer to the size of its handle plus its content plus the top offset along
 * the sliding axis, and to the larger of the two across it. The constructor reads the orientation
 * and top offset from the XML attributes once. onMeasure then gives the content only the space
 * left after the handle and offset.
 */
package com.garrirex.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer that measures itself to wrap its handle and content,
 * taking the orientation and top offset attributes into account.
 */
public class WrapSlidingDrawer extends SlidingDrawer {
	private boolean vertical;
	private int topOffset;
	
	public WrapSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Orientation is read straight from the android namespace of the attribute set, defaulting
		// to vertical when the attribute is absent.
		int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", SlidingDrawer.ORIENTATION_VERTICAL);
		// topOffset is a dimension, which an int lookup never returns.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.topOffset});
		// getDimension returns pixels as a float, truncated here; a missing attribute gives 0.
		topOffset = (int) a.getDimension(0, 0);
		a.recycle();
		
		vertical = (orientation == SlidingDrawer.ORIENTATION_VERTICAL);
	}

	public WrapSlidingDrawer(Context context, AttributeSet attrs) {
		// SlidingDrawer's own two-argument constructor passes a defStyle of 0 the same way.
		this(context, attrs, 0);
	}
	
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    	int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
	
    	int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    	int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

    	int width = 0;
    	int height =0;
        View handle = getHandle();
        View content = getContent();
        
    	measureChild(handle, widthMeasureSpec, heightMeasureSpec);
    	
    	if (vertical)
    	{
	    	// Example: an AT_MOST 800 height spec, a 60-pixel handle and a top offset of 20 leave
	    	// the content an AT_MOST 720 spec; content measuring 500 then makes the drawer 60 + 20
	    	// + 500 = 580 high.
	    	int contentHeightSpec = MeasureSpec.makeMeasureSpec(heightSpecSize - handle.getMeasuredHeight() - topOffset, heightSpecMode);
	    	content.measure(widthMeasureSpec, contentHeightSpec);
	    
	    	height = handle.getMeasuredHeight()+ topOffset + content.getMeasuredHeight();
	    	width = content.getMeasuredWidth();
	    	if (handle.getMeasuredWidth() > width) {
	    		width = handle.getMeasuredWidth();
	    	}
    	}
    	else {
    		int contentWidthSpec = MeasureSpec.makeMeasureSpec(widthSpecSize - handle.getMeasuredWidth() - topOffset, widthSpecMode);
    		content.measure(contentWidthSpec, heightMeasureSpec);
    	
    		width = topOffset + handle.getMeasuredWidth() + content.getMeasuredWidth();
    		height =content.getMeasuredHeight();
    		
    		if (handle.getMeasuredHeight() > height)
    			height = handle.getMeasuredHeight();
    	}
    	
    					
    	// The sizes are set without resolveSize, so the parent's spec does not clamp them.
    	setMeasuredDimension(width, height);
	}

	
    
}
