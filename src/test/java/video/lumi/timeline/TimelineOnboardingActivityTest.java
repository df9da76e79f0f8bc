/*
 * Following five sites by tapping their rows shows the continue button; its tap opens the personal
 * timeline and finishes onboarding.
 */
package video.lumi.timeline;

import org.junit.Test;

import java.util.Map;

import apistub.Store;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimelineOnboardingActivityTest extends AppHarness {

    @Test
    public void pickingFiveInterestsShowsContinueWhichOpensTheTimeline() {
        Map<String, Object> carol = signIn("carol");
        TimelineOnboardingActivity activity = open(TimelineOnboardingActivity.class);

        for (String title : new String[] {"Space Agency News", "The Kitchen", "Tunes Weekly", "Trips Magazine", "Goal Daily"}) {
            rowWithText(activity, title).performClick();
            settle();
        }
        // Each tap follows one site on the server, so five taps give carol, who starts with no
        // sites, five sites.
        assertEquals(5, Store.listIn(carol, "sites").size());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        assertEquals(PersonalTimelineListActivity.class.getName(), nextStarted().getComponent().getClassName());
        // isFinishing shows onboarding closes itself as the timeline starts.
        assertTrue(activity.isFinishing());
    }
}
