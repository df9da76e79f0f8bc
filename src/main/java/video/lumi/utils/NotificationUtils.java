/*
 * Helpers for notifications: the notification service, a content PendingIntent that opens an
 * activity above its parent back stack, and a circle-cropped user avatar. Each
 * buildContentPendingIntent call draws a fresh request code from a shared static counter.
 * loadScaledAvatar waits on a network request, so its caller blocks until that request finishes.
 */
package video.lumi.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import video.lumi.api.LumiApi;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.AvatarRequest;
import video.lumi.layout.LayoutUtils;

public class NotificationUtils {

    /**
     * Shared by all callers and only read and advanced through the synchronized nextRequestCode
     * method.
     */
    private static volatile int nextRequestCode = 0;

    public static NotificationManager getNotificationManager(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static PendingIntent buildContentPendingIntent(Context context, Class<?> activityClass, Intent intent) {
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(activityClass);
        stackBuilder.addNextIntent(intent);
        // A distinct request code per call makes each PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT cannot overwrite the extras of one built earlier for another
        // notification.
        return stackBuilder.getPendingIntent(nextRequestCode(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static synchronized int nextRequestCode() {
        return nextRequestCode++;
    }

    public static Bitmap loadScaledAvatar(LumiApi api, Context context, int userId) {
        final Bitmap unscaledAvatar = fetchAvatarBitmap(api, userId);
        // A failed fetch gives null; otherwise the bitmap is cropped to a circle 48 dp across,
        // converted to pixels.
        return unscaledAvatar != null ?
                ImageUtils.circleCrop(unscaledAvatar, (int) LayoutUtils.dpToPx(context, 48.0F)) :
                null;
    }

    private static Bitmap fetchAvatarBitmap(LumiApi api, int userId) {
        final RequestFuture<AvatarRequest.AvatarResult> requestFuture = RequestFuture.newFuture();
        // The same future serves as both the success and the error listener, so either outcome
        // completes the get below, which blocks for at most 30 seconds.
        api.getAvatar(UserRef.fromId(userId), requestFuture, requestFuture);
        try {
            return requestFuture.get(30, TimeUnit.SECONDS).bitmap;
        } catch (InterruptedException e) {
            Log.e("NotificationUtils", "API request was interrupted.", e);
            return null;
        } catch (ExecutionException e) {
            // A failed request becomes null without logging.
            return null;
        } catch (TimeoutException e) {
            Log.e("NotificationUtils", "Couldn't fetch user avatar for user " + userId, e);
            return null;
        }
    }
}
