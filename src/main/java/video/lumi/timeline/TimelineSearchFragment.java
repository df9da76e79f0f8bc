/*
 * Shows interest search results, or suggestions of unselected interests when there is no query, in
 * the same grid adapter as the dashboard. The InterestController must be supplied through
 * setInterestController before onCreateView, since the adapter takes the field as it is at that
 * moment. One SearchListener is attached in onResume, which also calls loadInterests, and detached
 * in onPause, so results that arrive while paused are not shown. The listener writes back into the
 * fragment's adapter, emptyView and query fields.
 */
package video.lumi.timeline;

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
import video.lumi.api.data.Interest;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.publisher.SiteHolder;
import video.lumi.topic.TopicHolder;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewGridSpacingDividerDecoration;
import video.lumi.view.viewholder.RecyclingViewHolder;

public class TimelineSearchFragment extends Fragment {

    TimelineDashboardItemAdapter adapter;
    View emptyView;
    private InterestController interestController;
    /**
     * Holds the last query that produced results: null until the first result or refresh, then ""
     * after a refresh; follow errors run the search again with this value.
     */
    String query;
    private SearchListener searchListener;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130903143, container, false);
        RecyclerView recyclerView = Views.findViewInView(view, 2131689860);
        emptyView = Views.findViewInView(view, 2131689630);
        emptyView.setVisibility(View.GONE);
        ImageManager imageManager = LumiApplication.getApplicationInstance().getImageManager();
        // interestController is read here, so it must already be set.
        adapter = new TimelineDashboardItemAdapter(getActivity(), imageManager, interestController, Collections.emptyList(), false);
        recyclerView.setAdapter(adapter);
        int spacing = getResources().getDimensionPixelSize(2131296348);
        recyclerView.addItemDecoration(new RecyclerViewGridSpacingDividerDecoration(spacing));
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new TimelineDashboardActivity.FullWidthSpanSizeLookup(layoutManager, adapter));
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        // The listener is created once and reused, so removeListener in onPause and in
        // setInterestController gets the same object that was added.
        if (searchListener == null) {
            searchListener = new SearchListener(this, this, interestController);
        }
        interestController.addListener(searchListener);
        interestController.loadInterests();
    }

    @Override public void onPause() {
        super.onPause();
        interestController.removeListener(searchListener);
    }

    public void setInterestController(InterestController interestController) {
        // Detaches the listener from the old controller before replacing it; the next onResume
        // attaches it to the new one.
        if (this.interestController != null && searchListener != null) {
            this.interestController.removeListener(searchListener);
        }
        this.interestController = interestController;
    }

    /**
     * selectedInterests and interestController, used below, come from InterestListListener.
     */
    static class SearchListener extends TimelineDashboardActivity.InterestListListener {
    final TimelineSearchFragment searchFragment;

    SearchListener(TimelineSearchFragment searchFragment, Fragment fragment, InterestController interestController) {
        super(fragment.getContext(), interestController);
        this.searchFragment = searchFragment;
    }

    @Override
    public void onSearchResults(String query, List<Interest> interests) {
        // Results that arrive before onCreateView has built the adapter are dropped.
        if (this.searchFragment.adapter != null) {
            this.searchFragment.query = query;
            List<RecyclingViewHolder.ListItem> listItems = new ArrayList(interests.size() + 2);
            // With no matches nothing is added, so the list stays empty and the empty view shows;
            // otherwise a type 3 heading comes first, then sites as type 2 and all other interests
            // as type 1 topics, each checked if already selected.
            if (!interests.isEmpty()) {
                listItems.add(new RecyclingViewHolder.ListItem(3, this.searchFragment.getString(2131165683)));
                for (Interest interest : interests) {
                    RecyclingViewHolder.ListItem listItem;
                    if (interest instanceof Site) {
                        listItem = new RecyclingViewHolder.ListItem(2, new SiteHolder((Site) interest, this.selectedInterests.contains(interest)));
                    } else {
                        listItem = new RecyclingViewHolder.ListItem(1, new TopicHolder((Topic) interest, this.selectedInterests.contains(interest)));
                    }
                    listItems.add(listItem);
                }
            }
            this.searchFragment.emptyView.setVisibility(listItems.isEmpty() ? View.VISIBLE : View.GONE);
            this.searchFragment.adapter.setItems(listItems);
        }
    }

    @Override
    public void onSearchError(String query, VolleyError error) {
        Toast.makeText(this.searchFragment.getContext(), 2131165406, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRefreshed(List<Interest> interests) {
        // This is set before the adapter check, so a later follow error runs search with the empty
        // query.
        this.searchFragment.query = "";
        if (this.searchFragment.adapter != null) {
            List<RecyclingViewHolder.ListItem> listItems = new ArrayList(interests.size() + 2);
            // The heading shows only above a suggestion; if every interest is already selected,
            // the list is empty and the empty view shows.
            if (!this.selectedInterests.containsAll(interests)) {
                listItems.add(new RecyclingViewHolder.ListItem(3, this.searchFragment.getString(2131165682)));
            }
            for (Interest interest : interests) {
                if (!this.selectedInterests.contains(interest)) {
                    RecyclingViewHolder.ListItem listItem;
                    if (interest instanceof Site) {
                        // Holders start unchecked because selected interests were skipped above.
                        listItem = new RecyclingViewHolder.ListItem(2, new SiteHolder((Site) interest, false));
                    } else {
                        listItem = new RecyclingViewHolder.ListItem(1, new TopicHolder((Topic) interest, false));
                    }
                    listItems.add(listItem);
                }
            }
            this.searchFragment.emptyView.setVisibility(listItems.isEmpty() ? View.VISIBLE : View.GONE);
            this.searchFragment.adapter.setItems(listItems);
        }
    }

    @Override
    public void onSiteFollowError(Site site, boolean following, VolleyError error) {
        // The parent callback runs first; then, once any query has been recorded, the current
        // search is run again so the list matches the server state.
        super.onSiteFollowError(site, following, error);
        if (this.searchFragment.query != null) {
            this.interestController.search(this.searchFragment.query);
        }
    }

    @Override
    public void onTopicFollowError(Topic topic, boolean following, VolleyError error) {
        super.onTopicFollowError(topic, following, error);
        if (this.searchFragment.query != null) {
            this.interestController.search(this.searchFragment.query);
        }
    }
    }
}
