/*
 * Lays out one list row by hand: a bold name line with optional label, data and detail lines, an
 * optional photo at the left, an optional call button and presence icon at the right, an optional
 * section header on top and optional dividers. onMeasure sums the measured line heights, keeps
 * them in fields and applies minimum heights. onLayout then places each child from those fields,
 * and dispatchDraw paints the header background and dividers, loaded during measure and layout,
 * beneath the children. Children are created lazily by the getter and setters and added with
 * addView.
 */
package com.garrirex.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.hooge.learn.language.ecdict.R;

public class ContactListItemView extends ViewGroup {
    private final Context context;

    /**
     * Line heights found by onMeasure and read back by onLayout, which places text only by the
     * last measure pass.
     */
    private int nameHeight;
    private int labelHeight;
    private int detailHeight;
    private int photoWidth;
    private int photoHeight;

    /**
     * Floor for the row's measured height, applied before the header's height is added.
     */
    private final int normalHeight;

    /**
     * Inset of the vertical divider from the top and bottom edges of the row area below the
     * header.
     */
    private final int dividerMargin;

    private final int paddingTop;
    private final int paddingBottom;
    private final int paddingLeft;
    private final int paddingRight;

    /**
     * The horizontal distance between the photo and the text columns.
     */
    private final int imageTextGap;

    /**
     * The horizontal distance between the label text and the data text.
     */
    private final int labelDataGap;

    private final int callButtonPadding;

    /**
     * The horizontal margin to the left of the presence icon.
     */
    private final int presenceIconMargin;
    

    /** Photo shown as a quick contact badge */
    private QuickContactBadge photoBadge;

    /** Plain photo view, used when {@link #photoBadge} is not set. */
    private ImageView photoView;

    private TextView nameView;

    private TextView labelView;

    private TextView dataView;

    private TextView detailView;

    private ImageView presenceIconView;
    
    /**
     * Intrinsic width of verticalDivider, read once when onLayout first loads the drawable.
     */
    private int verticalDividerWidth;

    private DontPressWithParentImageView callButtonView;

    private boolean bottomDividerEnabled;

    private Drawable bottomDivider;

    private int bottomDividerHeight;

    /**
     * Set by each onLayout from the call button's visibility and checked by dispatchDraw, so the
     * divider is painted only when it has been laid out.
     */
    private boolean verticalDividerDrawn;

    private Drawable verticalDivider;

    private TextView headerView;

    /**
     * Mirrors whether the header is shown; setHeaderText sets it, and onMeasure, onLayout and
     * dispatchDraw each branch on it.
     */
    private boolean headerVisible;

    private Drawable headerBackground;

    private int headerHeight;

    /**
     * Width the header text is measured to, while onLayout still lays the header out across the
     * whole row.
     */
    private final int headerTextWidth;

    /**
     * Creates a ListItemView and reads its dimensions from the resources.
     * @param context
     * @param attrs
     */
    public ContactListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        Resources resources = context.getResources();
        // Read all style values

        normalHeight = resources.getDimensionPixelOffset(R.dimen.normal_height);
        dividerMargin = resources.getDimensionPixelOffset(R.dimen.list_item_vertical_divider_margin);

        paddingTop = resources.getDimensionPixelOffset(R.dimen.list_item_padding_top);
        paddingBottom = resources.getDimensionPixelOffset(R.dimen.list_item_padding_bottom);
        paddingLeft = resources.getDimensionPixelOffset(R.dimen.list_item_padding_left);
        paddingRight = resources.getDimensionPixelOffset(R.dimen.list_item_padding_right);

        imageTextGap = resources.getDimensionPixelOffset(R.dimen.list_item_gap_between_image_and_text);

        labelDataGap = resources.getDimensionPixelOffset(R.dimen.list_item_gap_between_label_and_data);

        callButtonPadding = resources.getDimensionPixelOffset(R.dimen.list_item_call_button_padding);

        presenceIconMargin = resources.getDimensionPixelOffset(R.dimen.list_item_presence_icon_margin);

