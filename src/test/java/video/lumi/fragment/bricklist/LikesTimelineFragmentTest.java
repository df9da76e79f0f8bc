/*
 * Checks another user's likes timeline on their profile: its stories, opening one in the reader,
 * paging past a cached empty page, and reordering after a story's recommended date changes. Every
 * profile open goes through startWithUsername from the caller and then opens the intent it
 * started. A second open shows the cached page first and then the server's answer, which is what
 * the last two tests rely on.
 */
package video.lumi.fragment.bricklist;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import apistub.Store;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.ProfileActivity;
import video.lumi.activity.ReaderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A screen 1000dp tall gives the list room to lay out more cards at once.
 */
@Config(qualifiers = "h1000dp")
public class LikesTimelineFragmentTest extends AppHarness {

    @Test
    public void anotherUsersProfileListsTheStoriesTheyLikedAndOpensThemInTheReader() {
        signIn("alice");
        ProfileActivity.startWithUsername(caller(), "bob");
        ProfileActivity profile = open(ProfileActivity.class, nextStarted());

        assertTrue(AppHost.visibleTexts(profile).containsAll(Arrays.asList(
                "A closer look at the rings of Saturn", "Five-minute tomato soup")));

        ((RecyclerView) profile.findViewById(R.id.list)).getChildAt(0).performClick();
        ReaderActivity reader = open(ReaderActivity.class, nextStarted());
        assertTrue(AppHost.visibleTexts(reader).contains("A closer look at the rings of Saturn"));
    }

    @Test
    public void aListEmptyWhenLastSeenPagesOnOnceTheUserHasLikedMore() {
        signIn("alice");
        // All likes by user 3 are removed, so this first profile visit loads and caches an empty
        // list.
        server.store.likes.removeIf(like -> Store.intOf(like.get("user")) == 3);
        ProfileActivity.startWithUsername(caller(), "carol");
        open(ProfileActivity.class, nextStarted());
        // After that, user 3 likes every story, and the server now holds more than the cached
        // empty page.
        for (Map<String, Object> story : server.store.stories) Store.addAction(server.store.likes, 3, (String) story.get("id"));

        // The cached empty page comes first, then the server's first 20 of 24.
        ProfileActivity.startWithUsername(caller(), "carol");
        RecyclerView list = open(ProfileActivity.class, nextStarted()).findViewById(R.id.list);
        // Each pass scrolls to the last loaded row and settles. The first pass brings the server's
        // first page of 20, and the second reaches its end and loads the remaining 4, which gives
        // 24.
        for (int i = 0; i < 2; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            settle();
        }

        assertEquals(24, list.getAdapter().getItemCount());
    }

    @Test
    public void aLikedStoryRecommendedEarlierOnReturnMovesDownTheList() {
        signIn("alice");
        // User 2 also likes s3, giving bob three liked stories to order.
        Store.addAction(server.store.likes, 2, "s3");
        ProfileActivity.startWithUsername(caller(), "bob");
        open(ProfileActivity.class, nextStarted());
        // s1 now sorts between s2 and s3; the cached list comes first, then the server's.
        server.store.storyById("s1").put("dateRecommended", "20161201065000");

        ProfileActivity.startWithUsername(caller(), "bob");
        RecyclerView list = open(ProfileActivity.class, nextStarted()).findViewById(R.id.list);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) card(list, i).findViewById(R.id.brick_list_item_title)).getText().toString());
        }
        // Order after the date change: s2, then s1 with its new recommended date, then s3.
        assertEquals(Arrays.asList("Five-minute tomato soup", "A closer look at the rings of Saturn", "How a piano is tuned"), titles);
    }
}
