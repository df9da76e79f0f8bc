/*
 * Shows the follow-friends popup, which either opens FollowSuggestionsActivity with request code 1
 * or lets the user decline. A result with code 1 and RESULT_OK queues a follow-friends
 * congratulations item. After any result, and after the not-now button, the page is dismissed.
 * Each dismissal records the current count and a shown flag in popup preferences, and
 * isFriendsPopupStage reports when the count is exactly 25.
 */
package video.lumi.swipe.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.FollowSuggestionsActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.TimelineType;
import video.lumi.preferences.LumiPreferences;
import video.lumi.preferences.PopupPreferences;
import video.lumi.swipe.ActionAdapter;
import video.lumi.swipe.StackView;
import video.lumi.swipe.SwipeableItem;

public class FollowFriendsInterstitialFragment extends SwipeInterstital {

    /**
     * Read from the arguments set by newInstance and passed to the congratulations item.
     */
    private TimelineType timelineType;

    public static FollowFriendsInterstitialFragment newInstance(TimelineType timelineType) {
        FollowFriendsInterstitialFragment fragment = new FollowFriendsInterstitialFragment();
        Bundle args = new Bundle();
        args.putSerializable("timelineType", timelineType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_popup_follow_friends_magic, container, false);

        timelineType = (TimelineType) getArguments().getSerializable("timelineType");
        view.findViewById(R.id.popup_action_button).setOnClickListener(this::openFollowSuggestions);
        view.findViewById(R.id.popup_not_now_button).setOnClickListener(this::onNotNowClicked);

        return view;
    }

    /**
     * Only starts the activity; the page stays until onActivityResult dismisses it.
     */
    final void openFollowSuggestions(View view) {
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Analytics.Category.Onboarding, Analytics.Action.FollowFriendsPopupButtonClicked).send();
        FollowSuggestionsActivity.start(getActivity(), 1);
    }

    final void onNotNowClicked(View view) {
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Analytics.Category.Onboarding, Analytics.Action.FollowFriendsPopupButtonNotNow).send();
        dismiss();
    }

    @Override
    public void onActionAdapterSet(ActionAdapter actionAdapter) {
        super.onActionAdapterSet(actionAdapter);
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Analytics.Category.Onboarding, Analytics.Action.FollowFriendsPopup).send();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getSwipeableFragmentAdapter().pushItemNext(new SwipeableItem(SwipeableItem.FOLLOW_FRIENDS_CONGRATULATIONS, timelineType));
        }
        dismiss();
    }

    @Override
    public StackView.SwipeType getSwipeType() {
        return StackView.SwipeType.BLOCKED;
    }

    /**
     * Records the showing before dismissing, using getActivity() as the context, so the fragment
     * must still be attached.
     */
    private void dismiss() {
        markShown(getActivity());
        getSwipeableFragmentAdapter().dismissPage(true);
    }

    /**
     * Stores the count as the friends popup's shown-at value and sets its shown flag.
     */
    public static void markShown(Context context) {
        long currentSwipeCount = LumiPreferences.getInstance(context).getCurrentCount();
        PopupPreferences popupPreferences = PopupPreferences.getInstance(context);
        popupPreferences.setFriendsPopupShownAt(currentSwipeCount);
        popupPreferences.setFriendsPopupShown();
    }

    /**
     * True on exactly one count, 25; any other count, including 26, gives false.
     */
    public static boolean isFriendsPopupStage(Context context) {
        long currentSwipeCount = LumiPreferences.getInstance(context).getCurrentCount();
        return currentSwipeCount == 25L;
    }
}
