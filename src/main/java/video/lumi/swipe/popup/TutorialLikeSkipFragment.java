/*
 * A card shown after a tutorial like or skip. A boolean argument chooses both the layout and the
 * analytics label, and unlike the blocked popups it reports LIKE_SKIP as its swipe type.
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
import video.lumi.swipe.ActionAdapter;
import video.lumi.swipe.StackView.SwipeType;

public class TutorialLikeSkipFragment extends SwipeInterstital {

    /**
     * Starts as true and is replaced from the arguments in onCreateView. If the adapter is
     * attached before the view is created, onActionAdapterSet logs "like" regardless of the
     * argument.
     */
    boolean liked = true;


    public static TutorialLikeSkipFragment newInstance(boolean liked) {
        TutorialLikeSkipFragment fragment = new TutorialLikeSkipFragment();
        Bundle args = new Bundle();
        args.putBoolean("like", liked);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The key must match the one written by newInstance; true picks the like layout and false
        // the skip layout.
        liked = getArguments().getBoolean("like");
        if (liked) {
            return inflater.inflate(R.layout.fragment_tutorial_like_success, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_tutorial_skip_success, container, false);
        }
    }

    @Override
    public void onActionAdapterSet(ActionAdapter actionAdapter) {
        super.onActionAdapterSet(actionAdapter);

        // The label comes from the same flag that chose the layout.
        String action = liked ? "like" : "skip";

        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.Onboarding,
                Analytics.Action.SwipeableTutorialDisplayed, action).send();

    }

    @Override
    public SwipeType getSwipeType() {
        return SwipeType.LIKE_SKIP;
    }
}
