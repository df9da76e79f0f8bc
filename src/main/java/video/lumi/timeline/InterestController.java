/*
 * Loads sites and topics through the API and reports each outcome to registered listeners as a
 * plain list of interests, a follow change or an error. Most flows chain two requests: the second
 * starts only after the first succeeds, and the first failure ends the flow with one error
 * callback. Search and refresh share one in-flight request slot, so starting either cancels
 * whatever request that slot holds, including one from the other flow.
 */
package video.lumi.timeline;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import video.lumi.api.LumiApi;
import video.lumi.api.data.Interest;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.InterestsRequest.InterestsResult;
import video.lumi.api.requests.ProfileRequest.ProfileResult;
import video.lumi.auth.AuthorisedJsonRequest;
import video.lumi.utils.CollectionUtils;
import video.lumi.utils.ControllerUtils.Controller;

class InterestController extends Controller<InterestController.Listener> {

    // Sort by rank only
    final static Comparator<Interest> rankOrder = InterestController::compareRank;
    // Sort by display name, ignoring case
    private static final Comparator<Interest> nameOrder = InterestController::compareName;
    private final LumiApi api;
    /**
     * Holds whichever search or refresh stage is in flight; null until the first search or
     * refresh, and replaced at each stage so a cancel hits the current one.
     */
    private AuthorisedJsonRequest pendingRequest;

    InterestController(LumiApi api) {
        this.api = api;
    }


    // Models

    public LumiApi getApi() {
        return api;
    }



    // All interests view

    public void loadInterests() {
        // My sites are fetched first and my topics only after they arrive; neither request is
        // stored in pendingRequest, so search and refresh never cancel this flow.
        api.getMySites(
                result -> onMySitesLoaded(result),
                error -> onLoadError(error));
    }

    void onMySitesLoaded(List<Site> mySites) {
        api.getMyTopics(
                myTopics -> notifyInterestsLoaded(mySites, myTopics),
                error -> onMyTopicsError(error));
    }

    private void notifyInterestsLoaded(List<Site> mySites, List<Topic> myTopics) {
        // Both lists are joined here with topics given first, so listeners receive one combined
        // list per successful load.
        notifyListeners(l -> l.onInterestsLoaded(
                        CollectionUtils.concat(myTopics, mySites))
        );
    }

    void onMyTopicsError(VolleyError error) {
        notifyListeners(l -> l.onLoadError(error));
    }

    void onLoadError(VolleyError error) {
        notifyListeners(l -> l.onLoadError(error));
    }

    public void loadAllInterests() {
        // A failure reaches listeners as onLoadError.
        api.getInterests(
                result -> onAllInterestsLoaded(result),
                error -> onLoadError(error));
    }

    void onAllInterestsLoaded(InterestsResult result) {
        // Unlike the other merges, sites come before topics here: with 2 sites and 3 topics,
        // indices 0 and 1 are sites and 2 to 4 are topics.
        List<Interest> interests = new ArrayList<>(result.sites.size() + result.topics.size());
        interests.addAll(result.sites);
        interests.addAll(result.topics);
        notifyListeners(l -> l.onInterestsMerged(interests));
    }

    /**
     * Does nothing with the error, so a failure routed here reaches no listener.
     */
    static void ignoreError(VolleyError error) {
    }

    public void followSite(Site site) {
        // The single site is wrapped in a one-element list for the batch API call.
        api.followSites(
                Collections.singletonList(site),
                result -> onSiteFollowResult(site, result),
                error -> onSiteFollowError(site, error));
    }

    private void onSiteFollowResult(Site site, Boolean result) {
        // The Boolean result is not inspected; any success callback is reported as followed.
        notifyListeners(l -> l.onSiteFollowChanged(site, true));
    }

    void onSiteFollowError(Site site, VolleyError error) {
        // The true flag tells the listener that a follow, not an unfollow, failed.
        notifyListeners(l -> l.onSiteFollowError(site, true, error));
    }

    public void unfollowSite(Site site) {
        api.unfollowSites(
                Collections.singletonList(site),
                result -> onSiteUnfollowResult(site, result),
                error -> onSiteUnfollowError(site, error));
    }

    private void onSiteUnfollowResult(Site site, Boolean result) {
        notifyListeners(l -> l.onSiteFollowChanged(site, false));
    }

    void onSiteUnfollowError(Site site, VolleyError error) {
        // The false flag marks the failed action as an unfollow.
        notifyListeners(l -> l.onSiteFollowError(site, false, error));
    }

    public void followTopic(Topic topic) {
        api.followTopics(
                Collections.singletonList(topic),
                result -> onTopicFollowResult(topic, result),
                error -> onTopicFollowError(topic, error));
    }

    private void onTopicFollowResult(Topic topic, Boolean result) {
        notifyListeners(l -> l.onTopicFollowChanged(topic, true));
    }

    private void onTopicFollowError(Topic topic, VolleyError error) {
        notifyListeners(l -> l.onTopicFollowError(topic, true, error));
    }

    public void unfollowTopic(Topic topic) {
        api.unfollowTopics(
                Collections.singletonList(topic),
                result -> onTopicUnfollowResult(topic, result),
                error -> onTopicUnfollowError(topic, error));
    }

    private void onTopicUnfollowResult(Topic topic, Boolean result) {
        notifyListeners(l -> l.onTopicFollowChanged(topic, false));
    }

    private void onTopicUnfollowError(Topic topic, VolleyError error) {
        notifyListeners(l -> l.onTopicFollowError(topic, false, error));
    }



    // Search

