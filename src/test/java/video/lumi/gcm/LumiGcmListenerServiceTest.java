/*
 * Delivers a share_failed push to the message listener and checks the notification it posts. Its
 * text carries the failed URL, no service is started, and tapping it opens the URL with
 * ACTION_VIEW.
 */
package video.lumi.gcm;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;

import video.lumi.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LumiGcmListenerServiceTest extends AppHarness {

    @Test
    public void shareFailedPushPostsANotificationThatOpensTheLink() throws Exception {
        signIn("alice");
        Bundle data = new Bundle();
        data.putString("action", "share_failed");
        data.putString("url", "https://nasa.example/story/s1");

        deliverPush(data);

        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("https://nasa.example/story/s1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A share_failed push is handled by posting a notification alone; no service is started
        // for it.
        assertNull(shadowOf(app).getNextStartedService());
        // Sending the content intent is what a tap does; the activity it starts is read back as
        // the next started intent.
        notification.contentIntent.send();
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://nasa.example/story/s1", opened.getDataString());
    }
}
