/*
 * Implements an onboarding popup page in the swipe stack with two buttons. One button only
 * dismisses the page. The other pushes a next onboarding item, then dismisses. When the action
 * adapter is set, the page requests the user's own follows and keeps their count. That count,
 * together with whether Twitter or Facebook is installed without an account, decides whether the
 * next item is the social import step or the follow friends step.
 */
package video.lumi.swipe.popup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.TimelineType;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.FollowsRequest;
import video.lumi.swipe.ActionAdapter;
import video.lumi.swipe.StackView;
import video.lumi.swipe.SwipeableFragment;
import video.lumi.swipe.SwipeableItem;
import video.lumi.utils.PackageUtils;

public class CongratulationsFragment extends SwipeInterstital {
    /**
     * Read from the arguments in onCreateView and passed on to the next item, so it is null until
     * the view is created.
     */
    private TimelineType timelineType;
    /**
     * Stays 0 until the follows request succeeds, so before a response or after an error
     * advanceToNextStep treats the user as having no friends to show.
     */
    private int followingCount;

    /**
     * The type travels in the arguments bundle under "timelineType", which onCreateView reads
     * back.
     */
    public static CongratulationsFragment newInstance(TimelineType timelineType) {
        CongratulationsFragment fragment = new CongratulationsFragment();
        Bundle args = new Bundle();
        args.putSerializable("timelineType", timelineType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_popup_congrats, container, false);
        timelineType = (TimelineType)getArguments().getSerializable("timelineType");
        view.findViewById(R.id.improve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClicked(v);
            }
        });
        view.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked(v);
            }
        });
        return view;
    }

    final void onContinueClicked(View view) {
        advanceToNextStep();
    }

    final void onDoneClicked(View view) {
        // Done leaves the page without pushing any next item.
        getSwipeableFragmentAdapter().dismissPage(true);
    }

    @Override
    public void onActionAdapterSet(ActionAdapter actionAdapter) {
        super.onActionAdapterSet(actionAdapter);
        LumiApplication application = LumiApplication.getApplicationInstance();
        // On success only the size of the following list is kept; an error is only logged and the
        // count stays as it was.
        application.createApiWithOwner(getContext(), this)
            .getFollows(UserRef.SELF, new Response.Listener<FollowsRequest.FollowsResult>() {
                @Override
                public void onResponse(FollowsRequest.FollowsResult o) {
                    onFollowingLoaded(o.following);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    logError(volleyError);
                }
            });
        Tracker tracker = application.getTracker();
        // This event is sent each time the adapter is set, whatever the follows request later
        // returns.
        Analytics.event(tracker, Analytics.Category.Onboarding, Analytics.Action.CongratulationsPopup, "connected twitter/facebook").send();
    }

    final void onFollowingLoaded(List followingResult) {
        // Only the size is used, so the list's element type does not matter here.
        followingCount = followingResult.size();
    }

    static void logError(VolleyError error) {
        Log.w("CongratulationsFragment", error);
    }

    private void advanceToNextStep() {
        Context context = getContext();
        // An app that is not installed never counts as unconnected, so it cannot by itself force
        // the social import step.
        boolean noTwitterYet = PackageUtils.isTwitterInstalled(context) && !PackageUtils.hasTwitterAccount(context);
        boolean noFacebookYet = PackageUtils.isFacebookInstalled(context) && !PackageUtils.hasFacebookAccount(context);
        boolean showFriends = (followingCount > 0);

        int nextItemType;
        String analyticsLabel;
        // Follow friends is chosen only when neither app is unconnected and at least one followed
        // account loaded. For example, Twitter installed with no account gives the social import
        // step even with 10 followed accounts.
        if (noFacebookYet || noTwitterYet || !showFriends) {
            // social import step
            nextItemType = SwipeableItem.CONNECT_FACEBOOK;
            analyticsLabel = "connect fb/tw";
        } else {
            // follow friends step
            nextItemType = SwipeableItem.FOLLOW_FRIENDS_INTERSTITIAL;
            analyticsLabel = "follow_friends";
        }
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        Analytics.event(tracker, Analytics.Category.Onboarding, Analytics.Action.ImproveMore, analyticsLabel).send();
        SwipeableFragment.SwipeableFragmentAdapter swipeAdapter = getSwipeableFragmentAdapter();
        SwipeableItem nextStep = new SwipeableItem(nextItemType, timelineType);
        // The next item is pushed before this page is dismissed, with the timeline type this page
        // was created with.
        swipeAdapter.pushItemNext(nextStep);
        swipeAdapter.dismissPage(true);
    }

    @Override
    public StackView.SwipeType getSwipeType() {
        // Reports BLOCKED to the stack, leaving the two buttons wired in onCreateView as this
        // page's ways to move on.
        return StackView.SwipeType.BLOCKED;
    }
}