        headerTextWidth = resources.getDimensionPixelOffset(R.dimen.list_item_header_text_width);
    }

    /**
     * Ignores any layout parameters for child views and measures them unconstrained.
     * The resulting height is at least normalHeight.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize with a desired size of 0 takes the size of an EXACTLY spec, say 480 pixels,
        // but yields 0 for AT_MOST or UNSPECIFIED specs.
        int width = resolveSize(0, widthMeasureSpec);

        int height = 0;

        // Reset on each pass so that a hidden label, data or detail view adds nothing to the
        // height.
        nameHeight = 0;
        labelHeight = 0;
        detailHeight = 0;
        
        // Obtain sizes of children and determine overall height.

        // Text label height
        nameView.measure(0, 0);
        // nameView is used without a null check, so getNameView must have run before the first
        // measure pass.
        nameHeight = nameView.getMeasuredHeight();

        if (isVisible(labelView)) {
            labelView.measure(0, 0);
            labelHeight = labelView.getMeasuredHeight();
        }

        if (isVisible(dataView)) {
            dataView.measure(0, 0);
            // Label and data sit on one line, so that line takes the taller of the two.
            labelHeight = Math.max(labelHeight, dataView.getMeasuredHeight());
        }

        // Text detail height
        if (isVisible(detailView)) {
            detailView.measure(0, 0);
            detailHeight = detailView.getMeasuredHeight();
        }

        if (isVisible(callButtonView)) {
            // The call button and presence icon don't add to the height; they are measured so
            // onLayout can read their widths.
            callButtonView.measure(0, 0);
        }

        if (isVisible(presenceIconView)) {
            presenceIconView.measure(0, 0);
        }

        height = nameHeight + labelHeight + detailHeight;

        if (photoHeight == 0 && photoWidth == 0) {
            photoWidth = LayoutParams.WRAP_CONTENT;
            photoHeight = LayoutParams.WRAP_CONTENT;
        }

        // Making sure that the height is not too small.
        height = Math.max(height, photoHeight);
        // For example, name 30 and detail 20 pixels give 50, which a normalHeight of 64 raises to
        // 64 before any header is added.
        height = Math.max(height, normalHeight);

        if (headerVisible) {
            // The header background is loaded only here, and onLayout and dispatchDraw use it
            // unguarded, so a header turned on by setHeaderText must be measured before it is laid
            // out or drawn.
            if (headerBackground == null) {
                headerBackground = context.getResources().getDrawable(R.drawable.dark_header);
                headerHeight = headerBackground.getIntrinsicHeight();
            }

            headerView.measure(MeasureSpec.makeMeasureSpec(headerTextWidth,
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight,
                            MeasureSpec.EXACTLY));

            // The header adds its drawable's intrinsic height on top of the floored row height.
            height += headerBackground.getIntrinsicHeight();
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Performs vertical layout of the children.
     *
     * @param l {@inheritDoc}
     * @param t {@inheritDoc}
     * @param r {@inheritDoc}
     * @param b {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = b - t;
        final int width = r - l;

        // Determine the vertical bounds by laying out the header first.
        int topBound = 0;
        int bottomBound = height;
        int leftBound = 0;
        int rightBound = width;

        // Put the section header on top of the divider
        if (headerVisible) {
            // The background gets the header's band at the top; the header view itself is laid out
            // over it at full width.
            headerBackground.setBounds(0, topBound, width,
                    topBound + headerHeight);
            headerView.layout(0, 0, width, headerHeight);
            topBound += headerHeight;
        }

        // Text starts at the left padding and moves right past the photo and gap when a photo
        // exists.
        int currentLeft = leftBound + paddingLeft;

        // Place image view
        int photoTop;
        View photoView = photoBadge != null ? photoBadge : this.photoView;
        if (photoView != null) {
            // Centres the photo in the area below the header: with bounds 40 to 120 and a photo 48
            // high, photoTop is 40 + (80 - 48) / 2 = 56.
            photoTop = topBound + (bottomBound - topBound - photoHeight) / 2;
            photoView.layout(currentLeft, photoTop, currentLeft + photoWidth, photoTop + photoHeight);
            currentLeft += photoWidth + imageTextGap;
        }

        // Place the call button
        if (isVisible(callButtonView)) {
            // The call button is pinned to the right edge and spans the full height below the
            // header; rightBound then shrinks so later items stay left of it.
            int buttonWidth = callButtonView.getMeasuredWidth();
            int callLeft = rightBound - buttonWidth;
            callButtonView.layout(callLeft, topBound, callLeft + buttonWidth, bottomBound);
            rightBound = callLeft;
            verticalDividerDrawn = true;
            if (verticalDivider == null) {
                verticalDivider = context.getResources().getDrawable(R.drawable.divider_vertical_dark);
                verticalDividerWidth = verticalDivider.getIntrinsicWidth();
            }
            // The divider sits just left of the button, inset vertically by dividerMargin at both
            // ends.
            rightBound -= verticalDividerWidth;
            verticalDivider.setBounds(rightBound, topBound + dividerMargin, rightBound + verticalDividerWidth, bottomBound - dividerMargin);           
        } else {
            verticalDividerDrawn = false;
        }

        if (isVisible(presenceIconView)) {
            int imageWidth = presenceIconView.getMeasuredWidth();
            // The presence icon goes left of whatever is already on the right, separated by
            // presenceIconMargin.
            rightBound -= (imageWidth + presenceIconMargin);
            presenceIconView.layout(rightBound, topBound, rightBound + imageWidth, bottomBound);
        }

        if (bottomDividerEnabled) {
            if (bottomDivider == null) {
                bottomDivider = context.getResources().getDrawable(R.drawable.divider_horizontal_dark);
                bottomDividerHeight = bottomDivider.getIntrinsicHeight();
            }
            // The bottom divider runs across the full row width, flush with the bottom edge, using
            // the still unpadded bounds.
            bottomDivider.setBounds(leftBound, bottomBound - bottomDividerHeight, width,
                    bottomBound);
        }

        // Padding is applied only after the right-hand items and dividers are placed, so those
        // reach the edges while the text keeps clear of them.
        rightBound -= paddingRight;

        topBound += paddingTop;
        bottomBound -= paddingBottom;
        
        final int totalTextHeight = nameHeight + labelHeight + detailHeight;
        
        // Centres the text block: with a row 100 high, no header, top and bottom padding of 5 and
        // lines totalling 40, the block starts at (95 + 5 - 40) / 2 = 30 and ends at 70.
        final int textTopBound = (bottomBound + topBound - totalTextHeight) / 2;

        // Text lines, centered vertically
        {
            final int nameViewLineheight = nameHeight;
            nameView.layout(currentLeft, textTopBound, rightBound,
                    textTopBound + nameViewLineheight);
            
            int currentRight = rightBound;

            int dataLeft = currentLeft;
            
            if (isVisible(labelView)) {
                int labelLineHeight = labelHeight;
                // The label keeps its measured width, and the data starts labelDataGap to its
                // right, or at the text's left edge when the label is hidden.
                int labelRight = currentLeft + labelView.getMeasuredWidth();
                labelView.layout(currentLeft, textTopBound + nameViewLineheight, labelRight,
                        textTopBound + nameViewLineheight + labelLineHeight);
                dataLeft = labelRight + labelDataGap;
            }

            if (isVisible(dataView)) {
                // Data reuses labelHeight because it shares the label's line.
                int dataLineHeight = labelHeight;
                dataView.layout(dataLeft, textTopBound + nameViewLineheight, currentRight,
                        textTopBound + nameViewLineheight + dataLineHeight);
            }

            if (isVisible(detailView)) {
                final int detailViewLinehight = detailHeight;
                // Detail goes under the name and label lines; when label and data are both hidden,
                // labelHeight is 0, so it follows the name directly.
                detailView.layout(currentLeft, textTopBound + nameViewLineheight + labelHeight, currentRight,
                        textTopBound + nameViewLineheight + labelHeight + detailViewLinehight);
            }
        }
    }


    private static boolean isVisible(View view) {
        // An absent child counts as hidden, which lets optional views stay null.
        return view != null && view.getVisibility() == VISIBLE;
    }

    /**
     * Draws the header background and the separator bars.
     *
     * @param canvas The canvas on which the background is drawn.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // Background and dividers are painted before super.dispatchDraw so the children draw on
        // top of them.
        if (headerVisible) {
            headerBackground.draw(canvas);
        }

        if (bottomDividerEnabled) {
            bottomDivider.draw(canvas);
        }

        if (verticalDividerDrawn) {
            verticalDivider.draw(canvas);
        }

        super.dispatchDraw(canvas);
    }

    /**
     * Whether the bottom divider should be drawn.
     */
    public final void setBottomDividerEnabled(boolean flag) {
        this.bottomDividerEnabled = flag;
        // onLayout loads the divider and sets its bounds, so it must run before the next draw.
        requestLayout();
    }

    /**
     * Sets section header or makes it invisible if the title is null or empty.
     */
    public final void setHeaderText(String title) {
        // Null and empty titles both hide the header; a non-empty one creates the header view the
        // first time and reuses it afterwards.
        if (!TextUtils.isEmpty(title)) {
            if (headerView == null) {
                headerView = new TextView(context);
                headerView.setTypeface(headerView.getTypeface(), Typeface.BOLD);
                headerView.setTextColor(context.getResources().getColor(R.color.dim_foreground_dark));
                headerView.setTextSize(14);
                headerView.setGravity(Gravity.CENTER);
                addView(headerView);
            }
            headerView.setText(title);
            headerView.setVisibility(View.VISIBLE);
            headerVisible = true;
        } else {
            if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }
            headerVisible = false;
        }
    }
    
    public final TextView getNameView() {
        if (nameView == null) {
            nameView = new TextView(context);
            nameView.setSingleLine(true);
            nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
            nameView.setEllipsize(TruncateAt.MARQUEE);
            // The text appearance is applied before the explicit color and size, so those two take
            // precedence over the ones it brings.
            nameView.setTextAppearance(context, android.R.style.TextAppearance_Large);
            nameView.setTextColor(context.getResources().getColor(R.color.white));
            nameView.setGravity(Gravity.CENTER_VERTICAL);
            nameView.setTextSize(18);
            nameView.setId(R.id.stared_word);
            addView(nameView);
        }
        return nameView;
    }

    public final void hideCallButton() {
        if (callButtonView != null) {
            callButtonView.setVisibility(View.GONE);
        }
    }

    public final void updateLabelView() {
        CharSequence data = null;
        
        if (TextUtils.isEmpty(data)) {
            if (labelView != null) {
                labelView.setVisibility(View.GONE);
            }
        } else {
            if (labelView == null) {
                labelView = new TextView(context);
                labelView.setSingleLine(true);
                labelView.setEllipsize(TruncateAt.MARQUEE);
                labelView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
                addView(labelView);
            }

            labelView.setText(data);
            labelView.setVisibility(View.VISIBLE);
        }
    }

    public final void updateDetailView() {
        CharSequence data = null;
        
        if (TextUtils.isEmpty(data)) {
            if (detailView != null) {
                detailView.setVisibility(View.GONE);
            }
        } else {
            if (detailView == null) {
                detailView = new TextView(context);
                detailView.setSingleLine(true);
                detailView.setEllipsize(TruncateAt.MARQUEE);
                detailView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                detailView.setTypeface(detailView.getTypeface(), Typeface.BOLD);
                addView(detailView);
            }

            detailView.setText(data);
            detailView.setVisibility(View.VISIBLE);
        }
    }

    public final void hidePresenceIcon() {
        if (presenceIconView != null) {
            presenceIconView.setVisibility(View.GONE);
        }
    }
}
