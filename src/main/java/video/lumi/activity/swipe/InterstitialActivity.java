/*
 * After each brick change or skip, chooses at most one follow-up prompt: an interstitial card
 * pushed next into the swipe stack, a dialog, or the profile setup screen. The choice rests on
 * stored preferences and counters. showNextInterstitial checks its conditions in a fixed priority
 * order, so an earlier match hides every later one. Two asynchronous profile lookups feed state
 * back. One stores the profile id and may schedule the complete-profile screen. The other stores
 * the id and marks the survey pending, and a later selection then shows it. profileId and
 * profilePopupPending carry this state between the callbacks and the next selection.
 */
package video.lumi.activity.swipe;

import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;
import com.twitter.sdk.android.core.TwitterCore;

import java.util.concurrent.TimeUnit;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.SetupProfilePopupActivity;
import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.api.LumiApi;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.ProfileRequest.ProfileResult;
import video.lumi.preferences.LumiPreferences;
import video.lumi.preferences.PopupPreferences;
import video.lumi.swipe.SwipeableItem;
import video.lumi.swipe.popup.ConnectFacebookOrTwitterFragment;
import video.lumi.swipe.popup.FollowFriendsInterstitialFragment;
import video.lumi.swipe.popup.InviteFriendsInterstitialFragment;
import video.lumi.swipe.popup.ShareAppFragment;
import video.lumi.swipe.popup.ShareProfileFragment;
import video.lumi.twitter.DefaultTwitterLoginListener;
import video.lumi.twitter.DefaultTwitterSdkLoginCallback;
import video.lumi.utils.PackageUtils;
import video.lumi.utils.Resources;

abstract class InterstitialActivity extends SwipeContainerActivity {
    /**
     * Set once the profile id arrives for the survey, so a later call can still show it through
     * its own branch. Cleared when the survey dialog opens.
     */
    private boolean profilePopupPending;
    /**
     * Null until a profile lookup succeeds. After that it is reused, so no further lookup starts.
     */
    private Integer profileId = null;

    @Override
    protected void onBrickChanged(Brick brick) {
        super.onBrickChanged(brick);
        // A changed brick allows the survey. A skipped one passes false, which also goes to the
        // share checks.
        showNextInterstitial(true);
    }

    @Override
    protected void onBrickSkipped(Brick brick) {
        super.onBrickSkipped(brick);
        showNextInterstitial(false);
    }

    private void showNextInterstitial(boolean showSurvey) {
        LumiPreferences preferences = LumiPreferences.getInstance(this);
        PopupPreferences popupPreferences = PopupPreferences.getInstance(this);
        // Both toggle counters added and cast to int. For example, 30 on and 15 off gives 45.
        int toggleCount = ((int) (preferences.getToggleOnCount() + preferences.getToggleOffCount()));
        boolean hasProfileReally = preferences.getSavedProfile() != null;
        TimelineType brickListType = getBrickListCustomiser().getTimelineType();
        // At exactly 45 the whole chain below is skipped for this call. At most a profile check
        // starts, and only when no profile is saved.
        if (toggleCount == 45) {
            if (!hasProfileReally) {
                checkProfileCompletion();
            }
        } else {
            // Checked in priority order; the first condition that holds decides the prompt for
            // this call.
            if (InviteFriendsInterstitialFragment.shouldShowInterstitial(this)) {
                pushItemNext(new SwipeableItem(SwipeableItem.INVITE_FRIENDS_INTERSTITIAL, brickListType));
            } else if (popupPreferences.shouldShowTwitterExpiredPopup(1, TimeUnit.DAYS)) {
                showTwitterExpiredDialog();
            } else if (preferences.getLaunchCount() >= 5 && showSurvey && !preferences.isSurveyShown()) {
                if (profileId == null) {
                    loadProfileId();
                } else {
                    showSurveyDialog(profileId);
                }
            } else if (ShareAppFragment.shouldShowShareApp(this, showSurvey)) {
                pushItemNext(new SwipeableItem(SwipeableItem.SUGGEST_SHARE_APP, brickListType));
            } else if (ConnectFacebookOrTwitterFragment.shouldShow(this, PackageUtils.isSocialAppInstalled(this))) {
                pushItemNext(new SwipeableItem(SwipeableItem.CONNECT_FACEBOOK, brickListType));
            } else if (FollowFriendsInterstitialFragment.isFriendsPopupStage(this)) {
                pushItemNext(new SwipeableItem(SwipeableItem.FOLLOW_FRIENDS_INTERSTITIAL, brickListType));
            } else if (ShareProfileFragment.shouldShowProfileShare(this, showSurvey)) {
                pushItemNext(new SwipeableItem(SwipeableItem.SUGGEST_SHARE_DEVICE_PROFILE, brickListType));
            } else if (profilePopupPending && profileId != null) {
                showSurveyDialog(profileId);
            } else {
                // Only when nothing else applies does the scheduled screen open in confirmation
                // mode. The flag is then cleared, so it opens once per scheduling.
                if (preferences.isCompleteProfileScheduled()) {
                    Intent intent = new Intent(this, SetupProfilePopupActivity.class);
                    intent.putExtra("CONFIRMATION_MODE", true);
                    startActivity(intent);
                    preferences.setCompleteProfileScheduled(false);
                }
            }
        }
    }

