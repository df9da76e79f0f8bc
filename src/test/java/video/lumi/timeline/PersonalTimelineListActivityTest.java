/*
 * Exercises the personal timeline list: opening a card into the detail pager, liking there,
 * opening the source page and going back, the toolbar menu's targets, retry after a failed
 * timeline load, and a card rebound to another site. The first test checks that leaving detail
 * mode posts a read for the story. The last checks that a rebound holder drops the former site's
 * logo when the new logo request fails.
 */
package video.lumi.timeline;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import apistub.Store;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.SettingsActivity;
import video.lumi.activity.WebPageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PersonalTimelineListActivityTest extends AppHarness {

    @Test
    public void openingAStoryLikingItAndGoingBackPostsTheLikeAndTheReadTime() {
        signIn("alice");
        PersonalTimelineListActivity activity = open(PersonalTimelineListActivity.class);
        assertEquals("A closer look at the rings of Saturn", activity.bricks.get(0).getTitle());

        int position = positionOf(activity.bricks, "Five-minute tomato soup");
        card(activity.recyclerView, position).findViewById(R.id.tv_title).performClick();
        settle();
        assertTrue(activity.isDetailMode());
        assertEquals(position, activity.mViewPager.getCurrentItem());

        activity.findViewById(R.id.like_btn).performClick();
        settle();
        assertNotNull(Store.actionOf(server.store.likes, 1, "s2"));
        activity.getToolbar().getMenu().performIdentifierAction(R.id.open_in, 0);
        Intent page = nextStarted();
        assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
        // The url extra carries the story's source address from the fixture.
        assertEquals("https://kitchen.example/story/s2", page.getStringExtra("url"));

        activity.onBackPressed();
        // The read is checked after going back, once detail mode has ended.
        settle();
        assertFalse(activity.isDetailMode());
        assertNotNull(Store.actionOf(server.store.reads, 1, "s2"));
    }

    @Test
    public void menuOpensTheOtherScreens() {
        signIn("alice");
        PersonalTimelineListActivity activity = open(PersonalTimelineListActivity.class);

        int[] items = {R.id.dashboard_action, R.id.digest_action, R.id.videos_action, R.id.settings_action};
        Class<?>[] screens = {TimelineDashboardActivity.class, TimelineDigestActivity.class, VideoListActivity.class, SettingsActivity.class};
        // items and screens are parallel arrays; each menu item must start the screen at the same
        // index.
        for (int i = 0; i < items.length; i++) {
            activity.getToolbar().getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        // Invite starts a chooser rather than a screen, so only the action is checked.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.invite_action, 0);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
    }

    @Test
    public void aFailedLoadShowsAnErrorWhoseRetryLoadsTheTimeline() {
        signIn("alice");
        server.refuseNext("GET", "/1/timeline", 500);
        PersonalTimelineListActivity activity = open(PersonalTimelineListActivity.class);
        assertEquals(activity.getString(R.string.loadError), ((TextView) activity.findViewById(R.id.text)).getText().toString());

        activity.findViewById(R.id.retry).performClick();
        settle();
        assertEquals("A closer look at the rings of Saturn", activity.bricks.get(0).getTitle());
    }

    @Test
    public void aCardReboundToAStoryOfAnotherSiteDropsTheFormerSiteLogo() {
        signIn("alice");
        PersonalTimelineListActivity activity = open(PersonalTimelineListActivity.class);
        BaseStoryViewHolder holder = (BaseStoryViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(0);
        ImageView logo = holder.itemView.findViewById(R.id.site_logo);
        assertNotNull(logo.getDrawable());

        int other = 1;
        while (activity.bricks.get(other).getSite().equals(activity.bricks.get(0).getSite())) other++;
        // The other site's logo request fails, so any logo still in the view could only be the
        // former site's.
        server.refuseNext("GET", "/1/site/" + activity.bricks.get(other).getSite().getUrl() + "/logo", 500);
        // Rebinding holder 0 to the other story does what a scroll does to a recycled row.
        activity.listAdapter.bindViewHolder(holder, other);
        settle();
        assertNull(logo.getDrawable());
    }
}
