package video.lumi.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import video.lumi.R;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.RecyclingViewHolder;

/**
 * Add-button row. It carries no item data, so bind is empty.
 */
class TimelineDashboardItemAdapter$AddButtonViewHolder extends RecyclingViewHolder<Void> {
       private final View rootView;
       private final ImageView imageView;

       static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.timeline_dashboard_add_button_layout, parent, false);
       }

      public TimelineDashboardItemAdapter$AddButtonViewHolder(View view, Activity activity, InterestController interestController, ImageManager imageManager) {
          super(view, activity);
          this.rootView = view;
          this.imageView = Views.findViewInView(this.rootView, 2131689570);
          // The whole row is the click target. A tap only calls notifyChanged, so any visible
          // reaction comes from the controller's listeners.
          this.rootView.setOnClickListener((view1) -> {
              TimelineDashboardItemAdapter$AddButtonViewHolder.onAddClicked(interestController, view1);
          });
      }

      private static void onAddClicked(InterestController interestController, View v) {
          interestController.notifyChanged();
      }

      @Override
      public void bind(Void v) {
      }
  }
