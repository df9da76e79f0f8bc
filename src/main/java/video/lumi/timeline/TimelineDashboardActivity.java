package video.lumi.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.android.volley.VolleyError;

import java.util.List;

import video.lumi.R;
import video.lumi.activity.LumiActivity;
import video.lumi.api.data.Interest;
import video.lumi.layout.LayoutUtils;
import video.lumi.utils.Views;

/**
 * Hosts one shared InterestController and swaps the dashboard and search fragments in a single
 * container. currentState records which fragment was last committed, and stays null until the
 * first commit succeeds.
 */
public class TimelineDashboardActivity extends LumiActivity {

    private TimelineDashboardFragment dashboardFragment;
    private TimelineSearchFragment searchFragment;
    InterestController interestController;
    SearchView mSearchView;
    private View overlayView;
    private TimelineDashboardActivity$State currentState;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, TimelineDashboardActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_dashboard);
        overlayView = Views.findView(this, R.id.overlay_view);
        Toolbar toolbar = (Toolbar) Views.findView(this, R.id.toolbar);
        toolbar.setTitle(R.string.title_timeline_management);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        // The same controller is handed to both fragments, so they share one controller and its
        // listeners.
        interestController = new InterestController(getApi());
        initSearch();

        dashboardFragment = new TimelineDashboardFragment();
        dashboardFragment.setInterestController(interestController);
        searchFragment = new TimelineSearchFragment();
        searchFragment.setInterestController(interestController);

        // The first show is not animated.
        showDashboard(false);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the dashboard fragment only through this call, even while the search
        // fragment is showing.
        dashboardFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // In search, back clears the query and collapses the search view instead of finishing the
        // activity.
        if (currentState == TimelineDashboardActivity$State.SEARCH) {
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    private void initSearch() {
        mSearchView = (SearchView) Views.findView(this, R.id.search_view);
        // The DONE action with no extract or fullscreen editor keeps the list visible behind the
        // keyboard in landscape.
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN);
        mSearchView.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Without this the search view keeps its default maximum width rather than stretching
        // across the toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        mSearchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);
        mSearchView.setOnCloseListener(this::onSearchClosed);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Every submit and every keystroke runs a search and shows the overlay. Any result
                // or error callback below hides it again.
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

        interestController.addListener(new InterestController$Listener() {

            @Override
            public void onChanged() {
                // A controller change moves to search, expands the view and refreshes, with the
                // overlay shown until the refresh reports back.
                showSearch(true);
                mSearchView.setIconified(false);
                interestController.refreshInterests();
                showOverlay();
            }

            @Override
            public void onInterestsLoaded(List<Interest> interests) {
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
        // Acts only on entering search. Regaining focus while already in search does nothing.
        if (hasFocus && currentState != TimelineDashboardActivity$State.SEARCH) {
            showSearch(true);
            interestController.refreshInterests();
            showOverlay();
        }
    }

    final boolean onSearchClosed() {
        if (currentState != TimelineDashboardActivity$State.DASHBOARD) {
            showDashboard(true);
        }
        // Returning false leaves SearchView's default close handling in place, which clears the
        // text and collapses the view.
        return false;
    }

    final void showOverlay() {
        // Skips the fade when the overlay is already visible, so repeated keystrokes don't restart
        // it from alpha 0.
        if (overlayView.getVisibility() != View.VISIBLE) {
            overlayView.setAlpha(0);
            // Visibility is set in the start action, so the overlay appears only when the 100 ms
            // fade from 0 to 1 actually begins.
            overlayView.animate().alpha(1).setDuration(100).withStartAction(
                    this::showOverlayView).start();
        }
    }

    final void showOverlayView() {
        overlayView.setVisibility(View.VISIBLE);
    }

    final void hideOverlay() {
        // Hides at once, with no fade out.
        overlayView.setVisibility(View.GONE);
    }

    private void showDashboard(boolean animated) {
        // Nothing is committed while the activity isn't usable, and currentState is then left as
        // it was.
        if (LayoutUtils.isActivityUsable(this)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            transaction.b(R.id.content_container, dashboardFragment);
            // commitNow applies synchronously, so the state set next matches what is on screen.
            transaction.commitNow();
            currentState = TimelineDashboardActivity$State.DASHBOARD;
        }
    }

    final void showSearch(boolean animated) {
        if (LayoutUtils.isActivityUsable(this)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            transaction.b(R.id.content_container, searchFragment);
            transaction.commitNow();
            currentState = TimelineDashboardActivity$State.SEARCH;
        }
    }
}
