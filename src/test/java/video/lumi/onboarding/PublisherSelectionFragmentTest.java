/*
 * Tests the publisher step of onboarding, opened by an explicit step extra. It follows a site and
 * moves on to the personal timeline, a refused follow is rolled back with a toast, and a refused
 * site load shows a retry that recovers. Results are read from the follow toggles and from carol's
 * stored sites.
 */
package video.lumi.onboarding;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.timeline.PersonalTimelineListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The publisher picker, as OnboardingActivity hosts it for the "publishers" step. */
public class PublisherSelectionFragmentTest extends AppHarness {

    @Test
    public void aPickedSiteIsFollowedAndNextOpensThePersonalTimeline() {
        signIn("carol");
        OnboardingActivity activity = openPublisherStep();
        // Once the site list has loaded, the loading status is no longer shown.
        assertFalse(activity.findViewById(R.id.loadingStatus).isShown());

        rowWithText(activity.findViewById(R.id.recycler_view), "The Kitchen").findViewById(R.id.follow).performClick();
        settle();
        // Next saves the chosen site for carol and finishes onboarding into the personal timeline.
        activity.findViewById(R.id.next).performClick();

        assertEquals(List.of("kitchen.example"), server.store.userWhere("username", "carol").get("sites"));
        assertEquals(PersonalTimelineListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedFollowIsUndoneWithAToast() {
        signIn("carol");
        OnboardingActivity activity = openPublisherStep();
        ViewGroup list = activity.findViewById(R.id.recycler_view);
        // Refused after the sites have loaded, so only the follow request fails.
        server.refuseNext("POST", "/1/user/me/sites", 500);

        rowWithText(list, "Goal Daily").findViewById(R.id.follow).performClick();
        settle();

        // The row is looked up again after settling, and its follow toggle is found unchecked once
        // the failure has been handled.
        assertFalse(((CompoundButton) rowWithText(list, "Goal Daily").findViewById(R.id.follow)).isChecked());
        assertEquals(app.getString(R.string.addTopic_error_unexpected), ShadowToast.getTextOfLatestToast());
        // The refused follow leaves carol's stored sites empty.
        assertEquals(List.of(), server.store.userWhere("username", "carol").get("sites"));
    }

    @Test
    public void aFailedLoadShowsAnErrorWhoseRetryLoadsTheSites() {
        signIn("carol");
        // Refused before opening, so the initial site load gets the 500 and the retry view shows.
        server.refuseNext("GET", "/1/site", 500);
        OnboardingActivity activity = openPublisherStep();
        View retry = activity.findViewById(R.id.retry);
        assertTrue(retry.isShown());

        retry.performClick();
        settle();

        assertFalse(retry.isShown());
        assertTrue(AppHost.visibleTexts(activity).contains("Goal Daily"));
    }

    /**
     * The EXTRA_STEP extra selects the publishers step; without it the activity opens on topics.
     */
    private OnboardingActivity openPublisherStep() {
        return open(OnboardingActivity.class, new Intent(app, OnboardingActivity.class)
                .putExtra(OnboardingActivity.EXTRA_STEP, OnboardingActivity.STEP_PUBLISHERS));
    }
}
