/*
 * Sends one screen view through the application's main tracker on every onStart, so coming back to
 * a screen from another one counts again. Subclasses opt out by overriding shouldTrackScreen.
 */
package video.lumi.activity;

import android.support.v7.app.AppCompatActivity;

import video.lumi.LumiApplication;
import video.lumi.analytics.Analytics;

/**
 * Base activity that reports a screen view to Analytics every time it starts.
 */
public abstract class TrackingActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();

        if (shouldTrackScreen()) {
            Analytics.screenView(LumiApplication.getApplicationInstance().getTracker(), this).send();
        }
    }

    /**
     * Screens that only route and never show themselves return false.
     */
    protected boolean shouldTrackScreen() {
        return true;
    }
}
