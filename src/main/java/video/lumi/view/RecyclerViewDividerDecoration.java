/*
 * Item decoration that paints a divider drawable under each child currently laid out, spanning the
 * list's width inside its horizontal padding. The drawable is the app's list_divider resource
 * unless a resource id is passed in.
 */
package video.lumi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import video.lumi.R;
import video.lumi.utils.Resources;

/**
 * Draw a horizontal line in between list rows using the supplied drawable as a divider.
 */
public class RecyclerViewDividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    /**
     * Default divider will be used
     */
    public RecyclerViewDividerDecoration(final Context context) {
        this(context, R.drawable.list_divider);
    }

    /**
     * Custom divider drawable will be used
     */
    public RecyclerViewDividerDecoration(final Context context, final int drawable) {
        // Loaded once here and reused for every row on each draw pass.
        mDivider = Resources.getDrawable(context, drawable);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // getDecoratedBottom includes the bottom insets that item decorations add to the
            // child, so the line starts below them.
            int top = layoutManager.getDecoratedBottom(child);
            // Each divider is as tall as the drawable's intrinsic height.
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
