/*
 * Shows a swipe-stack popup that asks the user to link Facebook or Twitter, with text and buttons
 * chosen from a stored popup stage and from which accounts are already linked. The static
 * shouldShow decides from swipe counts and that stage whether the popup is due, and markShown
 * advances the stage and records the current count. Both login listeners and a result with request
 * code 2 end the same way: they queue a congratulations item on the swipeable adapter and dismiss
 * this page. Every close path goes through dismiss, so the stage moves on however the popup
 * closes.
 */
package video.lumi.swipe.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.util.Locale;

import video.lumi.BaseFacebookListener;
import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.TopicAddActivity;
import video.lumi.activity.swipe.SwipeContainerActivity;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.TimelineType;
import video.lumi.facebook.DefaultFacebookListener;
import video.lumi.layout.LayoutUtils;
import video.lumi.preferences.LumiPreferences;
import video.lumi.preferences.PopupPreferences;
import video.lumi.swipe.ActionAdapter;
import video.lumi.swipe.StackView;
import video.lumi.swipe.SwipeableItem;
import video.lumi.twitter.DefaultTwitterLoginListener;
import video.lumi.twitter.TwitterLoginView;
import video.lumi.utils.PackageUtils;
import video.lumi.utils.Views;

public class ConnectFacebookOrTwitterFragment extends SwipeInterstital {
    /**
     * Set to the hosting activity in onCreateView and used later for toasts, onActionAdapterSet
     * and markShown, so those paths expect the view to have been created first.
     */
    Context mContext;

    /**
     * Created in setupFacebookLogin and given every activity result whose request code is not 2.
     */
    private CallbackManager callbackManager;

    /**
     * Read from the arguments bundle in onCreateView and passed into each SwipeableItem this page
     * queues.
     */
    TimelineType timelineType;

    private TwitterLoginView twitterLoginView;

