package video.lumi.timeline;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.twitter.sdk.android.core.TwitterAuthToken;

import video.lumi.R;
import video.lumi.twitter.DefaultTwitterLoginListener;
import video.lumi.twitter.TwitterLoginView;
import video.lumi.utils.PackageUtils;
import video.lumi.utils.TypefaceUtils;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.RecyclingViewHolder;

/**
 * Twitter login row. The toggle shows the account state and forwards taps to the TwitterLoginView.
 */
class TimelineDashboardItemAdapter$TwitterLoginViewHolder extends RecyclingViewHolder<Void> {
       final ToggleButton toggleButton;
       private final TextView titleView;
       private final TextView subtitleView;
       private final TwitterLoginView loginView;

       static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.twitter_login_layout, parent, false);
       }

      public TimelineDashboardItemAdapter$TwitterLoginViewHolder(View view, TimelineDashboardItemAdapter adapter, Activity activity, InterestController interestController) {
          super(view, activity);
          this.titleView = Views.findViewInView(view, 2131689885);
          this.subtitleView = Views.findViewInView(view, 2131689999);
          this.loginView = Views.findViewInView(view, 2131690001);
          this.toggleButton = Views.findViewInView(view, 2131689632);
          this.toggleButton.setOnClickListener(view1 -> this.triggerLogin(view1));
          // On success the super call runs first, then the adapter reloads interests, then the
          // toggle is checked. The enabled state only changes on the next bind.
          this.loginView.setTwitterLoginListener(new DefaultTwitterLoginListener(activity, interestController.getApi(), this.loginView){

            @Override
            protected void saveLogin(TwitterAuthToken authToken, boolean justLoggedIn) {
                super.saveLogin(authToken, justLoggedIn);
                adapter.onTwitterLoggedIn();
                toggleButton.setChecked(true);
            }
        });
      }

      // the toggle only forwards the click to the actual login button
      final void triggerLogin(View clickedView) {
          this.loginView.callOnClick();
      }

      @Override
      public void bind(Void item) {
          // Login state is read from PackageUtils on every bind, not kept from the listener.
          boolean loggedIn = PackageUtils.hasTwitterAccount(this.getActivity());
          this.applyTypeface();
          this.toggleButton.setChecked(loggedIn);
          this.toggleButton.setEnabled(!loggedIn);
          this.loginView.setEnabled(!loggedIn);
          if (loggedIn) {
              this.titleView.setText(R.string.twitter_already_logged_in);
              this.subtitleView.setText(R.string.twitter_logged_in_feature_description);
          } else {
              this.titleView.setText(R.string.twitter_login_question);
              this.subtitleView.setText(R.string.twitter_login_feature_description);
          }
      }

      private void applyTypeface() {
          TypefaceUtils.applyTypeface(this.titleView, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.subtitleView, TypefaceUtils.sourceSansRegular);
      }

      /**
       * Must be called from the adapter's onActivityResult so the login view receives the Twitter
       * result.
       */
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
          this.loginView.onActivityResult(requestCode, resultCode, data);
      }
  }
