/*
 * Tests the daily digest notification, id 4, which DigestNotificationService posts when its hourly
 * alarm fires. A test signs in and moves the default time zone so the local hour is noon, past the
 * digest's time. runAlarm finds the scheduled alarm for an action, fires it and runs the service
 * that alarm starts. The zone is saved when the test class is built and restored after each test.
 */
package video.lumi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

import video.lumi.timeline.TimelineDigestActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DigestNotificationServiceTest extends AppHarness {

    /**
     * Taken when the test instance is created, before showDigest changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void hourlyAlarmPostsTheDigestWhoseTapOpensTheDigestScreen() throws Exception {
        Notification digest = showDigest();
        assertNotNull(digest);
        CharSequence[] lines = digest.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The stories alice has not read or liked yet: four lines and the rest counted
        assertEquals("9 new stories for you", digest.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("The Kitchen Five-minute tomato soup", lines[0].toString());
        // Four story lines plus this fifth line, counting the rest, make up the nine stories: 4 +
        // 5 = 9.
        assertEquals("+5 more", lines[4].toString());

        digest.contentIntent.send();
        Intent opened = nextStarted();
        assertEquals(TimelineDigestActivity.class.getName(), opened.getComponent().getClassName());
        // The digest screen is told it was opened from a notification.
        assertTrue(opened.getBooleanExtra("fromNotificationType", false));

        // Shown once a day: the next hourly alarm posts nothing new
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        runAlarm("lumi.done.ACTION_ALARM");
        assertNull(notifications().getNotification(4));
    }

    @Test
    public void snoozeHidesTheDigestAndItsAlarmShowsItAgain() throws Exception {
        Notification digest = showDigest();

        // The first action of the digest is its snooze; its intent starts the service, which is
        // then run here.
        digest.actions[0].actionIntent.send();
        handleIntent(DigestNotificationService.class, shadowOf(app).getNextStartedService());
        assertNull(notifications().getNotification(4));

        runAlarm("lumi.done.ACTION_SNOOZE_ALARM");
        assertNotNull(notifications().getNotification(4));
    }

    /** Signs in and runs the hourly alarm at noon (past the digest's 7:00); returns the digest posted. */
    private Notification showDigest() {
        signIn("alice");
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the GMT offset that makes the local hour 12: at 09 UTC it is GMT+3, at 00 UTC
        // GMT+12, and at 23 UTC GMT-11; all of these are valid offsets.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
        runAlarm("lumi.done.ACTION_ALARM");
        return notifications().getNotification(4);
    }

    /** Fires the scheduled alarm of this action and runs the service it starts. */
    private void runAlarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires only the first alarm whose saved intent has this action, and fails if none is
        // scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                handleIntent(DigestNotificationService.class, shadowOf(app).getNextStartedService());
                return;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }
}
