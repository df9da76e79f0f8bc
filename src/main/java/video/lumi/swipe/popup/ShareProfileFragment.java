/*
 * A blocked card inviting the user to share their profile. A checkbox turns later showings on or
 * off, the share button builds a profile share from the signed-in account's username, and the
 * dismiss button closes the page. The static check decides when the card is due from that switch,
 * the action count and whether promotions are consumed.
 */
package video.lumi.swipe.popup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.auth.LumiAccount;
import video.lumi.auth.LumiAuth;
import video.lumi.preferences.LumiPreferences;
import video.lumi.preferences.PopupPreferences;
import video.lumi.sharing.Sharing;
import video.lumi.swipe.ActionAdapter;
import video.lumi.swipe.StackView.SwipeType;
import video.lumi.swipe.SwipeableFragment;

public class ShareProfileFragment extends SwipeableFragment {

    public static ShareProfileFragment newInstance() {
        return new ShareProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_share_profile_swipeable, container, false);

        root.findViewById(R.id.button_dismiss).setOnClickListener(this::onDismissClicked);
        root.findViewById(R.id.button_share_profile).setOnClickListener(this::onShareProfileClicked);
        // The view id is used exactly as it is declared in the layout.
        CheckBox checkBox = (CheckBox) root.findViewById(R.id.chech_box_dont_show_again);
        checkBox.setOnCheckedChangeListener(this::onShowAgainChanged);

        return root;
    }

    final void onDismissClicked(View view) {
        getSwipeableFragmentAdapter().dismissPage(true);
    }

    final void onShareProfileClicked(View view) {
        shareProfile();
    }

    /**
     * Saved on every toggle: checking disables the card and unchecking re-enables it, so the last
     * state wins.
     */
    final void onShowAgainChanged(CompoundButton compoundButton, boolean checked) {
        PopupPreferences preferences = PopupPreferences.getInstance(getContext());
        preferences.setShareProfileEnabled(!checked);
    }

    @Override
    public void onActionAdapterSet(ActionAdapter actionAdapter) {
        super.onActionAdapterSet(actionAdapter);

        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.Onboarding, Analytics.Action.ShareProfilePopup)
                .send();
    }

    /**
     * Requires a valid signed-in account; without one it throws rather than sharing with no
     * username.
     */
    private void shareProfile() {
        LumiAccount account = LumiAuth.getValidAccount(getContext());
        if (account == null) {
            throw new IllegalStateException("Missing Lumi account on interstitial.");
        }
        String username = account.getUsername(getContext());
        // The same username is passed both as the profile to share and as the input to the share
        // message.
        Sharing.shareProfile(getActivity(), true, null, username,
                Sharing.getShareMessage(getContext(), username));
    }

    @Override
    public SwipeType getSwipeType() {
        return SwipeType.BLOCKED;
    }

    /**
     * The disabled switch is checked first. After that the card is due on every 40th action when
     * promotions are consumed: 80 gives 80 % 40 = 0, so true, while 81 gives false. A count of 0
     * also matches.
     */
    public static boolean shouldShowProfileShare(Context context, boolean promotionsConsumed) {
        PopupPreferences popupPreferences = PopupPreferences.getInstance(context);

        if (!popupPreferences.isShareProfileEnabled()) {
            return false;
        }

        final long shouldShowCount = 40L;
        LumiPreferences preferences = LumiPreferences.getInstance(context);
        long actionCount = preferences.getActionCount();
        boolean swipeCountMatch = actionCount % shouldShowCount == 0;

        return promotionsConsumed && swipeCountMatch;
    }

}
