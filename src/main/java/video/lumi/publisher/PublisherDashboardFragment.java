/*
 * Lists the sites the user follows in a RecyclerView fed by a PublisherController that the host
 * injects through setController. Each onResume asks the controller to load all sites. The listener
 * replaces the list on success, shows an empty view with a retry button on error, and adds or
 * removes one site as subscriptions change. Every change rebuilds the adapter's items from the
 * sites list, one view-type-0 row per site; these rows hide the follow toggle and open the site
 * when tapped.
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

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.timeline.SiteActivity;
import video.lumi.api.data.Site;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewDividerDecoration;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

public class PublisherDashboardFragment extends Fragment {

    /**
     * The list passed to onSitesLoaded is stored as is, not copied, so later subscription changes
     * edit that same object.
     */
    List<Site> sites = new ArrayList<>();
    DashboardAdapter adapter;
    private PublisherController controller;
    private RecyclerView recyclerView;
    private PublisherDashboardFragment.DashboardListener listener;
    private View emptyView;
    private View retryButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_publisher_dashboard, container, false);

        recyclerView = Views.findViewInView(view, R.id.recycler_view);
        emptyView = Views.findViewInView(view, R.id.empty_view);
        retryButton = Views.findViewInView(emptyView, R.id.retry);
        retryButton.setOnClickListener(this::onRetryClicked);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new RecyclerViewDividerDecoration(getContext()));

        // The adapter starts empty and hands the controller captured here to every row, so
        // setController must already have run.
        adapter = new DashboardAdapter(getActivity(),
                LumiApplication.getApplicationInstance().getImageManager(),
                Collections.emptyList(),
                controller);
        recyclerView.setAdapter(adapter);

        return view;
    }

    final void onRetryClicked(View view) {
        controller.loadAllSites();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads, and the result comes back through DashboardListener.
        controller.loadAllSites();
    }

    void setController(PublisherController controller) {
        // A new listener is registered on every call, and the previous controller's listener is
        // removed first so it stops editing this list.
        if (this.controller != null && listener != null) {
            this.controller.removeListener(listener);
        }

        listener = new DashboardListener();

        this.controller = controller;
        this.controller.addListener(listener);
    }

    final void updateItems() {
        List<RecyclingViewHolder.ListItem> items = new ArrayList<>(sites.size());
        for (Site site : sites) {
            // View type 0 is the only case the adapter's switch accepts.
            items.add(new RecyclingViewHolder.ListItem(0, new SiteHolder(site)));
        }
        adapter.setItems(items);
    }

    final void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    final void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    static class DashboardAdapter extends SimpleRecyclingAdapter {

        private final Activity mActivity;
        private final ImageManager imageManager;
        private final PublisherController controller;

        public DashboardAdapter(Activity context, ImageManager imageManager,
                List<RecyclingViewHolder.ListItem> items, PublisherController controller) {
            super(items);
            mActivity = context;
            this.imageManager = imageManager;
            this.controller = controller;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRecyclingViewHolder(parent, viewType);
        }

        public RecyclingViewHolder createRecyclingViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Any view type other than 0 falls through to the RuntimeException.
            switch (viewType) {
                case 0: {
                    View view = DashboardPublisherViewHolder.inflate(inflater, parent);
                    return new DashboardPublisherViewHolder(view, mActivity, imageManager, controller);
                }
            }
            throw new RuntimeException("Invalid view type");
        }
    }

    static class DashboardPublisherViewHolder extends PublisherViewHolder {

        DashboardPublisherViewHolder(View view, Activity context,
                ImageManager imageManager, PublisherController controller) {
            super(view, context, imageManager, controller);

            // Dashboard rows hide the follow toggle, so a tap here opens the site instead of
            // changing the subscription.
            toggleButton.setVisibility(View.GONE);
        }

        @Override
        public void bind(SiteHolder item) {
            super.bind(item);
            // Rows are recycled, so the click listener is reset on each bind to capture the item
            // shown now.
            itemView.setOnClickListener((v) -> openSite(item, v));
        }

        private void openSite(SiteHolder item, View v) {
            SiteActivity.start(getActivity(), item.site);
        }
    }

    private class DashboardListener extends PublisherController.SimpleListener {

        @Override
        public void onSitesLoaded(List<Site> sitesList) {
            // With no view yet the loaded list is dropped; the onResume load fills it once the
            // view exists.
            if (adapter != null) {
                showList();
                sites = sitesList;
                updateItems();
            }
        }

        @Override
        public void onSubscriptionChanged(Site site, boolean newState) {
            if (!newState) {
                // Removal depends on Site equality, and adding doesn't check for an existing
                // entry, so a site already listed gets a second row.
                sites.remove(site);
            } else {
                sites.add(site);
            }
            // Before onCreateView there is no list to update; the load in onResume fills it.
            if (adapter != null) {
                updateItems();
            }
        }

        @Override
        public void onSitesError(VolleyError error) {
            // On a load error the empty view shows, and its retry button reloads. An error that
            // arrives before onCreateView is dropped like a load.
            if (adapter != null) {
                showEmptyState();
            }
        }
    }
}
