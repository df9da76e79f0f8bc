package video.lumi.timeline;

import android.app.Activity;
import android.view.View;

import video.lumi.api.LumiApi;
import video.lumi.api.data.Topic;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.topic.TopicHolder;
import video.lumi.utils.AsyncImageLoader;

class VideoOnboardingAdapter$TopicViewHolder extends VideoOnboardingAdapter$RecommendationSourceViewHolder {

    public VideoOnboardingAdapter$TopicViewHolder(View itemView, Activity activity, InterestController interestController,
                                                  ImageManager imageManager, boolean multiSelect) {
        super(itemView, activity, interestController, imageManager, multiSelect);
        setupTypeface();
    }

    @Override
    public void bind(Object item) {
        bindTopic((TopicHolder) item);
    }

    /**
     * Listeners are set again on every bind because a recycled holder may now show a different
     * TopicHolder. The lambdas capture the current one.
     */
    public void bindTopic(final TopicHolder topicHolder) {
        Topic topic = topicHolder.topic;

        String logoUrl = LumiApi.getTopicLogoUrl(topic);
        // The logo is only requested when a URL exists.
        if (logoUrl != null) {
            AsyncImageLoader.loadImage(imageView, logoUrl, imageManager, android.R.color.transparent);
        }

        titleView.setText(topic.getDisplayName());

        // The checked state comes from the TopicHolder, so a recycled row shows this topic's
        // state.
        toggleButton.setChecked(topicHolder.selected);
        if (!multiSelect) {
            rootView.setOnClickListener((view) -> onTopicToggleClick(topicHolder, view));
        } else {
            rootView.setOnClickListener((view) -> onTopicClick(topicHolder, view));
        }
        // The toggle button toggles in both modes. It flips itself before this runs, and
        // toggleTopic then sets it from the flipped flag, so both end up equal.
        toggleButton.setOnClickListener((view) -> onTopicInfoClick(topicHolder, view));
    }

    void onTopicToggleClick(final TopicHolder topicHolder, View view) {
        // toggle the topic.
        toggleTopic(topicHolder);
    }

    private void onTopicClick(final TopicHolder topicHolder, View it) {
        // launch the topic page
        onTopicTap(topicHolder);
    }

    void onTopicInfoClick(final TopicHolder topicHolder, View view) {
        // toggle the topic.
        toggleTopic(topicHolder);
    }

    /**
     * The topic page opens only for a followed topic. An unfollowed topic is followed on the first
     * tap.
     */
    private void onTopicTap(final TopicHolder topicHolder) {
        if (topicHolder.selected) {
            VideoTimelineCarouselActivity.startWithTopic(getActivity(), topicHolder.topic);
        } else {
            toggleTopic(topicHolder);
        }
    }

    /**
     * selected is the source of truth: it is flipped first, mirrored on the button, and then the
     * controller is told the new state.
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
