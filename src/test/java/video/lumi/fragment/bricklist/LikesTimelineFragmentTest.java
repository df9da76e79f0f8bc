package video.lumi.fragment.bricklist;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

import apistub.Store;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.ProfileActivity;
import video.lumi.activity.ReaderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        server.store.likes.removeIf(like -> Store.intOf(like.get("user")) == 3);
        ProfileActivity.startWithUsername(caller(), "carol");
        open(ProfileActivity.class, nextStarted());
        for (Map<String, Object> story : server.store.stories) Store.addAction(server.store.likes, 3, (String) story.get("id"));

        // The cached empty page comes first, then the server's first 20 of 24.
        ProfileActivity.startWithUsername(caller(), "carol");
        RecyclerView list = open(ProfileActivity.class, nextStarted()).findViewById(R.id.list);
        for (int i = 0; i < 2; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            settle();
        }

        assertEquals(24, list.getAdapter().getItemCount());
    }
}
