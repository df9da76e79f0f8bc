package video.lumi.fragment.bricklist;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.ProfileActivity;
import video.lumi.activity.ReaderActivity;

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
}
