package video.lumi.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.LayoutUtils;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewGridSpacingDividerDecoration;

/**
 * Grid of followed and suggested interests. setInterestController must be called before the
 * fragment resumes, because onResume uses the controller.
 */
public class TimelineDashboardFragment extends Fragment {

    private InterestController$Listener listener;
    private RecyclerView recyclerView;
    private InterestController interestController;
    TimelineDashboardItemAdapter dashboardAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list, container, false);

        recyclerView = (RecyclerView) Views.findChild(view, R.id.topic_list);
        ImageManager imageManager = LumiApplication.getApplicationInstance().getImageManager();
        dashboardAdapter = new TimelineDashboardItemAdapter(
                getActivity(), imageManager, interestController, Collections.emptyList(), true);
        recyclerView.setAdapter(dashboardAdapter);

        final int itemMargin = (int) LayoutUtils.dipToPx(getContext(),
                getResources().getDimensionPixelSize(R.dimen.topic_item_margin));
        recyclerView.addItemDecoration(new RecyclerViewGridSpacingDividerDecoration(itemMargin));
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // The lookup reads view types from this same adapter, so it must stay the adapter set on
        // the list.
        layoutManager.setSpanSizeLookup(new TimelineDashboardActivity$FullWidthSpanSizeLookup(layoutManager, dashboardAdapter));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Built once and reused, so onPause removes the same instance that onResume added.
        if (listener == null) {
            listener = new TimelineDashboardFragment$DashboardListener(this, this, interestController);
        }
        // Registered before the loads below so their callbacks reach this listener. The loads run
        // again on every resume.
        interestController.addListener(listener);

        // Initial loading
        interestController.loadAllInterests();
        interestController.loadInterests();
        interestController.loadProfile();
    }

    @Override
    public void onPause() {
        super.onPause();
        // After pause no callbacks rebuild the list until the next resume.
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
}
