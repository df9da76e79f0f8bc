/*
 * A blocked swipe card that offers to find friends from the phone's contacts. Tapping find friends
 * starts a contacts check: the runtime permission on Android M and later, or a stored preference
 * and a consent dialog on older versions. Every route ends in onContactsGranted or
 * onContactsDenied, which save the choice and log it. A grant clears cached follow-suggestion
 * responses and opens the invite activity, and an OK result from it queues a congratulations card.
 * The static helpers reset and test the preference counters that decide when this card appears.
 */
package video.lumi.swipe.popup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.TimelineType;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.api.requests.UserSuggestionsRequest;
import video.lumi.findfriends.InvitePopupActivity;
import video.lumi.preferences.LumiPreferences;
import video.lumi.swipe.ActionAdapter;
import video.lumi.swipe.StackView.SwipeType;
import video.lumi.swipe.SwipeableItem;

public class InviteFriendsInterstitialFragment extends SwipeInterstital {

    /**
     * Request code for InvitePopupActivity, checked in onActivityResult; the permission request
     * uses 0, so the two results cannot be confused.
     */
    private static final int FIND_FRIENDS_REQUEST = 1;
    /**
     * Read from the arguments in onCreateView and later handed to the congratulations item, so it
     * is null until the view is created.
     */
    private TimelineType timelineType;

    /**
     * The timeline type goes into the arguments bundle rather than a field, so onCreateView reads
     * it back from there.
     */
    public static InviteFriendsInterstitialFragment newInstance(TimelineType timelineType) {
        InviteFriendsInterstitialFragment fragment = new InviteFriendsInterstitialFragment();
        Bundle args = new Bundle();
        args.putSerializable("timelineType", timelineType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_invite_interstitial, container, false);
        timelineType = (TimelineType) getArguments().getSerializable("timelineType");

        root.findViewById(R.id.button_find_friends).setOnClickListener(this::onInviteClicked);
        root.findViewById(R.id.button_not_now).setOnClickListener(this::onNotNowClicked);

        return root;
    }

    private void onInviteClicked(View view) {
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.Onboarding,
                Analytics.Action.InviteFriendsPopupButtonClicked).send();

