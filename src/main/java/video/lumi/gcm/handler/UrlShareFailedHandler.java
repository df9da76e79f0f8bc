/*
 * Turns a "share_failed" push message into a tappable system notification showing the shared URL,
 * then records an analytics event. handlesAction picks this handler by action name. handle reads
 * the "url" extra, takes an id from a small rotating range, posts the notification that
 * buildNotification assembles and logs the event. Only ten ids, 10 to 19, are handed out, so once
 * more than ten of these are posted, the newest replaces an older one with the same id.
 */
package video.lumi.gcm.handler;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.ProfileActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.utils.NotificationUtils;

public class UrlShareFailedHandler implements GcmHandler {

    /**
     * Shared by every instance, and kept between 0 and 9 by nextNotificationId; it is the offset
     * added to the base id 10.
     */
    private static int notificationCounter = 0;

    @Override
    public boolean handlesAction(String action) {
        // A null action throws NullPointerException here, because equals is called on it.
        return action.equals("share_failed");
    }

    @Override
    public void handle(Context context, LumiApi api, Bundle data) {
        String url = data.getString("url");
        // A message without a url stops here, so nothing is posted or logged for it.
        if (url == null) {
            throw new RuntimeException("Got url share failed notification without a url.");
        }

        int id = nextNotificationId();
        // Posting with an id that is already showing replaces that notification instead of adding
        // a new one.
        NotificationUtils.getNotificationManager(context).notify(id, buildNotification(context, url));

        Analytics.event(LumiApplication.getApplicationInstance().getTertiaryTracker(), Analytics.Category.Notifications,
                Analytics.Action.ShowUrlShareFailedNotification).send();
    }

    private Notification buildNotification(Context context, String url) {
        long timeNow = System.currentTimeMillis();
        // The tap target is an ACTION_VIEW intent for the parsed URL, handed to NotificationUtils
        // together with ProfileActivity to build the content intent.
        PendingIntent pendingIntent = NotificationUtils.buildContentPendingIntent(context, ProfileActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return new NotificationCompat.Builder(context)
                .setColor(context.getResources().getColor(R.color.notification))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_url_share_failed))
                .setContentText(url)
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setWhen(timeNow)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
    }

    /**
     * Increments before returning, then wraps: calls from a fresh counter return 11, 12, ..., 19,
     * then 10 (the counter reaches 10 and resets to 0), then 11 again.
     */
    private static int nextNotificationId() {
        notificationCounter++;
        if (notificationCounter >= 10) {
            notificationCounter = 0;
        }
        return 10 + notificationCounter;
    }
}
