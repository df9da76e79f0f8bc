package video.lumi.timeline;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.ProfileActivity;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Brick;
import video.lumi.api.data.UserRef;
import video.lumi.api.requests.BricksRequest$BricksResult;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.pageaction.SavedSyncDb;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.volley.SnappingNetworkImageView;

/**
 * Shows the SavedSyncDb count and an avatar taken from the first brick of the current user's likes
 * timeline. A tap opens ProfileActivity.
 */
class TimelineDashboardItemAdapter$ProfileButtonViewHolder extends RecyclingViewHolder<Void> {
       private View rootView;
       private SnappingNetworkImageView avatarView;
       private TextView countView;
       private LumiApi lumiApi;
       private Brick brick;
       private Activity mActivity;

       static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.timeline_dashboard_profile_button_layout, parent, false);
       }

      public TimelineDashboardItemAdapter$ProfileButtonViewHolder(View view, Activity activity, LumiApi lumiApi) {
          super(view, activity);
          this.mActivity = activity;
          this.lumiApi = lumiApi;
          this.rootView = view;
          this.avatarView = Views.findViewInView(this.rootView, 2131689570);
          this.countView = Views.findViewInView(this.rootView, 2131689885);
      }

      @Override
      public void bind(Void item) {
          SavedSyncDb dbb = LikeSkip.getSavedSyncDb();
          // With no db the label shows a count of 0. getCount is narrowed to int.
          int count = 0;
          if (dbb != null) {
              count = (int)dbb.getCount();
          }
          String x = this.mActivity.getResources().getQuantityString(2131230732, count, new Object[]{count});
          this.countView.setText(x);
          this.rootView.setOnClickListener(this::onButtonClicked);
          // Every bind starts a new likes-timeline request. The avatar updates when the result
          // arrives, and errors are only logged.
          this.lumiApi.getLikesTimeline(this.mActivity, UserRef.CURRENT_USER, null, result -> this.onLikesLoaded((BricksRequest$BricksResult)result), error -> TimelineDashboardItemAdapter$ProfileButtonViewHolder.logLikesError(error));
      }

      final void onButtonClicked(View v) {
          ProfileActivity.start(this.mActivity);
      }

      final void onLikesLoaded(BricksRequest$BricksResult result) {
          Brick[] bricks = result.getBricks();
          // An empty result leaves the current avatar unchanged.
          if (bricks.length > 0) {
              Brick b = bricks[0];
              // only reload the image when the first brick changed
              if (this.brick == null || !this.brick.equals(b)) {
                  if (b.hasImage()) {
                      LumiApplication app = LumiApplication.getApplicationInstance();
                      ImageManager imageManager = app.getImageManager();
                      imageManager.loadImageInto(b.getImageUrl(), this.avatarView, 1.0f);
                  }
                  // The brick is remembered even when it has no image, so the same brick is not
                  // checked again.
                  this.brick = b;
              }
          }
      }

      static void logLikesError(VolleyError error) {
          Log.e("TimelineDIAdapter", "Cannot fetch likes timeline.", error);
      }
  }
