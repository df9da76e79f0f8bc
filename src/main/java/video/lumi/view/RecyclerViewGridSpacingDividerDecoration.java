/*
 * Item decoration that splits a fixed spacing around the cells of a GridLayoutManager grid. Each
 * cell's side insets depend on its column; the first row gets spacing above and every later row
 * gets spacing below.
 */
package video.lumi.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the equal margins between grid items
 */
public class RecyclerViewGridSpacingDividerDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public RecyclerViewGridSpacingDividerDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The cast is unchecked, so the RecyclerView must use a GridLayoutManager.
        final int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        final int position = parent.getChildAdapterPosition(view); // item position

        final int column = position % spanCount; // item column
        if (column != 0) {
            // Integer division runs before the multiply; with spacing 30 and 3 columns, column 1
            // gets a left inset of 30 - 10 = 20 and column 2 gets 10.
            outRect.left = spacing - spacing / spanCount * column; // left margin
        }
        if (column != spanCount) {
            // With the same spacing 30 and 3 columns, columns 0, 1 and 2 get right insets of 10,
            // 20 and 30.
            outRect.right = (column + 1) * (spacing / spanCount);  // right margin
        }

        if (position < spanCount) { // top margin
            outRect.top = spacing;
        } else {
            outRect.bottom = spacing; // bottom margin
        }
    }
}
