/*
 * Tests the navigation drawer of the main swipe screen. The first test opens the drawer with the
 * toolbar's burger button and draws frames until it has slid open. It then checks the header and
 * that each menu item starts its screen or intent. The second test checks that a stored unread
 * flag shows a count badge on the profile item. select runs a menu item and takes the activity it
 * started off the queue, so each item's start is checked on its own.
 */
package video.lumi.activity;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.swipe.MainActivity;
import video.lumi.activity.swipe.SocialActivity;
import video.lumi.preferences.LumiPreferences;
import video.lumi.publisher.PublisherDashboardActivity;
import video.lumi.timeline.PersonalTimelineListActivity;
import video.lumi.timeline.TimelineDashboardActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer of the swipe reader. */
public class BurgerHelperTest extends AppHarness {

    @Test
    public void theBurgerOpensTheDrawerWhoseHeaderAndItemsOpenTheirScreens() {
        signIn("alice");
        // The feedback item below sends mail, which needs an app that takes mailto links.
        installMailApp();
        MainActivity main = open(MainActivity.class);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView navigation = main.findViewById(R.id.drawer_menu);

        navigationButton(main.findViewById(R.id.toolbar)).performClick();
        settle();
        // The drawer only moves while frames are drawn, so it is drawn until open or until the
        // frame limit.
        assertTrue(drawUntilDrawerOpen(main, drawer, Gravity.LEFT));
        TextView name = navigation.getHeaderView(0).findViewById(R.id.user_name);
        // The header shows the user's display name, not the username.
        assertEquals("Alice Archer", name.getText().toString());
        navigation.getHeaderView(0).performClick();
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

        Menu menu = navigation.getMenu();
        assertEquals(PersonalTimelineListActivity.class.getName(), select(menu, R.id.nav_lumi_timeline).getComponent().getClassName());
        assertEquals(TimelineDashboardActivity.class.getName(), select(menu, R.id.nav_explore).getComponent().getClassName());
        assertEquals(SocialActivity.class.getName(), select(menu, R.id.nav_notifications).getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), select(menu, R.id.nav_profile).getComponent().getClassName());
        assertEquals(FindFriendsActivity.class.getName(), select(menu, R.id.nav_friends).getComponent().getClassName());
        assertEquals(PublisherDashboardActivity.class.getName(), select(menu, R.id.nav_posting_dashboard).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), select(menu, R.id.nav_settings).getComponent().getClassName());
        Intent invite = select(menu, R.id.nav_invite_friends);
        // The invite item starts a chooser, whose EXTRA_INTENT holds the SEND intent it wraps.
        assertEquals(Intent.ACTION_SEND, ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The share item sends the feedback subject, so its intent is checked by that extra.
        assertEquals(app.getString(R.string.feedback_email_subject), select(menu, R.id.nav_share_brick).getStringExtra(Intent.EXTRA_SUBJECT));

        // Going through every item must leave the main screen running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void unreadNotificationsShowTheirCountOnTheProfileItem() {
        signIn("alice");
        LumiPreferences.getInstance(app).setHasUnreadNotifications(true);

        MainActivity main = open(MainActivity.class);

        NavigationView navigation = main.findViewById(R.id.drawer_menu);
        // The badge sits in the action view of the profile menu item.
        TextView badge = navigation.getMenu().findItem(R.id.nav_profile).getActionView().findViewById(R.id.total_count_text);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // With the flag set, the badge reads the plural string for a count of one.
        assertEquals(app.getString(R.string.amount_notifications, 1L), badge.getText().toString());
    }

    private Intent select(Menu menu, int itemId) {
        // Runs the item's selection handler as a tap in the drawer would.
        menu.performIdentifierAction(itemId, 0);
        settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // A null start fails with the item's resource name, showing which entry started nothing.
        assertTrue("nothing started for " + app.getResources().getResourceEntryName(itemId), started != null);
        return started;
    }
}
