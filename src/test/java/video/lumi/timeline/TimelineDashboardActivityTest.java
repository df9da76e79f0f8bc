/*
 * Covers the timeline dashboard grid: followed and suggested interests with their toggles,
 * following from search, the profile statistics at the end of the grid, and the Twitter row when
 * the Twitter app is installed. Follows are checked in the user record that signIn returns.
 * packageInfo builds a package entry with a name and application info, so the installed-package
 * check finds the Twitter app.
 */
package video.lumi.timeline;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import apistub.Store;
import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimelineDashboardActivityTest extends AppHarness {

    @Test
    public void dashboardShowsFollowedAndSuggestedInterestsAndSearchFollows() {
        Map<String, Object> bob = signIn("bob");
        TimelineDashboardActivity activity = open(TimelineDashboardActivity.class);

        // A checked toggle marks an interest bob already follows.
        assertTrue(((ToggleButton) rowWithText(activity, "Music").findViewById(R.id.toggle)).isChecked());
        // Suggested from a story bob liked
        ToggleButton suggested = rowWithText(activity, "Space Agency News").findViewById(R.id.toggle);
        assertFalse(suggested.isChecked());
        suggested.performClick();
        settle();
        assertTrue(Store.listIn(bob, "sites").contains("nasa.example"));

        SearchView search = activity.findViewById(R.id.search_view);
        search.setIconified(false);
        search.setQuery("tunes", false);
        settle();
        // In search results, a tap on the row itself follows the site; there is no toggle.
        rowWithText(activity, "Tunes Weekly").performClick();
        settle();
        assertTrue(Store.listIn(bob, "sites").contains("tunes.example"));
    }

    @Test
    public void profileStatsShowTheTimeSpentReading() {
        signIn("alice");
        TimelineDashboardActivity activity = open(TimelineDashboardActivity.class);
        RecyclerView grid = activity.findViewById(R.id.topic_list);
        // The statistics sit at the end of the grid, so the grid is scrolled to the last item and
        // given time to lay out before the texts are read.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        AppHost.settle(100);

        List<String> texts = AppHost.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains("March 2015"));
        // The texts are passed as the message, so a failure shows what was on screen.
        assertTrue(texts.toString(), texts.contains("1 min 35 s"));
    }

    @Test
    public void twitterRowConnectsTheAccountWhenTheAppIsInstalled() {
        signIn("alice");
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.twitter.android"));
        TimelineDashboardActivity activity = open(TimelineDashboardActivity.class);
        RecyclerView grid = activity.findViewById(R.id.topic_list);
        // With the app installed, the Twitter question sits at position 2; the title check
        // confirms it is that row.
        View twitterRow = grid.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(activity.getString(R.string.twitter_login_question), ((TextView) twitterRow.findViewById(R.id.text_view_title)).getText().toString());

        twitterRow.findViewById(R.id.toggle).performClick();
        settle();

        assertTrue(server.store.userWhere("username", "alice").containsKey("twitter"));
        assertTrue(((ToggleButton) twitterRow.findViewById(R.id.toggle)).isChecked());
    }

    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }
}
