/*
 * Shows a reminder notification when onboarding is unfinished and the device has stayed connected
 * for a while. Each connectivity broadcast goes through onReceive to handleConnectivityChange,
 * which either turns the receiver off (onboarding done), starts a delayed check (connected) or
 * cancels it (disconnected). The delayed task runs checkAndShowRecovery, which posts the
 * notification if onboarding is still unfinished and then disables the receiver. The pending task,
 * its Handler and the lock are static, so every receiver instance the system creates shares one
 * timer. setRecoveryCheckEnabled(true) turns the receiver on and sends it one broadcast to start
 * the cycle.
 */
package video.lumi.onboarding;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.LaunchActivity;
import video.lumi.analytics.Analytics;
import video.lumi.preferences.LumiPreferences;
import video.lumi.utils.NetworkUtils;

/**
 * Watches connectivity changes while the onboarding is not completed and shows a
 * recovery notification once the user has been connected for RECOVERY_DELAY_MS.
 */
public class IncompleteOnboardingNotification extends BroadcastReceiver {
    private static final String TAG = "ConnectivityChange";

    /**
     * Five minutes, that is 300000 ms; the log message in handleConnectivityChange divides by 1000
     * and prints 300 seconds.
     */
    private static final long RECOVERY_DELAY_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Static because Android creates a new receiver instance for each broadcast, so a task
     * scheduled by one instance must be cancellable by the next; null means nothing is scheduled.
     */
    private static volatile Runnable pendingRecoveryTask;

    /**
     * Guards sHandler creation and every read or write of pendingRecoveryTask done through these
     * methods.
     */
    private static final Object lock = new Object();
    private static Handler sHandler;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast from sendRecoveryBroadcast uses this same action, so it passes this check
        // like a real connectivity change.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Log.w(TAG, "Received unexpected intent action: " + intent.getAction());
            return;
        }

        // The current state is read at delivery time, not taken from the intent, so the manually
        // sent broadcast works too.
        boolean isConnected = NetworkUtils.isConnected();
        handleConnectivityChange(context, isConnected);
    }

    /**
     * Created lazily on first use; a no-argument Handler binds to the calling thread's Looper,
     * which for onReceive is the main thread.
     */
    private static Handler getHandler() {
        synchronized (lock) {
            if (sHandler == null) {
                sHandler = new Handler();
            }
            return sHandler;
        }
    }

    /*package*/ void handleConnectivityChange(Context context, boolean isConnected) {
        Log.v(TAG, "Connectivity changed, connected = " + isConnected);

        LumiPreferences prefs = LumiPreferences.getInstance(context);
        if (prefs.hasCompletedOnboarding()) {
            Log.d(TAG, "User has already completed onboarding, nothing else to do.");
            dismissRecovery(context);
            setRecoveryCheckEnabled(context, false);
        } else {
            if (isConnected) {
                Log.d(TAG, "User is now connected, scheduling recovery notification (expected in " +
                        RECOVERY_DELAY_MS/1000 + " seconds).");
                // Each connected event restarts the full delay, so the notification needs five
                // minutes since the latest connect event with no disconnect in between.
                scheduleRecovery(context, RECOVERY_DELAY_MS);
            } else {
                Log.d(TAG, "User is now disconnected, delay notification until we get connectivity back.");
                // A disconnect drops the timer entirely; the next connect starts again from zero
                // rather than resuming.
                cancelPendingRecovery();
            }
        }
    }

    /**
     * Cancelling first keeps at most one task posted; the nested synchronized calls are fine
     * because Java monitors are reentrant.
     */
    private void scheduleRecovery(final Context context, final long delay) {
        synchronized (lock) {
            cancelPendingRecovery();
            pendingRecoveryTask = () -> checkAndShowRecovery(context);
            getHandler().postDelayed(pendingRecoveryTask, delay);
        }
    }

    /*package*/ final void checkAndShowRecovery(Context context) {
        LumiPreferences prefs = LumiPreferences.getInstance(context);
        if (!prefs.hasCompletedOnboarding()) {
            showRecoveryNotification(context);
        } else {
            Log.i(TAG, "Onboarding completed, skipping notification.");
        }

        setRecoveryCheckEnabled(context, false);
    }

    /**
     * removeCallbacks matches by Runnable identity, which is why the exact posted instance is kept
     * in pendingRecoveryTask.
     */
    protected void cancelPendingRecovery() {
        synchronized (lock) {
            if (hasPendingRecovery()) {
                getHandler().removeCallbacks(pendingRecoveryTask);
                pendingRecoveryTask = null;
            }
        }
    }

    protected boolean hasPendingRecovery() {
        synchronized (lock) {
            return pendingRecoveryTask != null;
        }
    }


    private void showRecoveryNotification(final Context context) {
        Log.d(TAG, "Show onboarding recovery notification.");
        Analytics.event(LumiApplication.getApplicationInstance().getTertiaryTracker(),
                Analytics.Category.Onboarding, Analytics.Action.OnboardingRecoveryNotificationShown, "shown", 1L).send();

        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setAction("open_from_onboarding_notification");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and updates
        // its extras instead of creating a new one.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(R.string.bricks_notification_onboarding_interrupted_title);
        String content = context.getString(R.string.bricks_notification_onboarding_interrupted_content);

        long when = System.currentTimeMillis();
        // Auto-cancel removes the notification when tapped, and BigTextStyle lets the full content
        // text show when expanded.
        Notification notification = new NotificationCompat.Builder(context)
                .setColor(context.getResources().getColor(R.color.notification_background))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pending)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_PROMO)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setWhen(when)
                .build();

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        // Id 2 is also used by cancelRecoveryNotification, so that call removes this notification,
        // and a second notify replaces it rather than adding another.
        nm.notify(2, notification);
    }

    /**
     * Clears both a shown notification and a scheduled one, so nothing appears later.
     */
    private void dismissRecovery(Context context) {
        cancelRecoveryNotification(context);
        cancelPendingRecovery();
    }

    public static void cancelRecoveryNotification(Context context) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancel(2);
    }

    /**
     * Switches the receiver component on or off in the package manager; DONT_KILL_APP keeps the
     * running process alive when the state changes.
     */
    public static void setRecoveryCheckEnabled(Context context, boolean enabled) {
        Log.i(TAG, (enabled ? "Enabling" : "Disabling") + " offline onboarding recovery check.");

        ComponentName receiver = new ComponentName(context, IncompleteOnboardingNotification.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // Enabling alone waits for the next real connectivity change, so one broadcast is sent to
        // evaluate the current state now.
        if (enabled) {
            sendRecoveryBroadcast(context);
        }
    }

    private static void sendRecoveryBroadcast(Context context) {
        // The explicit component means only this receiver gets the broadcast.
        Intent recoveryBroadcast = new Intent(context, IncompleteOnboardingNotification.class);
        recoveryBroadcast.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.sendBroadcast(recoveryBroadcast);
    }
}
