/*
 * Empty-timeline content offering find-friends, publish-brick, Twitter login and Facebook login,
 * and hiding each login button whose token is already stored. Both login flows return through
 * onActivityResult, which passes results to the Twitter view and the Facebook callback manager. It
 * also refreshes the timeline after the find-friends screen returns. After a successful login each
 * listener sends an analytics event and, if the fragment is still usable, reloads profile data and
 * refreshes the timeline; failures show a toast.
 */
package video.lumi.swipe;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.twitter.sdk.android.core.TwitterAuthToken;

import video.lumi.BaseFacebookListener;
import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.FindFriendsActivity;
import video.lumi.activity.swipe.SwipeContainerActivity;
import video.lumi.analytics.Analytics;
import video.lumi.analytics.Analytics.Action;
import video.lumi.analytics.Analytics.Category;
import video.lumi.api.LumiApi;
import video.lumi.facebook.DefaultFacebookListener;
import video.lumi.layout.LayoutUtils;
import video.lumi.preferences.LumiPreferences;
import video.lumi.twitter.DefaultTwitterLoginListener;
import video.lumi.twitter.TwitterLoginView;
import video.lumi.utils.Views;

public class EmptySocialTimelineFragment extends EmptyTimelineFragment {
  /**
   * Set in createContentView and later used by both listeners' error toasts.
   */
  Context mContext;

  @Override
  protected View createContentView(LayoutInflater inflater, ViewGroup container) {
    View view = inflater.inflate(R.layout.empty_social_timeline, container, false);
    mContext = getContext();
    // API client owned by this fragment and handed to both login listeners.
    LumiApi api = LumiApplication.getApplicationInstance().createApiWithOwner(mContext, this);

    Views.findViewInView(view, R.id.find_friends_button).setOnClickListener(this::onFindFriendsClick);
    Views.findViewInView(view, R.id.publish_brick_button).setOnClickListener(this::onPublishBrickClick);

    twitterView =
        Views.findViewInView(view, R.id.empty_timeline_twitter_button);
    twitterView.setText(getString(R.string.action_social_login_twitter));
    twitterView.setLogoVisible(true);
    TwitterListener twitterListener =
        new TwitterListener(getActivity(), api, twitterView);
    twitterView.setTwitterLoginListener(twitterListener);

    // onActivityResult forwards to this same manager, which is how the Facebook button's result
    // reaches facebookListener.
    callbackManager = CallbackManager.Factory.create();
    FacebookLoginListener facebookListener = new FacebookLoginListener(getActivity(), api);
    LoginButton facebookButton =
        Views.findViewInView(view, R.id.empty_timeline_facebook_button);
    facebookButton.setReadPermissions(BaseFacebookListener.readPermissions);
    facebookButton.registerCallback(callbackManager, facebookListener);

    // Linking is judged only by a non-null stored token; linked accounts get no button.
    twitterView.setVisibility(isTwitterLinked(mContext) ? View.GONE : View.VISIBLE);
    facebookButton.setVisibility(isFacebookLinked(mContext) ? View.GONE : View.VISIBLE);
    return view;
  }

  private boolean isTwitterLinked(Context context) {
    return LumiPreferences.getInstance(context).getTwitterToken() != null;
  }

  private boolean isFacebookLinked(Context context) {
    return LumiPreferences.getInstance(context).getFacebookToken() != null;
  }

  final void onFindFriendsClick(View view) {
    // The request code lets onActivityResult refresh the timeline when the find-friends screen
    // returns, whatever its result code.
    FindFriendsActivity.launchForResult(getActivity(), FIND_FRIENDS_REQUEST);
  }

  /**
   * Relies on createContentView having run, since twitterView and callbackManager are only
   * assigned there; every result reaches both login handlers before the find-friends check.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    twitterView.onActivityResult(requestCode, resultCode, data);
    callbackManager.onActivityResult(requestCode, resultCode, data);

    if (requestCode == FIND_FRIENDS_REQUEST) {
      refreshTimeline();
    }
  }

  final void onLoginComplete() {
    // Only a SwipeContainerActivity host gets its profile data reloaded; other hosts are left
    // unchanged.
    FragmentActivity activity = getActivity();
    if (activity instanceof SwipeContainerActivity) {
      ((SwipeContainerActivity) activity).getBurgerHelper().loadProfileData();
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Social integration
  //
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static final int FIND_FRIENDS_REQUEST = 42;

  /**
   * Assigned in createContentView and read again in onActivityResult to pass on Twitter login
   * results.
   */
  private TwitterLoginView twitterView;
  private CallbackManager callbackManager;

  /**
   * Adds analytics and a refresh of the enclosing fragment to the default Twitter flow; as an
   * inner class it can call the fragment's methods.
   */
  final class TwitterListener extends DefaultTwitterLoginListener {

    TwitterListener(Context context, LumiApi api, TwitterLoginView twitterView) {
      super(context, api, twitterView);
    }

    @Override protected void saveLogin(TwitterAuthToken authToken, boolean firstLogin) {
      super.saveLogin(authToken, firstLogin);

      Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Category.Reader,
          Action.TwitterLoginSuccess)
          .send();

      // The check keeps profile reload and timeline refresh from running once LayoutUtils no
      // longer reports the fragment usable.
      if (LayoutUtils.isSupportFragmentUsable(EmptySocialTimelineFragment.this)) {
        onLoginComplete();
        refreshTimeline();
      }
    }

    @Override protected void onLoginError(VolleyError error) {
      super.onLoginError(error);
      Analytics.event(LumiApplication.getApplicationInstance().getTracker(), Category.Reader,
          Action.TwitterLoginFailure)
          .send();

      Toast.makeText(mContext, R.string.api_twitter_exchange_token_error, Toast.LENGTH_SHORT)
          .show();
    }
  }

  final class FacebookLoginListener extends DefaultFacebookListener {

    FacebookLoginListener(Context context, LumiApi api) {
      super(context, api);
    }

    /**
     * The category returned here also tags the success event sent from onTokenSent.
     */
    @Override public Analytics.Category getCategory() {
      return Category.Reader;
    }

    @Override public void onTokenSent(Boolean result) {
      super.onTokenSent(result);

      Analytics.event(LumiApplication.getApplicationInstance().getTracker(), getCategory(),
          Analytics.Action.FacebookLoginSuccess)
          .send();

      // Same guard as the Twitter listener: follow-up work runs only while the fragment is usable.
      if (LayoutUtils.isSupportFragmentUsable(EmptySocialTimelineFragment.this)) {
        onLoginComplete();
        refreshTimeline();
      }
    }

    /**
     * Facebook failures only show a toast; unlike the Twitter path, no failure event is sent here.
     */
    @Override public void onTokenError(VolleyError error) {
      super.onTokenError(error);

      Toast.makeText(mContext, R.string.api_facebook_exchange_token_error, Toast.LENGTH_SHORT)
          .show();
    }
  }
}
