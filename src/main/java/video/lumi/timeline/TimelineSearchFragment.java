package video.lumi.timeline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

import video.lumi.LumiApplication;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.LayoutUtils;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewGridSpacingDividerDecoration;

/**
 * Shows interest search results, or suggestions when no search has run. setInterestController must
 * be called before onCreateView and onResume, which both use the controller.
 */
public class TimelineSearchFragment extends Fragment {

    TimelineDashboardItemAdapter adapter;
    View emptyView;
    private InterestController interestController;
    String query;
    private TimelineSearchFragment$SearchListener searchListener;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130903143, container, false);
        RecyclerView recyclerView = (RecyclerView) Views.findViewInView(view, 2131689860);
        emptyView = Views.findViewInView(view, 2131689630);
        // Kept hidden until the first results show whether the list is empty.
        emptyView.setVisibility(View.GONE);
        ImageManager imageManager = LumiApplication.getInstance().getImageManager();
        adapter = new TimelineDashboardItemAdapter(getActivity(), imageManager, interestController, Collections.emptyList(), false);
        recyclerView.setAdapter(adapter);
        int spacing = (int) LayoutUtils.dipToPx(getContext(),
                getResources().getDimensionPixelSize(2131296348));
        recyclerView.addItemDecoration(new RecyclerViewGridSpacingDividerDecoration(spacing));
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new TimelineDashboardActivity$FullWidthSpanSizeLookup(layoutManager, adapter));
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        // A single listener is created and reused, so the remove in onPause matches the add in
        // onResume.
        if (searchListener == null) {
            searchListener = new TimelineSearchFragment$SearchListener(this, this, interestController);
        }
        interestController.addListener(searchListener);
        // The listener is attached before loading, so the response reaches it.
        interestController.loadInterests();
    }

    @Override public void onPause() {
        super.onPause();
        // While paused, results no longer update this fragment.
        interestController.removeListener(searchListener);
    }

    public void setInterestController(InterestController interestController) {
        // The listener is detached from the old controller before the swap, so that controller
        // stops calling back here.
        if (this.interestController != null && searchListener != null) {
            this.interestController.removeListener(searchListener);
        }
        this.interestController = interestController;
    }
}
