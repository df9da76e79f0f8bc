/*
 * Builds the onboarding list rows: onCreateViewHolder maps four view type codes to holders, and
 * topic and publisher rows share a base holder that finds the logo, title, footer and toggle
 * views. Binding shows the item's logo and name, sets the toggle from the item's selected flag and
 * attaches click listeners. Toggling flips that flag on the bound item, updates the button and
 * calls follow or unfollow on the shared InterestController. The multiSelect flag decides whether
 * a row tap toggles or opens the carousel. The add row calls expandSearch on the hosting activity,
 * and the label row binds nothing.
 */
package video.lumi.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import video.lumi.R;
import video.lumi.api.LumiApi;
import video.lumi.api.data.Site;
import video.lumi.api.data.Topic;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.AsyncRoundedImageView;
import video.lumi.publisher.SiteHolder;
import video.lumi.topic.TopicHolder;
import video.lumi.utils.AsyncImageLoader;
import video.lumi.utils.TypefaceUtils;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.RecyclingViewHolder;
import video.lumi.view.viewholder.SimpleRecyclingAdapter;

class VideoOnboardingAdapter extends SimpleRecyclingAdapter {

    /**
     * onCreateViewHolder switches on these codes; any other code leaves the holder null and
     * returns null.
     */
    static final int VIEW_TYPE_TOPIC = 1;
    static final int VIEW_TYPE_PUBLISHER = 2;
    static final int VIEW_TYPE_ADD = 3;
    static final int VIEW_TYPE_ONBOARDING_LABEL = 4;

    private final Activity mActivity;
    private final ImageManager imageManager;
    private final InterestController interestController;
    /**
     * Handed unchanged to every topic and publisher holder, where it picks what a tap on the row
     * itself does.
     */
    private final boolean multiSelect;

    public VideoOnboardingAdapter(Activity activity, ImageManager imageManager,
                                  InterestController interestController,
                                  List<RecyclingViewHolder.ListItem> items, boolean multiSelect) {
        super(items);
        this.multiSelect = multiSelect;
        this.mActivity = activity;
        this.interestController = interestController;
        this.imageManager = imageManager;
    }

    @Override
    public RecyclingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclingViewHolder holder = null;

        // Inflating from the parent's context and passing the parent lets the row layouts take
        // their layout params from the list without attaching them yet.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIEW_TYPE_TOPIC:
                View topicView = TopicViewHolder.inflateView(layoutInflater, parent);
                holder = new TopicViewHolder(topicView, mActivity, interestController, imageManager, multiSelect);
                break;

            case VIEW_TYPE_PUBLISHER:
                View publisherView = PublisherViewHolder.inflateView(layoutInflater, parent);
                holder = new PublisherViewHolder(publisherView, mActivity, interestController, imageManager, multiSelect);
                break;

            case VIEW_TYPE_ADD:
                View addView = AddViewHolder.inflateView(layoutInflater, parent);
                holder = new AddViewHolder(addView, mActivity);
                break;

