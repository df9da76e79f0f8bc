/*
 * Lets the user pick topics and sites to follow, in one of two modes chosen by the boolean
 * "onboarding" intent extra. onCreate wires the views and an InterestController, registers a
 * listener for the chosen mode on that controller, and starts loadInterests. The controller's
 * callbacks reach that listener, which hides the loading bar and either rebuilds the adapter rows
 * through showInterests or switches to the error view. Onboarding mode tracks progress toward two
 * chosen interests and ends through a done button. Tuning mode adds a back-arrow toolbar and a
 * search field with an overlay.
 */
package video.lumi.timeline;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.LumiActivity;
import video.lumi.api.data.Interest;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.LayoutUtils;
import video.lumi.publisher.SiteHolder;
import video.lumi.topic.TopicHolder;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.RecyclingViewHolder;

/**
 * This gets the user started with their initial sites and topics.
 */
public class VideoOnboardingActivity extends LumiActivity {

    private RecyclerView recyclerView;
    VideoOnboardingAdapter adapter;
    /**
     * Query of the latest search result, or "" after an onboarding refresh. It stays null until
     * one of those happens, and follow errors rerun the search only when it is set.
     */
    String lastQuery;

    InterestController interestController;

    private View errorView;
    private View doneButton;
    private TextView errorText;
    private View retryButton;
    private TextView remainingText;
    private SearchView mSearchView;
    ProgressBar progressBar;
    ProgressBar loadingBar;

