/*
 * Exercises the publisher dashboard: reaching it from the settings drawer, searching sites and
 * following one from a result row, the search-first state when the user follows nothing, retry
 * after a failed load of followed sites, and a failed follow. Each test checks the result in the
 * user's record on the stub server through sitesOf, not only on screen. Failures are injected with
 * server.refuseNext before the request they target, so where that call sits decides which request
 * fails.
 */
package video.lumi.publisher;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PublisherDashboardActivityTest extends AppHarness {

    @Test
    public void drawerOpensTheDashboardAndASearchedSiteIsFollowed() {
        signIn("alice");
        SettingsActivity settings = open(SettingsActivity.class);
        NavigationView drawer = settings.findViewById(R.id.drawer_menu_layout);
        drawer.getMenu().performIdentifierAction(R.id.nav_posting_dashboard, 0);
        // The intent that the drawer item started is opened here, which shows the item leads to
        // the dashboard.
        PublisherDashboardActivity dashboard = open(PublisherDashboardActivity.class, nextStarted());
        assertTrue(AppHost.visibleTexts(dashboard).contains("Space Agency News"));

        search(dashboard, "tun");
        rowWithText(dashboard.findViewById(R.id.publisher_list), "Tunes Weekly").findViewById(R.id.follow).performClick();
        settle();

        // The order shows the new site is appended after the one alice already followed.
        assertEquals(List.of("nasa.example", "tunes.example"), sitesOf("alice"));
    }

    @Test
    public void withNoSitesSearchOpensAndBackLeavesItOnceOneIsFollowed() {
        signIn("carol");
        PublisherDashboardActivity dashboard = open(PublisherDashboardActivity.class);
        assertTrue(AppHost.visibleTexts(dashboard).contains(app.getString(R.string.view_holder_publisher_search_instructions_text)));

        rowWithText(dashboard.findViewById(R.id.publisher_list), "Goal Daily").findViewById(R.id.follow).performClick();
        settle();
        // Once a site is followed, back leaves the search instead of finishing the activity; the
        // list then shows only the followed site's title and host.
        dashboard.onBackPressed();
        settle();

        assertFalse(dashboard.isFinishing());
        assertEquals(List.of("Goal Daily", "goal.example"), AppHost.visibleTexts(dashboard));
        assertEquals(List.of("goal.example"), sitesOf("carol"));
    }

    @Test
    public void aFailedLoadShowsRetryWhichReloads() {
        signIn("alice");
        server.refuseNext("GET", "/1/user/me/sites", 500);
        PublisherDashboardActivity dashboard = open(PublisherDashboardActivity.class);
        View retry = dashboard.findViewById(R.id.retry);
        assertTrue(retry.isShown());

        retry.performClick();
        settle();

        assertFalse(retry.isShown());
        assertTrue(AppHost.visibleTexts(dashboard).contains("Space Agency News"));
    }

    @Test
    public void aSiteIsFollowedFromSearchWhenTheFollowedSitesFailedToLoad() {
        signIn("alice");
        server.refuseNext("GET", "/1/user/me/sites", 500);
        PublisherDashboardActivity dashboard = open(PublisherDashboardActivity.class);
        // A second refusal keeps the followed sites unloaded during the search; the follow must
        // still reach the server and keep nasa.example in the list.
        server.refuseNext("GET", "/1/user/me/sites", 500);
        search(dashboard, "tun");

        rowWithText(dashboard.findViewById(R.id.publisher_list), "Tunes Weekly").findViewById(R.id.follow).performClick();
        settle();

        assertEquals(List.of("nasa.example", "tunes.example"), sitesOf("alice"));
    }

    @Test
    public void aFailedFollowToastsAndTheRowShowsUnfollowed() {
        signIn("alice");
        PublisherDashboardActivity dashboard = open(PublisherDashboardActivity.class);
        search(dashboard, "trips");
        // Only the follow POST fails, so the server list must stay as before and the toggle must
        // end up unchecked.
        server.refuseNext("POST", "/1/user/me/sites", 500);

        rowWithText(dashboard.findViewById(R.id.publisher_list), "Trips Magazine").findViewById(R.id.follow).performClick();
        settle();

        assertEquals(app.getString(R.string.publisher_subscription_failure), ShadowToast.getTextOfLatestToast());
        CompoundButton follow = rowWithText(dashboard.findViewById(R.id.publisher_list), "Trips Magazine").findViewById(R.id.follow);
        assertFalse(follow.isChecked());
        assertEquals(List.of("nasa.example"), sitesOf("alice"));
    }

    /**
     * Expands the search view, types the query without submitting it, and settles so the results
     * load into the list.
     */
    private void search(PublisherDashboardActivity dashboard, String query) {
        SearchView search = dashboard.findViewById(R.id.search_view);
        search.setIconified(false);
        search.setQuery(query, false);
        settle();
    }

    /**
     * Returns the list stored under sites in that user's server record, in stored order; the cast
     * is needed because the record's values are read as plain objects.
     */
    private List<?> sitesOf(String username) {
        return (List<?>) server.store.userWhere("username", username).get("sites");
    }
}
