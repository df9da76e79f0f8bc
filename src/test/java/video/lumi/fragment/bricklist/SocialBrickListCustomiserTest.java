/*
 * Checks that the social swipe reader shows bob what the people he follows liked, opening on s1
 * and moving past the story he skipped.
 */
package video.lumi.fragment.bricklist;

import org.junit.Test;

import video.lumi.AppHarness;
import video.lumi.activity.swipe.SocialActivity;
import video.lumi.api.TimelineType;

import static org.junit.Assert.assertEquals;

public class SocialBrickListCustomiserTest extends AppHarness {

    @Test
    public void theSocialReaderOffersWhatFollowedPeopleLiked() {
        // bob follows alice and carol: alice liked s1 and s4, carol s4 and s5; bob skipped s4.
        signIn("bob");
        SocialActivity social = open(SocialActivity.class);
        assertEquals(TimelineType.Social, social.getCurrentItem().timelineType);
        assertEquals("s1", currentBrickId(social));

        // Swiping on goes straight to s5: s4, which bob skipped, is not offered next.
        swipe(social, false);

        assertEquals("s5", currentBrickId(social));
    }
}
