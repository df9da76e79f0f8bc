/*
 * Starts the app from the launcher and from links to check where LaunchActivity sends the user. A
 * fresh install passes through registration to the onboarding screen with an account created. A
 * signed-in user goes to the carousel, a story reader or a profile, depending on the intent's
 * data.
 */
package video.lumi.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.util.List;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.auth.LumiAuth;
import video.lumi.timeline.VideoOnboardingActivity;
import video.lumi.timeline.VideoTimelineCarouselActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LaunchActivityTest extends AppHarness {

    @Test
    public void freshInstallSignsUpAnInstantUserAndReachesTheInterestPicker() throws Exception {
        List<Activity> started = AppHost.launch(AppHost.launcherIntent());

        assertEquals(LaunchActivity.class, started.get(0).getClass());
        assertEquals(RegisterAndBootstrapActivity.class, started.get(1).getClass());
        // Only the first two screens and the last are pinned, so the screens between registration
        // and onboarding may vary.
        assertEquals(VideoOnboardingActivity.class, started.get(started.size() - 1).getClass());
        assertNotNull(LumiAuth.getValidAccount(app));
    }

    @Test
    public void registeredUserIsRoutedToTheCarouselOrTheDeepLinkedScreen() throws Exception {
        signIn("alice");

        assertEquals(VideoTimelineCarouselActivity.class, routeOf(AppHost.launcherIntent()));
        assertEquals(ReaderActivity.class, routeOf(new Intent(Intent.ACTION_VIEW, Uri.parse("lumi://story/s1"))));
        assertEquals(ProfileActivity.class, routeOf(new Intent(Intent.ACTION_VIEW, Uri.parse("https://lumi.video/u/bob"))));
        // A link with no action, or a URI with no scheme, is routed without a crash.
        assertEquals(ReaderActivity.class, routeOf(new Intent(null, Uri.parse("lumi://story/s1"))));
        // Without a scheme the story path is not treated as a link, so the user lands on the
        // carousel.
        assertEquals(VideoTimelineCarouselActivity.class, routeOf(new Intent(Intent.ACTION_VIEW, Uri.parse("story/s1"))));
    }

    private Class<?> routeOf(Intent intent) {
        // Naming LaunchActivity explicitly lets the intent open it directly; routeOf then requires
        // that it finishes and returns the class of the screen it started.
        intent.setClassName(app, LaunchActivity.class.getName());
        Activity launch = open(LaunchActivity.class, intent);
        assertTrue(launch.isFinishing());
        return intentClass(nextStarted());
    }

    private static Class<?> intentClass(Intent intent) {
        try {
            // The component's class name is resolved to a Class, and a name that cannot be loaded
            // fails the test as an AssertionError.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
