package video.lumi.timeline;

import android.view.View;

/**
 * Click listener for the continue button. It holds the activity and calls openPersonalTimeline.
 */
final class TimelineOnboardingActivity$$Lambda$2 implements View.OnClickListener {
    private final TimelineOnboardingActivity activity;

    private TimelineOnboardingActivity$$Lambda$2(TimelineOnboardingActivity timelineOnboardingActivity) {
        this.activity = timelineOnboardingActivity;
    }

    public static View.OnClickListener of(TimelineOnboardingActivity timelineOnboardingActivity) {
        return new TimelineOnboardingActivity$$Lambda$2(timelineOnboardingActivity);
    }

    @Override
    public void onClick(View view) {
        this.activity.openPersonalTimeline(view);
    }
}
