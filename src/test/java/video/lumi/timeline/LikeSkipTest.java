/*
 * Checks likes, unlikes, swipe dismissals and undo on personal timeline cards, against both the
 * stub server's action lists and the local LikeSkip state. Server state is read right after
 * settle. LikeSkip is polled through await, because the local databases write on their own
 * threads. A refused like must leave both the server and the local state unchanged.
 */
package video.lumi.timeline;

import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import org.junit.Test;

import java.util.function.BooleanSupplier;

import apistub.Store;
import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.api.data.Brick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LikeSkipTest extends AppHarness {

    @Test
    public void cardLikeUnlikeSkipAndUndoReachTheServerAndTheLocalStores() {
        signIn("alice");
        PersonalTimelineListActivity activity = open(PersonalTimelineListActivity.class);
        int position = positionOf(activity.bricks, "Five-minute tomato soup");
        Brick soup = activity.bricks.get(position);
        View card = card(activity.recyclerView, position);

        card.findViewById(R.id.ib_like).performClick();
        settle();
        assertNotNull(Store.actionOf(server.store.likes, 1, "s2"));
        await(() -> LikeSkip.isLiked(soup));

        card.findViewById(R.id.ib_like).performClick();
        settle();
        assertNull(Store.actionOf(server.store.likes, 1, "s2"));
        await(() -> !LikeSkip.isLiked(soup));

        // A swipe of the card, as ItemTouchHelper reports it
        activity.new SwipeCallback().onSwiped(activity.recyclerView.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        settle();
        assertNotNull(Store.actionOf(server.store.dismissals, 1, "s2"));
        await(() -> LikeSkip.isDismissed(soup));
        // A dismissed card leaves the bricks list, so indexOf returns -1.
        assertEquals(-1, activity.bricks.indexOf(soup));

        activity.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        settle();
        // Undo from the snackbar puts the story back at its former position, not at the end.
        assertEquals(position, activity.bricks.indexOf(soup));
        await(() -> !LikeSkip.isDismissed(soup));
    }

    @Test
    public void aRefusedLikeIsTakenBackLocally() {
        signIn("alice");
        server.refuseNext("POST", "/1/page/s2", 500);
        PersonalTimelineListActivity activity = open(PersonalTimelineListActivity.class);
        int position = positionOf(activity.bricks, "Five-minute tomato soup");
        Brick soup = activity.bricks.get(position);

        card(activity.recyclerView, position).findViewById(R.id.ib_like).performClick();
        settle();

        assertNull(Store.actionOf(server.store.likes, 1, "s2"));
        // The local like is also taken back once the server refuses it.
        await(() -> !LikeSkip.isLiked(soup));
    }

    /** Waits for the local databases, which write on their own threads. */
    static void await(BooleanSupplier condition) {
        // Polls every 50 ms for up to 3000 ms, then asserts once more, so a timeout fails with the
        // condition still false.
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) AppHost.settle(50);
        assertTrue(condition.getAsBoolean());
    }
}
