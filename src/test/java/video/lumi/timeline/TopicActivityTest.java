/*
 * Checks the topic screen reached from the dashboard. Tapping the Space row starts TopicActivity,
 * whose toolbar shows the topic as its title, whose list shows the topic's stories, and whose menu
 * has a follow item. Each tap of that item flips two things: whether "space" is in the signed-in
 * user's stored topics, and whether the item's title is the follow or the unfollow label. The
 * store is read only after settle has run.
 */
package video.lumi.timeline;

import android.view.MenuItem;

import org.junit.Test;

import java.util.Map;

import apistub.Store;
import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TopicActivityTest extends AppHarness {

    @Test
    public void topicTimelineShowsItsStoriesAndTheMenuTogglesTheFollow() {
        Map<String, Object> alice = signIn("alice");
        TimelineDashboardActivity dashboard = open(TimelineDashboardActivity.class);
        rowWithText(dashboard, "Space").performClick();
        TopicActivity activity = open(TopicActivity.class, nextStarted());

        assertEquals("Space", activity.getToolbar().getTitle().toString());
        assertTrue(AppHost.visibleTexts(activity).contains("Living on the space station"));
        MenuItem follow = activity.getToolbar().getMenu().findItem(R.id.action_follow);
        // alice already follows Space, so the item first offers to unfollow, and the first tap
        // removes the topic.
        assertEquals(activity.getString(R.string.action_follow_topic_unfollow), follow.getTitle().toString());

        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_follow, 0);
        settle();
        assertFalse(Store.listIn(alice, "topics").contains("space"));
        assertEquals(activity.getString(R.string.action_follow_topic_follow), follow.getTitle().toString());

        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_follow, 0);
        settle();
        assertTrue(Store.listIn(alice, "topics").contains("space"));
    }
}
