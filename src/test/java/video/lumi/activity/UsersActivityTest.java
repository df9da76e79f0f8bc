/*
 * Walks from alice's profile to the followers and following lists and checks the rows against the
 * stub store. Tapping the followers count starts the followers list. A row opens that user's
 * profile through a parcelled User extra, and a row's follow toggle adds that user to alice's
 * follows on the server. A following count with nothing behind it, carol's, leads to find friends
 * instead of a list.
 */
package video.lumi.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;

import apistub.Store;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.api.data.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The followers and following lists opened from a profile's counts. */
public class UsersActivityTest extends AppHarness {

    @Test
    public void theFollowCountsOpenTheListsAndARowOpensThatProfile() {
        signIn("alice");
        ProfileActivity profile = open(ProfileActivity.class);

        profile.findViewById(R.id.followers_count).performClick();
        Intent followersIntent = nextStarted();
        // The count click only starts an intent; the test opens that intent itself to drive the
        // next screen.
        assertEquals(FollowersActivity.class.getName(), followersIntent.getComponent().getClassName());
        FollowersActivity followers = open(FollowersActivity.class, followersIntent);
        assertEquals(app.getString(R.string.followers), followers.getTitle().toString());
        View bob = row(followers, "Bob Baker");
        assertTrue(((ToggleButton) bob.findViewById(R.id.follow)).isChecked());

        bob.performClick();
        Intent bobsProfile = nextStarted();
        // The row passes a User parcel with bob's id of 2, and the opened profile shows bob's name
        // from it.
        assertEquals(2, ((User) bobsProfile.getParcelableExtra("user")).id);
        assertEquals("Bob Baker", ((TextView) open(ProfileActivity.class, bobsProfile).findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void aRowsToggleFollowsThatUserOnTheServer() {
        signIn("alice");
        ProfileActivity.startWithUsername(caller(), "bob");
        // startWithUsername goes through an intent, so the intent is captured and opened here like
        // any other start.
        ProfileActivity bobsProfile = open(ProfileActivity.class, nextStarted());
        bobsProfile.findViewById(R.id.following_count).performClick();
        FollowingActivity following = open(FollowingActivity.class, nextStarted());
        ToggleButton carol = row(following, "Carol Chen").findViewById(R.id.follow);
        // Alice does not follow carol yet, so the toggle starts unchecked.
        assertFalse(carol.isChecked());

        carol.performClick();
        settle();

        assertTrue(carol.isChecked());
        // Carol's id is 3, and after the toggle it must appear in the follows list of alice's
        // store record.
        assertTrue(Store.containsId(Store.listIn(server.store.userWhere("username", "alice"), "follows"), 3));
    }

    @Test
    public void anEmptyFollowingCountOpensFindFriends() {
        signIn("alice");
        ProfileActivity.startWithUsername(caller(), "carol");
        ProfileActivity carolsProfile = open(ProfileActivity.class, nextStarted());

        carolsProfile.findViewById(R.id.following_count).performClick();

        // The test expects carol to follow nobody, so the count starts FindFriendsActivity instead
        // of a following list.
        assertEquals(FindFriendsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static View row(UsersActivity activity, String name) {
        return rowWithText((RecyclerView) activity.findViewById(R.id.activity_users_list), name);
    }
}
