/*
 * Shows the followed interests and suggestions as a grid, rebuilding the adapter's list whenever
 * the shared InterestController reports loaded or merged data. The controller is injected through
 * setInterestController before the view is created. onResume registers a lazily created
 * DashboardListener and starts three loads, and onPause unregisters it so no callbacks arrive
 * while paused. The listener builds a flat list of typed ListItems: leading and header rows,
 * optional banners, then interests and unfollowed suggestions sorted by the reverse of
 * InterestController.rankOrder, and finally two trailing rows.
 */
package video.lumi.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.api.data.Interest;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.publisher.SiteHolder;
import video.lumi.topic.TopicHolder;
import video.lumi.utils.CollectionUtils;
import video.lumi.utils.PackageUtils;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewGridSpacingDividerDecoration;
import video.lumi.view.viewholder.RecyclingViewHolder;

public class TimelineDashboardFragment extends Fragment {

    private InterestController.Listener listener;
    private RecyclerView recyclerView;
    private InterestController interestController;
    /**
     * Package-private so DashboardListener can push rebuilt items into it.
     */
    TimelineDashboardItemAdapter dashboardAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list, container, false);

        recyclerView = Views.findViewInView(view, R.id.topic_list);
        ImageManager imageManager = LumiApplication.getApplicationInstance().getImageManager();
        // The adapter starts with no items; rebuildItems fills it once a callback arrives.
        dashboardAdapter = new TimelineDashboardItemAdapter(
                getActivity(), imageManager, interestController, Collections.emptyList(), true);
        recyclerView.setAdapter(dashboardAdapter);

        final int itemMargin = getResources().getDimensionPixelSize(R.dimen.topic_item_margin);
        recyclerView.addItemDecoration(new RecyclerViewGridSpacingDividerDecoration(itemMargin));
        // The cast assumes the layout gives the list a GridLayoutManager. The lookup makes types
        // 3, 6 and 7 span a full row.
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new TimelineDashboardActivity.FullWidthSpanSizeLookup(layoutManager, dashboardAdapter));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reusing one instance makes removeListener in onPause remove the same listener that
        // onResume added.
        if (listener == null) {
            listener = new DashboardListener(this, this, interestController);
        }
        interestController.addListener(listener);

        // Initial loading
        interestController.loadAllInterests();
        interestController.loadInterests();
        interestController.loadProfile();
    }

    @Override
    public void onPause() {
        super.onPause();
        interestController.removeListener(listener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dashboardAdapter.onActivityResult(requestCode, resultCode, data);
    }

    public void setInterestController(InterestController interestController) {
        this.interestController = interestController;
    }

    static class DashboardListener extends TimelineDashboardActivity.InterestListListener {

        private List<Interest> interests = new ArrayList<>();
        private List<Interest> suggestions = new ArrayList<>();

        DashboardListener(TimelineDashboardFragment fragment, Fragment hostFragment, InterestController interestController) {
            // The context is read from the host fragment at construction; onResume passes this
            // fragment as both arguments.
            super(hostFragment.getContext(), interestController);
            this.fragment = fragment;
        }

        final TimelineDashboardFragment fragment;

        @Override
        public void onInterestsLoaded(List<Interest> followedInterests) {
            // Stores the followed list as given and rebuilds. This override does not call the base
            // method.
            interests = followedInterests;
            rebuildItems();
        }

        @Override
        public void onInterestsMerged(List<Interest> suggestedInterests) {
            suggestions = suggestedInterests;
            rebuildItems();
        }

        private void rebuildItems() {
            // The capacity covers every interest and suggestion plus the four fixed rows; banner
            // rows beyond that simply grow the list.
            List<RecyclingViewHolder.ListItem> items = new ArrayList<>(interests.size() + suggestions.size() + 4);
            items.add(new RecyclingViewHolder.ListItem(6, null));
            // header
            items.add(new RecyclingViewHolder.ListItem(3, fragment.getString(R.string.interest_dashboard_header)));
            // Each banner row is added only when PackageUtils reports a particular app package
            // installed.
            if (showUpdateBanner())
                items.add(new RecyclingViewHolder.ListItem(4, null));
            if (showStoreBanner())
                items.add(new RecyclingViewHolder.ListItem(5, null));

            // suggestions
            // filter suggestions out interests which have already been in the interest list
            List<Interest> filteredSuggestions = CollectionUtils.filter(suggestions, this::isUnselected);
            // Followed interests come first, then suggestions not already followed. For example,
            // followed [A, B] and suggestions [B, C] give [A, B, C] before sorting.
            List<Interest> originalItems = CollectionUtils.concat(interests, filteredSuggestions);

            // sort
            Collections.sort(originalItems, Collections.reverseOrder(InterestController.rankOrder));
            for (Interest interest : originalItems) {
                // Every entry must be a Site or a Topic, because anything that is not a Site is
                // cast to Topic.
                if (interest instanceof Site) {
                    Site site = (Site) interest;
                    // The selected flag comes from membership in the followed list, so suggestions
                    // always render unselected.
                    SiteHolder siteHolder = new SiteHolder(site, interests.contains(interest));
                    items.add(new RecyclingViewHolder.ListItem(2, siteHolder));
                } else {
                    Topic topic = (Topic) interest;
                    TopicHolder topicHolder = new TopicHolder(topic, interests.contains(topic));
                    items.add(new RecyclingViewHolder.ListItem(1, topicHolder));
                }
            }

            items.add(new RecyclingViewHolder.ListItem(0, null));
            items.add(new RecyclingViewHolder.ListItem(7, null));
            fragment.dashboardAdapter.setItems(items);
        }

        /**
         * Used as the filter for suggestions; it relies on Interest equality through contains.
         */
        final boolean isUnselected(Interest interest) {
            return !interests.contains(interest);
        }

        private boolean showStoreBanner() {
            return PackageUtils.isFacebookInstalled(fragment.getContext());
        }

        private boolean showUpdateBanner() {
            return PackageUtils.isTwitterInstalled(fragment.getContext());
        }

        @Override
        public void onLoadError(VolleyError volleyError) {
            // This override shows the toast itself and rebuilds from the lists it already holds,
            // so the fixed rows still appear after a failed load.
            Toast.makeText(fragment.getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            rebuildItems();
        }

        @Override
        public void onSiteFollowError(Site site, boolean followed, VolleyError volleyError) {
            // The base method reverts selectedInterests and shows the toast. Reloading the
            // followed interests then rebuilds the grid from the server's state.
            super.onSiteFollowError(site, followed, volleyError);
            // reload
            interestController.loadInterests();
        }

        @Override
        public void onTopicFollowError(Topic topic, boolean followed, VolleyError volleyError) {
            super.onTopicFollowError(topic, followed, volleyError);
            // reload
            interestController.loadInterests();
        }
    }
}
