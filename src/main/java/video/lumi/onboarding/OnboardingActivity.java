/*
 * Chooses which onboarding picker fragment to show from the launching intent and puts it in the
 * activity's content area, so the activity needs no layout of its own.
 */
package video.lumi.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import video.lumi.activity.LumiActivity;

/**
 * Hosts one onboarding picker: TopicSelectionFragment, or PublisherSelectionFragment when started
 * with EXTRA_STEP set to STEP_PUBLISHERS. Each picker's Next leaves for the personal timeline.
 */
public class OnboardingActivity extends LumiActivity {
    public static final String EXTRA_STEP = "step";
    public static final String STEP_PUBLISHERS = "publishers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // Any value other than STEP_PUBLISHERS, including a missing extra, shows the topic
            // picker.
            Fragment step = STEP_PUBLISHERS.equals(getIntent().getStringExtra(EXTRA_STEP))
                    ? new PublisherSelectionFragment() : new TopicSelectionFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, step).commit();
        }
    }
}
