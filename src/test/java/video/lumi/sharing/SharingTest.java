package video.lumi.sharing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

import apistub.Store;
import video.lumi.AppHarness;
import video.lumi.LumiApplication;
import video.lumi.R;
import video.lumi.activity.LaunchActivity;
import video.lumi.activity.ProfileActivity;
import video.lumi.activity.ReaderActivity;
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
        Brick brick = fetchBrick("s1");
        ReaderActivity reader = open(ReaderActivity.class, ReaderActivity.createIntent(app, brick, TimelineType.Personal, 0));

        reader.findViewById(R.id.reader_share).performClick();

        Intent send = sharedIntent();
        assertEquals("“A closer look at the rings of Saturn” \n#Space " + lumiUrl("s1"), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("s1", send.getStringExtra("video.lumi.intent.extra.DISCOVER_HASH"));

        // The usage events go out in a batch half a minute later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertNotNull(Store.actionOf(server.store.shares, 1, "s1"));
    }

    @Test
    public void otherUsersProfileIsSharedWithTheirNameAndLink() {
        signIn("alice");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://lumi.video/u/bob")).setClassName(app, LaunchActivity.class.getName());
        open(LaunchActivity.class, link);
        ProfileActivity profile = open(ProfileActivity.class, nextStarted());

        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.find_people_item, 0);

        Intent send = sharedIntent();
        assertEquals("Bob Baker on Lumi", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Follow Bob Baker on Lumi: https://lumi.video/u/bob", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tweetToTheTwitterAppFitsTheStoryIn140Characters() {
        signIn("alice");
        Brick brick = fetchBrick("s1");
        brick.setTitle("A very long title " + new String(new char[150]).replace('\0', 'x'));
        ActivityInfo twitter = new ActivityInfo();
        twitter.packageName = "com.twitter.android";
        twitter.name = "com.twitter.composer.ComposerActivity";
        Activity activity = open(ReaderActivity.class, ReaderActivity.createIntent(app, brick, TimelineType.Personal, 0));

        ShareApps.shareTo(activity, brick, twitter);

        Intent tweet = nextStarted();
        String text = tweet.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
        assertTrue(text, text.endsWith("… " + lumiUrl("s1")));
        assertEquals(140 - 24 + 1 + lumiUrl("s1").length(), text.length());
    }

    /** The share intent inside the chooser the app opened last. */
    private Intent sharedIntent() {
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

    private Brick fetchBrick(String id) {
        Brick[] brick = new Brick[1];
        LumiApplication.getApplicationInstance().createApi().getBrick(id, b -> brick[0] = b, error -> {
            throw new AssertionError(error);
        });
        settle();
        return brick[0];
    }
}
