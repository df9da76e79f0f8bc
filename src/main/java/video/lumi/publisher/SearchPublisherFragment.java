/*
 * Shows publisher search results as a list of site rows and tracks which sites are selected. A
 * PublisherController drives everything. It must be set through setController before the view is
 * built. onResume asks it to load sites, and its Listener callbacks deliver loaded sites, search
 * results and subscription outcomes. selectedSites is the shared state: loading seeds it,
 * subscription callbacks edit it, and onSearchResults reads it to mark each row. A failed
 * subscription reverts the set and repeats the last query, so the rows are rebuilt from the
 * corrected set.
 */
package video.lumi.publisher;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import video.lumi.analytics.Analytics;
import video.lumi.api.data.Site;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewDividerDecoration;
import video.lumi.view.RecyclerViewWithEmpty;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;
import video.lumi.view.viewholder.StaticViewHolder;

public class SearchPublisherFragment extends Fragment implements PublisherController.Listener {

    /**
     * Must be set by setController before onCreateView and onResume run, since both use it
     * directly.
     */
    private PublisherController publisherController;
    /**
     * Starts empty and is replaced with a new HashSet in onSitesLoaded. The subscription callbacks
     * add to and remove from this set, also before the sites load or after it fails.
     */
    private Set<Site> selectedSites = new HashSet<>();
    private SearchAdapter searchAdapter;
    private View resultsView;
    /**
     * Last query that produced results. It is null until the first results arrive and is used to
     * rerun the search after a failed subscription.
     */
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_search_publishers, container, false);
        final RecyclerViewWithEmpty recyclerView = Views.findViewInView(v, R.id.publisher_list);
        final View empty = Views.findViewInView(v, R.id.empty_view);
        resultsView = Views.findViewInView(v, R.id.content);

        // Results stay hidden until the first onSearchResults call makes them visible.
        resultsView.setVisibility(View.GONE);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        final RecyclerView.ItemDecoration divider = new RecyclerViewDividerDecoration(getContext());
        // The adapter keeps the controller it receives here, so a controller set later through
        // setController does not reach this adapter. The list starts empty and is filled through
        // setItems.
        searchAdapter = new SearchAdapter(getActivity(), LumiApplication.getApplicationInstance().getImageManager(),
                publisherController, Collections.<RecyclingViewHolder.ListItem>emptyList());

        recyclerView.setEmptyView(empty);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(searchAdapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sites are requested again on every resume, and onSitesLoaded then resets the selection.
        publisherController.loadAllSites();
    }

    void setController(PublisherController controller) {
        // Detaching from the previous controller stops it from calling back into this fragment
        // after the swap.
        if (publisherController != null) {
            publisherController.removeListener(this);
        }

        publisherController = controller;
        publisherController.addListener(this);
    }

    @Override
    public void onSitesLoaded(List<Site> sites) {
        // Copies the list, so every loaded site starts selected. Rows already shown keep their old
        // flag until the next search results are built.
        selectedSites = new HashSet<>(sites);
    }

    /**
     * Load failures are ignored, and the selection stays as it was.
     */
    @Override
    public void onSitesError(VolleyError error) {
    }

    @Override
    public void onSubscriptionChanged(Site site, boolean subscribe) {
        final Tracker t = LumiApplication.getApplicationInstance().getTracker();

        // The set is updated before the analytics event, so rows built by the next search reflect
        // the change.
        if (subscribe) {
            selectedSites.add(site);
            Analytics.event(t, Analytics.Category.Site, Analytics.Action.AddSite, site.getDisplayName(), 1L).send();
        } else {
            selectedSites.remove(site);
            Analytics.event(t, Analytics.Category.Site, Analytics.Action.RemoveSite, site.getDisplayName(), 1L).send();
        }
    }

    @Override
    public void onSubscriptionFailed(Site site, boolean subscribe, VolleyError error) {
        // Reverses the subscription's effect on the set: a failed subscribe removes the site, and
        // a failed unsubscribe adds it back.
        if (subscribe) {
            selectedSites.remove(site);
        } else {
            selectedSites.add(site);
        }

        Toast.makeText(getContext(), R.string.publisher_subscription_failure, Toast.LENGTH_SHORT).show();

        // Rerunning the last query rebuilds the rows so their selected flags match the reverted
        // set. Before any results there is nothing to redraw.
        if (query != null) {
            publisherController.search(query);
        }
    }

    @Override
    public void onSearchResults(String query, List<Site> results) {
        // Shown on the first results and never hidden again.
        resultsView.setVisibility(View.VISIBLE);
        this.query = query;

        // Sized for the results; the optional instructions row just grows the list by one.
        final List<RecyclingViewHolder.ListItem> items = new ArrayList<>(results.size());

        // An empty query puts a type 0 instructions row above the results. Types 0 and 1 must
        // match the cases in onCreateViewHolder.
        if (query.isEmpty()) {
            items.add(new RecyclingViewHolder.ListItem(0, null));
        }

        for (Site site : results) {
            final SiteHolder siteHolder = new SiteHolder(site);
            // The flag is a snapshot taken now. Later changes to selectedSites only show after
            // another search.
            siteHolder.selected = selectedSites.contains(site);
            items.add(new RecyclingViewHolder.ListItem(1, siteHolder));
        }

        searchAdapter.setItems(items);
    }

    @Override
    public void onSearchError(String query, VolleyError error) {
        // Only shows a toast; the current list and the stored query stay unchanged.
        Toast.makeText(getContext(), R.string.publisher_search_failure, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps the two item types to holders; the items themselves are kept by the base adapter.
     */
    private static class SearchAdapter extends SimpleRecyclingAdapter {
        private final Activity mActivity;
        private final ImageManager imageManager;
        private final PublisherController publisherController;

        SearchAdapter(Activity activity, ImageManager imageManager, PublisherController publisherController, final List<RecyclingViewHolder.ListItem> items) {
            super(items);
            mActivity = activity;
            this.imageManager = imageManager;
            this.publisherController = publisherController;
        }

        @Override
        public RecyclingViewHolder onCreateViewHolder(final ViewGroup parent, int type) {
            RecyclingViewHolder holder;
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch (type) {
                case 0: // search instructions
                    holder = StaticViewHolder.create(
                            mActivity,
                            inflater,
                            parent,
                            R.layout.view_holder_publisher_search_instructions
                    );
                    break;

                case 1:  // search result / all sites entry
                    final View publisherView = PublisherViewHolder.inflate(inflater, parent);
                    holder = new PublisherViewHolder(publisherView, mActivity, imageManager, publisherController);
                    break;

                default:
                    // Any type other than 0 or 1 means the item list was built with a type this
                    // switch does not handle.
                    throw new IllegalStateException("Invalid view type");
            }

            return holder;
        }
    }
}
