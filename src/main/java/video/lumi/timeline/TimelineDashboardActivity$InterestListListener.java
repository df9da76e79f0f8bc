package video.lumi.timeline;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.p;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics$Action;
import video.lumi.analytics.Analytics$Category;
import video.lumi.api.data.Interest;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;

/**
 * Keeps a local set of followed interests in step with follow callbacks. It reverses entries when
 * a request fails and sends one analytics event per successful change.
 */
abstract class TimelineDashboardActivity$InterestListListener extends InterestController$Listener {

        protected Set<Interest> selectedInterests = new HashSet<>();

        protected final InterestController interestController;
        /**
         * Used only to show toasts.
         */
        protected Context context;

        TimelineDashboardActivity$InterestListListener(Context context, InterestController interestController) {
            this.interestController = interestController;
            this.context = context;
        }

        @Override
        public void onInterestsLoaded(List<Interest> followedInterests) {
            // Copies the list, so later edits to the set don't touch the caller's list.
            selectedInterests = new HashSet<>(followedInterests);
        }

        @Override
        public void onLoadError(VolleyError volleyError) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSiteFollowChanged(Site site, boolean followed) {
            p tracker = LumiApplication.getApplicationInstance().getTracker();
            // Each change sends one event with value 1, labelled with the site's display name.
            if (followed) {
                selectedInterests.add(site);
                Analytics.buildEvent(tracker, Analytics$Category.Site,
                        Analytics$Action.AddSite, site.getDisplayName(), 1L).send();
            } else {
                selectedInterests.remove(site);
                Analytics.buildEvent(tracker, Analytics$Category.Site,
                        Analytics$Action.RemoveSite, site.getDisplayName(), 1L).send();
            }
        }

        @Override
        public void onSiteFollowError(Site site, boolean followed, VolleyError volleyError) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
            // Puts the set in the state opposite to the failed request: a failed follow removes
            // the site, and a failed unfollow adds it back.
            if (followed) {
                selectedInterests.remove(site);
            } else {
                selectedInterests.add(site);
            }
        }

        @Override
        public void onTopicFollowChanged(Topic topic, boolean followed) {
            p tracker = LumiApplication.getApplicationInstance().getTracker();
            // Topic events use the AddTopics category for both adding and removing.
            if (followed) {
                selectedInterests.add(topic);
                Analytics.buildEvent(tracker, Analytics$Category.AddTopics,
                        Analytics$Action.AddTopic, topic.getDisplayName(), 1L).send();
            } else {
                selectedInterests.remove(topic);
                Analytics.buildEvent(tracker, Analytics$Category.AddTopics,
                        Analytics$Action.RemoveTopic, topic.getDisplayName(), 1L).send();
            }
        }

        @Override
        public void onTopicFollowError(Topic topic, boolean followed, VolleyError volleyError) {
            // Same reversal as for sites. Here the toast follows the set update.
            if (followed) {
                selectedInterests.remove(topic);
            } else {
                selectedInterests.add(topic);
            }
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }
