/*
 * Handles notification broadcasts. When the app's notifications are blocked, it sends a tracking
 * event and ignores the action. Otherwise the dismiss action saves the date carried in the intent
 * as the last notification date, the sync action does nothing, and any other action is logged as
 * invalid.
 */
package video.lumi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.Date;

import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.preferences.LumiPreferences;

public class SyncNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        // Blocked notifications are counted with value 1 per broadcast, and the action is not
        // processed.
        if (!notificationsEnabled) {
            Analytics.event(LumiApplication.getApplicationInstance().getTertiaryTracker(),
                    Category.Notifications, Action.NotificationBlocked, "comment notifications", 1L)
                    .send();
        } else {
            switch (action) {
                case "done.lumi.CommentNotificationDismissed":
                    // getSerializableExtra returns null when the extra is absent, so null is
                    // stored in that case.
                    Date lastNotification = (Date) intent.getSerializableExtra("last_notification_date");
                    LumiPreferences.getInstance(context).setLastNotificationDate(lastNotification);
                    break;
                case "done.lumi.SyncNotifications":
                    // noop
                    break;
                default:
                    Log.w("SyncNotification", "Invalid action received: " + action);
            }
        }
    }

}
