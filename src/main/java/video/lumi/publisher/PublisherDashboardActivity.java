/*
 * Hosts the publisher dashboard by swapping one container between a followed-sites fragment and a
 * search fragment, both wired to the same PublisherController. The search view drives the swap:
 * focusing it shows search, and closing it or pressing back returns to the dashboard only while at
 * least one site is followed. Each query fades in an overlay, and the controller listener hides it
 * again when results or an error arrive. followedSiteCount comes from the controller's load and
 * subscription callbacks, and a load that reports zero sites jumps straight to search with the
 * field opened.
 */
package video.lumi.publisher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.android.volley.VolleyError;

import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.BurgerHelper;
import video.lumi.activity.DrawerHelper;
import video.lumi.activity.LumiActivity;
import video.lumi.api.data.Site;
import video.lumi.layout.LayoutUtils;
import video.lumi.utils.Views;

public class PublisherDashboardActivity extends LumiActivity {

    private enum State {
        DASHBOARD, SEARCH
    }

    /**
     * Set on each load, then moved by one per subscription change. Back and close leave search
     * only while it is above zero, so they don't return to an empty dashboard.
     */
    int followedSiteCount;

    private PublisherController controller;
    private PublisherDashboardFragment dashboardFragment;
    private SearchPublisherFragment searchFragment;
    private DrawerHelper drawerHelper;
    private Toolbar mToolbar;
    private BurgerHelper burgerHelper;
    private PublisherDashboardActivity.DashboardControllerListener controllerListener;
    private View overlayView;
    SearchView mSearchView;
    /**
     * Changed only after a commitNow inside showDashboard or showSearch, so it names the fragment
     * actually in the container.
     */
    State state = State.DASHBOARD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One controller serves both fragments and this activity's listener, so a follow made in
        // search also reaches the dashboard list and the count.
        controller = new PublisherController(getApi());

        setContentView(R.layout.activity_publisher);

        mToolbar = Views.findViewInActivity(this, R.id.toolbar);
        drawerHelper = new DrawerHelper(
                Views.findViewInActivity(this, R.id.drawer_layout),
                Views.findViewInActivity(this, R.id.nav_view));
        burgerHelper = new BurgerHelper(this, getApi(), drawerHelper);
        burgerHelper.setupToolbar(mToolbar);
        burgerHelper.setCheckedItem(R.id.nav_posting_dashboard);

        dashboardFragment = new PublisherDashboardFragment();
        searchFragment = new SearchPublisherFragment();

        overlayView = Views.findViewInActivity(this, R.id.content_overlay_layout);

        mSearchView = Views.findViewInActivity(this, R.id.search_view);
        // Without fullscreen or extract UI, the landscape keyboard doesn't take over the screen
        // while typing a query.
        mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mSearchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Lifts the search view's default width cap so the expanded field can span the toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChange);
        mSearchView.setOnCloseListener(this::onSearchClose);
        mSearchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke searches, including clearing to an empty string, and each call
                // also fades the overlay in.
                search(newText);
                return true;
            }
        });

        searchFragment.setController(controller);
        dashboardFragment.setController(controller);

        // Starts on the dashboard without animation. If the first load reports no followed sites,
        // the listener switches to search.
        showDashboard(false);
    }

    final void onSearchFocusChange(View view, boolean hasFocus) {
        // The state check keeps a repeat focus gain from re-running showSearch and its empty
        // query.
        if (hasFocus && state != State.SEARCH) {
            showSearch(true);
        }
    }

    final boolean onSearchClose() {
        // With no followed sites, search stays on screen. Returning false leaves the SearchView's
        // own close handling in place.
        if (state != State.DASHBOARD && followedSiteCount > 0) {
            showDashboard(true);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        burgerHelper.bindToolbar(mToolbar);
        // onResume runs on every return, so the previous listener is removed first; two registered
        // listeners would count each subscription change twice.
        if (controllerListener != null) {
            controller.removeListener(controllerListener);
        }
        controllerListener = new DashboardControllerListener();
        controller.addListener(controllerListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controller.removeListener(controllerListener);
    }

    @Override
    public void onBackPressed() {
        if (state == State.SEARCH && followedSiteCount > 0) {
            // Clearing and iconifying collapses the search view, so back leaves search instead of
            // the activity.
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    final void search(String query) {
        fadeInOverlay();
        controller.search(query);
    }

    private void fadeInOverlay() {
        // Starting only when hidden keeps fast typing from resetting the fade to alpha 0 on every
        // key.
        if (overlayView.getVisibility() != View.VISIBLE) {
            overlayView.setAlpha(0f);
            // The overlay becomes visible at alpha 0 as the animation starts, then reaches full
            // opacity over 100 ms.
            overlayView.animate()
                    .alpha(1f)
                    .setDuration(100)
                    .withStartAction(this::showOverlay)
                    .start();
        }
    }

    final void showOverlay() {
        overlayView.setVisibility(View.VISIBLE);
    }

    final void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    private void showDashboard(boolean animated) {
        // When LayoutUtils.isActivityUsable is false, no transaction runs and state keeps its old
        // value.
        if (LayoutUtils.isActivityUsable(this)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            transaction.replace(R.id.container, dashboardFragment);
            // commitNow applies the replacement before returning, so the state assignment below
            // matches the container.
            transaction.commitNow();

            state = State.DASHBOARD;
        }
    }

    final void showSearch(boolean animated) {
        if (LayoutUtils.isActivityUsable(this)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            transaction.replace(R.id.container, searchFragment);
            transaction.commitNow();

            state = State.SEARCH;
            // Entering search issues an empty-string query through search(), which also shows the
            // overlay.
            search("");
        }
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(LumiApplication.getContext(), PublisherDashboardActivity.class));
    }

    private class DashboardControllerListener extends PublisherController.SimpleListener {

        @Override
        public void onSitesLoaded(List<Site> site) {
            // Example: a load of 3 sites sets 3, and two unfollows bring it to 1, so close still
            // returns to the dashboard. A third unfollow makes 0, and search stays.
            followedSiteCount = site.size();

            if (state == State.DASHBOARD && followedSiteCount == 0) {
                // Only from the dashboard: an empty load switches to search without animation and
                // expands the field for typing.
                showSearch(false);
                mSearchView.setIconified(false);
            }
        }

        @Override
        public void onSubscriptionChanged(Site site, boolean newState) {
            if (newState) {
                followedSiteCount++;
            } else {
                followedSiteCount--;
            }
        }

        @Override
        public void onSearchResults(String query, List<Site> site) {
            // Both outcomes hide the overlay; nothing else clears it.
            hideOverlay();
        }

        @Override
        public void onSearchError(String query, VolleyError error) {
            hideOverlay();
        }
    }
}
