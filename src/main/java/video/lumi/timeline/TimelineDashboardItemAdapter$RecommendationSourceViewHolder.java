package video.lumi.timeline;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import video.lumi.R;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.AsyncRoundedImageView;
import video.lumi.utils.Resources;
import video.lumi.utils.TypefaceUtils;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.RecyclingViewHolder;

/**
 * Shared base for topic and site rows: common views, grayscale thumbnails and an accent colour
 * from a fixed palette.
 */
abstract class TimelineDashboardItemAdapter$RecommendationSourceViewHolder<T> extends RecyclingViewHolder<T> {
       private final static ColorMatrixColorFilter grayscaleFilter;
       protected final View rootView;
       protected final ImageManager imageManager;
       protected final InterestController interestController;
       protected final boolean openOnClick;
       protected final AsyncRoundedImageView thumbnailView;
       protected final TextView titleView;
       protected final TextView subtitleView;
       protected final TextView detailView;
       protected final View accentView;
       protected final ToggleButton toggleButton;
       /**
        * The 17-colour palette is static. It is filled by the first holder created and reused by
        * every later one.
        */
       protected static int[] colorPalette;

       static View inflate(LayoutInflater inflater, ViewGroup parent) {
           return inflater.inflate(R.layout.timeline_dashboard_item_layout, parent, false);
       }

      public TimelineDashboardItemAdapter$RecommendationSourceViewHolder(View view, Activity activity, InterestController interestController, ImageManager imageManager, boolean openOnClick) {
          super(view, activity);
          // The lazy fill only checks for null, so it assumes holders are constructed on one
          // thread.
          if (colorPalette == null) {
              TimelineDashboardItemAdapter$RecommendationSourceViewHolder.colorPalette = new int[]{Resources.getColor2(activity, 2131624039), Resources.getColor2(activity, 2131624040), Resources.getColor2(activity, 2131624041), Resources.getColor2(activity, 2131624042), Resources.getColor2(activity, 2131624043), Resources.getColor2(activity, 2131624044), Resources.getColor2(activity, 2131624045), Resources.getColor2(activity, 2131624046), Resources.getColor2(activity, 2131624047), Resources.getColor2(activity, 2131624048), Resources.getColor2(activity, 2131624049), Resources.getColor2(activity, 2131624050), Resources.getColor2(activity, 2131624051), Resources.getColor2(activity, 2131624052), Resources.getColor2(activity, 2131624053), Resources.getColor2(activity, 2131624054), Resources.getColor2(activity, 2131624055)};
          }
          this.imageManager = imageManager;
          this.interestController = interestController;
          this.rootView = view;
          this.thumbnailView = Views.findViewInView(this.rootView, 2131689570);
          this.titleView = Views.findViewInView(this.rootView, 2131689885);
          this.subtitleView = Views.findViewInView(this.rootView, 2131689999);
          this.detailView = Views.findViewInView(this.rootView, 2131690000);
          this.accentView = Views.findViewInView(this.rootView, 2131689998);
          this.toggleButton = Views.findViewInView(this.rootView, 2131689632);
          this.openOnClick = openOnClick;
          // The same filter instance is shared by every thumbnail.
          this.thumbnailView.setColorFilter(grayscaleFilter);
      }

      protected void applyAccentColor(int hash) {
          // A negative hash gives a negative remainder. Math.abs maps it into 0..16, for example
          // -5 % 17 = -5, giving index 5. Taking abs after the modulo also avoids the
          // Integer.MIN_VALUE case.
          this.accentView.setBackgroundColor(colorPalette[Math.abs(hash % colorPalette.length)]);
      }

      protected void applyTypeface() {
          TypefaceUtils.applyTypeface(this.titleView, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.subtitleView, TypefaceUtils.sourceSansRegular);
          TypefaceUtils.applyTypeface(this.detailView, TypefaceUtils.sourceSansRegular);
      }

      // thumbnails are shown in grayscale
      static {
          // Built once at class load. Saturation 0 keeps only brightness.
          ColorMatrix colorMatrix = new ColorMatrix();
          colorMatrix.setSaturation(0.0f);
          grayscaleFilter = new ColorMatrixColorFilter(colorMatrix);
      }
  }
