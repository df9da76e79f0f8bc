/*
 * Wraps LumiApi calls for listing, searching, following and unfollowing sites, and passes each
 * response or error to every registered Listener through notifyListeners. search and reloadSites
 * keep their returned SitesRequest in currentRequest, and search cancels that request before it
 * starts a new one. A query shorter than two characters fetches popular sites instead, and the
 * result is reported as a search result for the empty query. loadAllSites, subscribe and
 * unsubscribe do not touch currentRequest.
 */
package video.lumi.publisher;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import video.lumi.api.LumiApi;
import video.lumi.api.data.Site;
import video.lumi.api.requests.SitesRequest;

public class PublisherController {

    /**
     * In onSubscriptionFailed, the boolean is true when a subscribe failed and false when an
     * unsubscribe failed.
     */
    public interface Listener {
        void onSitesLoaded(List<Site> sites);
        void onSubscriptionChanged(Site site, boolean subscribed);
        void onSubscriptionFailed(Site site, boolean subscribed, VolleyError error);
        void onSitesError(VolleyError error);
        void onSearchResults(String query, List<Site> sites);
        void onSearchError(String query, VolleyError error);
    }

    /**
     * Every callback does nothing, so a subclass overrides only the events it needs.
     */
    public static class SimpleListener implements Listener {

        @Override
        public void onSitesLoaded(List<Site> sites) {
            // ignored
        }

        @Override
        public void onSitesError(VolleyError error) {
            // ignored
        }

        @Override
        public void onSubscriptionChanged(Site site, boolean subscribed) {
            // ignored
        }

        @Override
        public void onSubscriptionFailed(Site site, boolean subscribed, VolleyError error) {
            // ignored
        }

        @Override
        public void onSearchResults(String query, List<Site> sites) {
            // ignored
        }

        @Override
        public void onSearchError(String query, VolleyError error) {
            // ignored
        }
    }

    private final LumiApi api;
    /**
     * Listeners are notified in the order they were added. A listener added twice gets each event
     * twice, and one remove call drops only one copy.
     */
    private ArrayList<Listener> mListeners = new ArrayList<>();
    /**
     * Holds the last request started by search or reloadSites, so the next search can cancel it.
     */
    private SitesRequest currentRequest;

    public PublisherController(LumiApi api) {
        this.api = api;
    }

    public void addListener(Listener l) {
        mListeners.add(l);
    }

    public void removeListener(Listener l) {
        mListeners.remove(l);
    }

    /**
     * Runs the dispatch on the live list, one listener after another.
     */
    private void notifyListeners(ListenerRunnable runnable) {
        for (Listener listener : mListeners) {
            runnable.dispatch(listener);
        }
    }

    public void search(String query) {
        if (currentRequest != null) currentRequest.cancel();
        // For example, "a" loads popular sites and "ab" calls searchSites. A null query throws
        // here.
        if (query.length() >= 2) {
            currentRequest = api.searchSites(query,
                    (resp) -> notifySearchResults(query, resp),
                    (error) -> notifySearchError(query, error) );
        } else { // when search query is too short
            currentRequest = api.getPopularSites(
                    this::onDefaultSitesLoaded,
                    this::onDefaultSitesError);
        }
    }

    private void notifySearchResults(String query, List<Site> sites){
        notifyListeners(listener -> listener.onSearchResults(query, sites));
    }

    final void notifySearchError(String query, VolleyError error){
        notifyListeners(listener -> listener.onSearchError(query, error));
    }

    /**
     * Popular sites are reported as search results for "", so listeners handle both search paths
     * the same way.
     */
    final void onDefaultSitesLoaded(List<Site> sites) {
        notifyListeners(listener -> listener.onSearchResults("", sites));
    }

    final void onDefaultSitesError(VolleyError error) {
        notifyListeners(listener -> listener.onSearchError("", error));
    }

    /**
     * Results reach listeners through the same search callbacks as the short-query path of search.
     */
    public void reloadSites() {
        currentRequest = api.getPopularSites(
                this::onSitesReloaded,
                this::onReloadError);
    }

    final void onSitesReloaded(List<Site> sites) {
        notifyListeners(listener -> listener.onSearchResults("", sites));
    }

    final void onReloadError(VolleyError error) {
        notifyListeners(listener -> listener.onSearchError("", error));
    }

    /**
     * Reports through onSitesLoaded and onSitesError rather than the search callbacks. The request
     * is not stored, so search never cancels it.
     */
    public void loadAllSites() {
        api.getMySites(this::onAllSitesLoaded, this::onAllSitesError);
    }

    final void onAllSitesLoaded(List<Site> sites) {
        notifyListeners(listener -> listener.onSitesLoaded(sites));
    }

    final void onAllSitesError(VolleyError error) {
        notifyListeners(listener -> listener.onSitesError(error));
    }

    public void subscribe(final Site site) {
        api.followSites(Collections.singletonList(site),
                (result) -> notifySubscribed(site, result),
                (error) -> notifySubscribeError(site, error));
    }

    /**
     * The Boolean result is ignored, and any success is reported as subscribed true.
     */
    private void notifySubscribed(Site site, Boolean subscribed) {
        notifyListeners(listener -> listener.onSubscriptionChanged(site, true));
    }

    private void notifySubscribeError(Site site, VolleyError error) {
        notifyListeners(listener -> listener.onSubscriptionFailed(site, true, error));
    }

    public void unsubscribe(final Site site) {
        api.unfollowSites(Collections.singletonList(site),
                (result) -> notifyUnsubscribed(site, result),
                (error) -> notifyUnsubscribeError(site, error));
    }

    /**
     * The result is ignored here too, and any success is reported as subscribed false.
     */
    private void notifyUnsubscribed(Site site, Boolean subscribed) {
        notifyListeners(listener -> listener.onSubscriptionChanged(site, false));
    }

    private void notifyUnsubscribeError(Site site, VolleyError error) {
        notifyListeners(listener -> listener.onSubscriptionFailed(site, false, error));
    }

    /**
     * Lets each notify method pass its callback as a lambda while notifyListeners does the loop.
     */
    interface ListenerRunnable {
        void dispatch(Listener l);
    }
}
