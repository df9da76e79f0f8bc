/*
 * Onboarding screen where the user picks publishers (sites) and then continues to the personal
 * timeline. onCreateView builds a PublisherController on an API owned by this fragment, hands it
 * to the adapter's row holders and registers a listener that turns search results into list rows.
 * The listener also reverts a row when a subscription change fails and sends analytics events when
 * one succeeds. publisherItems is the list the listener both fills and searches, and the retry
 * button starts another load through the same controller. Requests are cancelled in onDestroy.
 */
package video.lumi.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Site;
import video.lumi.publisher.PublisherController;
import video.lumi.publisher.SiteHolder;
import video.lumi.timeline.PersonalTimelineListActivity;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewDividerDecoration;
import video.lumi.view.RecyclerViewWithEmpty;
import video.lumi.view.viewholder.RecyclingViewHolder;
import android.app.Activity;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.publisher.PublisherViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

public class PublisherSelectionFragment extends Fragment {
    private LumiApi api;
    /**
     * Starts as an immutable empty list and is replaced by a new ArrayList on every result, so a
     * subscription failure before any results finds nothing to revert.
     */
    List<RecyclingViewHolder.ListItem> publisherItems = Collections.emptyList();

    /**
     * loadingView is hidden on either outcome; errorView is shown only on a search error and
     * hidden again by retry.
     */
    View errorView, loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requests made through this api are the ones cancelRequests in onDestroy cancels.
        api = LumiApplication.getApplicationInstance().createApiWithOwner(getContext(), this);
        View view = inflater.inflate(R.layout.fragment_publisher_selection, container, false);

        loadingView = Views.findViewInView(view, R.id.loadingStatus);
        errorView = Views.findViewInView(view, R.id.errorStatus);

        // The same controller is used for loading, for the row holders' subscription changes and
        // for retry.
        PublisherController controller = new PublisherController(api);
        final ItemsAdapter adapter = new ItemsAdapter(getActivity(),
                LumiApplication.getApplicationInstance().getImageManager(), controller);

        RecyclerViewWithEmpty recyclerView = Views.findViewInView(view, R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new RecyclerViewDividerDecoration(getContext()));
        recyclerView.setAdapter(adapter);
        // The empty view is shown by RecyclerViewWithEmpty when the adapter has no rows, such as
        // for an empty result list.
        recyclerView.setEmptyView(Views.findViewInView(view, R.id.empty));

        controller.reloadSites();
        controller.addListener(new PublisherController.SimpleListener() {
            @Override
            public void onSearchResults(String query, List<Site> sites) {
                // Sized to the result count; the old list is discarded, so each result set fully
                // replaces the rows.
                publisherItems = new ArrayList<>(sites.size());

                for (Site site : sites) {
                    // Every row uses view type 0, and the adapter builds a PublisherViewHolder for
                    // any type.
                    RecyclingViewHolder.ListItem item = new RecyclingViewHolder.ListItem(0, new SiteHolder(site));
                    publisherItems.add(item);
                }
                adapter.setItems(publisherItems);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onSearchError(String query, VolleyError error) {
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }

            // Only the first row whose site equals the failed one is changed; for example a failed
            // subscribe (selected true) sets that row back to false, then the rows are reset so
            // they rebind and a toast is shown.
            @Override
            public void onSubscriptionFailed(Site site, boolean selected, VolleyError error) {
                // revert selection
                for (RecyclingViewHolder.ListItem listItem : publisherItems) {
                    SiteHolder siteHolder = (SiteHolder) listItem.value;
                    if (siteHolder.site.equals(site)) {
                        siteHolder.selected = !selected;
                        break;
                    }
                }

                adapter.setItems(publisherItems);
                Toast.makeText(getContext(), R.string.addTopic_error_unexpected, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSubscriptionChanged(Site site, boolean selected) {
                Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
                if (selected) {
                    // The site's display name is the event label and the value is always 1.
                    Analytics.event(tracker, Analytics.Category.Site, Analytics.Action.AddSite, site.getDisplayName(), 1L).send();
                } else {
                    Analytics.event(tracker, Analytics.Category.Site, Analytics.Action.RemoveSite, site.getDisplayName(), 1L).send();
                }
            }
        });

        Button buttonNext = Views.findViewInView(view, R.id.next);
        buttonNext.setOnClickListener(this::onContinueClicked);

        Button buttonRetry = Views.findViewInView(view, R.id.retry);
        buttonRetry.setOnClickListener(v -> onRetryClicked(controller, v));
        return view;
    }

    /**
     * Finishing the hosting activity means back from the timeline does not return to onboarding.
     */
    final void onContinueClicked(View v) {
        PersonalTimelineListActivity.start(getActivity());
        getActivity().finish();
    }

    /**
     * Shows loading and hides the error before reloading; the result arrives through the listener
     * added in onCreateView.
     */
    final void onRetryClicked(PublisherController controller, View v) {
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        controller.reloadSites();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        api.cancelRequests();
    }

/**
 * Starts with no rows until setItems is called; every row is a PublisherViewHolder given the
 * activity, image manager and shared controller.
 */
static class ItemsAdapter extends SimpleRecyclingAdapter {

    private final Activity mActivity;
    private final ImageManager imageManager;
    private final PublisherController controller;

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        return createPublisherViewHolder(container, viewType);
    }

    ItemsAdapter(Activity activity, ImageManager imageManager, PublisherController controller) {
        super(Collections.emptyList());
        this.mActivity = activity;
        this.imageManager = imageManager;
        this.controller = controller;
    }

    public RecyclingViewHolder createPublisherViewHolder(ViewGroup container, int viewType) {
        View view = PublisherViewHolder.inflate(LayoutInflater.from(container.getContext()), container);
        return new PublisherViewHolder(view, mActivity, imageManager, controller);
    }

}
}
