// Stand-in for fr.nicolaspomepuy.apprate.AppRate, an app-rating prompt library no registry
// serves. It counts app launches (one per instance, so one instance is made per process start) and
// asks once LAUNCHES_BEFORE_PROMPT launches have been counted, at most once per launch, until the
// user has rated or sent feedback; a declined prompt starts the count again.
package fr.nicolaspomepuy.apprate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class AppRate {

    static final int LAUNCHES_BEFORE_PROMPT = 5;

    private static final String PREFERENCES = "fr.nicolaspomepuy.apprate";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_DONE = "done";

    private final SharedPreferences preferences;
    private boolean shownThisLaunch;

    protected AppRate(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit()
                .putInt(KEY_LAUNCH_COUNT, preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1)
                .apply();
    }

    /**
     * @return true when the prompt should be shown now
     */
    public boolean shouldShowPrompt() {
        return !shownThisLaunch
                && !preferences.getBoolean(KEY_DONE, false)
                && preferences.getInt(KEY_LAUNCH_COUNT, 0) >= LAUNCHES_BEFORE_PROMPT;
    }

    /**
     * Shows the prompt over the activity.
     */
    public void showPrompt(Activity activity) {
        shownThisLaunch = true;
        show(activity);
    }

    protected abstract void show(Activity activity);

    /** The user rated the app or sent feedback: never ask again. */
    protected void markDone() {
        preferences.edit().putBoolean(KEY_DONE, true).apply();
    }

    /** The user declined: ask again after as many launches once more. */
    protected void postpone() {
        preferences.edit().putInt(KEY_LAUNCH_COUNT, 0).apply();
    }
}
