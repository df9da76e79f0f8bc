/*
 * Tests VideoTimelineCarouselActivity for alice. Its pager holds a digest page at position 0
 * followed by one page per followed interest, the promo can be dismissed, and the first page's
 * toolbar navigation button opens the onboarding. The interest picker's rows for followed
 * interests open the carousel at that interest's page. A digest that fails to load shows an error
 * whose retry loads it. StartIfNeeded shadows the activity task manager for the whole class, so
 * starts sent to it are resent as application starts that nextStarted can see.
 */
package video.lumi.timeline;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import lumihost.AppHost;
import lumihost.StartIfNeeded;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = StartIfNeeded.class)
public class VideoTimelineCarouselActivityTest extends AppHarness {

    @Test
    public void carouselShowsTheDigestAndOnePagePerFollowedInterest() {
        signIn("alice");
        VideoTimelineCarouselActivity activity = open(VideoTimelineCarouselActivity.class);

        // Four pages: the digest at 0, then Science, Space and Space Agency News at positions 1 to
        // 3.
        assertEquals(4, activity.mViewPager.getAdapter().getCount());
        assertEquals("Science", activity.mViewPager.getAdapter().getPageTitle(1).toString());
        assertEquals("Space", activity.mViewPager.getAdapter().getPageTitle(2).toString());
        assertEquals("Space Agency News", activity.mViewPager.getAdapter().getPageTitle(3).toString());
        List<String> texts = AppHost.visibleTexts(activity);
        // The digest page and the Science page beside it
        assertTrue(texts.toString(), texts.contains("Five-minute tomato soup"));
        assertTrue(texts.toString(), texts.contains("A closer look at the rings of Saturn"));

        activity.findViewById(R.id.promo_dismiss).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.promo).getVisibility());
        navigationButton(page(activity, 0).findViewById(R.id.toolbar)).performClick();
        assertEquals(VideoOnboardingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void followedInterestRowsOfTheInterestPickerOpenTheCarouselAtThatInterest() {
        signIn("alice");
        VideoOnboardingActivity picker = open(VideoOnboardingActivity.class);

        rowWithText(picker, "Space").performClick();
        VideoTimelineCarouselActivity carousel = open(VideoTimelineCarouselActivity.class, nextStarted());
        // Space is at position 2 of the pager built in the first test, and Space Agency News at 3,
        // so each row must open the carousel on its own page.
        assertEquals(2, carousel.mViewPager.getCurrentItem());

        rowWithText(picker, "Space Agency News").performClick();
        carousel = open(VideoTimelineCarouselActivity.class, nextStarted());
        assertEquals(3, carousel.mViewPager.getCurrentItem());
    }

    @Test
    public void aPageThatFailsToLoadShowsAnErrorWhoseRetryLoadsIt() {
        signIn("alice");
        // Only the next digest GET is refused with 500, so page 0's first load fails while the
        // request made by its retry button is answered.
        server.refuseNext("GET", "/1/user/me/digest", 500);
        VideoTimelineCarouselActivity activity = open(VideoTimelineCarouselActivity.class);
        View digest = page(activity, 0);
        assertEquals(activity.getString(R.string.unknown_error), ((TextView) digest.findViewById(R.id.empty_message)).getText().toString());

        digest.findViewById(R.id.retry).performClick();
        settle();
        assertTrue(AppHost.visibleTexts(activity).contains("Five-minute tomato soup"));
    }

    /** The view of the carousel's page at this position. */
    private static View page(VideoTimelineCarouselActivity activity, int position) {
        // The cast holds only while the pager's adapter makes Fragments. getView gives null if
        // that fragment has not created its view yet, so the page must already be set up.
        Fragment page = (Fragment) activity.mViewPager.getAdapter().instantiateItem(activity.mViewPager, position);
        return page.getView();
    }
}
