/*
 * Covers the forced profile refresh. When the stored profile version is outdated, launch goes
 * through ForceProfileUpdateActivity, which fetches the profile, stores it and only then starts
 * the carousel. Both tests set the version to 0 so that ProfileManager.needsProfileUpdate holds
 * before any screen opens. The second test makes the first profile fetch fail, then checks the
 * error text, the retry button and that a second fetch succeeds.
 */
package video.lumi.profile;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.LaunchActivity;
import video.lumi.preferences.ProfilePreferences;
import video.lumi.timeline.VideoTimelineCarouselActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ForceProfileUpdateActivityTest extends AppHarness {

    @Test
    public void outdatedProfileIsFetchedBeforeTheCarousel() {
        signIn("alice");
        ProfilePreferences.getInstance(app).setProfileVersion(0);

        open(LaunchActivity.class, AppHost.launcherIntent());
        Intent forced = nextStarted();
        assertEquals(ForceProfileUpdateActivity.class.getName(), forced.getComponent().getClassName());

        open(ForceProfileUpdateActivity.class, forced);

        assertEquals(VideoTimelineCarouselActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Alice Archer", ProfilePreferences.getInstance(app).getName());
        assertFalse(ProfileManager.needsProfileUpdate(app));
    }

    @Test
    public void failedFetchShowsTheMessageAndRetryFetchesAgain() {
        signIn("alice");
        ProfilePreferences.getInstance(app).setProfileVersion(0);
        server.refuseNext("GET", "/1/user/me", 500);

        ForceProfileUpdateActivity activity = open(ForceProfileUpdateActivity.class);
        // A null result means no activity was started, so the carousel waits until a fetch
        // succeeds.
        assertNull(nextStarted());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        View retry = activity.findViewById(R.id.button);
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        // settle lets the retried request and its callback finish before the button and the
        // started intent are checked.
        settle();

        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(VideoTimelineCarouselActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(ProfileManager.needsProfileUpdate(app));
    }
}
