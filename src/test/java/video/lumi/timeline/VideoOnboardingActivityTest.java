package video.lumi.timeline;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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
        Intent intent = new Intent(app, VideoOnboardingActivity.class).putExtra("onboarding", true);
        VideoOnboardingActivity activity = open(VideoOnboardingActivity.class, intent);
        assertTrue(AppHost.visibleTexts(activity).contains("1 more to go"));

        row(activity, "Science").performClick();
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

        row(activity, "Science").findViewById(R.id.toggleButton).performClick();
        settle();
        assertFalse(Store.listIn(alice, "topics").contains("science"));

        SearchView search = activity.findViewById(R.id.search_view);
        search.setIconified(false);
        search.setQuery("kitchen", false);
        settle();
        row(activity, "The Kitchen").findViewById(R.id.toggleButton).performClick();
        settle();
        assertTrue(Store.listIn(alice, "sites").contains("kitchen.example"));
    }

    @Test
    public void aFailedLoadShowsAnErrorWhoseRetryLoadsThePopularTopics() {
        signIn("carol");
        server.refuseNext("GET", "/1/site", 500);
        Intent intent = new Intent(app, VideoOnboardingActivity.class).putExtra("onboarding", true);
        VideoOnboardingActivity activity = open(VideoOnboardingActivity.class, intent);
        assertEquals(activity.getString(R.string.onboarding_generic_error), ((TextView) activity.findViewById(R.id.error_text)).getText().toString());

        activity.findViewById(R.id.error_button).performClick();
        settle();
        row(activity, "Science");
    }

    /** The row of the interest list that shows this title. */
    static View row(VideoOnboardingActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.interest_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text_view_title);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + AppHost.visibleTexts(activity));
    }
}
