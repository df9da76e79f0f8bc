package video.lumi.timeline;

import android.app.Activity;
import android.view.View;

import video.lumi.api.LumiApi;
import video.lumi.api.data.Topic;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.topic.TopicHolder;
import video.lumi.utils.AsyncImageLoader;

/**
 * Topic row. TopicHolder.selected holds the local follow state that the toggle mirrors.
 */
class TimelineDashboardItemAdapter$TopicViewHolder
      extends TimelineDashboardItemAdapter$RecommendationSourceViewHolder<TopicHolder> {
       public TimelineDashboardItemAdapter$TopicViewHolder(View view, Activity activity, InterestController interestController, ImageManager imageManager, boolean openOnClick) {
          super(view, activity, interestController, imageManager, openOnClick);
          this.applyTypeface();
      }

      @Override
      public void bind(TopicHolder item) {
          Topic topic = item.topic;
          String imageUrl = LumiApi.getTopicLogoUrl(topic);
          // A null logo URL skips loading and leaves whatever the thumbnail showed before.
          if (imageUrl != null) {
              AsyncImageLoader.loadImage(this.thumbnailView, imageUrl, this.imageManager, android.R.color.transparent);
          }
          this.titleView.setText(topic.getDisplayName());
          this.toggleButton.setChecked(item.selected);
          // The accent comes from the display name's hash, so a topic keeps its colour across
          // binds.
          this.applyAccentColor(topic.getDisplayName().hashCode());
          // With openOnClick a row tap opens the topic. Otherwise a row tap and a toggle tap both
          // go to toggleSubscription.
          if (this.openOnClick) {
              this.rootView.setOnClickListener(view -> this.onTopicRowClicked(topic, view));
          } else {
              this.rootView.setOnClickListener(view -> this.onToggleButtonClicked(item, view));
          }
          this.toggleButton.setOnClickListener(view -> this.onToggleClicked(item, view));
          int priority = topic.getPriority();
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

      final void onTopicRowClicked(Topic topic, View v) {
          this.openTopic(topic);
      }

      final void onToggleClicked(TopicHolder topicHolder, View v) {
          this.toggleSubscription(topicHolder);
      }

      private void onToggleButtonClicked(TopicHolder topicHolder, View v) {
          this.toggleSubscription(topicHolder);
      }

      /**
       * The local flag is flipped before the controller is called, so the toggle shows the
       * requested state immediately.
       */
      private void toggleSubscription(TopicHolder topicHolder) {
          Topic topic = topicHolder.topic;
          topicHolder.selected = !topicHolder.selected;
          this.toggleButton.setChecked(topicHolder.selected);
          if (topicHolder.selected) {
              this.interestController.followTopic(topic);
          } else {
              this.interestController.unfollowTopic(topic);
          }
      }

      private void openTopic(Topic topic) {
          TopicActivity.start(this.getActivity(), topic);
      }
  }
