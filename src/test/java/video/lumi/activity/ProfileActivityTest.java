/*
 * Checks ProfileActivity for another user and for oneself against the test server. Another user's
 * profile shows names, stories, follow counts and the follow toggle; one's own shows the share
 * link and a placeholder name. It also checks recovery from refused requests by retry. Other
 * profiles are opened by username or id through the activity's own start methods, whose started
 * intent is then opened, while the own profile opens with no extras.
 */
package video.lumi.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ToggleButton;

import org.junit.Test;

import java.util.List;

import apistub.Store;
import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ProfileActivityTest extends AppHarness {

    @Test
    public void anotherUsersProfileShowsTheirNameAndFollowCounts() {
        signIn("alice");
        server.forbidCaching = true;  // answers that may not be cached are still shown

        ProfileActivity profile = profileOf("bob");

        List<String> texts = AppHost.visibleTexts(profile);
        assertTrue(texts.toString(), texts.contains("Bob Baker"));
        assertTrue(texts.toString(), texts.contains("A closer look at the rings of Saturn"));
        assertNotNull(((ImageView) profile.findViewById(R.id.image)).getDrawable());
        // Bob follows two users and has one follower; since alice follows bob, the toggle starts
        // checked while the edit button stays hidden.
        assertEquals("2 " + app.getString(R.string.following), text(profile, R.id.following_count));
        assertEquals("1 " + app.getString(R.string.followers), text(profile, R.id.followers_count));
        ToggleButton follow = profile.findViewById(R.id.follow_toggle);
        assertTrue(follow.isShown());
        assertTrue(follow.isChecked());
        assertFalse(profile.findViewById(R.id.profile_edit).isShown());
    }

    @Test
    public void theOwnProfileFromTheDrawerHasNoFollowToggleAndSharesTheOwnLink() {
        signIn("alice");

        ProfileActivity profile = open(ProfileActivity.class);

        assertEquals("Alice Archer", text(profile, R.id.profile_name));
        assertEquals("1 " + app.getString(R.string.following), text(profile, R.id.following_count));
        assertEquals("1 " + app.getString(R.string.followers), text(profile, R.id.followers_count));
        assertFalse(profile.findViewById(R.id.follow_toggle).isShown());

        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.find_people_item, 0);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.profile_share_me_text, "https://lumi.video/u/alice"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOwnProfileOpensFromTheStoredProfileWhenItsFetchFails() {
        signIn("alice");
        server.refuseNext("GET", "/1/user/me", 503);

        ProfileActivity profile = open(ProfileActivity.class);

        // With the fetch of /1/user/me refused, the name falls back to the add-name prompt instead
        // of Alice Archer.
        assertEquals(app.getString(R.string.profile_add_name), text(profile, R.id.profile_name));
    }

    @Test
    public void theFollowToggleFollowsAndUnfollowsOnTheServer() {
        signIn("alice");
        ProfileActivity profile = profileOf("carol");
        ToggleButton follow = profile.findViewById(R.id.follow_toggle);
        assertFalse(follow.isChecked());

        // A refused follow leaves the toggle off.
        server.refuseNext("POST", "/1/user/me/follows", 503);
        follow.performClick();
        settle();
        assertFalse(follow.isChecked());

        follow.performClick();
        settle();
        // Carol has id 3: after a successful click, alice's stored follows contain it, and the
        // next click removes it again.
        assertTrue(Store.containsId(Store.listIn(server.store.userWhere("username", "alice"), "follows"), 3));

        follow.performClick();
        settle();
        assertFalse(Store.containsId(Store.listIn(server.store.userWhere("username", "alice"), "follows"), 3));
        assertFalse(follow.isChecked());
    }

    @Test
    public void aFailedLoadByIdShowsTheErrorAndRetryShowsTheProfile() {
        signIn("alice");
        // Only the first load of user 3 is refused, so the request made by the retry button
        // succeeds and shows Carol Chen.
        server.refuseNext("GET", "/1/user/3", 503);

        ProfileActivity.startWithUserId(caller(), 3);
        ProfileActivity profile = open(ProfileActivity.class, nextStarted());

        assertTrue(AppHost.visibleTexts(profile).contains(app.getString(R.string.text_profile_error)));
        profile.findViewById(R.id.wait_action_button).performClick();
        settle();
        assertEquals("Carol Chen", text(profile, R.id.profile_name));
        assertTrue(profile.findViewById(R.id.profile_name).isShown());
    }

    /** Another user's profile, as a person's row or link starts it. */
    private ProfileActivity profileOf(String username) {
        ProfileActivity.startWithUsername(caller(), username);
        return open(ProfileActivity.class, nextStarted());
    }
}
