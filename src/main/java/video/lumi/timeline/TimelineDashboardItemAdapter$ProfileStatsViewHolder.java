package video.lumi.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import video.lumi.R;
import video.lumi.utils.TypefaceUtils;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.RecyclingViewHolder;

/**
 * Shows date, count and formatted priority from the controller's profile. The views change only
 * through the listener, so bind is empty.
 */
class TimelineDashboardItemAdapter$ProfileStatsViewHolder extends RecyclingViewHolder<Void> {
       final TextView dateValue;
       final TextView countValue;
       final TextView statsValue;
       private final TextView dateLabel;
       private final TextView countLabel;
       private final TextView statsLabel;
       /**
        * Shared by all holders. The month name and year use the default locale read at class load.
        * SimpleDateFormat is not thread-safe, so use it on one thread only.
        */
       static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

       public static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.timeline_dashboard_profile_stats_layout, parent, false);
       }

      public TimelineDashboardItemAdapter$ProfileStatsViewHolder(View view, Activity activity, InterestController interestController) {
          super(view, activity);
          this.dateLabel = Views.findViewInView(view, 2131690005);
          this.dateValue = Views.findViewInView(view, 2131690006);
          this.countLabel = Views.findViewInView(view, 2131690007);
          this.countValue = Views.findViewInView(view, 2131690008);
          this.statsLabel = Views.findViewInView(view, 2131690003);
          this.statsValue = Views.findViewInView(view, 2131690004);
          this.applyTypeface();
          // Each holder created adds one more listener and triggers one more profile load.
          interestController.addListener(new InterestController$Listener(){

            @Override
            public void onProfileLoaded(Date date, int topsCount, int priority) {
                dateValue.setText(dateFormat.format(date));
                String x = activity.getResources().getQuantityString(2131230728, topsCount, new Object[]{topsCount});
                countValue.setText(x);
                // A priority that formats to nothing falls back to that string, formatted with 0.
                String s = TimelineDashboardItemAdapter.formatDuration(activity, priority, activity.getString(2131165627, new Object[]{0}));
                statsValue.setText(s);
            }

            @Override
            public void onProfileError(VolleyError error) {
                // On failure all three values show the same string and a short toast appears.
                Toast.makeText(activity, 2131165406, Toast.LENGTH_SHORT).show();
                dateValue.setText(2131165539);
                countValue.setText(2131165539);
                statsValue.setText(2131165539);
            }
        });
          // The listener is registered before loading, so even an immediate callback reaches this
          // holder.
          interestController.loadProfile();
      }

      private void applyTypeface() {
          TypefaceUtils.applyTypeface(this.dateLabel, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.dateValue, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.countLabel, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.countValue, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.statsLabel, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.statsValue, TypefaceUtils.sourceSansRegular);
      }

      @Override
      public void bind(Void item) {
      }
  }
