/*
 * Records each answer in the app's modal rate-and-feedback dialog as an analytics event in the
 * Dialog category, one action per callback. Accepting feedback also opens the feedback flow for
 * the given activity.
 */
package video.lumi;

import android.app.Activity;

import com.google.android.gms.analytics.Tracker;

import fr.nicolaspomepuy.apprate.ModalAppRate;

import video.lumi.analytics.Analytics;
import video.lumi.sharing.Sharing;

class LumiAppRateListener implements ModalAppRate.OnShowListener {
    /**
     * Taken when the listener is built, so the application instance must already exist then.
     */
    private final Tracker tracker = LumiApplication.getApplicationInstance().getTracker();

    private void trackAction(Analytics.Action action) {
        Analytics.event(tracker, Analytics.Category.Dialog, action).send();
    }

    @Override
    public void onAppLiked() {
        trackAction(Analytics.Action.AppOpinionPositive);
    }

    @Override
    public void onAppDisliked() {
        trackAction(Analytics.Action.AppOpinionNegative);
    }

    @Override
    public void onOpinionDismissed() {
        trackAction(Analytics.Action.AppOpinionCancel);
    }

    @Override
    public void onRateAccepted() {
        trackAction(Analytics.Action.RateUsDialogPositive);
    }

    @Override
    public void onRateDeclined() {
        trackAction(Analytics.Action.RateUsDialogCancel);
    }

    @Override
    public void onFeedbackAccepted(Activity activity) {
        trackAction(Analytics.Action.FeedbackDialogPositive);

        // The event is sent before the feedback flow starts.
        Sharing.sendFeedback(activity);
    }

    @Override
    public void onFeedbackDeclined() {
        trackAction(Analytics.Action.FeedbackDialogCancel);
    }
}