            case VIEW_TYPE_ONBOARDING_LABEL:
                View labelView = OnboardingLabelViewHolder.inflateView(layoutInflater, parent);
                holder = new OnboardingLabelViewHolder(labelView, mActivity);
                break;
        }

        return holder;
    }

    /**
     * This is the base for topic and publisher rows. view_onboarding_recommendation must contain
     * image_view, text_view_title, footer and toggleButton with these view types, or the lookups
     * below throw ClassCastException.
     */
    abstract static class RecommendationSourceViewHolder<T> extends RecyclingViewHolder<T> {

    /**
     * Topic and publisher rows share this one layout, so both holders find the same four views in
     * it.
     */
    static View inflateView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.view_onboarding_recommendation, parent, false);
    }

    protected final InterestController interestController;
    protected final ImageManager imageManager;
    protected final AsyncRoundedImageView imageView;
    protected final TextView titleView;
    protected final ToggleButton toggleButton;
    protected final View rootView;
    protected final View footerView;
    protected final boolean multiSelect;

    public RecommendationSourceViewHolder(View itemView, Activity activity,
                                                                 InterestController interestController, ImageManager imageManager,
                                                                 boolean multiSelect) {
        super(itemView, activity);
        this.imageManager = imageManager;
        this.interestController = interestController;
        this.multiSelect = multiSelect;
        rootView = itemView;
        imageView = Views.findViewInView(itemView, R.id.image_view);
        titleView = Views.findViewInView(itemView, R.id.text_view_title);
        footerView = Views.findViewInView(itemView, R.id.footer);
        toggleButton = Views.findViewInView(itemView, R.id.toggleButton);
    }

    /**
     * Called by each subclass constructor after super returns, since titleView is only set once
     * the base constructor has run.
     */
    protected void setupTypeface() {
        TypefaceUtils.applyTypeface(titleView, TypefaceUtils.sourceSansRegular);
    }
    }

    static class TopicViewHolder extends RecommendationSourceViewHolder {

    public TopicViewHolder(View itemView, Activity activity, InterestController interestController,
                                                  ImageManager imageManager, boolean multiSelect) {
        super(itemView, activity, interestController, imageManager, multiSelect);
        // Applies the title font once per holder, not per bind, because the same view is reused
        // for every topic it shows.
        setupTypeface();
    }

    @Override
    public void bind(Object item) {
        bindTopic((TopicHolder) item);
    }

    /**
     * Listeners are reset on every bind so the lambdas capture the holder now shown, not one from
     * an earlier use of this recycled row.
     */
    public void bindTopic(final TopicHolder topicHolder) {
        Topic topic = topicHolder.topic;

        String logoUrl = LumiApi.getTopicLogoUrl(topic);
        // With a null logo URL no load starts, so the image view keeps whatever it last showed.
        if (logoUrl != null) {
            AsyncImageLoader.loadImage(imageView, logoUrl, imageManager, android.R.color.transparent);
        }

        titleView.setText(topic.getDisplayName());

        toggleButton.setChecked(topicHolder.selected);
        // Without multiSelect a row tap toggles, the same as the button; with it, a row tap goes
        // through onTopicTap.
        if (!multiSelect) {
            rootView.setOnClickListener((view) -> onTopicRowClick(topicHolder, view));
        } else {
            rootView.setOnClickListener((view) -> onTopicOpenClick(topicHolder, view));
        }
        toggleButton.setOnClickListener((view) -> onTopicToggleClick(topicHolder, view));
    }

    void onTopicRowClick(final TopicHolder topicHolder, View view) {
        // toggle the topic.
        toggleTopic(topicHolder);
    }

    private void onTopicOpenClick(final TopicHolder topicHolder, View view) {
        // launch the topic page
        onTopicTap(topicHolder);
    }

    void onTopicToggleClick(final TopicHolder topicHolder, View view) {
        // toggle the topic.
        toggleTopic(topicHolder);
    }

    /**
     * A tap on an unselected topic follows it; a second tap, now selected, opens the carousel for
     * that topic.
     */
    private void onTopicTap(final TopicHolder topicHolder) {
        if (topicHolder.selected) {
            VideoTimelineCarouselActivity.startWithTopic(getActivity(), topicHolder.topic);
        } else {
            toggleTopic(topicHolder);
        }
    }

    /**
     * The flag lives on the list item, so it survives rebinding and bindTopic restores the checked
     * state from it. Example: selected false, one click gives true, checks the button and calls
     * followTopic; a second click gives false and calls unfollowTopic.
     */
    private void toggleTopic(final TopicHolder topicHolder) {
        Topic topic = topicHolder.topic;
        topicHolder.selected = !topicHolder.selected;
        toggleButton.setChecked(topicHolder.selected);

        if (topicHolder.selected) {
            interestController.followTopic(topic);
        } else {
            interestController.unfollowTopic(topic);
        }
    }
    }

    static class PublisherViewHolder extends RecommendationSourceViewHolder {

    public PublisherViewHolder(View itemView, Activity activity, InterestController interestController,
                                                      ImageManager imageManager, boolean multiSelect) {
        super(itemView, activity, interestController, imageManager, multiSelect);
        setupTypeface();
    }

    @Override
    public void bind(Object item) {
        bindSite((SiteHolder) item);
    }

    /**
     * Same flow as bindTopic, but for a site, with its own logo URL lookup and display name.
     */
    public void bindSite(final SiteHolder siteHolder) {
        Site site = siteHolder.site;
        String logoUrl = LumiApi.getSiteLogoUrl(site);
        if (logoUrl != null) {
            AsyncImageLoader.loadImage(imageView, logoUrl, imageManager, android.R.color.transparent);
        }

        titleView.setText(site.getDisplayName());

        toggleButton.setChecked(siteHolder.selected);

        // Row tap toggles without multiSelect and goes through onSiteTap with it; the toggle
        // button always toggles.
        if (!multiSelect) {
            rootView.setOnClickListener((View view) -> onSiteRowClick(siteHolder, view));
        } else {
            rootView.setOnClickListener((View view) -> onSiteOpenClick(siteHolder, view));
        }
        toggleButton.setOnClickListener(view -> onSiteToggleClick(siteHolder, view));
    }

    private void onSiteRowClick(final SiteHolder siteHolder, View view) {
        // toggle the site.
        toggleSite(siteHolder);
    }

    void onSiteOpenClick(final SiteHolder siteHolder, View view) {
        // launch the site page
        onSiteTap(siteHolder);
    }

    void onSiteToggleClick(final SiteHolder siteHolder, View view) {
        // toggle the site.
        toggleSite(siteHolder);
    }

    /**
     * An unselected site is followed on the first tap; once selected, a tap opens the carousel for
     * that site.
     */
    private void onSiteTap(final SiteHolder siteHolder) {
        if (siteHolder.selected) {
            VideoTimelineCarouselActivity.startWithSite(getActivity(), siteHolder.site);
        } else {
            toggleSite(siteHolder);
        }
    }

    /**
     * Flips the item's flag first so the button and the follow or unfollow call both use the new
     * value.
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

    static class AddViewHolder extends RecyclingViewHolder {

    static View inflateView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.view_onboarding_add, parent, false);
    }

    public AddViewHolder(View itemView, Activity activity) {
        super(itemView, activity);
        // The cast runs when the holder is built, so hosting this row in any activity other than
        // VideoOnboardingActivity throws ClassCastException right away, not on the first click.
        VideoOnboardingActivity onboardingActivity = (VideoOnboardingActivity) activity;
        itemView.setOnClickListener((View view) -> onAddClicked(onboardingActivity, view));
    }

    static void onAddClicked(VideoOnboardingActivity activity, final View view) {
        activity.expandSearch();
    }

    @Override
    public void bind(Object item) {
        // A cast to Void succeeds only for null, so whatever reaches bind for this row must be
        // null.
        bindNothing((Void) item);
    }

    public void bindNothing(Void nothing) {
        // no op
    }
    }

    static class OnboardingLabelViewHolder extends RecyclingViewHolder {

    static View inflateView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.view_onboarding_label, parent, false);
    }

    public OnboardingLabelViewHolder(View itemView, Activity activity) {
        super(itemView, activity);
    }

    @Override
    public void bind(Object item) {
        // As with the add row, the Void cast lets only a null item through; the label text comes
        // entirely from the layout.
        bindNothing((Void) item);
    }

    public void bindNothing(Void nothing) {
        // no op
    }
    }
}
