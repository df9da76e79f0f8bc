/*
 * Places children left to right, wrapping to a new row when the next child would cross the
 * available width, with a cap of maxLines rows. onMeasure works out each child's position into its
 * LayoutParams x and y and computes the layout's own size. onLayout then places children at those
 * positions and hides the ones measuring left unplaced. The first child marked fixed has its width
 * reserved out of the flow width, and fixed children are placed even past maxLines. When anything
 * gets hidden, the overfull listener is called once and then cleared.
 */
package video.lumi.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import video.lumi.R;

public class FlowLayout extends ViewGroup {

    public interface OverfullListener { void onOverfull(); }

    private int horizontalSpacing;
    private int verticalSpacing;
    /**
     * Defaults to Integer.MAX_VALUE, i.e. no row limit.
     */
    private int maxLines;
    private OverfullListener overfullListener;
    private int fixedWidth = 0;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        try {
            // Indices 0 to 2 follow the attribute order of the FlowLayout styleable.
            horizontalSpacing = a.getDimensionPixelSize(0, 0);
            verticalSpacing = a.getDimensionPixelSize(1, 0);
            maxLines = a.getInteger(2, Integer.MAX_VALUE);
        } finally {
            a.recycle();
        }
    }

    public void setOverfullListener(OverfullListener listener) {
        overfullListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the right padding is subtracted: xpos starts at the left padding, so comparing xpos
        // plus child width against this value already accounts for it.
        int flowMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();

        View fixedChild = findFixedChild();
        if (fixedChild != null) {
            measureChild(fixedChild, widthMeasureSpec, heightMeasureSpec);
            fixedWidth = fixedChild.getMeasuredWidth();

            // Example: spec width 400, no right padding, fixed child 80 wide, spacing 8, leaves
            // 312 for flowing children.
            flowMaxWidth -= fixedWidth + horizontalSpacing;
        }

        // With an UNSPECIFIED width there is no bound to wrap against, so all children stay on the
        // first row.
        boolean allowOverfill = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

        int width = 0;
        int height = 0;
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        int rowHeight = 0;
        int line = 1;
        boolean newLine = false;
        boolean fakeNewLine = false;
        int childSpacing = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Reset so that a child which does not get placed keeps (0, 0), which onLayout reads
            // as "did not fit".
            lp.x = 0;
            lp.y = 0;
            childSpacing = horizontalSpacing;
            if (lp.horizontalSpacing >= 0) {
                childSpacing = lp.horizontalSpacing;
            }

            // Wraps when the previously placed child asked for a new line or this child would
            // cross flowMaxWidth; e.g. xpos 250 plus width 60 gives 310 > 300, so it wraps.
            if (allowOverfill && (newLine || xpos + child.getMeasuredWidth() > flowMaxWidth)) {
                fakeNewLine = true;
                line++;
                // Past maxLines the row count still rises, but ypos and xpos stay put, so rows
                // beyond the cap add no height.
                if (line <= maxLines) {
                    ypos += rowHeight + verticalSpacing;
                    // Subtracting childSpacing drops the trailing gap after the row's last child.
                    width = Math.max(width, xpos - childSpacing);
                    xpos = getPaddingLeft();
                    rowHeight = 0;
                }
            } else {
                fakeNewLine = false;
            }

            if (lp.fixed || line <= maxLines) {
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                lp.x = xpos;
                lp.y = ypos;
                xpos += child.getMeasuredWidth() + childSpacing;
                // A child with newLine set forces the next child onto a new row.
                newLine = lp.newLine;
            }
        }

        // Skipped when the last child processed started a new row.
        if (!fakeNewLine) {
            width = Math.max(width, xpos - childSpacing);
        }
        width += getPaddingRight();

        // Top of the last row plus its tallest child plus the bottom padding.
        height = ypos + rowHeight + getPaddingBottom();

        // resolveSize clamps each size to the spec for EXACTLY and AT_MOST modes.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Returns the first fixed child only; onMeasure reserves just its width.
     */
    private View findFixedChild() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.fixed) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = 0;
        boolean hidden = false;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // INVISIBLE children are skipped entirely and keep their previous bounds.
            if (child.getVisibility() != INVISIBLE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Children that measuring left at (0, 0) did not fit within maxLines and are set
                // GONE. GONE children are examined too, so one hidden here is shown again once a
                // later measure places it.
                if (lp.x <= 0 && lp.y <= 0 && i != 0) {
                    // Only children after the first reach this: with zero padding the first child
                    // is legitimately placed at (0, 0), so it is never hidden.
                    child.setVisibility(GONE);
                    hidden = true;
                } else {
                    int right_ = lp.x + child.getMeasuredWidth();
                    int bottom_ = lp.y + child.getMeasuredHeight();

                    width = Math.max(width, right_);

                    child.layout(lp.x, lp.y, right_, bottom_);
                    child.setVisibility(VISIBLE);
                }
            }
        }

        // The listener is cleared before it is called, so it fires once per registration, even if
        // the callback causes another layout.
        if (hidden && overfullListener != null) {
            OverfullListener listener = overfullListener;
            setOverfullListener(null);
            listener.onOverfull();
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attr) {
        return createLayoutParams(attr);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return createLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type are converted through
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof FlowLayout.LayoutParams;
    }

    protected LayoutParams createDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public LayoutParams createLayoutParams(AttributeSet attr) {
        return new LayoutParams(getContext(), attr);
    }

    protected LayoutParams createLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are carried over; the flow fields keep their Java defaults.
        return new LayoutParams(p.width, p.height);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * A value of 0 or more replaces the layout's spacing after this child. XML params default
         * it to -1, meaning the layout's spacing is used, while the (width, height) constructor
         * leaves it at 0.
         */
        public int horizontalSpacing;
        public boolean newLine;

        @SuppressWarnings("CanBeFinal")
        public boolean fixed;

        /**
         * Written by onMeasure; (0, 0) marks a child that was not placed.
         */
        int x;
        int y;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attr) {
            super(context, attr);
            TypedArray a = context.obtainStyledAttributes(attr, R.styleable.FlowLayout_LayoutParams);
            try {
                horizontalSpacing = a.getDimensionPixelSize(1, -1);
                newLine = a.getBoolean(0, false);
                fixed = a.getBoolean(2, false);
            } finally {
                a.recycle();
            }
        }
    }

}
