package video.lumi.timeline;

import android.view.View;

/**
 * Click listener for the retry button in the empty view. It holds the activity and calls
 * retryLoad.
 */
final class TimelineOnboardingActivity$$Lambda$1 implements View.OnClickListener {
    private final TimelineOnboardingActivity activity;

    private TimelineOnboardingActivity$$Lambda$1(TimelineOnboardingActivity timelineOnboardingActivity) {
        this.activity = timelineOnboardingActivity;
    }

    public static View.OnClickListener of(TimelineOnboardingActivity timelineOnboardingActivity) {
        return new TimelineOnboardingActivity$$Lambda$1(timelineOnboardingActivity);
    }

    @Override
    public void onClick(View view) {
        this.activity.retryLoad(view);
    }
}