        // The click is logged first, whatever the permission flow then decides.
        checkContactsPermission();
    }

    final void onNotNowClicked(View view) {
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.Onboarding,
                Analytics.Action.InviteFriendsPopupButtonNotNow).send();

        dismissFragment();
    }

    /**
     * On M and later the system permission is the only source, and a missing grant asks the system
     * with request code 0, answered in onRequestPermissionsResult. Below M the app's own saved
     * preference stands for consent, and a missing one shows the dialog. Either version goes
     * straight to onContactsGranted when consent already exists.
     */
    private void checkContactsPermission() {
        boolean marshmallowOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        boolean contactsGranted = false;
        if (marshmallowOrHigher) {
            contactsGranted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        } else {
            LumiPreferences preferences = LumiPreferences.getInstance(getContext());
            contactsGranted = preferences.isContactUploadAllowed();
        }

        if (!contactsGranted && marshmallowOrHigher) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        } else if (!contactsGranted) {
            showDialog();
        } else {
            onContactsGranted();
        }
    }

    /**
     * Every way out of this dialog saves a choice: the positive button grants, while the negative
     * button and cancelling deny.
     */
    private void showDialog() {
        // Each button callback calls super before acting, so the builder's default handling still
        // runs ahead of the saved choice.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.title_share_contacts)
                .content(R.string.msg_share_contacts)
                .positiveText(R.string.share_contacts)
                .negativeText(R.string.dont_share_contacts)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        onContactsGranted();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        onContactsDenied();
                    }
                })
                .cancelListener(this::onDialogCancelled)
                .show();
    }

    /**
     * Back or an outside touch closes the dialog without a button, so without this the card would
     * stay with no choice saved.
     */
    private void onDialogCancelled(DialogInterface dialogInterface) {
        onContactsDenied();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the request from checkContactsPermission, code 0, is handled here.
        if (requestCode == 0) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            boolean contactsGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (contactsGranted) {
                onContactsGranted();
            } else {
                onContactsDenied();
            }
        }
    }

    /**
     * The choice is saved before the cached GET and POST responses for the suggestions URL are
     * dropped, so the next suggestions request goes to the network. The page is not dismissed
     * here; that waits for onActivityResult.
     */
    final void onContactsGranted() {
        saveContactUploadChoice(true);
        VolleyCacheUtils.invalidateCache(Request.Method.GET, UserSuggestionsRequest.followSuggestionsUrl());
        VolleyCacheUtils.invalidateCache(Request.Method.POST, UserSuggestionsRequest.followSuggestionsUrl());

        InvitePopupActivity.start(getActivity(), FIND_FRIENDS_REQUEST);
    }

    /**
     * A denial dismisses the card at once, because no activity result will follow.
     */
    final void onContactsDenied() {
        saveContactUploadChoice(false);
        dismissFragment();
    }

    /**
     * Both outcomes are saved to the same flag that the pre-M branch of checkContactsPermission
     * reads on the next tap.
     */
    private void saveContactUploadChoice(boolean permissionGranted) {
        LumiPreferences.getInstance(getActivity()).setContactUploadAllowed(permissionGranted);

        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.Action action = permissionGranted ? Analytics.Action.AllowContactUpload
                : Analytics.Action.DontAllowContactUpload;
        Analytics.event(tracker, Analytics.Category.ViralityPotential, action)
                .send();
    }

    /**
     * Runs when the card is attached to its adapter. Resetting the counters here restarts the
     * schedule used by shouldShowInterstitial each time the card is shown.
     */
    @Override
    public void onActionAdapterSet(ActionAdapter actionAdapter) {
        super.onActionAdapterSet(actionAdapter);

        resetCounters(getContext());

        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.Onboarding, Analytics.Action.InviteFriendsPopup)
                .send();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for the find-friends request queues the congratulations card; any
        // other result still falls through to the dismissal.
        if (requestCode == FIND_FRIENDS_REQUEST && resultCode == Activity.RESULT_OK) {
            getSwipeableFragmentAdapter().pushItemNext(new SwipeableItem(SwipeableItem.INVITE_FRIENDS_CONGRATULATIONS, timelineType));
        }

        dismissFragment();
    }

    @Override
    public SwipeType getSwipeType() {
        // Reports BLOCKED, like the other popups here except the tutorial card.
        return SwipeType.BLOCKED;
    }

    private void dismissFragment() {
        getSwipeableFragmentAdapter().dismissPage(true);
    }

    /**
     * Static so callers can clear the schedule without an instance; it resets both the counter and
     * the last-shown date.
     */
    public static void resetCounters(Context context) {
        LumiPreferences preferences = LumiPreferences.getInstance(context);
        preferences.resetCounter();
        preferences.resetLastShownDate();
    }

    /**
     * Returns true in two cases. The first is when no last-shown date exists and the action count
     * is exactly 60. The second needs a last-shown date, an action count plus shown count
     * divisible by 3, fewer than 3 interstitials and at least 7 days since the last showing. For
     * example, 61 actions plus 2 shown gives 63, which divides by 3, so with 1 interstitial and 8
     * days elapsed the result is true; with 6 days elapsed it is false.
     */
    public static boolean shouldShowInterstitial(Context context) {
        LumiPreferences preferences = LumiPreferences.getInstance(context);
        Date lastShown = preferences.getLastShownDate();
        final long numberOfSwipesPerPopup = 3;

        // Show the popup the first time the action count reaches 60
        boolean firstTime = lastShown == null && preferences.getActionCount() == 60L;
        if (firstTime) {
            return true;
        }

        // Both longs are added before the narrowing cast.
        int sum = (int)(preferences.getActionCount() + preferences.getShownCount());
        // With no last-shown date, any count other than 60 is refused here.
        if (sum % numberOfSwipesPerPopup != 0 || lastShown == null) {
            return false;
        }

        if (preferences.getInterstitialCount() >= 3L) {
            return false;
        }

        // Seven days is 604,800,000 ms, measured from the stored date to the current wall clock.
        if (System.currentTimeMillis() - lastShown.getTime() < TimeUnit.DAYS.toMillis(7)) {
            return false;
        }

        return true;
    }


}
