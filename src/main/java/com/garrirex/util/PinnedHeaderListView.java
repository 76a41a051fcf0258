package com.garrirex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView that draws a section header pinned over the top of the list, plus an optional
 * SideIndexBar. The adapter must implement SectionAdapter.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * Adapter interface.  The list adapter must implement this interface.
     */
    public interface SectionAdapter {
        /**
         * Gets the header state.
         *
         * @param position the adapter position of the requested row.
         * @return 0 (hidden), 1 (visible) or 2 (fading).
         */
        int getHeaderState(int position);
        /**
         * Configures the pinned header view to match the first visible list
         * item.
         *
         * @param header pinned header view.
         * @param position position of the first visible list item.
         * @param alpha fading of the header view, between 0 and 255.
         */
        void configureHeader(View header, int position, int alpha);
    }
    private SectionAdapter sectionAdapter;

    private View headerView;
    private boolean headerDrawn;
    private int headerWidth;
    private int headerHeight;
    
    /**
     * Fast scroll bar. No initialisers: ListView's constructor sets these through
     * setFastScrollEnabled, and an initialiser would reset them after it.
     */
    private boolean fastScrollOn;
    private SideIndexBar fastScroller;
    private GestureDetector gestureDetector = null;
    
    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * super is never called, so the built-in fast scroller stays off and SideIndexBar is used
     * instead.
     */
    @Override
    public boolean isFastScrollEnabled() {
        return fastScrollOn;
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        this.fastScrollOn = enabled;
        if (fastScrollOn) {
            if (fastScroller == null) {
                fastScroller = new SideIndexBar(getContext(), this);
                fastScroller.setSize(getWidth(), getHeight());
            }
        } else if (fastScroller != null) {
            // Disabling discards the bar. A bar built later has no indexer until setSectionIndexer
            // is called again, and calling setSectionIndexer while disabled does nothing.
            fastScroller.hide();
            fastScroller = null;
        }
    }
    
    /**
     * The {@link SectionIndexer} used in the fast scroller.
     *
     * @param indexer A SectionIndexer instance providing indices and section names.
     */
    public final void setSectionIndexer(SectionIndexer indexer){
        if (fastScroller != null) fastScroller.setIndexer(indexer);
    }

    /**
     * Sets header view and requests a new layout.
     */
    public final void setHeaderView(View view) {
        headerView = view;

        if (headerView != null) {
            setFadingEdgeLength(0);
        }

        requestLayout();
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (fastScroller != null) {
            //  Draw Fast Scrollbar.
            fastScroller.draw(canvas);
        }
    }
    
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast throws if the adapter does not implement SectionAdapter.
        sectionAdapter = (SectionAdapter) adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // headerView is not added as a child. It is measured, laid out and drawn by hand here
            // and in dispatchDraw.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            // This runs after every layout so the header tracks the first visible position.
            updateHeader(getFirstVisiblePosition(), "onLayout");
        }
    }

    /** Updates the pinned header for the given position of the first
     * visible list item. */
    public final void updateHeader(int firstVisibleItem, String tag) {
        if (headerView != null) {
            // Only states 0, 1 and 2 are handled. Any other value leaves headerDrawn as it was.
            int state = sectionAdapter.getHeaderState(firstVisibleItem);
            AppLog.info("Alphabetical", "position=" + firstVisibleItem + " ,tag=" + tag + " ,state=" + state);
            switch (state) {
            case 0:
                // Header hidden
                headerDrawn = false;
                break;
            case 1:
                // Ensure the pinned header is aligned with the top of the list
    			sectionAdapter.configureHeader(headerView, firstVisibleItem, 255);
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerDrawn = true;
                break;
            case 2:
                // The pinned header is pushed up and faded by the first visible item
                View firstView = getChildAt(0);
                // With no first child, headerDrawn keeps its previous value.
                AppLog.info("Alphabetical", " (firstView=null)" + (null == firstView));
                if ( firstView != null) {
					int bottom = firstView.getBottom();
	                int itemHeight = firstView.getHeight();
	                // This local is the header's current laid-out height, and it shadows the
	                // field. The field, this.headerHeight, is the measured height used when laying
	                // out.
	                int headerHeight = headerView.getHeight();
	                AppLog.info("Alphabetical", "bottom=" + bottom + " ,itemHeight=" + itemHeight + " ,headerHeight=" + headerHeight);
	                final int y;
	                final int alpha;
	                if (bottom < headerHeight) {
	                    y = (bottom - headerHeight);
	                    // Example: a 40 px header over a first item whose bottom is at 30 gives y
	                    // = -10 and alpha = 255 * 30 / 40 = 191 in integer math.
	                    alpha = 255 * (headerHeight + y) / headerHeight;
	                } else {
	                    y = 0;
	                    alpha = 255;
	                }
	    			sectionAdapter.configureHeader(headerView, firstVisibleItem, alpha);
	                AppLog.info("Alphabetical", "mHeaderView.getTop()=" + headerView.getTop() + " ,y=" + y);
	                if (headerView.getTop() != y) {
	                    headerView.layout(0, y, headerWidth, y + this.headerHeight);
	                }
	                headerDrawn = true;
                }
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerDrawn) {
            // The header is drawn after the list children, so it covers them.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The side bar gets the first chance at each touch. When it consumes the event, the list
        // does not scroll.
        if (fastScroller != null && fastScroller.onTouchEvent(ev)) {
            return true;
        }
        
        if (gestureDetector == null) {
            // The detector is created on first touch and only observes events. A fling shows the
            // side bar, and the event still goes to ListView.
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
                	if (fastScroller != null) {
                		fastScroller.show();
                	}
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

            });
        }

        gestureDetector.onTouchEvent(ev);

        return super.onTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the side bar sized to the list.
        if (fastScroller != null) fastScroller.setSize(w, h);
    }
    
}
