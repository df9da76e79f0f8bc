package video.lumi.activity.swipe;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import apistub.Store;
import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.SyncNotificationService;
import video.lumi.api.data.Brick;
import video.lumi.slidingpanel.SlidingUpPanelFragment;
import video.lumi.swipe.StackView;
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
        assertNotNull(Store.actionOf(server.store.dismissals, 1, "s1"));
        assertEquals("s2", currentBrickId(activity));
        assertEquals("Skipped", undoMessage(activity));

        activity.findViewById(R.id.undo_view).findViewById(R.id.action).performClick();
        settle();
        assertEquals("s1", currentBrickId(activity));

        swipe(activity, true);
        assertNotNull(Store.actionOf(server.store.likes, 1, "s1"));
        assertNull(Store.actionOf(server.store.dismissals, 1, "s1"));
        assertEquals("s2", currentBrickId(activity));
        assertEquals("Liked", undoMessage(activity));
    }

    @Test
    public void aServerErrorShowsTheErrorCardAndRetryLoadsTheStories() {
        signIn("alice");
        server.refuseNext("GET", "/1/timeline", 500);
        MainActivity activity = open(MainActivity.class);
        assertTrue(AppHost.visibleTexts(activity).contains(activity.getString(R.string.error_technical)));
        assertNull(activity.getCurrentItem());

        activity.findViewById(R.id.retry_button).performClick();
        settle();
        assertEquals("s1", currentBrickId(activity));
        assertFalse(AppHost.visibleTexts(activity).contains(activity.getString(R.string.error_technical)));
    }

    @Test
    public void anEmptyTimelineShowsTheEmptyCardAndItsRefreshLoadsNewStories() {
        signIn("alice");
        for (Map<String, Object> story : server.store.stories) {
            Store.addAction(server.store.dismissals, 1, (String) story.get("id"));
        }
        MainActivity activity = open(MainActivity.class);
        assertEquals(SwipeableItem.EMPTY, activity.getCurrentItem().type);

        Store.removeAction(server.store.dismissals, 1, "s5");
        activity.findViewById(R.id.empty_timeline_refresh_button).performClick();
        settle();
        assertEquals("s5", currentBrickId(activity));
    }

    @Test
    public void aCommentNotificationOpensMainActivityOnItsStoryWithTheCommentsPanel() {
        signIn("alice");
        Intent tapped = syncCommentNotification();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

        MainActivity activity = open(MainActivity.class, tapped);
        assertCommentsPanelOnS6(activity);
    }

    @Test
    public void aCommentNotificationFromAFollowedUserOpensSocialActivityOnItsStoryWithTheCommentsPanel() {
        signIn("alice");
        server.store.comments.removeIf(comment -> Store.intOf(comment.get("user")) != 2);
        Intent tapped = syncCommentNotification();
        assertEquals(SocialActivity.class.getName(), tapped.getComponent().getClassName());

        SocialActivity activity = open(SocialActivity.class, tapped);
        assertCommentsPanelOnS6(activity);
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
        assertFalse(Store.listIn(server.store.userWhere("username", "alice"), "topics").contains("space"));
        assertEquals(activity.getString(R.string.action_follow), followItemTitle(activity));

        assertEquals("s1", currentBrickId(activity));
        swipe(activity, false);
        assertNotNull(Store.actionOf(server.store.dismissals, 1, "s1"));
        assertEquals("s4", currentBrickId(activity));
    }

    private Intent syncCommentNotification() {
        handleIntent(SyncNotificationService.class, new Intent(app, SyncNotificationService.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(manager).getNotification(3).contentIntent).getSavedIntent();
    }

    private void assertCommentsPanelOnS6(SwipeContainerActivity activity) {
        assertEquals("s6", currentBrickId(activity));
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.swipe_panel_container));
        activity.findViewById(R.id.fragment_sliding_up_panel_comments_tab).performClick();
        settle();
        assertTrue(AppHost.visibleTexts(activity).contains("Bob Baker Time really does the work."));
    }

    private static String undoMessage(Activity activity) {
        return ((TextView) activity.findViewById(R.id.undo_view).findViewById(R.id.message)).getText().toString();
    }

    private static String followItemTitle(TopicActivity activity) {
        return activity.getToolbar().getMenu().findItem(R.id.action_follow).getTitle().toString();
    }

    static String currentBrickId(SwipeContainerActivity activity) {
        Brick brick = SwipeableItem.getBrick(activity.getCurrentItem());
        return brick != null ? brick.getId() : null;
    }

    /** Drags the current card most of the way across the stack, as a finger does. */
    static void swipe(Activity activity, boolean right) {
        StackView stack = activity.findViewById(R.id.stack_view);
        float x = stack.getWidth() / 2f;
        float y = stack.getHeight() / 2f;
        float dx = (right ? 0.45f : -0.45f) * stack.getWidth();
        long down = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            stack.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, MotionEvent.ACTION_MOVE, x + dx * step / 5, y, 0));
        }
        stack.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        AppHost.settle();
    }
}
