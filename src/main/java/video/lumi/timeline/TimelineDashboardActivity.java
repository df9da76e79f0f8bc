/*
 * Runs the timeline-management screen, swapping one content container between a dashboard fragment
 * and a search fragment that share a single InterestController created in onCreate. Search view
 * events drive the swap: gaining focus or an onChanged notification moves to SEARCH, and closing
 * the search view returns to DASHBOARD. Back presses in SEARCH clear and collapse the search view
 * instead of leaving. Every query change or submit starts a controller search and fades in an
 * overlay view, which the next load, refresh or search result or error hides again. The nested
 * classes serve the fragments: a grid span lookup and a listener base that tracks followed
 * interests and sends follow analytics.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.LumiActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.data.Interest;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.layout.LayoutUtils;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

public class TimelineDashboardActivity extends LumiActivity {

    /**
     * Both fragments are created once in onCreate and reused by every replace, so their state
     * survives switching between dashboard and search.
     */
    private TimelineDashboardFragment dashboardFragment;
    private TimelineSearchFragment searchFragment;
    InterestController interestController;
    SearchView mSearchView;
    private View overlayView;
    /**
     * Stays null until the first showDashboard commits, and changes only after a transaction has
     * run.
     */
    private State currentState;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, TimelineDashboardActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_dashboard);
        overlayView = Views.findViewInActivity(this, R.id.overlay_view);
        Toolbar toolbar = Views.findViewInActivity(this, R.id.toolbar);
        toolbar.setTitle(R.string.title_timeline_management);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        // Must exist before initSearch, which registers a listener on it, and before the fragments
        // receive it.
        interestController = new InterestController(getApi());
        initSearch();

        // The fragments take the controller through a setter rather than arguments, so it has to
        // be set here, before showDashboard attaches them and their lifecycle methods use it.
        dashboardFragment = new TimelineDashboardFragment();
        dashboardFragment.setInterestController(interestController);
        searchFragment = new TimelineSearchFragment();
        searchFragment.setInterestController(interestController);

        // The first dashboard appears without the fade animation.
        showDashboard(false);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the dashboard fragment, which forwards them to its adapter; the search
        // fragment does not receive them here.
        dashboardFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // In SEARCH, back clears the query without submitting it and collapses the search view
        // instead of finishing the activity.
        if (currentState == State.SEARCH) {
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    private void initSearch() {
        mSearchView = Views.findViewInActivity(this, R.id.search_view);
        // The Done action and the no-extract and no-fullscreen flags keep editing inline in the
        // toolbar, even in landscape.
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN);
        mSearchView.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Integer.MAX_VALUE removes the width cap so the expanded search view can fill the
        // toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        mSearchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);
        mSearchView.setOnCloseListener(this::onSearchClosed);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit and each text change both start a controller search and show the
                // overlay; returning true marks the event as handled.
                interestController.search(query);
                showOverlay();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                interestController.search(newText);
                showOverlay();
                return true;
            }
        });

        interestController.addListener(new InterestController.Listener() {

            @Override
            public void onChanged() {
                // Expands the search view and refreshes interests, and keeps the overlay visible
                // until one of the result or error callbacks below hides it.
                showSearch(true);
                mSearchView.setIconified(false);
                interestController.refreshInterests();
                showOverlay();
            }

            @Override
            public void onInterestsLoaded(List<Interest> interests) {
                // Every result and error callback hides the overlay, so whichever request finishes
                // first removes it.
                hideOverlay();
            }

            @Override
            public void onLoadError(VolleyError volleyError) {
                hideOverlay();
            }

            @Override
            public void onRefreshed(List<Interest> interests) {
                hideOverlay();
            }

            @Override
            public void onRefreshError(VolleyError volleyError) {
                hideOverlay();
            }

            @Override
            public void onSearchResults(String query, List<Interest> interests) {
                hideOverlay();
            }

            @Override
            public void onSearchError(String query, VolleyError volleyError) {
                hideOverlay();
            }
        });
    }

    final void onSearchFocusChanged(View v, boolean hasFocus) {
        // Reacts only to focus being gained while not already in SEARCH; losing focus is ignored.
        if (hasFocus && currentState != State.SEARCH) {
            showSearch(true);
            interestController.refreshInterests();
            showOverlay();
        }
    }

    /**
     * Returning false lets the SearchView also run its default close handling.
     */
    final boolean onSearchClosed() {
        if (currentState != State.DASHBOARD) {
            showDashboard(true);
        }
        return false;
    }

    final void showOverlay() {
        // Skipping an already visible overlay keeps each keystroke from restarting the fade. Alpha
        // is zeroed first, and the start action makes the view visible only as the 100 ms fade
        // begins.
        if (overlayView.getVisibility() != View.VISIBLE) {
            overlayView.setAlpha(0);
            overlayView.animate().alpha(1).setDuration(100).withStartAction(
                    this::showOverlayView).start();
        }
    }

    final void showOverlayView() {
        overlayView.setVisibility(View.VISIBLE);
    }

    final void hideOverlay() {
        // Hides at once without animation; because visibility becomes GONE, the next showOverlay
        // fades in again from zero.
        overlayView.setVisibility(View.GONE);
    }

    private void showDashboard(boolean animated) {
        // Does nothing when LayoutUtils reports the activity unusable. commitNow runs
        // synchronously, so the fragment is in place before currentState changes.
        if (LayoutUtils.isActivityUsable(this)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            transaction.replace(R.id.content_container, dashboardFragment);
            transaction.commitNow();
            currentState = State.DASHBOARD;
        }
    }

    final void showSearch(boolean animated) {
        // Same steps as showDashboard, but installs the search fragment and sets SEARCH.
        if (LayoutUtils.isActivityUsable(this)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            transaction.replace(R.id.content_container, searchFragment);
            transaction.commitNow();
            currentState = State.SEARCH;
        }
    }

    enum State {
        DASHBOARD, SEARCH
    }

    // Lets the listed item view types span the whole grid row
    static class FullWidthSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private final GridLayoutManager layoutManager;
        private final SimpleRecyclingAdapter adapter;

        FullWidthSpanSizeLookup(GridLayoutManager layoutManager, SimpleRecyclingAdapter adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        /**
         * A fixed set of adapter view types that take a whole row. The set must change whenever
         * the adapter's type numbers change.
         */
        private static final Set<Integer> itemTypesFullWidth = new HashSet<>(Arrays.asList(
                3, 6, 7));

        @Override
        public int getSpanSize(int position) {
            int type = adapter.getItemViewType(position);
            return itemTypesFullWidth.contains(type) ? layoutManager.getSpanCount() : 1;
        }
    }

    /**
     * A base listener that keeps selectedInterests as a local mirror of the followed interests,
     * adding and removing entries as follow callbacks arrive. It keeps the context to show error
     * toasts.
     */
    abstract static class InterestListListener extends InterestController.Listener {

        protected Set<Interest> selectedInterests = new HashSet<>();

        protected final InterestController interestController;
        protected Context context;

        InterestListListener(Context context, InterestController interestController) {
            this.interestController = interestController;
            this.context = context;
        }

        @Override
        public void onInterestsLoaded(List<Interest> followedInterests) {
            // The set is replaced with a copy of the loaded list, not merged with it.
            selectedInterests = new HashSet<>(followedInterests);
        }

        @Override
        public void onLoadError(VolleyError volleyError) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSiteFollowChanged(Site site, boolean followed) {
            // Each follow or unfollow sends one analytics event labelled with the site's display
            // name and a value of 1.
            Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
            if (followed) {
                selectedInterests.add(site);
                Analytics.event(tracker, Analytics.Category.Site,
                        Analytics.Action.AddSite, site.getDisplayName(), 1L).send();
            } else {
                selectedInterests.remove(site);
                Analytics.event(tracker, Analytics.Category.Site,
                        Analytics.Action.RemoveSite, site.getDisplayName(), 1L).send();
            }
        }

        @Override
        public void onSiteFollowError(Site site, boolean followed, VolleyError volleyError) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
            // Undoes the requested change: a failed follow (followed true) removes the site, and a
            // failed unfollow adds it back.
            if (followed) {
                selectedInterests.remove(site);
            } else {
                selectedInterests.add(site);
            }
        }

        @Override
        public void onTopicFollowChanged(Topic topic, boolean followed) {
            Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
            if (followed) {
                selectedInterests.add(topic);
                Analytics.event(tracker, Analytics.Category.AddTopics,
                        Analytics.Action.AddTopic, topic.getDisplayName(), 1L).send();
            } else {
                selectedInterests.remove(topic);
                Analytics.event(tracker, Analytics.Category.AddTopics,
                        Analytics.Action.RemoveTopic, topic.getDisplayName(), 1L).send();
            }
        }

        @Override
        public void onTopicFollowError(Topic topic, boolean followed, VolleyError volleyError) {
            // Uses the same reversal as for sites, but shows the toast after reverting.
            if (followed) {
                selectedInterests.remove(topic);
            } else {
                selectedInterests.add(topic);
            }
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }
}
