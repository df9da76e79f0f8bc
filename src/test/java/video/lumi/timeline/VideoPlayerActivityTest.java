/*
 * Taps the title of the soup story in alice's carousel and checks that the intent started carries
 * its video id. It then opens the player with that intent and expects one visible text holding the
 * id and "ended" on two lines.
 */
package video.lumi.timeline;

import android.content.Intent;

import org.junit.Test;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VideoPlayerActivityTest extends AppHarness {

    @Test
    public void tappingAVideoCardOpensThePlayerWhichPlaysThatVideo() {
        signIn("alice");
        VideoTimelineCarouselActivity carousel = open(VideoTimelineCarouselActivity.class);

        rowWithText(carousel, "Five-minute tomato soup").findViewById(R.id.title).performClick();
        Intent started = nextStarted();
        assertEquals("vidSoup0002", started.getStringExtra("video_id"));
        VideoPlayerActivity player = open(VideoPlayerActivity.class, started);
        // The message argument prints every visible text of the player if the check fails.
        assertTrue(AppHost.visibleTexts(player).toString(), AppHost.visibleTexts(player).contains("vidSoup0002\nended"));
    }
}
