/*
 * A blocked card with a single continue button that dismisses the page through the adapter. It
 * logs a CongratulationsPopup event labelled "no problem" whenever its view is created.
 */
package video.lumi.swipe.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.swipe.StackView.SwipeType;
import video.lumi.swipe.SwipeableFragment;

public class NoProblemFragment extends SwipeableFragment {

    public static NoProblemFragment newInstance() {
        return new NoProblemFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_no_problem, container, false);

        root.findViewById(R.id.button_continue).setOnClickListener(this::onContinueClicked);

        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        // Logged in onCreateView, unlike the other popups here, which log in onActionAdapterSet,
        // so every view creation sends another event.
        Analytics.event(tracker, Analytics.Category.Onboarding,
                Analytics.Action.CongratulationsPopup, "no problem").send();

        return root;
    }

    final void onContinueClicked(View view) {
        // Passes true to dismissPage, as every other popup here does.
        getSwipeableFragmentAdapter().dismissPage(true);

    }

    @Override
    public SwipeType getSwipeType() {
        return SwipeType.BLOCKED;
    }
}
