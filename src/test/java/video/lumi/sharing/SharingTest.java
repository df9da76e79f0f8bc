/*
 * Checks what the app puts into share intents: the reader's share button, a profile opened from a
 * user link, and the Twitter entry in the story panel's share tab. sharedIntent unwraps the
 * chooser that sharing starts and returns the ACTION_SEND intent inside it. lumiUrl builds the
 * short story link from the stub store's shortId, so the expected values follow the fixture data.
 * The reader test also advances the main looper so the batched usage events reach the server.
 */
package video.lumi.sharing;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

import apistub.Store;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.LaunchActivity;
import video.lumi.activity.ProfileActivity;
import video.lumi.activity.ReaderActivity;
import video.lumi.activity.swipe.MainActivity;
import video.lumi.api.TimelineType;
import video.lumi.api.data.Brick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharingTest extends AppHarness {

    @Test
    public void readerShareOffersTheStoryTextAndCountsTheShare() {
        signIn("alice");
        // The double space checks how the hashtag is built: "Outer  space" becomes #OuterSpace,
        // with spaces dropped and each word capitalised.
        server.store.topicBySlug("space").put("name", "Outer  space");
        Brick brick = fetchBrick("s1");
        ReaderActivity reader = open(ReaderActivity.class, ReaderActivity.createIntent(app, brick, TimelineType.Personal, 0));

        reader.findViewById(R.id.reader_share).performClick();

        Intent send = sharedIntent();
        assertEquals("“A closer look at the rings of Saturn” \n#OuterSpace " + lumiUrl("s1"), send.getStringExtra(Intent.EXTRA_TEXT));
        // The story's id also travels in its own extra, next to the text.
        assertEquals("s1", send.getStringExtra("video.lumi.intent.extra.DISCOVER_HASH"));

        // The usage events go out in a batch half a minute later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // settle then lets the sent batch be answered before the store is read.
        settle();
        assertNotNull(Store.actionOf(server.store.shares, 1, "s1"));
    }

    @Test
    public void otherUsersProfileIsSharedWithTheirNameAndLink() {
        signIn("alice");
        // The view link is sent explicitly to LaunchActivity, so the link routing decides which
        // profile screen starts next.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://lumi.video/u/bob")).setClassName(app, LaunchActivity.class.getName());
        open(LaunchActivity.class, link);
        ProfileActivity profile = open(ProfileActivity.class, nextStarted());

        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.find_people_item, 0);

        Intent send = sharedIntent();
        assertEquals("Bob Baker on Lumi", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Follow Bob Baker on Lumi: https://lumi.video/u/bob", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theTwitterAppInTheSharePanelGetsATweetThatFitsTheStoryIn140Characters() throws Exception {
        signIn("alice");
        // A title of over 150 characters cannot fit in a tweet, so the text has to be shortened.
        server.store.storyById("s1").put("title", "A very long title " + "x".repeat(150));
        ActivityInfo twitter = shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity"));
        // The added activity must be exported, labelled and matched to a plain-text SEND filter,
        // or the share tab would not list it under that label.
        twitter.exported = true;
        twitter.nonLocalizedLabel = "Twitter";
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(twitter.packageName, twitter.name), send);
        // The share tab of the story panel that the comments button of the top card (s1) opens
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.page_comments_button).performClick();
        settle();
        main.findViewById(R.id.fragment_sliding_up_panel_share_tab).performClick();
        settle();

        rowWithText(main, "Twitter").performClick();

        Intent tweet = nextStarted();
        String text = tweet.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
        // The shortened text ends with an ellipsis, a space and the whole link, so only the story
        // part is cut.
        assertTrue(text, text.endsWith("… " + lumiUrl("s1")));
        // The expected length is 140 - 24 + 1 = 117 characters plus the full link; for example, a
        // 30-character link gives 147.
        assertEquals(140 - 24 + 1 + lumiUrl("s1").length(), text.length());
    }

    /** The share intent inside the chooser the app opened last. */
    private Intent sharedIntent() {
        // The chooser must be the next started intent; if anything else was started first, the
        // action check fails.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private String lumiUrl(String storyId) {
        Map<String, Object> story = server.store.storyById(storyId);
        return "https://lumi.video/p/" + story.get("shortId");
    }
}
