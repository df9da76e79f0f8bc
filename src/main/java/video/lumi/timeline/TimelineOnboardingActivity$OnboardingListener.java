package video.lumi.timeline;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.p;

import java.util.ArrayList;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics$Action;
import video.lumi.analytics.Analytics$Category;
import video.lumi.api.data.Interest;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.publisher.SiteHolder;
import video.lumi.topic.TopicHolder;
import video.lumi.utils.PackageUtils;
import video.lumi.view.viewholder.RecyclingViewHolder$ListItem;

/**
 * Builds the onboarding list from refreshed interests and keeps the activity's selectedInterests
 * in step with follow results.
 */
class TimelineOnboardingActivity$OnboardingListener extends InterestController$Listener {

        final TimelineOnboardingActivity onboardingActivity;
        private final Activity mActivity;
        private final InterestController interestController;

        TimelineOnboardingActivity$OnboardingListener(TimelineOnboardingActivity onboardingActivity, Activity activity, InterestController interestController) {
            super();
            this.onboardingActivity = onboardingActivity;
            this.mActivity = activity;
            this.interestController = interestController;
        }

        @Override
        public void onRefreshed(List<Interest> interests) {
            onboardingActivity.showList();
            onboardingActivity.progressBar.setVisibility(View.GONE);
            // The capacity is only a hint. The social heading, its two rows and the two group
            // headings can add up to five items, and the list grows as needed.
            List<RecyclingViewHolder$ListItem> items = new ArrayList<>(interests.size() + 3);
            List<Site> sites = new ArrayList<>();
            List<Topic> topics = new ArrayList<>();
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
            // The social group appears only if at least one of the two apps is installed, with a
            // row for each installed app.
            if(someSocialNetworkIsInstalled) {
                items.add(new RecyclingViewHolder$ListItem(3, onboardingActivity.getString(2131165704)));
                if(twitterIsInstalled) {
                    items.add(new RecyclingViewHolder$ListItem(4, null));
                }
                if(facebookIsInstalled) {
                    items.add(new RecyclingViewHolder$ListItem(5, null));
                }
            }

            // An empty group gets no heading item.
            if (sites.size() > 0) {
                items.add(new RecyclingViewHolder$ListItem(3, onboardingActivity.getString(2131165684)));
                for (Site site : sites) {
                    // Checked state comes from selectedInterests, so choices made earlier survive
                    // a refresh.
                    SiteHolder holder = new SiteHolder(site, onboardingActivity.selectedInterests.contains(site));
                    items.add(new RecyclingViewHolder$ListItem(2, holder));
                }
            }
            if (topics.size() > 0) {
                items.add(new RecyclingViewHolder$ListItem(3, onboardingActivity.getString(2131165685)));
                for (Topic topic : topics) {
                    TopicHolder holder = new TopicHolder(topic, onboardingActivity.selectedInterests.contains(topic));
                    items.add(new RecyclingViewHolder$ListItem(1, holder));
                }
            }
            onboardingActivity.adapter.setItems(items);
            // The count is redone after every rebuild, including the first load.
            onboardingActivity.updateProgress();
        }

        @Override
        public void onRefreshError(VolleyError error) {
            onboardingActivity.progressBar.setVisibility(View.GONE);
            onboardingActivity.showEmptyView();
        }

        @Override
        public void onSiteFollowChanged(Site site, boolean following) {
            p tracker = LumiApplication.getInstance().getTracker();
            if (following) {
                onboardingActivity.selectedInterests.add(site);
                // Add and remove events both send the value 1. Only the action tells them apart.
                Analytics.createEvent(tracker, Analytics$Category.Site, Analytics$Action.AddSite,
                        site.getDisplayName(), 1L).send();
            } else {
                onboardingActivity.selectedInterests.remove(site);
                Analytics.createEvent(tracker, Analytics$Category.Site, Analytics$Action.RemoveSite,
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
            interestController.refreshInterests();
        }

        @Override
        public void onTopicFollowChanged(Topic topic, boolean following) {
            p tracker = LumiApplication.getInstance().getTracker();
            if (following) {
                onboardingActivity.selectedInterests.add(topic);
                Analytics.createEvent(tracker, Analytics$Category.AddTopics, Analytics$Action.AddTopic,
                        topic.getDisplayName(), 1L).send();
            } else {
                onboardingActivity.selectedInterests.remove(topic);
                Analytics.createEvent(tracker, Analytics$Category.AddTopics, Analytics$Action.RemoveTopic,
                        topic.getDisplayName(), 1L).send();
            }
            onboardingActivity.updateProgress();
        }

        @Override
        public void onTopicFollowError(Topic topic, boolean following, VolleyError error) {
            // Same rollback as for sites. The count is not redone here; the refresh's onRefreshed
            // calls updateProgress.
            if (following) {
                onboardingActivity.selectedInterests.remove(topic);
            } else {
                onboardingActivity.selectedInterests.add(topic);
            }
            Toast.makeText(mActivity, 2131165406, Toast.LENGTH_SHORT).show();
            interestController.refreshInterests();
        }
    }
