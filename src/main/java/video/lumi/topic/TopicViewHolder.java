/*
 * TopicViewHolder binds one topic row with a logo, a title and a follow toggle, and sends follow
 * or unfollow requests when the row or the toggle is tapped. Taps flip the shared
 * TopicHolder.selected flag at once, before the server answers. A failed request sets the flag
 * back, and also the toggle if the row still shows that topic. A successful request logs an
 * analytics event and invalidates the cached timeline GET.
 */
package video.lumi.topic;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.LumiApi;
import video.lumi.api.VolleyCacheUtils;
import video.lumi.api.data.Topic;
import video.lumi.fragment.bricklist.ImageManager;
import video.lumi.layout.AsyncRoundedImageView;
import video.lumi.layout.LayoutUtils;
import video.lumi.utils.AsyncImageLoader;
import video.lumi.utils.Views;
import video.lumi.view.viewholder.RecyclingViewHolder;

public class TopicViewHolder extends RecyclingViewHolder {

    /**
     * Built with this activity and this holder as owner.
     */
    private final LumiApi api;
    private final ImageManager imageManager;
    private final View rootView;
    private AsyncRoundedImageView imageView;
    private TextView titleView;
    private ToggleButton toggleButton;
    // The topic the row shows now; a failed request of a topic the row no longer shows leaves
    // its toggle alone.
    private TopicHolder boundTopic;

    @Override
    public void bind(Object object) {
        TopicHolder topic = (TopicHolder) object;
        bindTopic(topic);
    }

    public static View createView(LayoutInflater layoutInflater, ViewGroup root) {
        return layoutInflater.inflate(R.layout.view_topic, root, false);
    }

    public TopicViewHolder(View rootView, Activity activity, ImageManager imageManager) {
        super(rootView, activity);
        api = LumiApplication.getApplicationInstance().createApiWithOwner(activity, this);
        this.imageManager = imageManager;
        this.rootView = rootView;

        imageView = Views.findViewInView(rootView, R.id.topic_card_image);
        titleView = Views.findViewInView(rootView, R.id.topic_card_title);
        toggleButton = Views.findViewInView(rootView, R.id.tgl_checkbox_view);
    }

    public void bindTopic(TopicHolder topicHolder) {
        // Recorded before anything else so that replies to requests from an earlier bind can tell
        // the row has moved on.
        boundTopic = topicHolder;
        Topic topic = topicHolder.topic;
        String topicLogoUrl = LumiApi.getTopicLogoUrl(topic);
        // With no logo URL, no image load starts for this bind.
        if (topicLogoUrl != null) {
            AsyncImageLoader.loadImage(imageView, topicLogoUrl,
                    imageManager, R.drawable.topic_placeholder);
        }
        titleView.setText(topic.getDisplayName());

        // A tap anywhere on the row is routed through the toggle, so both paths run the same
        // follow or unfollow code.
        rootView.setOnClickListener(this::onToggleClick);

        // Rows are recycled, so the checked state is always set from the holder and never left
        // from a previous topic.
        if (topicHolder.selected) {
            toggleButton.setChecked(true);
        } else {
            toggleButton.setChecked(false);
        }
        // The lambda captures this bind's holder, so each tap acts on the topic the row shows at
        // that moment.
        toggleButton.setOnClickListener(view -> onToggle(topicHolder, view));
    }

    final void onToggleClick(View view) {
        // toggle() flips the visual state first, which matches what a direct tap on the
        // ToggleButton does, and then the click listener runs onToggle.
        toggleButton.toggle();
        toggleButton.callOnClick();
    }

    private void onToggle(TopicHolder topicHolder, View view) {
        // The branch follows the holder's flag, not the button's checked state.
        if (topicHolder.selected) {
            removeTopic(topicHolder);
        } else {
            addTopic(topicHolder);
        }
    }

    private void addTopic(TopicHolder topicHolder) {
        Topic topic = topicHolder.topic;
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        // The flag is set before the request, so a second tap before the reply sends an unfollow.
        topicHolder.selected = true;
        api.followTopics(Collections.singletonList(topic),
                success -> onAddTopicSuccess(tracker, topic, success),
                error -> onAddTopicError(topicHolder, error));
    }

    /**
     * Static so that it holds no reference to the row. It sends an AddTopic event with the display
     * name as label and value 1, then invalidates the cached GET of the timeline URL.
     */
    static void onAddTopicSuccess(Tracker tracker, Topic topic, Boolean success) {
        Analytics.event(
                tracker,
                Analytics.Category.AddTopics,
                Analytics.Action.AddTopic,
                topic.getDisplayName(),
                1L).send();
        VolleyCacheUtils.invalidateCache(Request.Method.GET, LumiApi.buildUrl("/1/timeline")); //clear cache
    }

    final void onAddTopicError(TopicHolder topicHolder, VolleyError error) {
        // Passing true marks the add as the failed operation, so the flag and the toggle go back
        // to unselected.
        showToggleState(topicHolder, true);
    }

    private void removeTopic(TopicHolder topicHolder) {
        Topic topic = topicHolder.topic;
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        topicHolder.selected = false;
        api.unfollowTopics(Collections.singletonList(topic),
                success -> onRemoveTopicSuccess(tracker, topic, success),
                error -> onRemoveTopicError(topicHolder, error));
    }

    static void onRemoveTopicSuccess(Tracker tracker, Topic topic, Boolean success) {
        Analytics.event(
                tracker,
                Analytics.Category.AddTopics,
                Analytics.Action.RemoveTopic,
                topic.getDisplayName(),
                1L).send();
        VolleyCacheUtils.invalidateCache(Request.Method.GET, LumiApi.buildUrl("/1/timeline")); //clear cache
    }

    private void onRemoveTopicError(TopicHolder topicHolder, VolleyError error) {
        // Passing false marks the remove as the failed operation, so the flag and the toggle go
        // back to selected.
        showToggleState(topicHolder, false);
    }

    /**
     * `add` names the operation that failed, and the state is reset to its opposite. The toggle
     * follows only while the row still shows that topic. If the activity is no longer usable,
     * the earlier value stays and no toast is shown.
     */
    private void showToggleState(TopicHolder topicHolder, boolean add) {
        if (!LayoutUtils.isActivityUsable(getActivity())) {
            return;
        }
        if (boundTopic == topicHolder) toggleButton.setChecked(!add);
        topicHolder.selected = !add;
        Toast.makeText(getActivity(), R.string.could_not_update_topic, Toast.LENGTH_SHORT).show();
    }

}
