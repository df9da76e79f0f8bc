// Stand-in for fr.nicolaspomepuy.apprate.ModalAppRate, an app-rating prompt library no registry
// serves: the AppRate that asks in modal dialogs and reports every answer to its OnShowListener,
// whose member names are the ones the app implements. First it asks whether the user likes the
// app; a yes leads to the store rating question, a no to the feedback question.
package fr.nicolaspomepuy.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ModalAppRate extends AppRate {

    private final OnShowListener listener;

    public ModalAppRate(Context context, OnShowListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void show(final Activity activity) {
        final CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        ask(activity, "Do you like " + appName + "?", "Yes", () -> {
            listener.onAppLiked();
            askRating(activity, appName);
        }, "No", () -> {
            listener.onAppDisliked();
            askFeedback(activity);
        }, listener::onOpinionDismissed);
    }

    private void askRating(final Activity activity, CharSequence appName) {
        ask(activity, "Would you rate " + appName + " in the store?", "Rate", () -> {
            listener.onRateAccepted();
            markDone();
            openStorePage(activity);
        }, "Not now", null, listener::onRateDeclined);
    }

    private void askFeedback(final Activity activity) {
        ask(activity, "Would you tell us what we could do better?", "Send feedback", () -> {
            markDone();
            listener.onFeedbackAccepted(activity);
        }, "Not now", null, listener::onFeedbackDeclined);
    }

    /**
     * One question: the positive answer runs onYes; the negative one runs onNo, or with none
     * cancels the dialog; a cancelled dialog runs onCancel and asks again at a later launch.
     */
    private void ask(Activity activity, String message, String yes, final Runnable onYes, String no,
                     final Runnable onNo, final Runnable onCancel) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(yes, (dialog, which) -> onYes.run())
                .setNegativeButton(no, (dialog, which) -> {
                    if (onNo != null) {
                        onNo.run();
                    } else {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(dialog -> {
                    onCancel.run();
                    postpone();
                })
                .show();
    }

    /** The app's store page, in the store app if there is one, else on the web. */
    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        activity.startActivity(intent);
    }

    public interface OnShowListener {
        /** The user likes the app. */
        void onAppLiked();

        /** The user does not like the app. */
        void onAppDisliked();

        /** The user dismissed the like question. */
        void onOpinionDismissed();

        /** The user agreed to rate the app. */
        void onRateAccepted();

        /** The user declined to rate the app. */
        void onRateDeclined();

        /** The user agreed to send feedback; the listener opens it over the activity. */
        void onFeedbackAccepted(Activity activity);

        /** The user declined to send feedback. */
        void onFeedbackDeclined();
    }
}
