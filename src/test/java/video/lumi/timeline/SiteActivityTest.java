/*
 * Opens a site's timeline from its dashboard row and checks the title, the stories, and that the
 * follow menu item unfollows and then offers to follow again. The user record that signIn returned
 * is read after the tap to see the change on the server.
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

public class SiteActivityTest extends AppHarness {

    @Test
    public void siteTimelineShowsItsStoriesAndTheMenuTogglesTheFollow() {
        Map<String, Object> alice = signIn("alice");
        TimelineDashboardActivity dashboard = open(TimelineDashboardActivity.class);
        rowWithText(dashboard, "Space Agency News").performClick();
        SiteActivity activity = open(SiteActivity.class, nextStarted());

        assertEquals("Space Agency News", activity.getToolbar().getTitle().toString());
        assertTrue(AppHost.visibleTexts(activity).contains("A closer look at the rings of Saturn"));
        MenuItem follow = activity.getToolbar().getMenu().findItem(R.id.menu_action_follow_site);
        // alice already follows the site, so the item first reads as unfollow.
        assertEquals(activity.getString(R.string.action_unfollow_site), follow.getTitle().toString());

        activity.getToolbar().getMenu().performIdentifierAction(R.id.menu_action_follow_site, 0);
        settle();
        // The change is read from the server record, not from the screen.
        assertFalse(Store.listIn(alice, "sites").contains("nasa.example"));
        assertEquals(activity.getString(R.string.action_follow_site), follow.getTitle().toString());
    }
}
