/*
 * A blocked card asking the user to share the app. The share button opens the invite flow and logs
 * the click, and the later button dismisses the card and records it as shown. The static check
 * decides when the card is due from the swipe count, the contact-upload choice and that shown
 * flag.
 */
package video.lumi.swipe.popup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.preferences.LumiPreferences;
import video.lumi.sharing.Inviting;
import video.lumi.swipe.ActionAdapter;
import video.lumi.swipe.StackView.SwipeType;

public class ShareAppFragment extends SwipeInterstital {

    public static ShareAppFragment newInstance() {
        return new ShareAppFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_share_app, container, false);

        root.findViewById(R.id.button_share_app).setOnClickListener(this::onShareAppClicked);
        root.findViewById(R.id.button_share_app_later).setOnClickListener(this::onShareAppDismissed);

        return root;
    }

    /**
     * The display event is sent when the adapter is attached, not when the view is inflated.
     */
    @Override
    public void onActionAdapterSet(ActionAdapter actionAdapter) {
        super.onActionAdapterSet(actionAdapter);

        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.Onboarding, Analytics.Action.ShareAppPopup)
                .send();
    }

    /**
     * Only this button sets the shown flag. Sharing neither dismisses the card nor sets the flag,
     * so shouldShowShareApp can still return true after a share.
     */
    final void onShareAppDismissed(View view) {
        getSwipeableFragmentAdapter().dismissPage(true);

        LumiPreferences preferences = LumiPreferences.getInstance(getContext());
        preferences.setShareAppShown(true);
    }

    final void onShareAppClicked(View view) {
        // The invite is tagged with the Social category, while the click event below uses
        // Onboarding.
        Inviting.inviteFriends(getActivity(), Analytics.Category.Social);

        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.Onboarding,
                Analytics.Action.ShareAppPopupShareClicked).send();
    }

    @Override
    public SwipeType getSwipeType() {
        return SwipeType.BLOCKED;
    }

    /**
     * At this point we need to have at least 20 swipes, have the user allow contact upload, and
     * not show this dialog before.
     */
    public static boolean shouldShowShareApp(Context context, boolean contactsUploadEnabled) {
        LumiPreferences preferences = LumiPreferences.getInstance(context);
        // Uses the swipe count, not the action count that the invite and profile checks use.
        long swipeCount = preferences.getSwipeCount();
        boolean shown = preferences.isShareAppShown();

        // For example, 20 swipes with uploads enabled and the card never dismissed gives true; 19
        // swipes, or a set shown flag, gives false.
        return swipeCount >= 20 && contactsUploadEnabled && !shown;
    }
}
