/*
 * Checks the reminder for an unfinished sign-up. With the server stopped, registration cannot
 * complete, and after five minutes of main-looper time a notification with id 2 is posted. Tapping
 * it goes through LaunchActivity back to RegisterAndBootstrapActivity.
 */
package video.lumi.onboarding;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.LaunchActivity;
import video.lumi.activity.RegisterAndBootstrapActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class IncompleteOnboardingNotificationTest extends AppHarness {

    @Test
    public void anInterruptedSignUpIsRemindedAfterFiveMinutesAndTheReminderOpensTheApp() {
        // Without a server, registration cannot finish, so the sign-up stays interrupted.
        server.stop();
        open(RegisterAndBootstrapActivity.class);

        // Four minutes are not enough: no reminder has been posted yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertNull(notifications().getNotification(2));
        // One more minute brings the total to five, and the reminder appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Notification reminder = notifications().getNotification(2);
        assertNotNull(reminder);
        assertEquals(app.getString(R.string.bricks_notification_onboarding_interrupted_title), shadowOf(reminder).getContentTitle());

        // The intent the reminder would fire is opened directly in LaunchActivity, which forwards
        // to registration.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        open(LaunchActivity.class, tap);
        assertEquals(RegisterAndBootstrapActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
