package video.lumi.timeline;

import android.app.Activity;
import android.view.View;

import video.lumi.api.LumiApi;
import video.lumi.api.data.Site;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.publisher.SiteHolder;
import video.lumi.utils.AsyncImageLoader;

/**
 * Site row. SiteHolder.selected holds the local follow state that the toggle mirrors.
 */
class TimelineDashboardItemAdapter$PublisherViewHolder
      extends TimelineDashboardItemAdapter$RecommendationSourceViewHolder<SiteHolder> {
       public TimelineDashboardItemAdapter$PublisherViewHolder(View view, Activity activity, InterestController interestController, ImageManager imageManager, boolean openOnClick) {
          super(view, activity, interestController, imageManager, openOnClick);
          this.applyTypeface();
      }

      @Override
      public void bind(SiteHolder item) {
          Site site = item.site;
          String imageUrl = LumiApi.getSiteLogoUrl(site);
          // A null logo URL skips loading and leaves whatever the thumbnail showed before.
          if (imageUrl != null) {
              AsyncImageLoader.loadImage(this.thumbnailView, imageUrl, this.imageManager, android.R.color.transparent);
          }
          this.titleView.setText(site.getDisplayName());
          this.toggleButton.setChecked(item.selected);
          // The accent is derived from the display name's hash, so the same name always gets the
          // same colour.
          this.applyAccentColor(site.getDisplayName().hashCode());
          // With openOnClick a row tap opens the site. Otherwise a row tap toggles the follow
          // state, just like the toggle button.
          if (this.openOnClick) {
              this.rootView.setOnClickListener(view -> this.onSiteRowClicked(site, view));
          } else {
              this.rootView.setOnClickListener(view -> this.onToggleClicked(item, view));
          }
          this.toggleButton.setOnClickListener(view -> this.onToggleButtonClicked(item, view));
          int priority = site.getPriority();
          // ifZero is "", so a priority under one second clears both subtitle and detail.
          String formattedDuration = TimelineDashboardItemAdapter.formatDuration(this.getActivity(), priority, "");
          if (!formattedDuration.isEmpty()) {
              this.subtitleView.setText(2131165625);
              this.detailView.setText(formattedDuration);
          } else {
              this.subtitleView.setText("");
              this.detailView.setText("");
          }
      }

      private void onSiteRowClicked(Site site, View v) {
          this.openSite(site);
      }

      final void onToggleClicked(SiteHolder siteHolder, View v) {
          this.toggleSubscription(siteHolder);
      }

      private void onToggleButtonClicked(SiteHolder siteHolder, View v) {
          this.toggleSubscription(siteHolder);
      }

      /**
       * The local flag is flipped before the controller is called, so the toggle shows the
       * requested state immediately.
       */
      private void toggleSubscription(SiteHolder siteHolder) {
          Site site = siteHolder.site;
          siteHolder.selected = !siteHolder.selected;
          this.toggleButton.setChecked(siteHolder.selected);
          if (siteHolder.selected) {
              this.interestController.followSite(site);
          } else {
              this.interestController.unfollowSite(site);
          }
      }

      private void openSite(Site site) {
          SiteActivity.start(this.getActivity(), site);
      }
  }
