/*
 * Builds and posts a once-a-day digest notification, driven by intents whose action names what to
 * do. An alarm intent checks network, account and user setting, then whether today's 7:00 has
 * passed with no digest shown since, fetches the digest bricks from the API, posts an inbox-style
 * notification and records the time shown. The snooze button sends a snooze intent, which removes
 * the notification and sets an alarm for an hour later. That alarm repeats the fetch and post but
 * skips the once-a-day check. Notification id 4 and one request code tie posting, cancelling and
 * the pending intents together.
 */
package video.lumi;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.requests.BricksRequest;
import video.lumi.auth.LumiAuth;
import video.lumi.preferences.LumiPreferences;
import video.lumi.timeline.TimelineDigestActivity;
import video.lumi.utils.NetworkUtils;
import video.lumi.utils.NotificationUtils;
import video.lumi.utils.Resources;

public class DigestNotificationService extends IntentService {
    public DigestNotificationService() {
        super("DigestNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored, so nothing is fetched or shown for them.
        String action = intent.getAction();

        if ("lumi.done.ACTION_ALARM".equals(action)) {
            Log.d("DigestService", "Trying to build a digest notification: " + System.currentTimeMillis());
            showDigestNotification(false);
        } else if ("lumi.done.ACTION_SNOOZE".equals(action)) {
            Log.d("DigestService", "Handling a digest notification snooze");
            scheduleSnooze();
        } else if ("lumi.done.ACTION_SNOOZE_ALARM".equals(action)) {
            Log.d("DigestService", "Trying to build a snoozed digest notification: " + System.currentTimeMillis());
            showDigestNotification(true);
        }
    }

    private void showDigestNotification(boolean snoozed) {
        if (!canShowDigest()) {
            return;
        }

        // A snoozed digest skips this check because the first display already stored a last-digest
        // time after today's 7:00, so the check would always reject the snoozed repeat.
        if (!snoozed && !shouldShowDigest()) {
            return;
        }

        Brick[] bricks;
        try {
            // Blocks this worker thread for up to 30 seconds, so a slow or failing request ends
            // the attempt quietly with no notification and no stored time.
            bricks = fetchBricks();
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.w("DigestService", "failed to fetch a digest", e);
            return;
        }

        if (bricks.length == 0) {
            Log.d("DigestService", "no bricks in the digest, skipping the notification");
            return;
        }

        Tracker tracker = LumiApplication.getApplicationInstance().getTertiaryTracker();
        Analytics.event(tracker, Analytics.Category.Notifications, Analytics.Action.NotificationDigest).send();

        Log.d("DigestService", "displaying a digest notification");

        NotificationManager manager = NotificationUtils.getNotificationManager(this);
        // Id 4 is the same id that scheduleSnooze cancels, so the snooze action removes this
        // notification, and a newer digest replaces an older one.
        manager.notify(4, buildNotification(bricks));
        // Stored only after posting, so a failed or empty fetch leaves today's digest still due on
        // the next alarm, while a shown one blocks the rest of the day.
        LumiPreferences.getInstance(this).setLastDigestTime(System.currentTimeMillis());
    }

    private void scheduleSnooze() {
        NotificationManager notificationManager = NotificationUtils.getNotificationManager(this);
        notificationManager.cancel(4);

        long currentTimeMillis = System.currentTimeMillis();
        Calendar snoozeAlarmTime = Calendar.getInstance();
        snoozeAlarmTime.setTimeInMillis(currentTimeMillis);
        // The snoozed digest is due 60 minutes after the snooze button is pressed, for example at
        // 8:15 when pressed at 7:15.
        snoozeAlarmTime.add(Calendar.MINUTE, 60);
        Log.d("DigestService", "Creating an alarm for snoozed digest notifications for time: " + snoozeAlarmTime.getTimeInMillis());
        Tracker tracker = LumiApplication.getApplicationInstance().getTertiaryTracker();
        Analytics.event(tracker, Analytics.Category.Notifications, Analytics.Action.NotificationDigestSnooze).send();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // With RTC the alarm does not wake a sleeping device, so it is delivered when the device
        // next wakes.
        alarmManager.set(AlarmManager.RTC,
                snoozeAlarmTime.getTimeInMillis(),
                createPendingServiceIntent(this, "lumi.done.ACTION_SNOOZE_ALARM"));
    }

    private Notification buildNotification(Brick[] bricks) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        // At most four bricks get their own line; for example with 10 bricks, four lines are
        // listed and the extra line reports the other 6, while with 3 bricks all three are listed
        // and no extra line or summary is added.
        int previewCount = Math.min(4, bricks.length);
        List<Brick> preview = Arrays.asList(bricks).subList(0, previewCount);

        for (Brick brick : preview) {
            style.addLine(Html.fromHtml(
                    getString(R.string.notification_digest_entry,
                            brick.getSite().getDisplayName(),
                            brick.getTitle())));
        }

        int more = bricks.length - previewCount;
        if (more > 0) {
            style.addLine(getString(R.string.notification_digest_more, more));
            style.setSummaryText(getString(R.string.notification_digest_settings_hint));
        }

        return new NotificationCompat.Builder(this)
                .setColor(Resources.getColor(this, R.color.notificationsColor))
                .setSmallIcon(R.drawable.ic_notification)

                .setContentTitle(getString(R.string.notification_digest_title))
                .setContentText(getString(R.string.notification_digest_summary, bricks.length))

                .setCategory(Notification.CATEGORY_SOCIAL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                .setContentIntent(createContentIntent())

                .addAction(R.drawable.ic_snooze_black_24dp,
                        getString(R.string.action_snooze),
                        createPendingServiceIntent(this, "lumi.done.ACTION_SNOOZE"))

                .setStyle(style)

                .build();
    }

    private PendingIntent createContentIntent() {
        Intent contentIntent = new Intent(this, TimelineDigestActivity.class);
        // FLAG_UPDATE_CURRENT below makes a matching pending intent that already exists take this
        // extra.
        contentIntent.putExtra("fromNotificationType", true);

        return PendingIntent.getActivity(this,
                1358123321,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Snooze and snooze-alarm intents share the request code but differ in action, so the system
     * keeps them as separate pending intents; a repeated snooze replaces its own earlier alarm
     * intent.
     */
    private static PendingIntent createPendingServiceIntent(Context context, String action) {
        Intent intent = new Intent(context, DigestNotificationService.class);
        intent.setAction(action);
        return PendingIntent.getService(context,
                1358123321,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Brick[] fetchBricks() throws InterruptedException, ExecutionException, TimeoutException {
        LumiApi api = LumiApplication.getApplicationInstance().createApiWithOwner(this, this);
        // The future is passed as both the success and the error listener, so a request error
        // arrives as an ExecutionException from get.
        RequestFuture<BricksRequest.BricksResult> future = RequestFuture.newFuture();
        api.getDigest(null, future, future);
        return future.get(30, TimeUnit.SECONDS).getBricks();
    }

    /**
     * Example: at 6:30 today's 7:00 lies ahead, so false; at 8:00 with a digest stored at 7:05
     * today, 7:05 is later than 7:00, so false; at 8:00 with the last digest yesterday, true.
     */
    private boolean shouldShowDigest() {
        Calendar now = Calendar.getInstance();
        Calendar time = getDigestTime(now);

        LumiPreferences preferences = LumiPreferences.getInstance(this);

        if (time.after(now)) {
            Log.d("DigestService", "Too early to display, skipping a digest notification");
            return false;
        }

        if (preferences.getLastDigestTime() > time.getTimeInMillis()) {
            Log.d("DigestService", "Already displayed, skipping a digest notification");
            return false;
        }

        return true;
    }

    private Calendar getDigestTime(Calendar now) {
        // The digest is due at 7:00 on the day of the given time.
        Calendar result = Calendar.getInstance();
        // Starts from the given time so the date, and the default time zone of Calendar, are kept
        // and only the time of day is set.
        result.setTimeInMillis(now.getTimeInMillis());
        result.set(Calendar.HOUR_OF_DAY, 7);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);

        return result;
    }

    /**
     * Checks run in order and the first failing one logs its reason and returns false.
     */
    private boolean canShowDigest() {
        if (!NetworkUtils.isConnected()) {
            Log.d("DigestService", "No network, skipping a digest notification");
            return false;
        } else if (LumiAuth.getValidAccount(this) == null) {
            Log.d("DigestService", "No account, skipping a digest notification");
            return false;
        } else if (!LumiPreferences.getInstance(this).isDigestEnabled()) {
            Log.d("DigestService", "Disabled by the user, skipping a digest notification");
            return false;
        } else {
            return true;
        }
    }
}
