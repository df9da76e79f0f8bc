/*
 * Collects the email-sourced suggestions not yet marked invited and leads the user through up to
 * three yes/no dialogs: email invites sent through the API, a Facebook app invite and a Twitter
 * direct message. Each dialog's callback records an analytics event for the answer and then
 * chooses which dialog, if any, to show next. So the chain runs email, then Facebook, then
 * Twitter, and any step whose condition fails is dropped. After a positive Facebook answer the
 * Twitter step is stored as a resume callback, so the host activity must forward its onResume here
 * for that step to run.
 */
package video.lumi.findfriends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.data.User;
import video.lumi.api.data.UserSuggestions;
import video.lumi.utils.PackageUtils;

/**
 * Handles invitation to users in bulk.
 *
 * First asks to send email invitations; unless follow-ups
 * are skipped, then offers a Facebook app invite and after
 * that a Twitter message.
 */
class MassInviter {
    /**
     * Used to build every dialog, check installed apps and show toasts, so it must stay the live
     * activity while dialogs are open.
     */
    final Activity mActivity;
    /**
     * Holds at most one pending action; it is set only by the Facebook dialog and cleared once
     * run.
     */
    private Runnable onResumeCallback = null;

    /**
     * Construct with the activity.
     * @param activity The activity on which user input will be entered.
     */
    public MassInviter(Activity activity) {
        mActivity = activity;
    }

    /**
     * After sending an app share intent, further operations may be necessary to finalize it.
     * This must be called from the {@link android.app.Activity#onResume()} method
     * to process the callback.
     */
    public void onResume() {
        if (onResumeCallback != null) {
            Log.d("MassInviter", "onResume callback scheduled, executing.");
            onResumeCallback.run();
            // Cleared after running so a later resume does not show the Twitter dialog a second
            // time.
            setResumeCallback(null);
        }
    }

    /**
     * Overwrites any earlier pending action; passing null cancels it.
     */
    final void setResumeCallback(Runnable callback) {
        this.onResumeCallback = callback;
    }

    @SuppressLint("ShowToast")
    public void inviteAll(List<UserSuggestions.InviteSuggestion> suggestions, Runnable onSuccess, boolean skipFollowUp) {
        // Keeps only email-sourced suggestions that are not yet invited; from [email invited,
        // email new, other-source new] only the second is kept. A null list leaves this empty,
        // which skips the email dialog.
        UserSuggestions<UserSuggestions.InviteSuggestion> invitable = new UserSuggestions<>();
        if (suggestions != null) {
            for (UserSuggestions.InviteSuggestion suggestion : suggestions) {
                if (suggestion.invited || suggestion.source != User.Source.SUGGESTION_EMAIL) {
                    continue;
                }
                invitable.add(suggestion);
            }
        }
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.ViralityClickDialog, Analytics.Action.InviteAllButtonClicked).send();
        // These flags are computed once, before any dialog shows. Facebook needs both the app
        // installed and AppInviteDialog.canShow().
        boolean showEmailDialog = !invitable.isEmpty();
        final boolean showFacebookDialog = PackageUtils.isFacebookInstalled(mActivity) && AppInviteDialog.canShow();
        final boolean showTwitterDialog = PackageUtils.isTwitterInstalled(mActivity);
        MaterialDialog.Builder emailDialogBuilder = DialogChain.createBuilder(mActivity, R.string.fp_invite_friends_title, R.string.fp_invite_friends_message, R.string.fp_invite_friends_yes, R.string.fp_invite_friends_no);
        emailDialogBuilder.positiveText(R.string.fp_invite_friends_yes);
        emailDialogBuilder.negativeText(R.string.fp_invite_friends_no);

        MaterialDialog.Builder facebookDialogBuilder =
                DialogChain.createBuilder(mActivity,
                        R.string.fp_share_facebook_title,
                        R.string.fp_share_facebook_message,
                        R.string.fp_share_facebook_yes,
                        R.string.fp_share_facebook_no);

        MaterialDialog.Builder twitterDialogBuilder =
                DialogChain.createBuilder(mActivity,
                        R.string.fp_share_twitter_title,
                        R.string.fp_share_twitter_message,
                        R.string.fp_share_twitter_yes,
                        R.string.fp_share_twitter_no);

