/*
 * Tests the topic step that onboarding opens by default. Picking a topic adds it to carol's stored
 * topics and next opens the personal timeline, and a refused topic load shows a retry that loads
 * the list.
 */
package video.lumi.onboarding;

import android.view.View;

import org.junit.Test;

import java.util.List;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.timeline.PersonalTimelineListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The topic picker, as OnboardingActivity hosts it by default. */
public class TopicSelectionFragmentTest extends AppHarness {

    @Test
    public void aPickedTopicIsFollowedAndNextOpensThePersonalTimeline() {
        signIn("carol");
        OnboardingActivity activity = open(OnboardingActivity.class);

        rowWithText(activity.findViewById(R.id.recycler_view), "Music").findViewById(R.id.tgl_checkbox_view).performClick();
        settle();
        activity.findViewById(R.id.next).performClick();

        // Carol already follows travel; the picked topic is appended after it.
        assertEquals(List.of("travel", "music"), server.store.userWhere("username", "carol").get("topics"));
        assertEquals(PersonalTimelineListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedLoadShowsAnErrorWhoseRetryLoadsTheTopics() {
        signIn("carol");
        // Only the first topic request is refused; the retry reaches the server and the list
        // appears.
        server.refuseNext("GET", "/1/topic", 500);
        OnboardingActivity activity = open(OnboardingActivity.class);
        View retry = activity.findViewById(R.id.retry);
        assertTrue(retry.isShown());

        retry.performClick();
        settle();

        assertFalse(retry.isShown());
        assertTrue(AppHost.visibleTexts(activity).contains("Music"));
    }
}
