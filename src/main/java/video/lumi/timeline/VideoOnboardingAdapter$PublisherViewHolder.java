package video.lumi.timeline;

import android.app.Activity;
import android.view.View;

import video.lumi.api.LumiApi;
import video.lumi.api.data.Site;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.publisher.SiteHolder;
import video.lumi.utils.AsyncImageLoader;

class VideoOnboardingAdapter$PublisherViewHolder extends VideoOnboardingAdapter$RecommendationSourceViewHolder {

    public VideoOnboardingAdapter$PublisherViewHolder(View itemView, Activity activity, InterestController interestController,
                                                      ImageManager imageManager, boolean multiSelect) {
        super(itemView, activity, interestController, imageManager, multiSelect);
        setupTypeface();
    }

    @Override
    public void bind(Object item) {
        bindSite((SiteHolder) item);
    }

    /**
     * Listeners are set again on every bind because a recycled holder may now show a different
     * SiteHolder. The lambdas capture the current one.
     */
    public void bindSite(final SiteHolder siteHolder) {
        Site site = siteHolder.site;
        String logoUrl = LumiApi.getSiteLogoUrl(site);
        // The logo is only requested when a URL exists.
        if (logoUrl != null) {
            AsyncImageLoader.loadImage(imageView, logoUrl, imageManager, android.R.color.transparent);
        }

        titleView.setText(site.getDisplayName());

        // The checked state is read from the SiteHolder, not the view, so a recycled row shows
        // this site's state.
        toggleButton.setChecked(siteHolder.selected);

        if (!multiSelect) {
            rootView.setOnClickListener((View view) -> onSiteClick(siteHolder, view));
        } else {
            rootView.setOnClickListener((View view) -> onSiteInfoClick(siteHolder, view));
        }
        // A ToggleButton flips its own checked state before this listener runs. toggleSite then
        // sets it from the flipped flag, so both end up equal.
        toggleButton.setOnClickListener(view -> onSiteToggleClick(siteHolder, view));
    }

    private void onSiteClick(final SiteHolder siteHolder, View view) {
        // toggle the site.
        toggleSite(siteHolder);
    }

    void onSiteInfoClick(final SiteHolder siteHolder, View view) {
        // launch the site page
        onSiteTap(siteHolder);
    }

    void onSiteToggleClick(final SiteHolder siteHolder, View view) {
        // toggle the site.
        toggleSite(siteHolder);
    }

    /**
     * A row tap opens the site only when it is already followed. If it is not followed, the first
     * tap follows it instead.
     */
    private void onSiteTap(final SiteHolder siteHolder) {
        if (siteHolder.selected) {
            VideoTimelineCarouselActivity.startWithSite(getActivity(), siteHolder.site);
        } else {
            toggleSite(siteHolder);
        }
    }

    /**
     * selected is the source of truth: it is flipped first, mirrored on the button, and then the
     * controller is told the new state.
     */
    private void toggleSite(final SiteHolder siteHolder) {
        Site site = siteHolder.site;
        siteHolder.selected = !siteHolder.selected;
        toggleButton.setChecked(siteHolder.selected);

        if (siteHolder.selected) {
            interestController.followSite(site);
        } else {
            interestController.unfollowSite(site);
        }
    }
}
