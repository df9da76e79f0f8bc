package video.lumi.timeline;

import android.app.Activity;

import java.util.List;

import video.lumi.fragment.bricklist.ImageManager;

/**
 * Adapter that reports social logins back to the onboarding activity.
 */
class TimelineOnboardingActivity$1 extends TimelineDashboardItemAdapter {
    final TimelineOnboardingActivity activity;

    TimelineOnboardingActivity$1(TimelineOnboardingActivity activity, Activity host, ImageManager imageManager, InterestController interestController, List items, boolean dashboardMode) {
        super(host, imageManager, interestController, items, dashboardMode);
        this.activity = activity;
    }

    @Override
    public void onTwitterLoggedIn() {
        // These are flags, so repeated logins still add at most one each to the count.
        this.activity.sitesChanged = true;
        this.activity.updateProgress();
    }

    @Override
    public void onFacebookLoggedIn() {
        this.activity.topicsChanged = true;
        this.activity.updateProgress();
    }
}
