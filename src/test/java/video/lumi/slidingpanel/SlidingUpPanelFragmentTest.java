/*
 * Drives the sliding story panel that opens from the comments button of the top card: the likers
 * list, the comments tab, posting a comment and deleting one's own, and a refused post.
 * openPanelOnFirstStory signs in and opens the panel, and postComment types into the input and
 * presses send. lastComment reads the newest s1 comment from the stub store, so server state and
 * the visible rows are checked together.
 */
package video.lumi.slidingpanel;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.swipe.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SlidingUpPanelFragmentTest extends AppHarness {

    @Test
    public void theStoryPanelListsLikersAndCommentsAndTakesAndDeletesAComment() {
        server.forbidCaching = true;  // answers that may not be cached are still shown
        MainActivity main = openPanelOnFirstStory();
        List<String> likes = AppHost.visibleTexts(main);
        assertTrue(likes.contains("Alice Archer"));
        assertTrue(likes.contains("Bob Baker"));

        main.findViewById(R.id.fragment_sliding_up_panel_comments_tab).performClick();
        settle();
        assertTrue(AppHost.visibleTexts(main).contains("Bob Baker Those rings look unreal."));

        postComment(main, "Hello there");
        assertEquals("Hello there", lastComment().get("comment"));
        assertTrue(AppHost.visibleTexts(main).contains("Alice Archer Hello there"));
        // The comments button count goes from 1 to 2 once the new comment is stored.
        assertEquals("2", text(main, R.id.page_comments_button));

        // A long press on one's own comment offers Delete.
        RecyclerView list = main.findViewById(R.id.fragment_sliding_up_panel_list);
        // Child 1 is the new comment; row 0 holds the earlier comment by another user.
        list.getChildAt(1).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getString(R.string.title_comment_delete), menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        // Before the answer comes, the row is bound to the other comment, as a scroll does.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(1)), 0);
        settle();
        // notifyDataSetChanged rebinds every row, so the checks below see rows bound from the
        // adapter's current data.
        list.getAdapter().notifyDataSetChanged();
        settle();

        // The older text being the last one shows the server deleted the new comment.
        assertEquals("Those rings look unreal.", lastComment().get("comment"));
        // The deleted marker shows while the other comment is still listed, so the deletion landed
        // on the right comment even though its row was rebound.
        assertTrue(AppHost.visibleTexts(main).contains(app.getString(R.string.comment_panel_list_item_deleted)));
        assertTrue(AppHost.visibleTexts(main).contains("Bob Baker Those rings look unreal."));
        assertEquals("1", text(main, R.id.page_comments_button));
    }

    @Test
    public void aRefusedCommentKeepsTheTextAndSaysSo() {
        MainActivity main = openPanelOnFirstStory();
        main.findViewById(R.id.fragment_sliding_up_panel_comments_tab).performClick();
        // The refusal is set after the panel and tab have loaded, so only the comment POST fails.
        server.refuseNext("POST", "/1/page/s1/comments", 500);

        postComment(main, "Hello there");

        assertEquals("Those rings look unreal.", lastComment().get("comment"));
        assertEquals(app.getString(R.string.fragment_sliding_up_panel_post_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Hello there", ((TextView) main.findViewById(R.id.fragment_sliding_up_panel_comment_input)).getText().toString());
        // The typed text stays in the input and send stays enabled, so the user can send again
        // without retyping.
        assertTrue(main.findViewById(R.id.fragment_sliding_up_panel_send).isEnabled());
    }

    /** Opens the swipe reader as alice and taps the comments button of the story on top (s1). */
    private MainActivity openPanelOnFirstStory() {
        signIn("alice");
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.page_comments_button).performClick();
        settle();
        return main;
    }

    private void postComment(MainActivity main, String text) {
        ((TextView) main.findViewById(R.id.fragment_sliding_up_panel_comment_input)).setText(text);
        main.findViewById(R.id.fragment_sliding_up_panel_send).performClick();
        settle();
    }

    /** The newest comment on s1 on the server. */
    private Map<String, Object> lastComment() {
        Map<String, Object> last = null;
        // Keeps the last match, so "newest" depends on the store list holding comments in the
        // order they were added; returns null when s1 has none.
        for (Map<String, Object> comment : server.store.comments) if ("s1".equals(comment.get("page"))) last = comment;
        return last;
    }
}