    /**
     * Stores the timeline type under the "timelineType" key that onCreateView reads back.
     */
    public static ConnectFacebookOrTwitterFragment newInstance(TimelineType timelineType) {
        ConnectFacebookOrTwitterFragment fragment = new ConnectFacebookOrTwitterFragment();
        Bundle args = new Bundle();
        args.putSerializable("timelineType", timelineType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects the fragment to come from newInstance, which puts the timeline type in the
        // arguments.
        timelineType = (TimelineType) getArguments().getSerializable("timelineType");
        View view = inflater.inflate(R.layout.fragment_popup_connect_facebook_or_twitter, container, false);

        mContext = getActivity();
        final FragmentActivity activity = getActivity();
        LumiApi api = LumiApplication.getApplicationInstance().createApiWithOwner(getActivity(), this);
        PopupPreferences popupPreferences = PopupPreferences.getInstance(getActivity());

        boolean hasTwitterApp = PackageUtils.isTwitterInstalled(mContext);
        boolean hasFacebookApp = PackageUtils.isFacebookInstalled(mContext);
        boolean twitterAuthorized = PackageUtils.hasTwitterAccount(activity);
        boolean facebookAuthorized = PackageUtils.hasFacebookAccount(activity);
        // A login button is offered only when its app is installed and no account for it is
        // linked; for example, Twitter installed but already authorized gives showTwitterLogin
        // false.
        boolean showTwitterLogin = hasTwitterApp && !twitterAuthorized;
        boolean showFacebookLogin = hasFacebookApp && !facebookAuthorized;

        String mainTitle;
        CharSequence mainText;
        int popupStage = popupPreferences.getConnectPopupStage();
        // Stage 0 always shows the recommendation text, parsed as HTML. Later stages ask for a
        // login, or say there is nothing to show when neither login button will appear.
        if (popupStage == 0) {
            mainTitle = getString(R.string.popup_recommend_lumi_title);
            mainText = Html.fromHtml(getString(R.string.popup_recommend_lumi_text));
        } else if (showFacebookLogin || showTwitterLogin) {
            mainTitle = getString(R.string.popup_login_title);
            mainText = getString(R.string.popup_login_text);
        } else {
            mainTitle = getString(R.string.popup_login_title);
            mainText = getString(R.string.popup_nothing_to_show_text);
        }

        // True when linking one more account would move the stored stage up by exactly one. At
        // stage 1 with no account linked, getPopupStage gives 2, so the button shows the login
        // text. At stage 0 the target would be 1, which getPopupStage never returns, so the OK
        // text is used.
        boolean nextStageAchievable = getPopupStage(twitterAuthorized, facebookAuthorized) == popupStage + 1;
        String actionButton = nextStageAchievable ? getString(R.string.popup_login_button) : getString(R.string.popup_ok_button);

        // The single action button reuses the not-now id, and its click handler captures
        // nextStageAchievable as it was when the view was built.
        TextView actionButtonView = Views.findViewInView(view, R.id.popup_not_now_button);
        actionButtonView.setOnClickListener(v -> onActionClicked(nextStageAchievable, v));

        TextView mainTitleView = Views.findViewInView(view, R.id.popup_main_title);
        TextView mainTextView = Views.findViewInView(view, R.id.popup_main_text);

        mainTitleView.setText(mainTitle);
        mainTextView.setText(mainText);
        actionButtonView.setText(actionButton);

        setupTwitterLogin(view, activity, api);
        LoginButton facebookLoginButton = setupFacebookLogin(view, activity, api);
        TextView topicButton = setupTopicButton(view, activity);

        // Must follow setupTwitterLogin, which assigns the twitterLoginView field read here.
        twitterLoginView.setVisibility(showTwitterLogin ? View.VISIBLE : View.GONE);
        facebookLoginButton.setVisibility(showFacebookLogin ? View.VISIBLE : View.GONE);
        topicButton.setVisibility(!isEnglish() ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * When the next stage is reachable, an EXIT_NO_PROBLEM item for the same timeline is queued
     * before the usual not-now path. Either way, onNotNow logs the event and dismisses the page.
     */
    private void onActionClicked(boolean skipNotConnectChoice, View v) {
        if (skipNotConnectChoice) {
            SwipeableItem noProblem =  new SwipeableItem(SwipeableItem.EXIT_NO_PROBLEM, timelineType);
            getSwipeableFragmentAdapter().pushItemNext(noProblem);
        }
        onNotNow();
    }

    private TextView setupTopicButton(View view, final Activity activity) {
        TextView topicButton = Views.findViewInView(view, R.id.popup_topic_button);
        topicButton.setOnClickListener(v -> openTopicAdd(activity, v));
        return topicButton;
    }

    static void openTopicAdd(Activity activity, View v) {
        TopicAddActivity.launchForInterstitial(activity);
    }

    /**
     * Assigns the twitterLoginView field that onCreateView and onActivityResult read later; the
     * returned value is that same field.
     */
    private TwitterLoginView setupTwitterLogin(View view, Activity activity, LumiApi api) {
        twitterLoginView = Views.findViewInView(view, R.id.popup_twitter_login);

        twitterLoginView.setText(getString(R.string.lumi_login_with_twitter));
        twitterLoginView.setLogoVisible(false);

        DefaultTwitterLoginListener listener = new PopupTwitterLoginListener(activity, api, twitterLoginView);
        twitterLoginView.setTwitterLoginListener(listener);
        return twitterLoginView;
    }

    /**
     * Adds analytics, a toast and the congratulations hand-off around the base Twitter login
     * handling, and calls super first in each override.
     */
    class PopupTwitterLoginListener extends DefaultTwitterLoginListener {
        PopupTwitterLoginListener(Context context, LumiApi api, TwitterLoginView twitterLoginView) {
            super(context, api, twitterLoginView);
        }

        @Override
        protected void saveLogin(TwitterAuthToken authToken, boolean authControlOnLogin) {
            super.saveLogin(authToken, authControlOnLogin);
            Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                    Analytics.Category.Onboarding, Analytics.Action.TwitterLoginSuccess).send();
            // The adapter and dismiss are only touched while the fragment is still usable when
            // this callback arrives.
            if (LayoutUtils.isSupportFragmentUsable(ConnectFacebookOrTwitterFragment.this)) {
                dismissSwipeContainer();
                // Queued with pushItemNext before dismiss removes this page; dismiss also advances
                // the popup stage.
                SwipeableItem congratulations =  new SwipeableItem(SwipeableItem.CONGRATULATIONS, timelineType);
                getSwipeableFragmentAdapter().pushItemNext(congratulations);
                dismiss();
            }
        }

        @Override
        protected void onLoginError(VolleyError error) {
            super.onLoginError(error);
            Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                    Analytics.Category.Onboarding, Analytics.Action.TwitterLoginFailure).send();
            Toast.makeText(mContext, R.string.lumi_connect_twitter_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a new CallbackManager each time the view is built, and clears the button's compound
     * drawables.
     */
    private LoginButton setupFacebookLogin(View view, Activity activity, LumiApi api) {
        callbackManager = CallbackManager.Factory.create();
        DefaultFacebookListener listener = new FacebookLoginListener(activity, api);
        LoginButton loginButton = Views.findViewInView(view, R.id.popup_login_button);
        loginButton.setReadPermissions(BaseFacebookListener.readPermissions);
        loginButton.registerCallback(callbackManager, listener);
        loginButton.setCompoundDrawables(null, null, null, null);
        return loginButton;
    }

    class FacebookLoginListener extends DefaultFacebookListener {
        FacebookLoginListener(Context context, LumiApi api) {
            super(context, api);
        }

        @Override
        public Analytics.Category getCategory() {
            return Analytics.Category.Onboarding;
        }

        /**
         * Same hand-off as the Twitter success path. The result is passed to super but is not
         * checked here.
         */
        @Override
        public void onTokenSent(Boolean result) {
            super.onTokenSent(result);
            Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                    getCategory(), Analytics.Action.FacebookLoginSuccess).send();
            if (LayoutUtils.isSupportFragmentUsable(ConnectFacebookOrTwitterFragment.this)) {
                dismissSwipeContainer();
                SwipeableItem congratulations =  new SwipeableItem(SwipeableItem.CONGRATULATIONS, timelineType);
                getSwipeableFragmentAdapter().pushItemNext(congratulations);
                dismiss();
            }
        }

        /**
         * Only shows a toast after the base handling; unlike the Twitter error path, no failure
         * event is sent from this method.
         */
        @Override
        public void onTokenError(VolleyError error) {
            super.onTokenError(error);
            Toast.makeText(mContext, R.string.lumi_connect_facebook_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares only the language code of the default locale, so any English region, such as en_GB,
     * matches.
     */
    private boolean isEnglish() {
        return Locale.getDefault().getLanguage().equals("en");
    }

    /**
     * Logs the not-now event, then dismisses, which also advances the stage.
     */
    private void onNotNow() {
        Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Analytics.Category.Onboarding, Analytics.Action.ConnectFbOrTwNotNow).send();
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is treated as a finished connection and skips both login handlers. Every
        // other code goes to the Twitter view first and then to the Facebook callback manager.
        if (requestCode == 2) {
            completeConnect();
        } else {
            twitterLoginView.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void completeConnect() {
        // Same congratulations hand-off as the login listeners, but without the profile reload.
        if (LayoutUtils.isSupportFragmentUsable(this)) {
            SwipeableItem congratulations =  new SwipeableItem(SwipeableItem.CONGRATULATIONS, timelineType);
            getSwipeableFragmentAdapter().pushItemNext(congratulations);
            dismiss();
        }
    }

    @Override
    public StackView.SwipeType getSwipeType() {
        return StackView.SwipeType.BLOCKED;
    }

    @Override
    public void onActionAdapterSet(ActionAdapter adapter) {
        super.onActionAdapterSet(adapter);
        PopupPreferences popupPreferences = PopupPreferences.getInstance(mContext);
        // Logs the stage this showing stands for, one above the stored value: a stored 0 is
        // reported as "1".
        int popupStage = 1 + popupPreferences.getConnectPopupStage();

        Analytics.event(LumiApplication.getApplicationInstance().getTracker(),
                Analytics.Category.Onboarding, Analytics.Action.ConnectFacebookTwitterPopup, "" + popupStage).send();
    }

    /**
     * Returns true on exactly one count, because the target must equal currentCount; a count that
     * passes the target without matching it does not show the popup. For example, shown at 20 with
     * 12 swipes gives a target of 30, so only count 30 shows it.
     */
    public static boolean shouldShow(Context context, boolean satisfied) {
        LumiPreferences preferences = LumiPreferences.getInstance(context);
        PopupPreferences popupPreferences = PopupPreferences.getInstance(context);
        long currentCount = preferences.getCurrentCount();
        boolean twitterAuthorized = preferences.getTwitterToken() != null;
        boolean facebookAuthorized = preferences.getFacebookToken() != null;

        long swipeCount = getSwipeCount(context);
        boolean firstSwipe = swipeCount == 1;

        long showStage = popupPreferences.getConnectPopupShownAt();

        int popupStage = popupPreferences.getConnectPopupStage();
        int targetStage = getPopupStage(twitterAuthorized, facebookAuthorized);
        // The stage may only rise toward getPopupStage's target: 2 with no account, 3 with one, 0
        // with both. With both accounts linked, any stored stage of 0 or more skips the popup.
        if (popupStage >= targetStage) return false;

        // The popup comes back a number of counts after it was last shown
        long showPopupOn;
        // On the first swipe the wait is 1 count when satisfied and 2 otherwise. Under 10 swipes
        // it is 5 counts, and from 10 on it is 10.
        if (firstSwipe) {
            showPopupOn = showStage + (satisfied ? 1 : 2);
        } else if (swipeCount < 10) {
            showPopupOn = showStage + 5;
        } else {
            showPopupOn = showStage + 10;
        }

        return showPopupOn == currentCount;
    }

    /**
     * Maps which accounts are linked to the highest stage the popup may reach.
     */
    private static int getPopupStage(boolean twitterAuthorized, boolean facebookAuthorized) {
        return (facebookAuthorized && twitterAuthorized) ? 0 :
                (facebookAuthorized || twitterAuthorized) ? 3 : 2;
    }

    /**
     * Increments the stage by one and stores the current count as the new shown-at baseline that
     * shouldShow adds its wait to.
     */
    public static void markShown(Context context) {
        long swipeCount = LumiPreferences.getInstance(context).getCurrentCount();
        PopupPreferences popupPreferences = PopupPreferences.getInstance(context);
        popupPreferences.incrementConnectPopupStage();
        popupPreferences.setConnectPopupShownAt(swipeCount);
    }

    /**
     * Every close path in this class ends here, so markShown runs before the page is dismissed.
     */
    final void dismiss() {
        markShown(mContext);
        getSwipeableFragmentAdapter().dismissPage(true);
    }

    /**
     * Reloads profile data through the burger helper only when the host is a
     * SwipeContainerActivity; any other activity is left alone.
     */
    final void dismissSwipeContainer() {
        Activity activity = getActivity();
        if (activity instanceof SwipeContainerActivity) {
            ((SwipeContainerActivity) activity).getBurgerHelper().loadProfileData();
        }
    }
}
