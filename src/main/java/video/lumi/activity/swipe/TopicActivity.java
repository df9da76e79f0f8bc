/*
 * Shows a swipeable brick timeline for a single topic taken from the launching intent, plus a
 * toolbar item to follow or unfollow that topic. onCreate reads the topic before calling the
 * superclass, then setupView asks the API for the user's followed topics to set the item's first
 * icon and title. A tap sends a follow or unfollow request and disables the item until a success
 * or error callback re-enables it. The nested customiser loads the topic's timeline and tags every
 * returned brick with the topic before handing the result on.
 */
package video.lumi.activity.swipe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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
import video.lumi.fragment.bricklist.BrickListCustomiser;

public class TopicActivity extends SwipeContainerActivity {

    private static final String TAG = "TopicActivity";

    private Topic topic;
    private MenuItem followMenuItem;
    /**
     * Mirrors what the menu item currently shows, which toggleFollow changes before the server has
     * answered.
     */
    private boolean following = false;

    @Override
    protected boolean supportsInAppNotifications() {
        return false;
    }

    @Override
    protected boolean hasBurgerMenu() {
        return false;
    }

    @Override
    protected BrickListCustomiser getBrickListCustomiser() {
        // A new customiser is built on each call, passing this activity as both the context and
        // the request tag along with the current topic.
        return new TopicBrickListCustomiser(this, this, topic);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent == null) {
            throw new IllegalStateException("Invalid topic.");
        }
        // Assigned before super.onCreate so that anything the superclass setup asks for, such as
        // the brick list customiser, already sees the topic.
        topic = intent.getParcelableExtra("topic");
        super.onCreate(savedInstanceState);
        setupView();
    }

    private void setupView() {
        // Drawer and burger menu are off; the navigation icon becomes a back arrow that finishes
        // the activity.
        getDrawerHelper().setEnabled(false);
        Toolbar toolbar = getToolbar();
        toolbar.setTitle(topic.getDisplayName());
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // Clearing first stops entries from a menu already on the toolbar from appearing next to
        // the topic menu.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.topic);
        followMenuItem = toolbar.getMenu().findItem(R.id.action_follow);
        followMenuItem.setOnMenuItemClickListener(this::toggleFollow);
        // Shows the not-following state until the followed-topics request answers;
        // onFollowStateError keeps it there.
        setFollowState(false);
        getApi().getMyTopics(this::onFollowsLoaded, this::onFollowStateError);
    }

    final void onNavigationClick(View view) {
        finish();
    }

    /**
     * Linear scan using equals: for followed topics [A, B] and this topic B, the match is found on
     * the second item; an empty list leaves the topic shown as not followed.
     */
    final void onFollowsLoaded(List<Topic> followedTopics) {
        boolean topicFollowed = false;
        for (Topic followedTopic : followedTopics) {
            if (topic.equals(followedTopic)) {
                topicFollowed = true;
                break;
            }
        }
        setFollowState(topicFollowed);
    }

    final void onFollowStateError(VolleyError error) {
        Log.w(TAG, String.format("Cannot fetch follow state for %s", topic), error);
        setFollowState(false);
    }

    @SuppressLint("ShowToast")
    private boolean toggleFollow(MenuItem item) {
        Tracker tracker = LumiApplication.getApplicationInstance().getTracker();
        // Picks the request from the displayed state, so a tap while shown as following sends an
        // unfollow.
        if (following) {
            getApi().unfollowTopics(Collections.singletonList(topic), (success) -> onUnfollowSuccess(tracker, success), this::onUnfollowError);
        } else {
            getApi().followTopics(Collections.singletonList(topic), (success) -> onFollowSuccess(tracker, success), this::onFollowError);
        }
        // The state is flipped right away; the error handlers restore it if the request fails.
        followMenuItem.setEnabled(false);
        setFollowState(!following);
        // Returning true marks the click as handled.
        return true;
    }

    /**
     * The success flag is not read; the event uses the topic's display name as label and 1 as
     * value.
     */
    final void onUnfollowSuccess(Tracker tracker, Boolean success) {
        followMenuItem.setEnabled(true);
        Analytics.event(tracker, Analytics.Category.Topic, Analytics.Action.RemoveTopic, topic.getDisplayName(), 1L).send();
    }

    final void onUnfollowError(VolleyError error) {
        followMenuItem.setEnabled(true);
        // Undoes the earlier flip, which had set the item to not-following.
        setFollowState(true);

        Toast.makeText(this, R.string.followError, Toast.LENGTH_SHORT).show();
    }

    private void onFollowSuccess(Tracker tracker, Boolean success) {
        followMenuItem.setEnabled(true);
        Analytics.event(tracker, Analytics.Category.Topic, Analytics.Action.AddTopic, topic.getDisplayName(), 1L).send();
    }

    final void onFollowError(VolleyError error) {
        followMenuItem.setEnabled(true);
        setFollowState(false);

        Toast.makeText(this, R.string.followError, Toast.LENGTH_SHORT).show();
    }

    /**
     * Not-following clears the icon so only the title shows; whichever branch runs, following ends
     * equal to the argument.
     */
    private void setFollowState(boolean follow) {
        if (!follow) {
            followMenuItem.setIcon(null);
            followMenuItem.setTitle(R.string.action_follow);
            following = false;
        } else {
            followMenuItem.setIcon(R.drawable.ic_done_24dp);
            followMenuItem.setTitle(R.string.action_following);
            following = true;
        }
        following = follow;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item closes the activity, and the item is still passed to the
                // superclass afterwards.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The topic is read only in onCreate, so a new topic arriving here starts a fresh
        // TopicActivity for it and closes this one.
        start(this, intent.<Topic>getParcelableExtra("topic"));
        finish();
    }

    public static void start(Activity activity, Topic topic) {
        Intent intent = new Intent(LumiApplication.getContext(), TopicActivity.class);
        // The cast selects the Parcelable overload of putExtra, which is the form onCreate reads
        // back with getParcelableExtra.
        intent.putExtra("topic", (Parcelable) topic);
        activity.startActivity(intent);
    }

    static class TopicBrickListCustomiser extends BrickListCustomiser {
        private final Topic topic;

        protected TopicBrickListCustomiser(Context context, Object requestTag, Topic topic) {
            super(context, requestTag);
            this.topic = topic;
        }

        @Override
        public Request createRequest(Map<String, String> extras, boolean cancelExisting, Response.Listener<BricksRequest.BricksResult> responseListener, Response.ErrorListener errorListener) {
            // The listener is wrapped so bricks are tagged before the caller's listener receives
            // the result; errors go straight to errorListener.
            return getLumiApi().getTopicTimeline(topic, extras, cancelExisting, (r) -> deliverResult(responseListener, r), errorListener);
        }

        private void deliverResult(Response.Listener<BricksRequest.BricksResult> responseListener, BricksRequest.BricksResult result) {
            applyTopicAndDeliver(result, responseListener);
        }

        @Override
        public TimelineType getTimelineType() {
            return TimelineType.Topic;
        }

        /**
         * Changes each brick in the result in place before delivery; an empty brick array passes
         * the result through unchanged.
         */
        private void applyTopicAndDeliver(BricksRequest.BricksResult result, Response.Listener<BricksRequest.BricksResult> responseListener) {
            final Brick[] bricks = result.getBricks();
            for (Brick brick : bricks) {
                brick.setExcludedTopic(topic);
            }

            responseListener.onResponse(result);
        }
    }
}