        // Callback for the email dialog: a positive click sends the collected suggestions to the
        // API, and every answer logs analytics and may open the next dialog.
        DialogChain inviteDialog = new DialogChain() {
            @Override
            public void onPositiveClicked() {
                LumiApplication.getApplicationInstance()
                        .createApi()
                        .sendInvites(invitable,
                        true,
                        invited -> {
                            // Suggestions are marked invited only after the server succeeds, so a
                            // later inviteAll call filters them out; on error they stay unmarked
                            // and can be offered again.
                            for (UserSuggestions.InviteSuggestion suggestion : invitable) {
                                Log.d("MassInviter", "Invited: " + suggestion);
                                suggestion.invited = true;
                            }
                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                            // The event value is the number of suggestions sent; for example,
                            // three kept suggestions report 3.
                            Analytics.event(tracker, Analytics.Category.ViralityPotential,
                                            Analytics.Action.InviteAllReachedServer, "email")
                                    .setValue(invitable.size())
                                    .send();
                        },
                        e -> {
                            Log.w("MassInviter", "Couldn't invite contacts.", e);
                            // On failure the suggestions are left unmarked and onSuccess is not
                            // run.
                            Toast.makeText(mActivity, R.string.fp_invitation_failure, Toast.LENGTH_SHORT).show();
                            Analytics.event(tracker, Analytics.Category.ViralityPotential,
                                            Analytics.Action.InviteAllError, "email")
                                    .setValue(invitable.size())
                                    .send();
                        }
                );
            }

            @Override
            public void onButtonResult(boolean positive) {
                Tracker tracker1 = LumiApplication.getApplicationInstance().getTracker();
                if (positive) {
                    Analytics.event(tracker1, Analytics.Category.Virality, Analytics.Action.InviteAll, "email")
                            .setValue(invitable.size())
                            .send();
                } else {
                    Analytics.event(tracker1, Analytics.Category.ViralityClickDialog,
                                    Analytics.Action.InviteAllNo, "email")
                            .setValue(invitable.size())
                            .send();
                }
                // With skipFollowUp the chain ends after the email dialog, whatever the answer.
                if (skipFollowUp) {
                    return;
                }
                // Facebook takes precedence; Twitter is offered from here only when Facebook is
                // not, and its app check is repeated at click time.
                if (showFacebookDialog) {
                    facebookDialogBuilder.show();
                } else if (PackageUtils.isTwitterInstalled(mActivity)) {
                    twitterDialogBuilder.show();
                }
            }
        };
        DialogChain facebookDialog = new DialogChain() {
            @Override
            public void onPositiveClicked() {
                shareOnFacebook(mActivity);
            }

            @Override
            public void onButtonResult(boolean positive) {
                Tracker tracker1 = LumiApplication.getApplicationInstance().getTracker();
                if (positive) {
                    Analytics.event(tracker1, Analytics.Category.Virality, Analytics.Action.InviteAll, "facebook-dialog")
                            .setValue(1)
                            .send();
                } else {
                    Analytics.event(tracker1, Analytics.Category.ViralityClickDialog,
                                    Analytics.Action.InviteAllNo, "facebook-dialog")
                            .setValue(1)
                            .send();
                }
                // Twitter follows Facebook only when its app is installed at the moment of the
                // answer.
                if (PackageUtils.isTwitterInstalled(mActivity)) {
                    if (positive) {
                        // Show the Twitter dialog once the Facebook invite returns to this activity
                        setResumeCallback(twitterDialogBuilder::show);
                    } else {
                        // The Facebook invite was declined, so nothing needs to wait for a return
                        // to the activity and Twitter is shown at once.
                        twitterDialogBuilder.show();
                    }
                }
            }
        };

        // Last step of the chain; its callback only logs the answer and opens no further dialog.
        DialogChain twitterDialog = new DialogChain() {
            @Override
            public void onPositiveClicked() {
                shareOnTwitter(mActivity);
            }

            @Override
            public void onButtonResult(boolean positive) {
                Tracker tracker1 = LumiApplication.getApplicationInstance().getTracker();
                if (positive) {
                    Analytics.event(tracker1, Analytics.Category.Virality, Analytics.Action.InviteAll, "twitter-dialog")
                            .setValue(1)
                            .send();
                } else {
                    Analytics.event(tracker1, Analytics.Category.ViralityClickDialog,
                                    Analytics.Action.InviteAllNo, "twitter-dialog")
                            .setValue(1)
                            .send();
                }
            }
        };

        // Callbacks are attached only after all three callback objects exist, since the email and
        // Facebook callbacks open the other builders.
        emailDialogBuilder.callback(inviteDialog);
        facebookDialogBuilder.callback(facebookDialog);
        twitterDialogBuilder.callback(twitterDialog);

        // The first dialog is email when anything is invitable; otherwise Facebook, then Twitter,
        // unless follow-ups are skipped. If no case applies nothing is shown, though the click
        // event above has already been sent.
        if (showEmailDialog) {
            emailDialogBuilder.show();
        } else if (!skipFollowUp && showFacebookDialog) {
            facebookDialogBuilder.show();
        } else if (!skipFollowUp && showTwitterDialog) {
            twitterDialogBuilder.show();
        }
    }

    // Opens the Facebook app invite dialog.
    static void shareOnFacebook(Activity activity) {
        // Passes a fixed app link and preview image to the Facebook app invite dialog.
        AppInviteDialog.show(activity, new AppInviteContent.Builder()
                .setApplinkUrl("https://invite.example/applinks.html")
                .setPreviewImageUrl("https://invite.example/static/images/join/feature_graphic_02.jpg")
                .build());
    }

    // Opens a Twitter direct message with the invite text.
    static void shareOnTwitter(Activity activity) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.tw_invite_friends));
        // The Twitter DM activity is named explicitly, so the system chooser is skipped. If that
        // component is absent or cannot be started, startActivity throws and the catch below shows
        // a generic error toast instead.
        i.setComponent(new ComponentName("com.twitter.android", "com.twitter.android.DMActivity"));
        try {
            activity.startActivity(i);
        } catch (SecurityException | ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.message_error_default), Toast.LENGTH_LONG).show();
        }
    }

}
