package video.lumi.fragment.bricklist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.layout.LayoutUtils;
import video.lumi.view.RecyclerViewWithEmpty;

/**
 * Manages a RecyclerViewWithEmpty with loading, empty
 * and error states and a SwipeRefreshLayout.
 */
public abstract class RecyclingListFragment extends Fragment {
    /**
     * Recycling list view for implementations
     */
    protected RecyclerViewWithEmpty recyclerView;
    /**
     * Assigned in setupRefreshAndScroll, which runs from onActivityCreated. It is null before
     * that, so startRefreshing and stopRefreshing must not be called earlier.
     */
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * wasAtTop and scrollAnchor are captured by beginRefresh and read later by
     * restoreScrollPosition to decide whether to nudge the list.
     */
    private boolean wasAtTop = false;
    private View scrollAnchor;
    /**
     * Whether the list should scroll to the top after the next load.
     */
    private boolean scrollToTopOnLoad = false;
    private View errorView;
    private View loadingView;
    private View emptyView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerViewWithEmpty) view.findViewById(R.id.list);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Add loading and error views
        emptyView = view.findViewById(R.id.emptyview);
        recyclerView.setEmptyView(emptyView);
        errorView = view.findViewById(R.id.error_view);
        loadingView = view.findViewById(R.id.loading_view);

        Button retry = (Button) view.findViewById(R.id.retry);
        retry.setOnClickListener(this::onRetryClicked);
    }

    private void onRetryClicked(View ignored) {
        onRetry();
    }

    public void setLoadingMessage(String message) {
        TextView textView = (TextView) loadingView.findViewById(R.id.loading_text);
        if (textView != null) {
            textView.setText(message);
        }
    }

    /**
     * Override the empty view with a layout of your own.
     *
     * @param layoutId The layout id (from R.layout) to display for empty views.
     * @return The view that has been inflated and inserted into the RecyclerViewWithEmpty.
     */
    public View setEmptyViewLayout(int layoutId) {
        ViewGroup emptyViewParent = (ViewGroup) emptyView.getParent();
        // The slot is remembered so the replacement goes back in at the same position among its
        // siblings.
        int indexInParent = emptyViewParent.indexOfChild(emptyView);
        emptyViewParent.removeView(emptyView);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with attachToRoot false so it gets the parent's layout params; it is then added
        // by hand at the saved index.
        emptyView = inflater.inflate(layoutId, emptyViewParent, false);
        emptyViewParent.addView(emptyView, indexInParent);

        // From here on, setLoadingMessage and setLoading act on the loading view inside the new
        // layout. That layout must contain R.id.loading_view, or the next line throws.
        loadingView = emptyView.findViewById(R.id.loading_view);
        // The loading view of the inflated layout starts hidden.
        loadingView.setVisibility(View.GONE);

        recyclerView.setEmptyView(emptyView);
        return emptyView;
    }

    public void hideError() {
        errorView.setVisibility(View.GONE);
    }

    protected void startRefreshing() {
        swipeRefreshLayout.setRefreshing(true);
    }

    protected void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    protected void showError(String errorMessage) {
        TextView errorTextView = (TextView) errorView.findViewById(R.id.error_text_view);
        errorTextView.setText(errorMessage);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupRefreshAndScroll(getView());

        // A null state means a fresh creation. After recreation the list keeps its restored
        // position instead of jumping to the top.
        if (savedInstanceState == null) {
            // First refresh after creation should scroll to top
            scrollToTopOnLoad = true;
        }
        refresh();
    }

    public void onRetry() {
        hideError();

        // force list to scroll to top after load
        scrollToTopOnLoad = true;

        Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Analytics.Category.Timeline,
                Analytics.Action.ShowError, "retry loading").send();

        refresh();
    }

    public abstract void refresh();

    public void restoreScrollPosition() {
        // Runs from a posted runnable, so the fragment may already be detached by the time it
        // executes.
        if (getActivity() != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            View currentTopView = recyclerView.getChildAt(0);
            if (currentTopView != null) {
                // Layout manager gives us the top of the view including margins.
                // We are only aware of the margin, not if there is any padding.
                // The combination should be 0 when we are at the top.
                int layoutTop = layoutManager.getDecoratedTop(currentTopView);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                        currentTopView.getLayoutParams();
                // Removes the margin from the decorated top. For example, a decorated top of 16px
                // with a 16px top margin gives 0, meaning the view sits flush at the top.
                int recyclerTop = layoutTop - layoutParams.topMargin;
                // Check the anchor view is still the top view.
                boolean anchorHasMoved = scrollAnchor != null && scrollAnchor != currentTopView;
                // The top view is offset from the top
                boolean isOffset = recyclerTop != 0;
                // Nudges only if the list was at the top when the refresh began, the same view is
                // still first, and it is flush. On a 2x density screen, 90dp is 180px; the
                // negative dy scrolls toward the start.
                if (wasAtTop && (!anchorHasMoved && !isOffset)) {
                    // Smoothly scroll up by 90dp.
                    float scrollPixels = LayoutUtils.dpToPx(getActivity(), 90.0F);
                    recyclerView.smoothScrollBy(0, -((int) scrollPixels));
                }
            }
        }
    }

    protected void setupRefreshAndScroll(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.orange1,
                R.color.green1,
                R.color.blue1,
                R.color.red1);

        swipeRefreshLayout.setOnRefreshListener(this::onPullToRefresh);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is allowed only at the top, so a downward drag elsewhere scrolls
                // the list instead of triggering a refresh.
                swipeRefreshLayout.setEnabled(LayoutUtils.isAtTop(recyclerView));
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });
    }

    final void onPullToRefresh() {
        scrollToTopOnLoad = true;
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Analytics.Category.Timeline,
                Analytics.Action.PullToRefresh).send();
        refresh();
    }

    public void beginRefresh() {
        startRefreshing();
        if (LayoutUtils.isAtTop(recyclerView)) {
            wasAtTop = true;
            // Remember the current top view while refreshing.
            scrollAnchor = recyclerView.getChildAt(0);
        } else {
            wasAtTop = false;
            scrollAnchor = null;
        }
    }

    public void onLoadFinished() {
        if (getActivity() != null) {
            setLoading(false);
            // Posted so it runs after the pending layout pass, when the child views reflect the
            // new data.
            recyclerView.post(this::restoreScrollPosition);

            // The flag is cleared before posting, so a second onLoadFinished for the same request
            // does not scroll again.
            if (scrollToTopOnLoad) {
                scrollToTopOnLoad = false;
                // Only scroll to top once from each data load request
                recyclerView.post(this::scrollToTop);
            }
        }
    }

    final void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    public void onError(VolleyError error) {
        // Volley callbacks can arrive after the fragment has been detached. getString needs an
        // activity, so the error is dropped in that case.
        if (getActivity() != null) {
            setLoading(false);

            if (error instanceof AuthFailureError) {
                showError(getActivity().getString(R.string.brick_list_error_auth));
            } else if (error instanceof NoConnectionError) {
                showError(getActivity().getString(R.string.brick_list_error_no_connection));
            } else {
                showError(getActivity().getString(R.string.brick_list_error));
            }
            // After an error the next load keeps the current position, unless a retry or
            // pull-to-refresh sets the flag again.
            scrollToTopOnLoad = false;
        }
    }

    protected void setLoading(boolean loading) {
        // The visibility change is queued on the view, while the swipe indicator stops
        // immediately. Repeated calls still apply their visibility changes in order.
        loadingView.post(() -> setLoadingVisible(loading));
        // Stop the progress indicator on Swipe Refresh
        stopRefreshing();
    }

    final void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
