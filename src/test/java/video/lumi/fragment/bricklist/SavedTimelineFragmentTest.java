/*
 * Tests the own profile's saved timeline, which lists stories saved through the device's
 * SavedSyncDb rather than the server's likes. One test likes a story in the reader and finds it on
 * the profile. The other saves all 24 stories through the API and LikeSkip, then pages the list to
 * its end. The same caller activity starts both the reader and the profile.
 */
package video.lumi.fragment.bricklist;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.ProfileActivity;
import video.lumi.activity.ReaderActivity;
import video.lumi.api.LumiApi;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.timeline.LikeSkip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SavedTimelineFragmentTest extends AppHarness {

    @Test
    public void aStoryLikedInTheReaderIsListedOnTheOwnProfile() {
        signIn("alice");
        Activity caller = caller();
        ReaderActivity.startFromDiscover(caller, (String) server.store.storyById("s2").get("shortId"));
        ReaderActivity reader = open(ReaderActivity.class, nextStarted());
        // Liking in the reader writes the story to the saved store; settling lets that finish
        // before the profile opens.
        reader.findViewById(R.id.reader_like).performClick();
        settle();

        ProfileActivity.start(caller);
        ProfileActivity profile = open(ProfileActivity.class, nextStarted());

        List<String> texts = AppHost.visibleTexts(profile);
        assertTrue(texts.contains("Five-minute tomato soup"));
        // Only the stories saved on this device are listed: s1, liked on the server before, is not.
        assertFalse(texts.contains("A closer look at the rings of Saturn"));
    }

    @Test
    public void aSavedListLongerThanAPageScrollsToItsOldestStory() {
        signIn("alice");
        likeEveryStory();

        ProfileActivity.start(caller());
        ProfileActivity profile = open(ProfileActivity.class, nextStarted());
        RecyclerView list = profile.findViewById(R.id.list);
        // Reaching the end of the first page (20) loads the next one.
        for (int i = 0; i < 2; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            settle();
        }

        // 20 from the first page plus the remaining 4; the title checked belongs to a story that
        // only the second page brings in.
        assertEquals(24, list.getAdapter().getItemCount());
        assertTrue(AppHost.visibleTexts(profile).contains("Cycling along the river"));
    }

    /** Likes all 24 stories, as liking them one by one in a reader does. */
    private void likeEveryStory() {
        LumiApi api = LumiApplication.getApplicationInstance().createApi();
        Map<String, String> params = new HashMap<>();
        params.put("want_more", "true");
        // One request of up to 30 items covers all 24 stories, so no second page is needed.
        params.put("items_per_page", "30");
        List<Brick> bricks = new ArrayList<>();
        // Results arrive asynchronously into bricks; an error fails the test from inside the
        // callback.
        api.getTimeline(params, result -> bricks.addAll(Arrays.asList(result.getBricks())), error -> {
            throw new AssertionError(error);
        });
        // The list stays empty until the request settles, so the likes loop must come after this.
        settle();
        // Each like passes an empty completion callback; settling once afterwards lets all the
        // saves finish.
        for (Brick brick : bricks) LikeSkip.like(api, TimelineType.Personal, brick, () -> {
        });
        settle();
        // Confirms every story reached the device's saved store before the profile reads it.
        assertEquals(24, LumiApplication.getApplicationInstance().getSavedSyncDb().getCount());
    }
}
