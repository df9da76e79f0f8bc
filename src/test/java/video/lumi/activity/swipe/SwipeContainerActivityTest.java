/*
 * Tests the swipe reader's three screens against the stub server. MainActivity covers the timeline
 * with like, skip and undo, plus its error and empty cards with retry and refresh. SocialActivity
 * is opened from a comment notification and shows its comments panel, and TopicActivity is opened
 * from a topic on the page and has a follow menu item. Each test signs in as alice, user 1, reads
 * the current story id through currentBrickId, and after settling checks likes, dismissals and
 * follows in the store.
 */
package video.lumi.activity.swipe;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import apistub.Store;
import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.SyncNotificationService;
import video.lumi.swipe.SwipeableItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The swipe reader (J19): MainActivity, SocialActivity and TopicActivity on SwipeContainerActivity. */
public class SwipeContainerActivityTest extends AppHarness {

    @Test
    public void swipeRightLikesSwipeLeftSkipsAndUndoBringsTheCardBack() {
        signIn("alice");
        MainActivity activity = open(MainActivity.class);
        assertEquals("s1", currentBrickId(activity));

        swipe(activity, false);
        // A left swipe records a dismissal by user 1 of s1 and moves on to s2.
        assertNotNull(Store.actionOf(server.store.dismissals, 1, "s1"));
        assertEquals("s2", currentBrickId(activity));
        assertEquals("Skipped", undoMessage(activity));

        // Undo's action brings s1 back as the current card.
        activity.findViewById(R.id.undo_view).findViewById(R.id.action).performClick();
        settle();
        assertEquals("s1", currentBrickId(activity));

        swipe(activity, true);
        assertNotNull(Store.actionOf(server.store.likes, 1, "s1"));
        // No dismissal of s1 remains, so s1 now holds only the like.
        assertNull(Store.actionOf(server.store.dismissals, 1, "s1"));
        assertEquals("s2", currentBrickId(activity));
        assertEquals("Liked", undoMessage(activity));
    }

    @Test
    public void aServerErrorShowsTheErrorCardAndRetryLoadsTheStories() {
        signIn("alice");
        // Only the first timeline request fails, so the retry below gets the normal answer.
        server.refuseNext("GET", "/1/timeline", 500);
        MainActivity activity = open(MainActivity.class);
        assertTrue(AppHost.visibleTexts(activity).contains(activity.getString(R.string.error_technical)));
        // While the error card shows, there is no current item.
        assertNull(activity.getCurrentItem());

        activity.findViewById(R.id.retry_button).performClick();
        settle();
        assertEquals("s1", currentBrickId(activity));
        assertFalse(AppHost.visibleTexts(activity).contains(activity.getString(R.string.error_technical)));
    }

    @Test
    public void anEmptyTimelineShowsTheEmptyCardAndItsRefreshLoadsNewStories() {
        signIn("alice");
        // Every story is dismissed for user 1, so the timeline comes back empty.
        for (Map<String, Object> story : server.store.stories) {
            Store.addAction(server.store.dismissals, 1, (String) story.get("id"));
        }
        MainActivity activity = open(MainActivity.class);
        assertEquals(SwipeableItem.EMPTY, activity.getCurrentItem().type);

        // Un-dismissing s5 leaves the refresh exactly one story to return.
        Store.removeAction(server.store.dismissals, 1, "s5");
        activity.findViewById(R.id.empty_timeline_refresh_button).performClick();
        settle();
        assertEquals("s5", currentBrickId(activity));
    }

    @Test
    public void aCommentNotificationFromAFollowedUserOpensSocialActivityOnItsStoryWithTheCommentsPanel() {
        signIn("alice");
        // Only comments from user 2 are kept, so the sync builds its notification from bob's
        // comment alone.
        server.store.comments.removeIf(comment -> Store.intOf(comment.get("user")) != 2);
        handleIntent(SyncNotificationService.class, new Intent(app, SyncNotificationService.class));
        // The saved intent inside the notification's content PendingIntent is what a tap would
        // start.
        Intent tapped = shadowOf(notifications().getNotification(3).contentIntent).getSavedIntent();
        assertEquals(SocialActivity.class.getName(), tapped.getComponent().getClassName());

        SocialActivity activity = open(SocialActivity.class, tapped);
        assertEquals("s6", currentBrickId(activity));
        // The panel fragment is already attached when the screen opens, before the comments tab is
        // chosen.
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.swipe_panel_container));
        activity.findViewById(R.id.fragment_sliding_up_panel_comments_tab).performClick();
        settle();
        // A comment row shows the author's name followed by the comment text.
        assertTrue(AppHost.visibleTexts(activity).contains("Bob Baker Time really does the work."));
    }

    @Test
    public void aPageTopicOpensItsTopicReaderWithTheFollowToggle() {
        signIn("alice");
        MainActivity main = open(MainActivity.class);
        ((ViewGroup) main.findViewById(R.id.page_topics)).getChildAt(0).performClick();

        TopicActivity activity = open(TopicActivity.class, nextStarted());
        assertEquals("Space", activity.getToolbar().getTitle().toString());
        assertEquals(activity.getString(R.string.action_following), followItemTitle(activity));
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_follow, 0);
        settle();
        // The action unfollows here, because alice follows space at the start.
        assertFalse(Store.listIn(server.store.userWhere("username", "alice"), "topics").contains("space"));
        assertEquals(activity.getString(R.string.action_follow), followItemTitle(activity));
        // The topic reader starts on s1.
        assertEquals("s1", currentBrickId(activity));
    }

    private static String undoMessage(Activity activity) {
        return ((TextView) activity.findViewById(R.id.undo_view).findViewById(R.id.message)).getText().toString();
    }

    private static String followItemTitle(TopicActivity activity) {
        return activity.getToolbar().getMenu().findItem(R.id.action_follow).getTitle().toString();
    }
}
