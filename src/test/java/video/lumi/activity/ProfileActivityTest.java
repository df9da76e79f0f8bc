package video.lumi.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;

import java.util.List;

import apistub.Store;
import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfileActivityTest extends AppHarness {

    @Test
    public void anotherUsersProfileShowsTheirNameFollowCountsAndLikes() {
        signIn("alice");

        ProfileActivity profile = open(ProfileActivity.class, usernameIntent("bob"));

        List<String> texts = AppHost.visibleTexts(profile);
        assertTrue(texts.toString(), texts.contains("Bob Baker"));
        assertEquals("2 " + app.getString(R.string.following), text(profile, R.id.following_count));
        assertEquals("1 " + app.getString(R.string.followers), text(profile, R.id.followers_count));
        assertTrue(texts.toString(), texts.contains("A closer look at the rings of Saturn"));
        assertEquals(2, likesList(profile).getAdapter().getItemCount());
        ToggleButton follow = profile.findViewById(R.id.follow_toggle);
        assertTrue(follow.isShown());
        assertTrue(follow.isChecked());
        assertFalse(profile.findViewById(R.id.profile_edit).isShown());
    }

    @Test
    public void theOwnProfileFromTheDrawerCanBeEditedAndHasNoFollowToggle() {
        signIn("alice");

        ProfileActivity profile = open(ProfileActivity.class);

        assertEquals("Alice Archer", text(profile, R.id.profile_name));
        assertEquals("1 " + app.getString(R.string.following), text(profile, R.id.following_count));
        assertEquals("1 " + app.getString(R.string.followers), text(profile, R.id.followers_count));
        assertFalse(profile.findViewById(R.id.follow_toggle).isShown());
        profile.findViewById(R.id.profile_edit).performClick();
        assertEquals(EditProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.find_people_item, 0);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.profile_share_me_text, "https://lumi.video/u/alice"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theFollowToggleFollowsAndUnfollowsOnTheServer() {
        signIn("alice");
        ProfileActivity profile = open(ProfileActivity.class, usernameIntent("carol"));
        ToggleButton follow = profile.findViewById(R.id.follow_toggle);
        assertFalse(follow.isChecked());

        follow.performClick();
        settle();
        assertTrue(Store.containsId(Store.listIn(server.store.userWhere("username", "alice"), "follows"), 3));

        follow.performClick();
        settle();
        assertFalse(Store.containsId(Store.listIn(server.store.userWhere("username", "alice"), "follows"), 3));
        assertFalse(follow.isChecked());
    }

    @Test
    public void aFailedLoadByIdShowsTheErrorAndRetryShowsTheProfile() {
        signIn("alice");
        server.refuseNext("GET", "/1/user/3", 503);

        ProfileActivity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("userId", 3));

        assertTrue(AppHost.visibleTexts(profile).contains(app.getString(R.string.text_profile_error)));
        profile.findViewById(R.id.wait_action_button).performClick();
        settle();
        assertEquals("Carol Chen", text(profile, R.id.profile_name));
        assertTrue(profile.findViewById(R.id.profile_name).isShown());
    }

    private static RecyclerView likesList(Activity profile) {
        return profile.findViewById(R.id.profile_timeline).findViewById(R.id.list);
    }

    private Intent usernameIntent(String username) {
        return new Intent(app, ProfileActivity.class).putExtra("username", username);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
