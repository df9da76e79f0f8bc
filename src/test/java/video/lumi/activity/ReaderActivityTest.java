/*
 * Opens stories in ReaderActivity the way a story link reaches it, through LaunchActivity, and
 * checks what the reader shows and sends back. This covers a like, a dismissal from the toolbar
 * menu, a refused like reported with a toast, and the read time posted once the reader is
 * destroyed and the usage batch goes out. The reader is kept behind its ActivityController so a
 * test can walk it through pause, stop and destroy.
 */
package video.lumi.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import apistub.Store;
import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderActivityTest extends AppHarness {

    @Test
    public void aLinkedStoryIsShownLikedAndItsReadTimeReported() {
        signIn("alice");
        ActivityController<ReaderActivity> controller = openLinkedStory("s2");
        ReaderActivity reader = controller.get();

        // The story with its site (name and logo) and reactions (bob's like, two comments).
        assertTrue(AppHost.visibleTexts(reader).containsAll(Arrays.asList("Five-minute tomato soup", "The Kitchen", "1 like")));
        assertTrue(reader.findViewById(R.id.page_site_logo_frame).isShown());
        assertEquals("2", ((TextView) reader.findViewById(R.id.page_comments_button)).getText().toString());
        assertTrue(reader.findViewById(R.id.reader_bottom_bar).isShown());

        reader.findViewById(R.id.reader_like).performClick();
        settle();
        // Alice is user 1, so the like appears in the store's likes under her id and the story.
        assertNotNull(Store.actionOf(server.store.likes, 1, "s2"));

        // Leaving the story reports the time it was read once the usage batch goes out.
        controller.pause().stop().destroy();
        // Idling the main looper for thirty seconds runs delayed work posted after destroy, and
        // the reported duration only has to be positive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        Map<String, Object> read = Store.actionOf(server.store.reads, 1, "s2");
        assertTrue(((Number) read.get("duration")).longValue() > 0);
    }

    @Test
    public void dismissingFromTheMenuRecordsTheDismissal() {
        signIn("alice");
        ReaderActivity reader = openLinkedStory("s2").get();
        Toolbar toolbar = reader.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.dismiss_page, 0);
        settle();

        assertNotNull(Store.actionOf(server.store.dismissals, 1, "s2"));
        // Once the story is dismissed, its dismiss item is hidden from the menu.
        assertFalse(toolbar.getMenu().findItem(R.id.dismiss_page).isVisible());
    }

    @Test
    public void aRefusedLikeIsReported() {
        signIn("alice");
        ReaderActivity reader = openLinkedStory("s2").get();
        // The like is refused only after the reader has loaded, so the story itself still shows.
        server.refuseNext("POST", "/1/page/s2", 500);

        reader.findViewById(R.id.reader_like).performClick();
        settle();

        assertNull(Store.actionOf(server.store.likes, 1, "s2"));
        assertEquals(app.getString(R.string.reader_like_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Follows a story link the way the launcher routes it, and opens the reader it starts. */
    private ActivityController<ReaderActivity> openLinkedStory(String storyId) {
        // Links carry the story's short id, looked up from the store, not its id.
        String shortId = (String) server.store.storyById(storyId).get("shortId");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lumi://story/" + shortId));
        link.setClassName(app, LaunchActivity.class.getName());
        open(LaunchActivity.class, link);
        // setup() runs the reader through create, start and resume; returning the controller lets
        // a test drive the later lifecycle steps.
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, nextStarted()).setup();
        settle();
        return controller;
    }
}
