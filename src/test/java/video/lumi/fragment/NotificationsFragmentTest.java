/*
 * Tests the notifications list in the main screen's right-hand drawer. Each test signs in, opens
 * MainActivity and opens the drawer through the toolbar's inbox item. It then checks the rows and
 * their tap targets, the empty state that points to find-friends, or the error view and its retry.
 * The stub server's seeded actions decide which rows appear.
 */
package video.lumi.fragment;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.FindFriendsActivity;
import video.lumi.activity.ReaderActivity;
import video.lumi.activity.swipe.MainActivity;
import video.lumi.api.data.Brick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The notifications in the swipe reader's right drawer. */
public class NotificationsFragmentTest extends AppHarness {

    @Test
    public void theInboxOpensTheNotificationsAndARowOpensItsStory() {
        signIn("carol");
        server.forbidCaching = true;  // answers that may not be cached are still shown
        MainActivity main = open(MainActivity.class);

        openInbox(main);

        RecyclerView list = main.findViewById(R.id.notifications_fragment).findViewById(R.id.list);
        // Carol liked s4 and s5: Bob skipped s4, and before that Alice liked it.
        assertEquals(2, list.getAdapter().getItemCount());
        // The newest action comes first, so the top row is Bob's skip of s4 rather than Alice's
        // earlier like.
        View first = list.getChildAt(0);
        assertEquals("Bob Baker", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals(app.getString(R.string.action_skipped), ((TextView) first.findViewById(R.id.action)).getText().toString());
        assertEquals("Living on the space station", ((TextView) first.findViewById(R.id.title)).getText().toString());

        first.performClick();
        settle();
        Intent reader = nextStarted();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader receives the story as a Brick extra named brick, identified by the id of the
        // row's story.
        assertEquals("s4", ((Brick) reader.getParcelableExtra("brick")).getId());
    }

    @Test
    public void withoutNotificationsTheDrawerOffersToFindFriends() {
        // A freshly created instant user has no actions to be notified about, so the drawer shows
        // its empty state.
        Map<String, Object> user = server.store.createInstantUser();
        signIn((String) user.get("username"));
        MainActivity main = open(MainActivity.class);

        openInbox(main);

        View drawer = main.findViewById(R.id.notifications_drawer);
        assertTrue(AppHost.visibleTexts(main).contains(app.getString(R.string.notifications_fragment_empty_title)));
        drawer.findViewById(R.id.find_friends_button).performClick();
        assertEquals(FindFriendsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndRetryLoadsTheList() {
        signIn("carol");
        // Only the first notifications request is refused with 503; the retry reaches the server
        // normally and gets carol's two rows.
        server.refuseNext("GET", "/1/user/me/notifications", 503);
        MainActivity main = open(MainActivity.class);

        openInbox(main);

        View drawer = main.findViewById(R.id.notifications_drawer);
        assertTrue(drawer.findViewById(R.id.error_view).isShown());
        drawer.findViewById(R.id.retry).performClick();
        settle();
        assertEquals(2, ((RecyclerView) drawer.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    /** Taps the inbox item of the toolbar. */
    private void openInbox(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_inbox, 0);
        // The drawer slides open over several frames; the helper keeps drawing until the
        // right-hand drawer reports open, and fails the test if it never does.
        assertTrue(drawUntilDrawerOpen(main, (DrawerLayout) main.findViewById(R.id.drawer_layout), Gravity.RIGHT));
        // Settling afterwards lets the list's load, started when the drawer opened, finish before
        // the rows are read.
        settle();
    }
}
