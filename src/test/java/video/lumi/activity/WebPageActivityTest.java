/*
 * Reaches the web page screen by opening story s2 in the reader and tapping its title. It checks
 * that the WebView loaded the story URL and that the toolbar's share and open-in-browser items
 * send that URL out. Back steps through the WebView history while it can go back, then finishes
 * the screen.
 */
package video.lumi.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.junit.Test;

import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPageActivityTest extends AppHarness {

    /**
     * This is the URL the stub store holds for story s2, which the reader passes on when the title
     * is tapped.
     */
    private static final String STORY_URL = "https://kitchen.example/story/s2";

    @Test
    public void aStoryTitleOpensItsPageWhichCanBeSharedOrOpenedInTheBrowser() {
        WebPageActivity page = openFromReader();

        assertEquals(STORY_URL, shadowOf(webView(page)).getLastLoadedUrl());

        Toolbar toolbar = page.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.detail_share, 0);
        // The share item starts a chooser, so the shared text sits in the intent wrapped under
        // EXTRA_INTENT.
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(STORY_URL));

        toolbar.getMenu().performIdentifierAction(R.id.detail_open_in_browser, 0);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(STORY_URL, browser.getDataString());
    }

    @Test
    public void backStepsThroughThePageHistoryBeforeLeaving() {
        WebPageActivity page = openFromReader();
        // The WebView shadow keeps no real history, so setting canGoBack decides which branch
        // onBackPressed takes.
        shadowOf(webView(page)).setCanGoBack(true);

        page.onBackPressed();
        assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
        assertFalse(page.isFinishing());

        shadowOf(webView(page)).setCanGoBack(false);
        page.onBackPressed();
        // Once the WebView cannot go back, back leaves the screen instead.
        assertTrue(page.isFinishing());
    }

    /** Opens a story in the reader and taps its title, as the reader starts the web page. */
    private WebPageActivity openFromReader() {
        signIn("alice");
        ReaderActivity.startFromDiscover(caller(),
                (String) server.store.storyById("s2").get("shortId"));
        ReaderActivity reader = open(ReaderActivity.class, nextStarted());
        reader.findViewById(R.id.page_title).performClick();
        return open(WebPageActivity.class, nextStarted());
    }

    private static WebView webView(WebPageActivity page) {
        // The WebView is the root view of the fragment tagged REC_FRAGMENT.
        return (WebView) page.getFragmentManager().findFragmentByTag("REC_FRAGMENT").getView();
    }
}
