/*
 * Opens the topic picker as alice, the way the connect card does, and checks it against the stub
 * store's topics. The six topics show sorted by name, with checked toggles for the ones alice
 * follows. A tap on a row or a toggle follows or unfollows on the server, and a refused POST flips
 * the toggle back and shows the load-error toast. Search works even after a failed first load and
 * shows a single no-results row. The error view's retry loads the list, and Done ends the screen
 * with RESULT_OK and the backFromTopicAdd extra.
 */
package video.lumi.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen qualifier lets all six rows be laid out as attached children, because topicNames
 * and rowWithText read only the RecyclerView's current child views.
 */
@Config(qualifiers = "h1000dp")
public class TopicAddActivityTest extends AppHarness {

    @Test
    public void aTappedTopicIsFollowedAndDoneReturnsToTheCard() {
        server.forbidCaching = true;  // answers that may not be cached are still shown
        TopicAddActivity screen = openFromCard();
        // Alice starts out following science and space, so Science is checked and Music is not.
        assertEquals(Arrays.asList("Cooking", "Football", "Music", "Science", "Space", "Travel"), topicNames(screen));
        assertTrue(toggle(rowWithText(screen, "Science")).isChecked());
        assertFalse(toggle(rowWithText(screen, "Music")).isChecked());

        rowWithText(screen, "Music").performClick();
        settle();

        // The new follow is added after the existing ones, stored under its lowercase key.
        assertEquals(Arrays.asList("science", "space", "music"), aliceTopics());
        assertTrue(toggle(rowWithText(screen, "Music")).isChecked());
        View done = screen.findViewById(R.id.interstitial);
        assertTrue(done.isShown());
        done.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("backFromTopicAdd", false));
    }

    @Test
    public void theToggleUnfollowsAFollowedTopic() {
        TopicAddActivity screen = openFromCard();

        toggle(rowWithText(screen, "Science")).performClick();
        settle();

        // Unfollowing science leaves only space in the store.
        assertEquals(Arrays.asList("space"), aliceTopics());
        assertFalse(toggle(rowWithText(screen, "Science")).isChecked());
    }

    @Test
    public void aRefusedFollowPutsTheToggleBack() {
        TopicAddActivity screen = openFromCard();
        // The refusal applies to the next matching request only, so the initial load has already
        // succeeded and only the follow POST fails.
        server.refuseNext("POST", "/1/user/me/topics", 500);

        rowWithText(screen, "Music").performClick();
        settle();

        assertFalse(toggle(rowWithText(screen, "Music")).isChecked());
        assertEquals(app.getString(R.string.onloaderror), ShadowToast.getTextOfLatestToast());
        // The store still holds the original two topics, and the toggle was rolled back to match
        // the server.
        assertEquals(Arrays.asList("science", "space"), aliceTopics());
    }

    @Test
    public void searchShowsTheMatchingTopicsOrSaysThereAreNone() {
        // The first topics GET fails, so the screen opens in its error state before the search
        // runs.
        server.refuseNext("GET", "/1/user/me/topics", 500);
        TopicAddActivity screen = openFromCard();
        SearchView search = screen.findViewById(R.id.searchBar);

        // Searching also works after the first load failed.
        search.setQuery("foot", false);
        settle();
        assertEquals(Arrays.asList("Football"), topicNames(screen));
        // A successful search also hides the offline error view that the failed load left showing.
        assertFalse(screen.findViewById(R.id.onlineonly).isShown());

        search.setQuery("zzzz", false);
        settle();
        // With no match, the list holds one plain text row built from the noresults string with
        // the query filled in.
        assertEquals(app.getString(R.string.noresults, "zzzz"), ((TextView) list(screen).getChildAt(0)).getText().toString());
    }

    @Test
    public void aFailedLoadShowsTheErrorViewAndRetryLoadsTheTopics() {
        signIn("alice");
        server.refuseNext("GET", "/1/user/me/topics", 500);
        TopicAddActivity screen = launch();

        assertTrue(screen.findViewById(R.id.onlineonly).isShown());
        screen.findViewById(R.id.retrybtn).performClick();
        settle();

        assertFalse(screen.findViewById(R.id.onlineonly).isShown());
        assertEquals(6, topicNames(screen).size());
    }

    /** The connect card's topic button starts this screen as alice. */
    private TopicAddActivity openFromCard() {
        signIn("alice");
        return launch();
    }

    private TopicAddActivity launch() {
        // The screen is started from the harness's caller, and the started intent is captured and
        // opened, so the real launch extras are used.
        TopicAddActivity.launchForInterstitial(caller());
        return open(TopicAddActivity.class, nextStarted());
    }

    private List<Object> aliceTopics() {
        // The list is copied, so the comparison works on a snapshot rather than the list object
        // the store keeps changing.
        return new ArrayList<>((List<?>) server.store.userWhere("username", "alice").get("topics"));
    }

    private static RecyclerView list(TopicAddActivity screen) {
        return screen.findViewById(R.id.list);
    }

    private static List<String> topicNames(TopicAddActivity screen) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a name view, such as the no-results row, are skipped, so only topic
            // names are collected.
            TextView name = list.getChildAt(i).findViewById(R.id.row_topics_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static ToggleButton toggle(View row) {
        return row.findViewById(R.id.toggle);
    }
}
