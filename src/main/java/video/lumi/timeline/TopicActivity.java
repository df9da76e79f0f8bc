/*
 * Shows the brick timeline for one topic, taken from the launching intent, and lets the user
 * follow or unfollow that topic from the toolbar. onCreate stores the topic before base setup,
 * then setupView builds the toolbar and asks the API for the user's followed topics to set the
 * starting follow state. A tap on the follow item sends follow or unfollow, disables the item and
 * flips the state at once, and each callback re-enables it, reverting the state on error. The
 * nested customiser loads the topic timeline and stamps every returned brick with this topic as
 * its excluded topic before delivering it.
 */
package video.lumi.timeline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.analytics.Analytics;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;
import video.lumi.api.data.Topic;
import video.lumi.api.requests.BricksRequest;
import video.lumi.api.requests.BricksRequest.BricksResult;
import video.lumi.fragment.bricklist.BrickListCustomiser;

public class TopicActivity extends TimelineListActivity {

    private static final String TAG = "TopicActivity";

    /**
     * Read from the "topic" intent extra; used for the toolbar title, follow requests, analytics
     * labels and the timeline customiser.
     */
    private Topic topic;
    private MenuItem followMenuItem;
    /**
     * Mirrors what the follow menu item shows; onFollowMenuClick reads it to choose between follow
     * and unfollow.
     */
    private boolean following = false;

    @Override
    protected BrickListCustomiser getCustomiser() {
        // The activity serves as both the context and the tag handed to the customiser, which
        // keeps the topic it is given at construction.
        return new TopicBrickListCustomiser(this, this, topic);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // We're loading the topic from the intent at first.
        Intent intent = getIntent();
        if (intent == null) {
            throw new IllegalStateException("Invalid topic.");
        }
        // Assigned before super.onCreate, so the field already holds the topic if base setup asks
        // getCustomiser for a customiser.
        topic = intent.getParcelableExtra("topic");
        super.onCreate(savedInstanceState);
        // Runs after base setup because it relies on getToolbar and getApi from the base class.
        setupView();
    }

    @Override
    protected void setDetailMode(boolean detailMode) {
        // Replaces the navigation listener set in setupView: in detail mode the arrow returns to
        // the list, otherwise it closes the activity.
        if (detailMode) {
            getToolbar().setNavigationOnClickListener(this::onNavigationUp);
        }  else {
            getToolbar().setNavigationOnClickListener(this::onCloseClick);
        }
    }

    void onNavigationUp(View view) {
        backToList();
    }

    void onCloseClick(View view) {
        finish();
    }

    @SuppressWarnings("ConstantConditions")
    private void setupView() {
        Toolbar toolbar = getToolbar();
        toolbar.setTitle(topic.getDisplayName());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(this::onBackArrowClick);

        // Clearing first leaves only the topic menu's items on the toolbar before findItem looks
        // up the follow action.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.topic);
        followMenuItem = toolbar.getMenu().findItem(R.id.action_follow);
        followMenuItem.setOnMenuItemClickListener(this::onFollowMenuClick);
        // Shows the not-following state until the followed-topics response arrives; a failed fetch
        // keeps it.
        updateFollowState(false);
        getApi().getMyTopics(
                response -> onFollowedTopicsLoaded(response),
                error -> onFollowStateError(error));
    }

    void onBackArrowClick(View view) {
        finish();
    }

    void onFollowedTopicsLoaded(List<Topic> topics) {
        // Linear scan by equals; an empty list, or one without this topic, leaves following false.
        boolean following = false;
        for (Topic t: topics) {
            if (topic.equals(t)) {
                following = true;
                break;
            }
        }
        updateFollowState(following);
    }

    void onFollowStateError(VolleyError error) {
        // Logged as a warning only; the menu falls back to the follow option.
        Log.w(TAG, String.format("Cannot fetch follow state for %s", topic), error);
        updateFollowState(false);
    }

