/*
 * RecyclerView that swaps visibility with a separate empty view. It registers its observer on
 * whichever adapter is set. On full changes, insertions and removals it re-checks the adapter's
 * item count: at zero items it shows the empty view and hides itself, and otherwise it does the
 * reverse.
 */
package video.lumi.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * This class used to show and hide empty view depending on whether a RecyclerView has items in it.
 * <p/>
 * To run, set both the RecyclerView and the empty view (as setEmptyView) in this RecyclerViewWithEmpty view.
 */

public class RecyclerViewWithEmpty extends RecyclerView {

    private View emptyView;

    /**
     * Kept as one instance so the same observer can be unregistered from the previous adapter when
     * a new one is set. Only callbacks that can change the item count are overridden.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }
    };

    public RecyclerViewWithEmpty(Context context) {
        super(context);
    }

    public RecyclerViewWithEmpty(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewWithEmpty(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    final void updateEmptyState() {
        // Does nothing until both an empty view and an adapter exist, so setAdapter and
        // setEmptyView can be called in either order; each calls this at its end.
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // Unregistering first keeps a replaced adapter from toggling this view's visibility
            // after it has been swapped out.
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }
}
