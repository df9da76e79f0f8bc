/*
 * Exercises the invite tab of the find-friends screen. Each test seeds contacts and sometimes
 * installed apps, opens the tab, and then acts on the invite-all button or on one row's action
 * button. It checks the invites the stub server stored, the dialogs and intents that follow, and
 * whether rows stay invitable. Private helpers locate the tab's fragment view, answer the newest
 * MaterialDialog and read a user's invites safely.
 */
package video.lumi.findfriends;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import video.lumi.AppHarness;
import video.lumi.R;
import video.lumi.activity.FindFriendsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteSuggestionsFragmentTest extends AppHarness {

    @Test
    public void inviteAllEmailsTheContactsWhoAreNotOnTheApp() {
        signIn("alice");
        DeviceContacts.install(app).add("Dan Dell", "dan@example.net", null).add("Bob", "bob@example.com", null);
        View invites = openInviteTab();

        invites.findViewById(R.id.continue_button).performClick();
        answer(DialogAction.POSITIVE);
        settle();

        List<?> sent = invitesOf("alice");
        assertEquals(1, sent.size());
        assertEquals("dan@example.net", ((Map<?, ?>) sent.get(0)).get("email"));
        // After a successful invite, Dan's row action is disabled.
        assertFalse(rowWithText(invites.findViewById(R.id.recycler_view), "Dan Dell").findViewById(R.id.action_button).isEnabled());
    }

    @Test
    public void withTwitterInstalledTheInviteIsFollowedByATwitterMessage() {
        signIn("alice");
        DeviceContacts.install(app).add("Dan Dell", "dan@example.net", null);
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Registering a package with this name makes the app treat Twitter as installed, which
        // adds a Twitter step after the invite.
        shadowOf(app.getPackageManager()).installPackage(twitter);
        View invites = openInviteTab();

        invites.findViewById(R.id.continue_button).performClick();
        answer(DialogAction.POSITIVE);
        settle();
        // The second dialog is the Twitter share prompt; its positive answer starts the Twitter
        // direct-message activity with the invite text.
        assertEquals(app.getString(R.string.fp_share_twitter_title), latestDialog().getTitleView().getText().toString());
        answer(DialogAction.POSITIVE);

        Intent dm = nextStarted();
        assertEquals("com.twitter.android.DMActivity", dm.getComponent().getClassName());
        assertEquals(app.getString(R.string.tw_invite_friends), dm.getStringExtra(Intent.EXTRA_TEXT));
        // The e-mail invite was still sent once before the Twitter step.
        assertEquals(1, invitesOf("alice").size());
    }

    @Test
    public void aRowsInviteOpensAnEmailToThatContact() {
        signIn("alice");
        DeviceContacts.install(app).add("Dan Dell", "dan@example.net", null);
        // A mail app is installed so the row's e-mail intent has an activity to resolve to.
        installMailApp();
        View invites = openInviteTab();

        rowWithText(invites.findViewById(R.id.recycler_view), "Dan Dell").findViewById(R.id.action_button).performClick();

        Intent email = nextStarted();
        assertEquals("mailto:dan@example.net", email.getDataString());
        // The body greets the contact by the full name stored in the address book.
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Hi Dan Dell,"));
    }

    @Test
    public void aFailedInviteToastsAndKeepsTheContactsInvitable() {
        signIn("alice");
        DeviceContacts.install(app).add("Dan Dell", "dan@example.net", null);
        View invites = openInviteTab();
        // Refused after the tab has loaded, so only the invite POST fails.
        server.refuseNext("POST", "/1/user/me/invites", 500);

        invites.findViewById(R.id.continue_button).performClick();
        answer(DialogAction.POSITIVE);
        settle();

        assertEquals(app.getString(R.string.fp_invitation_failure), ShadowToast.getTextOfLatestToast());
        // On failure the row stays enabled, unlike the success case where it is disabled.
        assertTrue(rowWithText(invites.findViewById(R.id.recycler_view), "Dan Dell").findViewById(R.id.action_button).isEnabled());
    }

    /**
     * Finds the invite fragment among those the activity's fragment manager holds. It fails the
     * test if none is present, rather than returning null.
     */
    private View openInviteTab() {
        FindFriendsActivity activity = open(FindFriendsActivity.class);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InviteSuggestionsFragment) return f.getView();
        }
        throw new AssertionError("no invite tab");
    }

    /**
     * Only valid while the newest dialog is a MaterialDialog; any other type makes the cast throw.
     */
    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(DialogAction action) {
        latestDialog().getActionButton(action).performClick();
    }

    /**
     * Returns an empty list when the user has no invites field or it is not a list, so a missing
     * field counts as zero invites.
     */
    private List<?> invitesOf(String username) {
        Object invites = server.store.userWhere("username", username).get("invites");
        return invites instanceof List ? (List<?>) invites : List.of();
    }
}
