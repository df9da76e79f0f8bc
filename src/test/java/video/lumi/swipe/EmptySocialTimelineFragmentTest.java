/*
 * Tests the card shown when the social timeline is empty: its publish hint, the find-friends flow
 * and the Twitter login button on it. The find-friends test does not run the friends screen. It
 * writes the follow into the stub store itself and then delivers RESULT_OK, after which the
 * activity must reload the timeline.
 */
package video.lumi.swipe;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import apistub.Store;
import lumihost.AppHost;
import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.FindFriendsActivity;
import video.lumi.activity.swipe.SocialActivity;
import video.lumi.preferences.LumiPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The empty social timeline card (J21). carol follows nobody, so her social timeline is empty. */
public class EmptySocialTimelineFragmentTest extends AppHarness {

    @Test
    public void findingFriendsFromTheEmptyCardFillsTheSocialTimeline() {
        signIn("carol");
        SocialActivity activity = open(SocialActivity.class);
        // The EMPTY type confirms the empty card is the item shown before any action.
        assertEquals(SwipeableItem.EMPTY, activity.getCurrentItem().type);
        assertTrue(AppHost.visibleTexts(activity).contains(activity.getString(R.string.empty_social_timeline_find_friends)));

        activity.findViewById(R.id.publish_brick_button).performClick();
        assertEquals(activity.getString(R.string.empty_social_timeline_publish_hint), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.find_friends_button).performClick();
        // The friends screen is started for a result, and the reload below depends on that result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FindFriendsActivity.class.getName(), started.intent.getComponent().getClassName());
        // what following bob there leaves on the server
        Store.listIn(server.store.userWhere("username", "carol"), "follows").add(2L);
        // Only the OK code is delivered, with null data, so the reload cannot depend on extras.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        settle();

        // bob liked s1 last
        assertEquals("s1", currentBrickId(activity));
        assertTrue(AppHost.visibleTexts(activity).contains("A closer look at the rings of Saturn"));
    }

    @Test
    public void loggingInWithTwitterFromTheEmptyCardConnectsTheAccount() {
        signIn("carol");
        SocialActivity activity = open(SocialActivity.class);

        activity.findViewById(R.id.empty_timeline_twitter_button).findViewById(R.id.login).performClick();
        settle();
        assertNotNull(server.store.userWhere("username", "carol").get("twitter"));
        assertNotNull(LumiPreferences.getInstance(app).getTwitterToken());
        assertFalse(activity.findViewById(R.id.empty_timeline_twitter_button).findViewById(R.id.login).isShown());
        // Connecting hides the login button but leaves the empty card as the current item.
        assertEquals(SwipeableItem.EMPTY, activity.getCurrentItem().type);
    }
}
