/*
 * Shows a congratulations page after friends are invited. Its continue button dismisses the page
 * through the swipeable adapter. It logs an onboarding congratulations event labelled "invited
 * friends" once its action adapter is set, and it reports the BLOCKED swipe type to the stack.
 */
package video.lumi.swipe.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.swipe.ActionAdapter;
import video.lumi.swipe.StackView;
import video.lumi.swipe.SwipeableFragment;

public class InviteFriendsCongratulationsFragment extends SwipeableFragment {

    public static InviteFriendsCongratulationsFragment newInstance() {
        return new InviteFriendsCongratulationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popup_invite_congratulations, container, false);

        view.findViewById(R.id.popup_continue_button).setOnClickListener(this::onContinueClicked);

        return view;
    }

    /**
     * Ignores the clicked view; dismissPage(true) removes the page and writes nothing to popup
     * preferences.
     */
    final void onContinueClicked(View view) {
        getSwipeableFragmentAdapter().dismissPage(true);
    }

    @Override
    public void onActionAdapterSet(ActionAdapter actionAdapter) {
        super.onActionAdapterSet(actionAdapter);
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                Analytics.Category.Onboarding, Analytics.Action.CongratulationsPopup, "invited friends").send();
    }

    @Override
    public StackView.SwipeType getSwipeType() {
        return StackView.SwipeType.BLOCKED;
    }

}
