/*
 * Starts the digest through its start helper and follows the read flow: open the first story, like
 * it and go back, which must post both a like and a read for s2.
 */
package video.lumi.timeline;

import org.junit.Test;

import apistub.Store;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class TimelineDigestActivityTest extends AppHarness {

    @Test
    public void theDigestOpensAStoryToLikeAndSendsItsReadTime() {
        signIn("alice");
        // start is checked through the intent it starts, which is then opened as the activity.
        TimelineDigestActivity.start(caller());
        TimelineDigestActivity activity = open(TimelineDigestActivity.class, nextStarted());
        assertEquals("Five-minute tomato soup", activity.bricks[0].getTitle());

        ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_title).performClick();
        settle();
        assertTrue(activity.isReading());
        activity.findViewById(R.id.button_like).performClick();
        settle();
        assertNotNull(Store.actionOf(server.store.likes, 1, "s2"));

        // Going back leaves reading mode, and the read is checked on the server after that.
        activity.onBackPressed();
        settle();
        assertFalse(activity.isReading());
        assertNotNull(Store.actionOf(server.store.reads, 1, "s2"));
    }
}
