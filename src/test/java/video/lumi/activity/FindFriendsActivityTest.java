/*
 * Checks that the find-friends screen, once launched for carol, shows its Follow and Invite tabs
 * with the suggested people, and that the follow tab's continue button makes carol follow every
 * suggestion.
 */
package video.lumi.activity;

import android.support.v4.app.Fragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.findfriends.FollowSuggestionsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FindFriendsActivityTest extends AppHarness {

    @Test
    public void theFollowTabFollowsEverySuggestedPerson() {
        signIn("carol");
        FindFriendsActivity.launch(caller());
        FindFriendsActivity screen = open(FindFriendsActivity.class, nextStarted());
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.containsAll(Arrays.asList("Follow", "Invite", "Alice Archer", "Bob Baker")));

        followTab(screen).getView().findViewById(R.id.continue_button).performClick();
        settle();

        // The ids are compared as sets, so neither order nor duplicates in carol's stored follows
        // matter; ids 1 and 2 are the two suggested people.
        assertEquals(new HashSet<Object>(Arrays.asList(1L, 2L)), new HashSet<Object>((List<?>) server.store.userWhere("username", "carol").get("follows")));
    }

    /**
     * Returns the first attached FollowSuggestionsFragment, and fails the test instead of
     * returning null when the tab is absent.
     */
    private static Fragment followTab(FindFriendsActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FollowSuggestionsFragment) return fragment;
        }
        throw new AssertionError("no follow tab");
    }
}
