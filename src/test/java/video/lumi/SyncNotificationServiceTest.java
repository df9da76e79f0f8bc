/*
 * Tests how a GCM push becomes a sync of the user's notifications into one comment notification,
 * id 3. The push goes through the manifest's receiver and listener service, which start
 * SyncNotificationService, and that service is then run as the system would run it. A second test
 * dismisses the notification and checks that the next sync does not show it again.
 */
package video.lumi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;

import java.util.List;

import video.lumi.activity.swipe.MainActivity;
import video.lumi.preferences.LumiPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncNotificationServiceTest extends AppHarness {

    @Test
    public void pushSyncsTheNotificationsIntoACommentNotification() throws Exception {
        signIn("alice");

        // An empty bundle is enough for the listener to start a sync.
        deliverPush(new Bundle());
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncNotificationService.class.getName(), sync.getComponent().getClassName());
        handleIntent(SyncNotificationService.class, sync);

        // Comments of bob and carol on stories alice liked or commented on, or by bob whom she
        // follows: the inbox form
        Notification notification = notifications().getNotification(3);
        assertNotNull(notification);
        // Four comments are enough to need the inbox form, whose title gives the count.
        assertEquals("4 new comments", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(LumiPreferences.getInstance(app).hasUnreadNotifications());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent tells open screens that notifications were synced.
        assertEquals("done.lumi.SyncNotifications", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void dismissedNotificationsAreNotShownAgain() throws Exception {
        signIn("alice");
        handleIntent(SyncNotificationService.class, new Intent(app, SyncNotificationService.class));

        // The delete intent is what runs when the user swipes the notification away; it marks
        // these comments as dismissed.
        notifications().getNotification(3).deleteIntent.send();
        settle();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        LumiPreferences.getInstance(app).setHasUnreadNotifications(false);
        handleIntent(SyncNotificationService.class, new Intent(app, SyncNotificationService.class));

        assertNull(notifications().getNotification(3));
        assertFalse(LumiPreferences.getInstance(app).hasUnreadNotifications());
    }
}
