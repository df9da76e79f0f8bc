/*
 * Tests the start-up screen that registers a new user or goes on with an existing account, against
 * the stub server. One test makes the first sign-up fail to check the error view and its retry.
 * The other holds the server's store lock so the profile answer comes only after the screen's
 * two-second delay has run.
 */
package video.lumi;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import lumihost.AppHost;
import video.lumi.activity.RegisterAndBootstrapActivity;
import video.lumi.auth.LumiAuth;
import video.lumi.timeline.VideoOnboardingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterAndBootstrapTest extends AppHarness {

    @Test
    public void refusedSignUpShowsTheErrorAndRetrySignsUp() {
        // Only the next POST to /1/user fails with status 500; the retry goes through.
        server.refuseNext("POST", "/1/user", 500);
        int users = server.store.users.size();

        RegisterAndBootstrapActivity activity = open(RegisterAndBootstrapActivity.class);
        View retry = activity.findViewById(R.id.retry_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_view).getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertNull(LumiAuth.getValidAccount(app));

        retry.performClick();
        // The retry's sign-up is answered off the test thread, so this waits up to 5 s for the
        // next screen to start.
        Intent next = AppHost.awaitStartedActivity(5000);

        assertEquals(VideoOnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(LumiAuth.getValidAccount(app));
        // Exactly one user more: the refused request created none.
        assertEquals(users + 1, server.store.users.size());
    }

    @Test
    public void anExistingAccountMovesOnOnceWhenItsProfileAnswersAfterTheDelay() {
        signIn("alice");
        synchronized (server.store) { // the server answers the profile only once the two seconds are over
            Robolectric.buildActivity(RegisterAndBootstrapActivity.class).setup();
            // Runs the screen's two-second delayed work while the server is still blocked on the
            // lock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // Once the lock is released, this delivers the profile answer.
        settle();

        assertEquals(VideoOnboardingActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A second start here would mean both the delay and the late answer moved on.
        assertNull(nextStarted());
    }
}
