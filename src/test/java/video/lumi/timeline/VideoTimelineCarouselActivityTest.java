package video.lumi.timeline;

import android.app.Activity;
import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityTaskManager;

import java.lang.reflect.Proxy;
import java.util.List;

import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = VideoTimelineCarouselActivityTest.StartIfNeeded.class)
public class VideoTimelineCarouselActivityTest extends AppHarness {

    @Test
    public void carouselShowsTheDigestAndOnePagePerFollowedInterest() {
        signIn("alice");
        VideoTimelineCarouselActivity activity = open(VideoTimelineCarouselActivity.class);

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
        navigationButton(activity).performClick();
        assertEquals(VideoOnboardingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void followedInterestRowsOfTheInterestPickerOpenTheCarouselAtThatInterest() {
        signIn("alice");
        VideoOnboardingActivity picker = open(VideoOnboardingActivity.class);

        VideoOnboardingActivityTest.row(picker, "Space").performClick();
        VideoTimelineCarouselActivity carousel = open(VideoTimelineCarouselActivity.class, nextStarted());
        assertEquals(2, carousel.mViewPager.getCurrentItem());

        VideoOnboardingActivityTest.row(picker, "Space Agency News").performClick();
        carousel = open(VideoTimelineCarouselActivity.class, nextStarted());
        assertEquals(3, carousel.mViewPager.getCurrentItem());
    }

    @Test
    public void aPageThatFailsToLoadShowsAnErrorWhoseRetryLoadsIt() {
        signIn("alice");
        server.refuseNext("GET", "/1/user/me/digest", 500);
        VideoTimelineCarouselActivity activity = open(VideoTimelineCarouselActivity.class);
        View digest = page(activity, 0);
        assertEquals(activity.getString(R.string.unknown_error), ((TextView) digest.findViewById(R.id.empty_message)).getText().toString());

        digest.findViewById(R.id.retry).performClick();
        settle();
        assertTrue(AppHost.visibleTexts(activity).contains("Five-minute tomato soup"));
    }

    /** The view of the carousel's page at this position. */
    static View page(VideoTimelineCarouselActivity activity, int position) {
        Fragment page = (Fragment) activity.mViewPager.getAdapter().instantiateItem(activity.mViewPager, position);
        return page.getView();
    }

    static ImageButton navigationButton(VideoTimelineCarouselActivity activity) {
        Toolbar toolbar = page(activity, 0).findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return (ImageButton) toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** The visible video card title with this text. */
    static View title(Activity activity, String title) {
        View found = find(activity.getWindow().getDecorView(), title);
        if (found == null) throw new AssertionError("no video " + title + " in " + AppHost.visibleTexts(activity));
        return found;
    }

    private static View find(View view, String title) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && view.getId() == R.id.title && title.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Robolectric's task manager drops what startActivityIfNeeded sends it; this one starts the
     * intent, as a device does when the activity is not already on top.
     */
    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class StartIfNeeded extends ShadowActivityTaskManager {
        private static boolean starting;

        @Implementation
        protected static IActivityTaskManager getService() {
            IActivityTaskManager service = ShadowActivityTaskManager.getService();
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[] {IActivityTaskManager.class}, (proxy, method, args) -> {
                        // The application's own start comes back here: Robolectric records it
                        if (!method.getName().equals("startActivity") || starting) return method.invoke(service, args);
                        starting = true;
                        for (Object arg : args) {
                            if (arg instanceof Intent) RuntimeEnvironment.getApplication().startActivity(
                                    new Intent((Intent) arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        starting = false;
                        return 0;
                    });
        }
    }
}
