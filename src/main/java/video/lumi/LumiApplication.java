/*
 * Builds the process-wide objects once in onCreate and hands them out through static and instance
 * getters: one request queue shared by the image manager and every API client, two analytics
 * trackers, the recommendation analytics and the rating prompt. The saved and dismissed page
 * databases are opened lazily for the signed-in account and are replaced when that account
 * changes. resetAfterAccountDeleted drops them, clears cached responses and the stored profile,
 * and raises a flag that screens read. An hourly alarm starts the digest check.
 */
package video.lumi;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

import fr.nicolaspomepuy.apprate.AppRate;
import fr.nicolaspomepuy.apprate.ModalAppRate;
import video.lumi.api.LumiApi;
import video.lumi.auth.LumiAccount;
import video.lumi.auth.LumiAuth;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.pageaction.DismissSyncDb;
import video.lumi.pageaction.SavedSyncDb;
import video.lumi.preferences.ProfilePreferences;
import video.lumi.usage.RecsAnalytics;

/**
 * The process-wide state: the request queue and API factories, the analytics trackers, the image
 * manager, the per-account page-action databases and the reset flag.
 */
public class LumiApplication extends Application {
    private static final String TAG = "LumiApplication";

    /**
     * Set in onCreate, so getApplicationInstance and getContext return null until onCreate has
     * run.
     */
    private static LumiApplication instance;

    private RequestQueue requestQueue;
    private ImageManager imageManager;
    private Tracker tracker;
    private Tracker tertiaryTracker;
    private RecsAnalytics recsAnalytics;
    private AppRate appRate;

    /**
     * Each database is cached for one account and records the owner id it was opened for; the
     * getters compare that id with the current account.
     */
    private SavedSyncDb savedSyncDb;
    private DismissSyncDb dismissSyncDb;

    /**
     * Volatile so screens can read it without the lock that resetAfterAccountDeleted holds. Only
     * the reset raises it, and only clearResetFlag lowers it.
     */
    private volatile boolean resetRequired = false;

    public static LumiApplication getApplicationInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static getters already work for everything constructed below.
        instance = this;

        FacebookSdk.sdkInitialize(this);

        // The queue must exist before the image manager and createApi, because both take it; if
        // either were built earlier, it would get null.
        requestQueue = Volley.newRequestQueue(this);
        imageManager = new ImageManager(requestQueue, getResources().getDisplayMetrics());

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker("YOUR_TRACKING_ID");
        tertiaryTracker = analytics.newTracker("YOUR_TERTIARY_TRACKING_ID");

        // createApi tags this client with the application as owner, so a screen's cancelRequests
        // call does not cancel its requests.
        recsAnalytics = new RecsAnalytics(createApi());
        // The listener reads the tracker when it is built, so this comes after the trackers.
        appRate = new ModalAppRate(this, new LumiAppRateListener());

        // Runs on every process start. The PendingIntent is the same each time, so the new
        // schedule replaces the earlier alarm instead of adding another.
        scheduleDigestAlarm();
    }

    /**
     * Checks for the daily digest every hour from today's 7:00 on; DigestNotificationService
     * decides whether one is due.
     */
    private void scheduleDigestAlarm() {
        // This is today's 7:00 even when that time has passed. AlarmManager then fires the first
        // check at once and repeats hourly from there.
        Calendar firstCheck = Calendar.getInstance();
        firstCheck.set(Calendar.HOUR_OF_DAY, 7);
        firstCheck.set(Calendar.MINUTE, 0);
        firstCheck.set(Calendar.SECOND, 0);
        firstCheck.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(this, DigestNotificationService.class);
        intent.setAction("lumi.done.ACTION_ALARM");
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls,
        // so AlarmManager treats every schedule as the same alarm.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device, and the inexact repeat lets the system batch the
        // checks, so they can drift from the hour.
        alarmManager.setInexactRepeating(AlarmManager.RTC, firstCheck.getTimeInMillis(),
                AlarmManager.INTERVAL_HOUR, alarmIntent);
    }

    public Tracker getTracker() {
        return tracker;
    }

    public Tracker getTertiaryTracker() {
        return tertiaryTracker;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageManager getImageManager() {
        return imageManager;
    }

    public RecsAnalytics getRecsAnalytics() {
        return recsAnalytics;
    }

    public AppRate getAppRate() {
        return appRate;
    }

    /**
     * An API client whose requests are tagged with the application.
     */
    public LumiApi createApi() {
        return createApiWithOwner(this, this);
    }

    /**
     * An API client using the given context for authorisation; its requests are tagged with owner,
     * so LumiApi.cancelRequests cancels them.
     */
    public LumiApi createApiWithOwner(Context context, Object owner) {
        return new LumiApi(requestQueue, context, owner);
    }

    /**
     * The saved pages of the signed-in account, or null when there is no valid account.
     */
    public synchronized SavedSyncDb getSavedSyncDb() {
        String ownerId = getOwnerId();
        if (ownerId == null) {
            return null;
        }
        // Synchronized with the other getter and the reset, so two threads never open two
        // databases for one account. Example: while account "a" is open, signing in as "b" closes
        // a's database in the background and opens b's; a second call for "b" returns the same
        // object.
        if (savedSyncDb == null || !ownerId.equals(savedSyncDb.getOwnerId())) {
            if (savedSyncDb != null) {
                savedSyncDb.closeAsync();
            }
            savedSyncDb = new SavedSyncDb(this, ownerId);
        }
        return savedSyncDb;
    }

    /**
     * The dismissed pages of the signed-in account, or null when there is no valid account.
     */
    public synchronized DismissSyncDb getDismissSyncDb() {
        String ownerId = getOwnerId();
        if (ownerId == null) {
            return null;
        }
        // Same swap rule as the saved database: a different owner id closes the old one in the
        // background and opens a new one.
        if (dismissSyncDb == null || !ownerId.equals(dismissSyncDb.getOwnerId())) {
            if (dismissSyncDb != null) {
                dismissSyncDb.closeAsync();
            }
            dismissSyncDb = new DismissSyncDb(this, ownerId);
        }
        return dismissSyncDb;
    }

    private String getOwnerId() {
        LumiAccount account = LumiAuth.getValidAccount(this);
        // Null when there is no valid account, which makes both database getters return null.
        return account != null ? account.getUsername(this) : null;
    }

    public boolean isResetRequired() {
        return resetRequired;
    }

    public void clearResetFlag() {
        resetRequired = false;
    }

    /**
     * Drops everything that belonged to the previous account: the open databases, the cached
     * responses and the stored profile. Open screens see the reset flag and close.
     */
    public synchronized void resetAfterAccountDeleted() {
        Log.d(TAG, "Resetting application state after an account change.");
        // The flag is raised first. The lock keeps the getters from reopening a database until the
        // reset is done, and the next getter call opens a fresh one for whichever account is valid
        // then.
        resetRequired = true;
        if (savedSyncDb != null) {
            savedSyncDb.closeAsync();
            savedSyncDb = null;
        }
        if (dismissSyncDb != null) {
            dismissSyncDb.closeAsync();
            dismissSyncDb = null;
        }
        // Without this, cached responses of the old account would still be served after the
        // change.
        requestQueue.getCache().clear();
        ProfilePreferences.getInstance(this).clear();
    }
}
