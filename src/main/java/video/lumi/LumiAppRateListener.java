package video.lumi;

import android.app.Activity;

import com.google.android.gms.analytics.Tracker;

import fr.nicolaspomepuy.apprate.ModalAppRate;

import video.lumi.analytics.Analytics;
import video.lumi.sharing.Sharing;

/**
 * Each callback sends one event in the Dialog category with the matching action.
 */
class LumiAppRateListener implements ModalAppRate.OnShowListener {
    /**
     * Read at construction, so the application instance must already exist.
     */
    private final Tracker tracker = LumiApplication.getApplicationInstance().getTracker();

    private void trackAction(Analytics.Action action) {
        Analytics.event(tracker, Analytics.Category.Dialog, action).send();
    }

    @Override
    public void AB() {
        trackAction(Analytics.Action.AppOpinionPositive);
    }

    @Override
    public void AC() {
        trackAction(Analytics.Action.AppOpinionNegative);
    }

    @Override
    public void AD() {
        trackAction(Analytics.Action.AppOpinionCancel);
    }

    @Override
    public void AE() {
        trackAction(Analytics.Action.RateUsDialogPositive);
    }

    @Override
    public void AF() {
        trackAction(Analytics.Action.RateUsDialogCancel);
    }

    @Override
    public void A(Activity activity) {
        // The event is sent before feedback is opened for the given activity.
        trackAction(Analytics.Action.FeedbackDialogPositive);

        Sharing.sendFeedback(activity);
    }

    @Override
    public void AG() {
        trackAction(Analytics.Action.FeedbackDialogCancel);
    }
}
