package video.lumi.timeline;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;

import java.util.Arrays;

import video.lumi.BaseFacebookListener;
import video.lumi.R;
import video.lumi.analytics.Analytics$Category;
import video.lumi.facebook.DefaultFacebookListener;
import video.lumi.utils.PackageUtils;
import video.lumi.utils.TypefaceUtils;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.RecyclingViewHolder;

/**
 * Facebook login row. The toggle shows the account state, and the login button starts the
 * LoginManager flow.
 */
class TimelineDashboardItemAdapter$FacebookLoginViewHolder extends RecyclingViewHolder<Void> {
       final ToggleButton toggleButton;
       private final TextView titleView;
       private final TextView subtitleView;
       final ImageView loginButtonView;
       private final CallbackManager callbackManager;

       static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.facebook_login_layout2, parent, false);
       }

      public TimelineDashboardItemAdapter$FacebookLoginViewHolder(View view, TimelineDashboardItemAdapter adapter, Activity activity, InterestController interestController) {
          super(view, activity);
          this.titleView = Views.findViewInView(view, 2131689885);
          this.subtitleView = Views.findViewInView(view, 2131689999);
          this.loginButtonView = Views.findViewInView(view, 2131690001);
          this.toggleButton = Views.findViewInView(view, 2131689632);
          // Each holder has its own CallbackManager. Results only reach the callbacks below if
          // onActivityResult forwards them here.
          this.callbackManager = CallbackManager.Factory.create();
          final LoginManager loginManager = LoginManager.getInstance();
          // The callbacks unlock the row on any failure so the user can retry, and lock it once
          // the token has been sent.
          loginManager.registerCallback(this.callbackManager, new DefaultFacebookListener(activity, interestController.getApi()){

            @Override
            public Analytics$Category getCategory() {
                return Analytics$Category.Timeline;
            }

            @Override
            public void onError(FacebookException error) {
                super.onError(error);
                // A failed SDK login and a failed token upload both leave the row unchecked with
                // the button enabled again.
                toggleButton.setChecked(false);
                loginButtonView.setEnabled(true);
            }

            @Override
            public void onTokenSent(Boolean connected) {
                super.onTokenSent(connected);
                // Locks the row first, then tells the adapter, which reloads the interests.
                toggleButton.setChecked(true);
                toggleButton.setEnabled(false);
                loginButtonView.setEnabled(false);
                adapter.onFacebookLoggedIn();
            }

            @Override
            public void onTokenError(VolleyError error) {
                super.onTokenError(error);
                toggleButton.setChecked(false);
                loginButtonView.setEnabled(true);
            }
        });
          this.toggleButton.setOnClickListener(view1 -> this.triggerLogin(view1));
          this.loginButtonView.setOnClickListener(view12 -> TimelineDashboardItemAdapter$FacebookLoginViewHolder.logInWithFacebook(loginManager, activity, view12));
      }

      // the toggle only forwards the click to the actual login button
      final void triggerLogin(View clickedView) {
          this.loginButtonView.callOnClick();
      }

      static void logInWithFacebook(LoginManager loginManager, Activity activity, View clickedView) {
          loginManager.a(activity, Arrays.asList(BaseFacebookListener.readPermissions));
      }

      @Override
      public void bind(Void item) {
          // The state is read from PackageUtils on every bind, not kept from the callbacks, so a
          // rebind shows logged in only if that check finds an account.
          boolean loggedIn = PackageUtils.hasFacebookAccount(this.getActivity());
          this.applyTypeface();
          this.toggleButton.setChecked(loggedIn);
          this.toggleButton.setEnabled(!loggedIn);
          this.loginButtonView.setEnabled(!loggedIn);
          if (loggedIn) {
              this.titleView.setText(R.string.facebook_already_logged_in);
              this.subtitleView.setText(R.string.facebook_logged_in_feature_description);
          } else {
              this.titleView.setText(R.string.facebook_login_question);
              this.subtitleView.setText(R.string.facebook_login_feature_description);
          }
      }

      private void applyTypeface() {
          TypefaceUtils.applyTypeface(this.titleView, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.subtitleView, TypefaceUtils.sourceSansRegular);
      }

      /**
       * Must be called from the adapter's onActivityResult, or the login result never reaches the
       * registered callback.
       */
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
          this.callbackManager.onActivityResult(requestCode, resultCode, data);
      }
  }