    @SuppressLint("ShowToast")
    boolean onFollowMenuClick(MenuItem item) {
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();

        // The current state picks the call; both send a single-element list containing just this
        // topic.
        if (following) {
            // Remove it.
            getApi().unfollowTopics(
                    Collections.singletonList(topic),
                    (result) -> onRemoveTopicSuccess(tracker, result),
                    error -> onRemoveTopicError(error));
        } else {
            // Add it.
            getApi().followTopics(
                    Collections.singletonList(topic),
                    (response) -> onAddTopicSuccess(tracker, response),
                    error -> onAddTopicError(error));
        }
        // Disable the button until the response.
        followMenuItem.setEnabled(false);
        // Change optimistically.
        updateFollowState(!following);
        return true;
    }

    /**
     * Success keeps the optimistic state; it only re-enables the item and records an event
     * labelled with the topic name and a value of 1.
     */
    private void onRemoveTopicSuccess(Tracker tracker, Boolean result) {
        followMenuItem.setEnabled(true);
        Analytics.event(tracker, Analytics.Category.Topic, Analytics.Action.RemoveTopic, topic.getDisplayName(), 1L).send();
    }

    void onRemoveTopicError(VolleyError error) {
        followMenuItem.setEnabled(true);
        // Undo the icon change
        updateFollowState(true);
        Toast.makeText(this,R.string.api_error_text, Toast.LENGTH_SHORT).show();
    }

    void onAddTopicSuccess(Tracker tracker, Boolean response) {
        followMenuItem.setEnabled(true);
        Analytics.event(tracker, Analytics.Category.Topic, Analytics.Action.AddTopic, topic.getDisplayName(), 1L).send();
    }

    void onAddTopicError(VolleyError error) {
        followMenuItem.setEnabled(true);
        // Undo the icon change
        updateFollowState(false);
        Toast.makeText(this, R.string.api_error_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the icon and title as a pair: no icon with the follow title, or the following icon with
     * the unfollow title.
     */
    private void updateFollowState(boolean following) {
        if (!following) {
            followMenuItem.setIcon(null);
            followMenuItem.setTitle(R.string.action_follow_topic_follow);
            this.following = false;
        } else {
            followMenuItem.setIcon(R.drawable.ic_following_topic_32dp);
            followMenuItem.setTitle(R.string.action_follow_topic_unfollow);
            this.following = true;
        }
        this.following = following;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The topic is read only in onCreate, so a new intent starts a fresh instance for the new
        // topic and this one finishes.
        Topic newTopic = intent.getParcelableExtra("topic");
        TopicActivity.launch(TopicActivity.this, newTopic);
        finish();
    }

    public static void launch(@NonNull Activity activity, Topic topic) {
        Intent intent = new Intent(LumiApplication.getContext(), TopicActivity.class);
        // Stored under "topic", the key that onCreate and onNewIntent read back.
        intent.putExtra("topic", (Parcelable) topic);
        activity.startActivity(intent);
    }


    static class TopicBrickListCustomiser extends BrickListCustomiser {

        private final Topic topic;

        protected TopicBrickListCustomiser(@NonNull Context context,
                                           @NonNull Object tag,
                                           @NonNull Topic topic) {
            super(context, tag);
            this.topic = topic;
        }

        @Override
        public Request createRequest(Map<String, String> options,
                                     boolean isRefresh,
                                     Response.Listener<BricksResult> responseListener,
                                     Response.ErrorListener errorListener) {
            // The caller's listener is wrapped so bricks are tagged with the topic before they are
            // handed on.
            return getLumiApi().getTopicTimeline(
                    topic, options, response -> deliverBricks(responseListener, response), errorListener);
        }

        private void deliverBricks(Response.Listener responseListener, BricksResult response) {
            attachTopicAndDeliver(response, responseListener);
        }

        @Override
        public TimelineType getTimelineType() {
            return TimelineType.Topic;
        }

        /**
         * Attaches this topic to the bricks and passes them on.
         *
         * @param bricksToAttach the bricks to set this topic on.
         * @param responseListener the listener that receives the bricks.
         */
        private void attachTopicAndDeliver(BricksRequest.BricksResult bricksToAttach, Response.Listener<BricksResult> responseListener) {
            // Every brick gets this topic as its excluded topic before the listener sees the
            // result; an empty brick list is delivered unchanged.
            for (Brick b: bricksToAttach.getBricks()) {
                b.setExcludedTopic(topic);
            }
            responseListener.onResponse(bricksToAttach);
        }
    }
}
