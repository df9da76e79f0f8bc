package video.lumi.timeline;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.LumiActivity;
import video.lumi.api.data.Interest;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.LayoutUtils;
import video.lumi.utils.Views;
import video.lumi.view.RecyclerViewGridSpacingDividerDecoration;

/**
 * Onboarding screen for picking interests. The continue button replaces the count text once five
 * choices count toward the goal.
 */
public class TimelineOnboardingActivity extends LumiActivity {

    boolean topicsChanged, sitesChanged;
    Set<Interest> selectedInterests = new HashSet<>();
    TimelineDashboardItemAdapter adapter;
    private InterestController interestController;
    private RecyclerView recyclerView;
    ProgressBar progressBar;
    private View emptyView;
    private TextView countText;
    private View continueButton;
    private ProgressBar goalProgress;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903084);
        interestController = new InterestController(getApi());
        recyclerView = (RecyclerView) Views.findViewInActivity(this, R.id.recycler_view);
        emptyView = Views.findViewInActivity(this, R.id.empty_view);
        Views.findViewInView(emptyView, R.id.retry_loading).setOnClickListener(TimelineOnboardingActivity$$Lambda$1.of(this));
        continueButton = Views.findViewInActivity(this, R.id.fab);
        continueButton.setOnClickListener(TimelineOnboardingActivity$$Lambda$2.of(this));
        countText = (TextView) Views.findViewInActivity(this, R.id.count_text);
        // Before anything loads, the full goal of 5 is shown.
        countText.setText(getString(2131165702, 5));
        goalProgress = (ProgressBar) Views.findViewInActivity(this, R.id.goal_progress);
        progressBar = (ProgressBar) Views.findViewInActivity(this, R.id.progress_bar);
        ImageManager imageManager = LumiApplication.getInstance().getImageManager();
        // This adapter subclass sets topicsChanged or sitesChanged on a social login, so each
        // login adds one to the count.
        adapter = new TimelineOnboardingActivity$1(this, this, imageManager, interestController, Collections.emptyList(), false);
        recyclerView.setAdapter(adapter);
        int spacing = (int) LayoutUtils.dipToPx(this,
                getResources().getDimensionPixelSize(2131296348));
        recyclerView.addItemDecoration(new RecyclerViewGridSpacingDividerDecoration(spacing));
        // The cast assumes the layout gives the RecyclerView a GridLayoutManager. Any other
        // manager throws here.
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new TimelineDashboardActivity$FullWidthSpanSizeLookup(layoutManager, adapter));
        // The listener is registered before the refresh is requested, so a result delivered during
        // that call is still seen.
        interestController.addListener(new TimelineOnboardingActivity$OnboardingListener(this, this, interestController));
        interestController.refreshInterests();
        // The spinner stays until onRefreshed or onRefreshError hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    final void retryLoad(View view) {
        interestController.refreshInterests();
    }

    /**
     * Finishing takes onboarding off the back stack, so back from the timeline does not return
     * here.
     */
    final void openPersonalTimeline(View view) {
        PersonalTimelineListActivity.start(this);
        finish();
    }

    // Shows how many more interests are needed, counting each social login as one
    final void updateProgress() {
        // selectedInterests is a set, so the same interest counts once. For example, 3 interests
        // plus one login give chosen 4, toGo 1 and progress 80.
        int chosen = selectedInterests.size() + (topicsChanged ? 1 : 0) + (sitesChanged ? 1 : 0);
        int toGo = 5 - chosen;
        // With nothing chosen the bar is reset to 0 and hidden, so the next animation starts from
        // empty. A different string is used than for a partial count.
        if (toGo == 5) {
            countText.setText(getString(2131165702, toGo));
            goalProgress.setProgress(0);
            goalProgress.setVisibility(View.GONE);
            showCountState();
        } else if (toGo > 0) {
            countText.setText(getString(2131165703, toGo));
            goalProgress.setVisibility(View.VISIBLE);
            // Integer percent of the goal: 2 chosen gives 40.
            int progress = chosen * 100 / 5;
            ObjectAnimator anim = ObjectAnimator.ofInt(goalProgress, "progress", progress);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
            showCountState();
        } else {
            goalProgress.setProgress(100);
            goalProgress.setVisibility(View.GONE);
            showDoneState();
        }
    }

    private void showDoneState() {
        countText.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
    }

    private void showCountState() {
        countText.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.GONE);
    }

    final void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    final void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapter receives every result, whatever the request code.
        adapter.onActivityResult(requestCode, resultCode, data);
    }
}