    private void checkProfileCompletion() {
        // The result arrives asynchronously and nothing is shown here; the screen is only
        // scheduled for a later selection.
        getApi().getUserProfile(UserRef.SELF, new Response.Listener<ProfileResult>() {
            @Override
            public void onResponse(ProfileResult profile) {
                scheduleCompleteProfilePopup(profile);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logProfileCheckError(error);
            }
        });
    }

    private void scheduleCompleteProfilePopup(ProfileResult profile) {
        // The id is stored even when nothing is scheduled, so the survey later needs no extra
        // lookup.
        profileId = profile.id;
        // Both the name and the email must be empty; either one alone being present skips the
        // screen.
        if (profile.name.isEmpty() && profile.email.isEmpty()) {
            Log.d("InterstitialActivity", "Scheduling complete profile interstitial because profile.name=" + profile.name + " and profile.email=" + profile.email);
            LumiPreferences.getInstance(this).setCompleteProfileScheduled(true);
        } else {
            Log.d("InterstitialActivity", "Won't show complete profile interstitial - user has a profile.");
        }
    }

    static void logProfileCheckError(VolleyError volleyError) {
        Log.w("InterstitialActivity", volleyError);
    }

    private void showSurveyDialog(final int profileId) {
        // don't show it twice
        profilePopupPending = false;

        // Marked shown before the dialog appears, so closing it without choosing still keeps the
        // survey from coming back.
        LumiPreferences.getInstance(this).setSurveyShown(true);
        final Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Category.Dialog, Action.ShowSurvey).send();

        final InterstitialActivity activity = this;
        // Only the positive button gets a handler, so the other button just closes the dialog.
        new MaterialDialog.Builder(activity)
                .content(R.string.dialog_survey_title)
                .positiveText(R.string.dialog_survey_content)
                .negativeText(2131165676)
                .positiveColorRes(2131624118)
                .negativeColorRes(2131624004)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        // The profile id goes into the survey url's query.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/android-survey?userId=" + profileId));
                        // Custom Tabs extras need API 18 or later, where Bundle.putBinder exists.
                        // Older devices get a plain view intent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // extras understood by Custom Tabs capable browsers
                            Bundle animation = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                            Bundle extras = new Bundle();
                            // A null binder under the session key is what marks the intent as a
                            // Custom Tabs request; the toolbar color and exit animation ride
                            // along.
                            extras.putBinder("android.support.customtabs.extra.SESSION", null);
                            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", Resources.getColor(activity, R.color.primary));
                            intent.putExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE", animation);
                            intent.putExtras(extras);
                        }

                        // This enter animation applies whether or not the browser understands
                        // Custom Tabs.
                        Bundle options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in, R.anim.slide_out).toBundle();
                        activity.startActivity(intent, options);

                        Analytics.event(tracker, Category.Dialog, Action.LaunchSurvey).send();
                    }
                })
                .show();
    }

    private void showTwitterExpiredDialog() {
        final Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        final PopupPreferences preferences = PopupPreferences.getInstance(this);
        // Marked shown before display, so the one-day spacing check counts from now whichever
        // button is pressed.
        preferences.markTwitterExpiredPopupShown();
        Analytics.event(tracker, Category.Dialog, Action.TwitterExpiredPopupShown).send();

        final InterstitialActivity activity = this;
        new MaterialDialog.Builder(activity)
                .title(R.string.confirm_dialog_twitter_expiry_title)
                .negativeText(2131165494)
                .positiveText(R.string.cancel)
                .neutralText(R.string.confirm_dialog_twitter_expiry_never_again)
                .positiveColorRes(2131624118)
                .negativeColorRes(2131624004)
                .neutralColorRes(2131624004)
                .content(Html.fromHtml(getResources().getString(R.string.confirm_dialog_twitter_expiry_body)))
                .alwaysCallInputCallback()
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Starts a Twitter login through the SDK, using a freshly created api
                        // passed to the default login listener.
                        LumiApi api = LumiApplication.getApplicationInstance().createApi();
                        DefaultTwitterLoginListener loginListener = new DefaultTwitterLoginListener(activity, api, null);
                        DefaultTwitterSdkLoginCallback sdkCallback = new DefaultTwitterSdkLoginCallback(loginListener);
                        TwitterCore.getInstance().logIn(activity, sdkCallback);
                        Analytics.event(tracker, Category.Dialog, Action.TwitterExpiredPopupConnect).send();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // Stores the never-again choice in the popup preferences.
                        preferences.setTwitterExpiredNeverAgain(true);
                        Analytics.event(tracker, Category.Dialog, Action.TwitterExpiredPopupNeverAgain).send();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Only logs an event; no preference changes here.
                        Analytics.event(tracker, Category.Dialog, Action.TwitterExpiredPopupLater).send();
                    }
                })
                .show();
    }

    private void loadProfileId() {
        // Same lookup as checkProfileCompletion, but its result only feeds the survey.
        getApi().getUserProfile(UserRef.SELF, new Response.Listener<ProfileResult>() {
            @Override
            public void onResponse(ProfileResult profile) {
                onProfileIdLoaded(profile);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logProfileIdError(error);
            }
        });
    }

    /**
     * Does not show the survey; the next showNextInterstitial call picks it up.
     */
    final void onProfileIdLoaded(ProfileResult profile) {
        profileId = profile.id;
        profilePopupPending = true;
    }

    static void logProfileIdError(VolleyError volleyError) {
        // Errors are only logged. profileId stays null, so the next qualifying call starts the
        // lookup again.
        Log.w("InterstitialActivity", volleyError);
    }
}