    public void search(String q) {
        // An empty query does nothing: no request, no callback, and any pending request keeps
        // running; a null query throws.
        if (q.length() > 0) {
            if (pendingRequest != null)
                pendingRequest.cancel();

            pendingRequest = api.searchSites(q,
                    result -> onSiteSearchResults(q, result),
                    error -> onSiteSearchError(q, error));
        }
    }

    private void onSiteSearchResults(String q, List<Site> resultSites) {
        // Topic search starts only after sites return, and replaces the slot so a new search
        // cancels this second stage.
        pendingRequest = api.searchTopics(q,
                result -> mergeSearchResults(resultSites, q, result),
                error -> onTopicSearchError(q, error));
    }

    private void mergeSearchResults(List<Site> resultSites, String q, List<Topic> result) {
        // Topics are placed before sites, and the query travels along so listeners can discard
        // results for an outdated query.
        List<Interest> mergedResults = new ArrayList<>(result.size() + resultSites.size());
        mergedResults.addAll(result);
        mergedResults.addAll(resultSites);
        notifyListeners(l -> l.onSearchResults(q, mergedResults));
    }

    void onTopicSearchError(String q, VolleyError error) {
        notifyListeners(l -> l.onSearchError(q, error));
    }

    private void onSiteSearchError(String q, VolleyError error) {
        notifyListeners(l -> l.onSearchError(q, error));
    }


    // Feeder

    public void refreshInterests() {
        if (pendingRequest != null)
            pendingRequest.cancel();
        // Popular sites are fetched first, then popular topics in onPopularSitesLoaded; both
        // stages pass through pendingRequest.
        pendingRequest = api.getPopularSites(
                this::onPopularSitesLoaded,
                error -> onRefreshError(error));
    }

    void onPopularSitesLoaded(List<Site> sites) {
        pendingRequest = api.getPopularTopics(
                topics -> mergeRefreshResults(sites, topics),
                error -> onPopularTopicsError(error));
    }

    private void mergeRefreshResults(List<Site> sites, List<Topic> topics) {
        // Topics come first here as in search: 4 topics and 2 sites give topics at 0 to 3 and
        // sites at 4 and 5.
        List<Interest> mergedResults = new ArrayList<>(topics.size() + sites.size());
        mergedResults.addAll(topics);
        mergedResults.addAll(sites);
        notifyListeners(l -> l.onRefreshed(mergedResults));
    }

    void onPopularTopicsError(VolleyError error) {
        notifyListeners(l -> l.onRefreshError(error));
    }

    void onRefreshError(VolleyError error) {
        notifyListeners(l -> l.onRefreshError(error));
    }



    // User metrics

    public void loadProfile() {
        // Interests are fetched first because the read counts come from that result; the own
        // profile is requested only after they arrive.
        api.getInterests(
                interests -> fetchProfile(interests),
                error -> onLoadProfileError(error));
    }

    private void fetchProfile(InterestsResult interests) {
        api.getUserProfile(UserRef.SELF,
                profile -> onProfileLoaded(interests, profile),
                error -> onProfileError(error));
    }

    private void onProfileLoaded(InterestsResult interests,
                                 ProfileResult profile) {
        // Combines the join date from the profile with the monthly read count and read duration
        // from the interests result.
        notifyListeners(l -> l.onProfileLoaded(profile.dateJoined, interests.readCountMonth, interests.readDuration));
    }

    void onProfileError(VolleyError error) {
        notifyListeners(l -> l.onProfileError(error));
    }

    void onLoadProfileError(VolleyError error) {
        notifyListeners(l -> l.onProfileError(error));
    }



    // Internal methods

    private static int compareRank(Interest o1, Interest o2) {
        // Ascending by priority: priorities 3 and 5 give -2, so the interest with 3 sorts first.
        return o1.getPriority() - o2.getPriority();
    }

    private static int compareName(Interest o1, Interest o2) {
        // Both names are lowercased with the device's default locale, so "apple" sorts before
        // "Banana"; order can change with that locale.
        return o1.getDisplayName().toLowerCase(Locale.getDefault()).compareTo(o2.getDisplayName().toLowerCase(Locale.getDefault()));
    }

    public void notifyChanged() {
        // Broadcasts a bare change signal with no data.
        notifyListeners(InterestController.Listener::onChanged);
    }





    // Listener

    public static class Listener {

        /**
         * Every callback has an empty body, so a subclass overrides only the events it needs.
         */
        public void onInterestsLoaded(List<Interest> interests) {
        }

        public void onInterestsMerged(List<Interest> interests) {
        }

        public void onLoadError(VolleyError error) {
        }

        public void onSearchResults(String query, List<Interest> results) {
        }

        public void onSearchError(String query, VolleyError error) {
        }

        /**
         * The flag is the new state: true after a follow, false after an unfollow.
         */
        public void onSiteFollowChanged(Site site, boolean followed) {
        }

        public void onSiteFollowError(Site site, boolean followed, VolleyError error) {
        }

        public void onTopicFollowChanged(Topic topic, boolean followed) {
        }

        public void onTopicFollowError(Topic topic, boolean followed, VolleyError error) {
        }

        public void onChanged() {
        }

        public void onRefreshed(List<Interest> interests) {
        }

        public void onRefreshError(VolleyError error) {
        }

        /**
         * The join date comes from the profile request; both integer counts come from the
         * interests request.
         */
        public void onProfileLoaded(Date dateJoined, int readCountMonth, int readDuration) {
        }

        public void onProfileError(VolleyError error) {
        }

    }
}
