/*
 * Runs an onboarding screen where the user picks sites and topics until a goal of five is met,
 * then moves on to the personal timeline. onCreate sets up the grid adapter and registers an
 * OnboardingListener with the InterestController before asking for a refresh. The listener's
 * onRefreshed builds the list, and its follow callbacks add to or remove from the shared
 * selectedInterests set. Each change ends in updateProgress, which counts the set plus one per
 * social login and switches between the count text and the continue button. Follow failures roll
 * the set back and trigger another refresh, which rebuilds every holder from the set.
 */
package video.lumi.timeline;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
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
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.publisher.SiteHolder;
import video.lumi.topic.TopicHolder;
import video.lumi.utils.PackageUtils;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewGridSpacingDividerDecoration;
import video.lumi.view.viewholder.RecyclingViewHolder;

public class TimelineOnboardingActivity extends LumiActivity {

    /**
     * Once set, each flag counts as one chosen item in updateProgress; nothing in this class
     * clears either flag.
     */
    boolean facebookLoggedIn, twitterLoggedIn;
    /**
     * Shared by all listener callbacks: follow changes add or remove entries here, and onRefreshed
     * reads it to set each holder's checked state, so choices survive list reloads.
     */
    Set<Interest> selectedInterests = new HashSet<>();
    TimelineDashboardItemAdapter adapter;
    private InterestController interestController;
    private RecyclerView recyclerView;
    ProgressBar progressBar;
    private View emptyView;
    private TextView countText;
    private View continueButton;
    private ProgressBar goalProgress;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903084);
        interestController = new InterestController(getApi());
        recyclerView = Views.findViewInActivity(this, R.id.recycler_view);
        emptyView = Views.findViewInActivity(this, R.id.empty_view);
        Views.findViewInView(emptyView, R.id.retry_loading).setOnClickListener(this::retryLoad);
        continueButton = Views.findViewInActivity(this, R.id.fab);
        continueButton.setOnClickListener(this::openPersonalTimeline);
        countText = Views.findViewInActivity(this, R.id.count_text);
        // Starts with the zero-chosen message and the value 5, the same text updateProgress shows
        // when toGo is 5.
        countText.setText(getString(2131165702, 5));
        goalProgress = Views.findViewInActivity(this, R.id.goal_progress);
        progressBar = Views.findViewInActivity(this, R.id.progress_bar);
        ImageManager imageManager = LumiApplication.getApplicationInstance().getImageManager();
        // This adapter subclass sets twitterLoggedIn or facebookLoggedIn on a social login, so each
        // login adds one to the count.
        adapter = new TimelineDashboardItemAdapter(this, imageManager, interestController, Collections.emptyList(), false) {

            @Override
            public void onTwitterLoggedIn() {
                twitterLoggedIn = true;
                updateProgress();
            }

            @Override
            public void onFacebookLoggedIn() {
                facebookLoggedIn = true;
                updateProgress();
            }
        };
        recyclerView.setAdapter(adapter);
        int spacing = getResources().getDimensionPixelSize(2131296348);
        recyclerView.addItemDecoration(new RecyclerViewGridSpacingDividerDecoration(spacing));
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new TimelineDashboardActivity.FullWidthSpanSizeLookup(layoutManager, adapter));
        // The listener is registered before refreshInterests so the refresh result reaches it; the
        // activity is passed twice, once as the typed owner and once as a plain Activity context.
        interestController.addListener(new OnboardingListener(this, this, interestController));
        interestController.refreshInterests();
        // The spinner is hidden again by either onRefreshed or onRefreshError.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for the interests again after a failure; onRefreshed then calls showList, which hides
     * the empty view.
     */
    final void retryLoad(View view) {
        interestController.refreshInterests();
    }

    /**
     * finish() takes onboarding off the back stack, so Back from the personal timeline does not
     * come back here.
     */
    final void openPersonalTimeline(View view) {
        PersonalTimelineListActivity.start(this);
        finish();
    }

    // Shows how many more interests are needed, counting each social login as one
    final void updateProgress() {
        // Example: two selected interests plus a Facebook login give chosen = 3 and toGo = 2.
        int chosen = selectedInterests.size() + (facebookLoggedIn ? 1 : 0) + (twitterLoggedIn ? 1 : 0);
        int toGo = 5 - chosen;
        // toGo == 5 means nothing is chosen yet, so the bar is reset and hidden and the first
        // message is shown again.
        if (toGo == 5) {
            countText.setText(getString(2131165702, toGo));
            goalProgress.setProgress(0);
            goalProgress.setVisibility(View.GONE);
            showCountState();
        } else if (toGo > 0) {
            countText.setText(getString(2131165703, toGo));
            goalProgress.setVisibility(View.VISIBLE);
            int progress = chosen * 100 / 5;
            ObjectAnimator anim = ObjectAnimator.ofInt(goalProgress, "progress", progress);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
            showCountState();
        } else {
            goalProgress.setProgress(100);
            goalProgress.setVisibility(View.GONE);
            showDoneState();
        }
    }

    private void showDoneState() {
        countText.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
    }

    private void showCountState() {
        countText.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.GONE);
    }

    final void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    final void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the adapter without filtering by requestCode.
        adapter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A static nested class that holds explicit references; it reads and writes the activity's
     * package-private progressBar, adapter and selectedInterests fields directly.
     */
    static class OnboardingListener extends InterestController.Listener {

        final TimelineOnboardingActivity onboardingActivity;
        private final Activity mActivity;
        private final InterestController interestController;

        OnboardingListener(TimelineOnboardingActivity onboardingActivity, Activity activity, InterestController interestController) {
            super();
            this.onboardingActivity = onboardingActivity;
            this.mActivity = activity;
            this.interestController = interestController;
        }

        @Override
        public void onRefreshed(List<Interest> interests) {
            onboardingActivity.showList();
            onboardingActivity.progressBar.setVisibility(View.GONE);
            List<RecyclingViewHolder.ListItem> items = new ArrayList<>(interests.size() + 3);
            List<Site> sites = new ArrayList<>();
            List<Topic> topics = new ArrayList<>();
            // Splits the interests by runtime type; any interest that is not a Site is cast to
            // Topic, so the list must hold only these two kinds.
            for (Interest interest : interests) {
                if (interest instanceof Site) {
                    sites.add((Site) interest);
                } else {
                    topics.add((Topic) interest);
                }
            }

            boolean twitterIsInstalled = PackageUtils.isTwitterInstalled(mActivity);
            boolean facebookIsInstalled = PackageUtils.isFacebookInstalled(mActivity);
            boolean someSocialNetworkIsInstalled = twitterIsInstalled || facebookIsInstalled;
            // The social block appears only if at least one app is installed: a type 3 heading,
            // then a type 4 item for Twitter and a type 5 item for Facebook, each with no payload.
            if(someSocialNetworkIsInstalled) {
                items.add(new RecyclingViewHolder.ListItem(3, onboardingActivity.getString(2131165704)));
                if(twitterIsInstalled) {
                    items.add(new RecyclingViewHolder.ListItem(4, null));
                }
                if(facebookIsInstalled) {
                    items.add(new RecyclingViewHolder.ListItem(5, null));
                }
            }

            // Each section gets its type 3 heading only when it is non-empty, and holders start
            // checked if their interest is already in selectedInterests.
            if (sites.size() > 0) {
                items.add(new RecyclingViewHolder.ListItem(3, onboardingActivity.getString(2131165684)));
                for (Site site : sites) {
                    SiteHolder holder = new SiteHolder(site, onboardingActivity.selectedInterests.contains(site));
                    items.add(new RecyclingViewHolder.ListItem(2, holder));
                }
            }
            if (topics.size() > 0) {
                items.add(new RecyclingViewHolder.ListItem(3, onboardingActivity.getString(2131165685)));
                for (Topic topic : topics) {
                    TopicHolder holder = new TopicHolder(topic, onboardingActivity.selectedInterests.contains(topic));
                    items.add(new RecyclingViewHolder.ListItem(1, holder));
                }
            }
            onboardingActivity.adapter.setItems(items);
            // Recomputes the counter after every reload, so it also reflects any rollback done by
            // a follow error.
            onboardingActivity.updateProgress();
        }

        @Override
        public void onRefreshError(VolleyError error) {
            onboardingActivity.progressBar.setVisibility(View.GONE);
            onboardingActivity.showEmptyView();
        }

        @Override
        public void onSiteFollowChanged(Site site, boolean following) {
            // The set is changed before updateProgress so the count includes this change; the
            // analytics event only records it.
            Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
            if (following) {
                onboardingActivity.selectedInterests.add(site);
                Analytics.event(tracker, Analytics.Category.Site, Analytics.Action.AddSite,
                        site.getDisplayName(), 1L).send();
            } else {
                onboardingActivity.selectedInterests.remove(site);
                Analytics.event(tracker, Analytics.Category.Site, Analytics.Action.RemoveSite,
                        site.getDisplayName(), 1L).send();
            }
            onboardingActivity.updateProgress();
        }

        @Override
        public void onSiteFollowError(Site site, boolean following, VolleyError error) {
            Toast.makeText(mActivity, 2131165406, Toast.LENGTH_SHORT).show();
            // Roll back the local selection and reload the server state
            if (following) {
                onboardingActivity.selectedInterests.remove(site);
            } else {
                onboardingActivity.selectedInterests.add(site);
            }
            // The reload ends in onRefreshed, which rebuilds the holders from the reverted set and
            // calls updateProgress; the counter is not updated here directly.
            interestController.refreshInterests();
        }

        @Override
        public void onTopicFollowChanged(Topic topic, boolean following) {
            Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
            if (following) {
                onboardingActivity.selectedInterests.add(topic);
                Analytics.event(tracker, Analytics.Category.AddTopics, Analytics.Action.AddTopic,
                        topic.getDisplayName(), 1L).send();
            } else {
                onboardingActivity.selectedInterests.remove(topic);
                Analytics.event(tracker, Analytics.Category.AddTopics, Analytics.Action.RemoveTopic,
                        topic.getDisplayName(), 1L).send();
            }
            onboardingActivity.updateProgress();
        }

        @Override
        public void onTopicFollowError(Topic topic, boolean following, VolleyError error) {
            // This is the same rollback as for sites, with the toast shown after the set changes;
            // the order does not change the outcome.
            if (following) {
                onboardingActivity.selectedInterests.remove(topic);
            } else {
                onboardingActivity.selectedInterests.add(topic);
            }
            Toast.makeText(mActivity, 2131165406, Toast.LENGTH_SHORT).show();
            interestController.refreshInterests();
        }
    }
}
