/*
 * Drives VideoOnboardingActivity in two modes. Started through startWithOnboarding for carol,
 * following topics counts down to a Done button that opens the carousel and finishes the screen.
 * Opened directly for alice, rows toggle topics and a search lists sites to follow. A third test
 * refuses the first site request and checks the error text, and that its retry button brings up
 * the topic rows. Each click is followed by settle before the stored lists are read.
 */
package video.lumi.timeline;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import apistub.Store;
import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VideoOnboardingActivityTest extends AppHarness {

    @Test
    public void onboardingFollowsASecondTopicThenDoneOpensTheCarousel() {
        Map<String, Object> carol = signIn("carol");
        VideoOnboardingActivity.startWithOnboarding(caller());
        VideoOnboardingActivity activity = open(VideoOnboardingActivity.class, nextStarted());
        // carol's onboarding starts one follow short, so following Science alone should be enough
        // to show the Done button.
        assertTrue(AppHost.visibleTexts(activity).contains("1 more to go"));

        rowWithText(activity, "Science").performClick();
        settle();

        assertTrue(Store.listIn(carol, "topics").contains("science"));
        View done = activity.findViewById(R.id.done_button);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertEquals(VideoTimelineCarouselActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tuningUnfollowsATopicAndSearchesAndFollowsASite() {
        Map<String, Object> alice = signIn("alice");
        VideoOnboardingActivity activity = open(VideoOnboardingActivity.class);

        rowWithText(activity, "Science").findViewById(R.id.toggleButton).performClick();
        settle();
        assertFalse(Store.listIn(alice, "topics").contains("science"));

        SearchView search = activity.findViewById(R.id.search_view);
        search.setIconified(false);
        // Passing false to setQuery only sets the text without submitting it, and settle then lets
        // the site search answer before the row is looked up.
        search.setQuery("kitchen", false);
        settle();
        rowWithText(activity, "The Kitchen").findViewById(R.id.toggleButton).performClick();
        settle();
        assertTrue(Store.listIn(alice, "sites").contains("kitchen.example"));
    }

    @Test
    public void aFailedLoadShowsAnErrorWhoseRetryLoadsThePopularTopics() {
        signIn("carol");
        // Only the next GET of /1/site is refused with 500, so the first load fails and the
        // request made by the retry button is answered.
        server.refuseNext("GET", "/1/site", 500);
        VideoOnboardingActivity.startWithOnboarding(caller());
        VideoOnboardingActivity activity = open(VideoOnboardingActivity.class, nextStarted());
        assertEquals(activity.getString(R.string.onboarding_generic_error), ((TextView) activity.findViewById(R.id.error_text)).getText().toString());

        activity.findViewById(R.id.error_button).performClick();
        settle();
        rowWithText(activity, "Science");
    }
}