    private View overlayView;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, VideoOnboardingActivity.class);
        activity.startActivity(intent);
    }

    public static void startWithOnboarding(Activity activity) {
        Intent intent = new Intent(activity, VideoOnboardingActivity.class);
        // Read back in onCreate and defaults to false, so start opens tuning mode and this method
        // opens onboarding mode.
        intent.putExtra("onboarding", true);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_onboarding);

        interestController = new InterestController(getApi());

        overlayView = Views.findViewInActivity(this, R.id.overlay);
        mSearchView = Views.findViewInActivity(this, R.id.search_view);
        recyclerView = Views.findViewInActivity(this, R.id.interest_list);
        errorView = Views.findViewInActivity(this, R.id.error);
        errorText = Views.findViewInActivity(this, R.id.error_text);

        retryButton = Views.findViewInView(errorView, R.id.error_button);
        retryButton.setOnClickListener(this::onRetryClick);
        doneButton = Views.findViewInActivity(this, R.id.done_button);
        remainingText = Views.findViewInActivity(this, R.id.remaining_text);
        // Starts the counter at two choices needed, matching the target used by updateProgress.
        remainingText.setText(getString(R.string.onboarding_choices_needed, 2));
        progressBar = Views.findViewInActivity(this, R.id.progress);
        loadingBar = Views.findViewInActivity(this, R.id.loading);

        ImageManager imageManager = LumiApplication.getApplicationInstance().getImageManager();
        boolean onboarding = getIntent().getBooleanExtra("onboarding", false);
        adapter = new VideoOnboardingAdapter(
                this, imageManager, interestController, Collections.emptyList(), !onboarding);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The mode setup must run before loadInterests, so the listener is registered on the
        // controller before any result can arrive.
        if (onboarding) {
            setupOnboardingMode();
        } else {
            setupTuningMode();
        }
        interestController.loadInterests();
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from the error view's retry button, which showError shows only for refresh failures.
     */
    final void onRetryClick(View view) {
        interestController.refreshInterests();
    }

    private void setupTuningMode() {
        TuningListener listener = new TuningListener(this, interestController);
        interestController.addListener(listener);

        // The keyboard shows a Done action and stays out of full-screen extract mode while the
        // user types a query.
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        mSearchView.setOnSearchClickListener(this::onSearchClick);
        mSearchView.setOnCloseListener(this::onSearchClosed);
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return handleQuery(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return handleQuery(newText);
            }

            private boolean handleQuery(String query) {
                // Queries of three or more characters go to the server search. Shorter ones,
                // including clearing the field, reload the full interest list, which
                // TuningListener shows with the explore row.
                if (query.length() > 2) {
                    interestController.search(query);
                } else {
                    interestController.loadInterests();
                }
                return true;
            }
        };
        mSearchView.setOnQueryTextListener(queryTextListener);

        Views.findViewInActivity(this, R.id.onboarding_layout).setVisibility(View.GONE);
        Views.findViewInActivity(this, R.id.tuning_layout).setVisibility(View.VISIBLE);
        Views.findViewInActivity(this, R.id.overlayed_toolbar).setVisibility(View.GONE);

        Toolbar mToolbar = Views.findViewInActivity(this, R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.material_navigation_arrow_back);
        mToolbar.setNavigationOnClickListener(this::onNavigateUp);

        // Tuning mode removes the list's bottom padding, while onboarding mode sets it to 50 dp.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), 0);
    }

    final void onSearchClick(View ignored) {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Returning false lets SearchView carry out its own close handling after the overlay is shown
     * again.
     */
    final boolean onSearchClosed() {
        overlayView.setVisibility(View.VISIBLE);
        return false;
    }

    final void onNavigateUp(View ignored) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the overlay only while the search field is collapsed to its icon, matching what
        // onSearchClick and onSearchClosed do on expand and close.
        overlayView.setVisibility(
                mSearchView.isIconified() ? View.VISIBLE : View.GONE);
    }

    /**
     * In onboarding mode this acts on the onboarding search field, because setupOnboardingMode
     * replaces mSearchView.
     */
    public void expandSearch() {
        mSearchView.setIconified(false);
    }

    private void setupOnboardingMode() {
        // Replaces the tuning search field found in onCreate, so onResume and expandSearch use
        // this one from now on.
        mSearchView = Views.findViewInActivity(this, R.id.search_view_onboarding);
        OnboardingListener listener =
                new OnboardingListener(this, interestController);
        interestController.addListener(listener);

        Views.findViewInActivity(this, R.id.onboarding_layout).setVisibility(View.VISIBLE);
        Views.findViewInActivity(this, R.id.tuning_layout).setVisibility(View.GONE);
        Views.findViewInActivity(this, R.id.overlayed_toolbar).setVisibility(View.VISIBLE);

        mSearchView.setQueryHint(getString(R.string.onboarding_search_hint));
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return handleQuery(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return handleQuery(newText);
            }

            private boolean handleQuery(String query) {
                // Same three-character threshold as tuning mode, but short queries call
                // refreshInterests. OnboardingListener shows the result in onRefreshed with the
                // search label row and without sites.
                if (query.length() > 2) {
                    interestController.search(query);
                } else {
                    interestController.refreshInterests();
                }
                return true;
            }
        };
        mSearchView.setOnQueryTextListener(queryTextListener);
        doneButton.setOnClickListener(this::onDoneClick);

        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(),
                (int) LayoutUtils.dpToPx(this, 50.0F));
    }

    final void onDoneClick(View ignored) {
        // Opens the carousel timeline and closes this screen, so pressing back from there does not
        // return here.
        VideoTimelineCarouselActivity.start(this);
        finish();
    }

    /**
     * The target is two interests. The count and the progress percentage are both derived from how
     * many of the given interests are selected.
     */
    final void updateProgress(Set<Interest> interests) {
        // Example: 1 selected gives 1 remaining and progress 1 * 100 / 2 = 50. Three or more
        // selected make this negative and fall into the final branch, like exactly two.
        int remainingChoices = 2 - interests.size();
        ObjectAnimator animator;
        // Nothing selected: the bar animates back to 0 and is hidden when the animation ends. The
        // done button is not hidden here.
        if (remainingChoices == 2) {
            remainingText.setText(getString(R.string.onboarding_choices_needed, remainingChoices));
            animator = ObjectAnimator.ofInt(progressBar, "progress", 0);
            animator.addListener(new AnimationEndListener(this));
        } else if (remainingChoices > 0) {
            remainingText.setText(getString(R.string.onboarding_choices_some_selected, remainingChoices));
            progressBar.setVisibility(View.VISIBLE);
            animator = ObjectAnimator.ofInt(progressBar, "progress", interests.size() * 100 / 2);
            showRemainingText();
        } else {
            // Goal reached: the bar fills to 100, is hidden, and the done button then replaces the
            // remaining-choices text.
            animator = ObjectAnimator.ofInt(progressBar, "progress", 100);
            animator.addListener(new AnimationEndListener(this) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showDoneButton();
                }
            });
        }
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Items: a search header at the top, topics, sites, and an explore header at the bottom. Sites
     * are left out when onboarding is true.
     */
    final void showInterests(List<Interest> interests, boolean onboarding, boolean exploreHeader,
                             boolean searchHeader, Set<Interest> selectedInterests) {
        // Capacity is the interest count; header rows and skipped sites can make the final size
        // differ.
        List<RecyclingViewHolder.ListItem> items = new ArrayList<>(interests.size());
        if (searchHeader) {
            items.add(new RecyclingViewHolder.ListItem(VideoOnboardingAdapter.VIEW_TYPE_ONBOARDING_LABEL, null));
        }
        for (Interest entity : interests) {
            if (entity instanceof Topic) {
                TopicHolder topicHolder = new TopicHolder((Topic) entity,
                        selectedInterests.contains(entity));
                items.add(new RecyclingViewHolder.ListItem(VideoOnboardingAdapter.VIEW_TYPE_TOPIC, topicHolder));
            } else if (!onboarding) {
                SiteHolder siteHolder = new SiteHolder((Site) entity,
                        selectedInterests.contains(entity));
                items.add(new RecyclingViewHolder.ListItem(VideoOnboardingAdapter.VIEW_TYPE_PUBLISHER, siteHolder));
            }
        }
        if (exploreHeader) {
            items.add(new RecyclingViewHolder.ListItem(VideoOnboardingAdapter.VIEW_TYPE_ADD, null));
        }
        adapter.setItems(items);
    }

    final void showDoneButton() {
        remainingText.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
    }

    private void showRemainingText() {
        remainingText.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
    }

    final void showError(String text, boolean refreshButton) {
        recyclerView.setVisibility(View.GONE);
        errorText.setText(text);
        errorView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space in the layout when there is nothing
        // to retry.
        retryButton.setVisibility(refreshButton ? View.VISIBLE : View.INVISIBLE);
    }

    final void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    /**
     * Hides the progress bar once an animation finishes. The other callbacks are left empty on
     * purpose.
     */
    private static class AnimationEndListener implements Animator.AnimatorListener {

        final VideoOnboardingActivity activity;

        AnimationEndListener(VideoOnboardingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            activity.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Onboarding behaviour on top of the shared listener, whose selectedInterests set feeds
     * showInterests and updateProgress.
     */
    private class OnboardingListener extends TimelineDashboardActivity.InterestListListener {

        private final InterestController interestController;

        OnboardingListener(Activity context, InterestController interestController) {
            super(context, interestController);
            this.interestController = interestController;
        }

        @Override
        public void onInterestsLoaded(List<Interest> interests) {
            super.onInterestsLoaded(interests);
            // The initial load is not shown directly; it triggers a refresh, and onRefreshed then
            // builds the list.
            interestController.refreshInterests();
        }

        @Override
        public void onRefreshed(List<Interest> interests) {
            // Sets an empty query so that later follow errors rerun search("") to redraw the list.
            lastQuery = "";
            showList();
            loadingBar.setVisibility(View.GONE);
            // In onboarding mode only topics are listed, with the search label row on top and no
            // explore row.
            showInterests(interests, true, false, true,
                    selectedInterests);
            updateProgress(selectedInterests);
        }

        @Override
        public void onRefreshError(VolleyError volleyError) {
            loadingBar.setVisibility(View.GONE);
            showError(getString(R.string.onboarding_generic_error), true);
        }

        @Override
        public void onSiteFollowChanged(Site site, boolean followed) {
            // Every follow or unfollow updates the counter and the bar from the listener's
            // selected set.
            super.onSiteFollowChanged(site, followed);
            updateProgress(selectedInterests);
        }

        @Override
        public void onSiteFollowError(Site site, boolean toFollow, VolleyError error) {
            super.onSiteFollowError(site, toFollow, error);
            if (lastQuery != null) {
                // Runs the last search again so the list shows the follow state after the failed
                // change.
                interestController.search(lastQuery); // refresh view
            }
        }

        @Override
        public void onTopicFollowChanged(Topic topic, boolean followed) {
            super.onTopicFollowChanged(topic, followed);
            updateProgress(selectedInterests);
        }

        @Override
        public void onTopicFollowError(Topic topic, boolean toFollow, VolleyError error) {
            super.onTopicFollowError(topic, toFollow, error);
            if (lastQuery != null) {
                interestController.search(lastQuery); // refresh view
            }
        }

        @Override
        public void onSearchResults(String query, List<Interest> entities) {
            // Results with no matches replace the list with a message that names the query and has
            // no retry button.
            if (adapter != null) {
                lastQuery = query;
                if (!entities.isEmpty()) {
                    showList();
                    showInterests(entities, false, false, false,
                            selectedInterests);
                } else {
                    showError(getString(R.string.onboarding_no_results_found, query), false);
                }
            }
        }

        @Override
        public void onSearchError(String query, VolleyError error) {
            // Search failures only show a short toast; the current list or error view stays as it
            // is.
            Toast.makeText(context, R.string.onboarding_generic_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tuning behaviour: it shows the loaded list directly with the explore row and sites included,
     * and has no progress tracking.
     */
    private class TuningListener extends TimelineDashboardActivity.InterestListListener {

        private final InterestController interestController;

        TuningListener(Activity context, InterestController interestController) {
            super(context, interestController);
            this.interestController = interestController;
        }

        @Override
        public void onInterestsLoaded(List<Interest> interests) {
            super.onInterestsLoaded(interests);
            // The list is shown on loadInterests results, whereas onboarding mode waits for
            // onRefreshed.
            showList();
            loadingBar.setVisibility(View.GONE);
            showInterests(interests, false, true, false,
                    selectedInterests);
        }

        @Override
        public void onSearchResults(String query, List<Interest> entities) {
            if (adapter != null) {
                lastQuery = query;
                if (!entities.isEmpty()) {
                    showList();
                    showInterests(entities, false, false, false,
                            selectedInterests);
                } else {
                    showError(getString(R.string.onboarding_no_results_found, query), false);
                }
            }
        }

        @Override
        public void onSearchError(String query, VolleyError error) {
            Toast.makeText(context, R.string.onboarding_generic_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSiteFollowError(Site site, boolean toFollow, VolleyError error) {
            // Runs the last search again after a failed follow so the row shows its state. Before
            // any search, lastQuery is null and nothing is reloaded.
            super.onSiteFollowError(site, toFollow, error);
            if (lastQuery != null) {
                interestController.search(lastQuery); // refresh view
            }
        }

        @Override
        public void onTopicFollowError(Topic topic, boolean toFollow, VolleyError error) {
            super.onTopicFollowError(topic, toFollow, error);
            if (lastQuery != null) {
                interestController.search(lastQuery); // refresh view
            }
        }
    }
}
